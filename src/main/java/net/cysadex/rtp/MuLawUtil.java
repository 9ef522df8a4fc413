package net.cysadex.rtp;

/**
 * G.711 mu-law to and from 16-bit little-endian linear PCM (one mu-law byte per sample).
 */
public class MuLawUtil {

	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/**
	 * n mu-law bytes give 2n bytes of PCM.
	 */
	public static byte[] muLawToLinearLittleEndian(byte[] muLaw) {
		byte[] pcm = new byte[muLaw.length * 2];
		for (int i = 0; i < muLaw.length; i++) {
			int u = ~muLaw[i] & 0xff;
			int t = (((u & 0x0f) << 3) + BIAS) << ((u & 0x70) >> 4);
			int sample = (u & 0x80) != 0 ? BIAS - t : t - BIAS;
			pcm[2 * i] = (byte) (sample & 0xff);
			pcm[2 * i + 1] = (byte) ((sample >> 8) & 0xff);
		}
		return pcm;
	}

	/**
	 * 2n bytes of PCM give n mu-law bytes.
	 */
	public static byte[] linearToMuLawLEndian(byte[] pcm) {
		byte[] muLaw = new byte[pcm.length / 2];
		for (int i = 0; i < muLaw.length; i++) {
			int sample = (pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8);
			int sign = 0;
			if (sample < 0) {
				sign = 0x80;
				sample = -sample;
			}
			if (sample > CLIP) sample = CLIP;
			sample += BIAS;
			int exponent = 7;
			for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
				exponent--;
			}
			int mantissa = (sample >> (exponent + 3)) & 0x0f;
			muLaw[i] = (byte) ~(sign | (exponent << 4) | mantissa);
		}
		return muLaw;
	}
}
