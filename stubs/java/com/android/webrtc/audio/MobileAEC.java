package com.android.webrtc.audio;

/**
 * Stand-in for the native WebRTC mobile echo canceller (AECM), which no registry serves. It has
 * only the members SipClientUDP and PhoneHelper call and passes the audio through unchanged.
 */
public class MobileAEC {

	public enum SamplingFrequency {
		FS_8000Hz;
	}

	public enum AggressiveMode {
		MILD(0);

		private final int _mode;

		AggressiveMode(int mode) {
			_mode = mode;
		}

		public int getMode() {
			return _mode;
		}
	}

	public enum NSAggressiveMode {
		MEDIUM;
	}

	public MobileAEC(SamplingFrequency samplingFrequency) {
	}

	public MobileAEC setNSMode(NSAggressiveMode mode) {
		return this;
	}

	public MobileAEC setAecmMode(AggressiveMode mode) {
		return this;
	}

	public MobileAEC prepare() {
		return this;
	}

	/**
	 * Copies the input samples to the output unchanged.
	 */
	public void automaticGainControl(short[] in, short[] out) {
		System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
	}

	/**
	 * The far-end reference is not used.
	 */
	public void farendBuffer(short[] farend, int nrOfSamples) {
	}

	/**
	 * Copies the near-end samples to the output unchanged.
	 */
	public void echoCancellation(short[] nearendNoisy, short[] nearendClean, short[] out, short nrOfSamples, short delay) {
		System.arraycopy(nearendNoisy, 0, out, 0, nrOfSamples);
	}
}
