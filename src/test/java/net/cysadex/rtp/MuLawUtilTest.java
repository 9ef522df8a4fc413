package net.cysadex.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G.711 mu-law, the codec of every RTP packet the app sends and plays. */
public class MuLawUtilTest {

    /** Codewords decode to the G.711 table; each sample comes back within half a step, (|s| + 132) / 32. */
    @Test
    public void roundTripStaysWithinQuantisation() {
        byte[] pcm = MuLawUtil.muLawToLinearLittleEndian(new byte[] { (byte) 0xff, 0x00, (byte) 0x80 });
        assertEquals(0, sample(pcm, 0));
        assertEquals(-32124, sample(pcm, 1));
        assertEquals(32124, sample(pcm, 2));
        for (int s = -32635; s <= 32635; s++) {
            byte[] back = MuLawUtil.muLawToLinearLittleEndian(MuLawUtil.linearToMuLawLEndian(new byte[] { (byte) s, (byte) (s >> 8) }));
            assertTrue("sample " + s, Math.abs(sample(back, 0) - s) <= (Math.abs(s) + 132) / 32);
        }
    }

    private static int sample(byte[] pcm, int i) {
        return (pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8);
    }
}
