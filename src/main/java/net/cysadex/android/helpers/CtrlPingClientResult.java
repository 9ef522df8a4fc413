package net.cysadex.android.helpers;

public class CtrlPingClientResult {
	/**
	 * Compared against the median round-trip delay, in milliseconds.
	 */
	public static final int _delaiThresholdBad = 6000;
	public static final int _delaiThresholdMedium = 3500;
	public static final double _pourcentTresholdPacketLoss = 0.05;
	
	public enum QUALITYRESULT {
		ERROR,
		FAILED,
		BAD,
		FAIR,
		GOOD
	}
	
	public long _nbrPacket = -1;
	public long _meansDelai = -1;
	public long _maxDelai = -1;
	public long _minDelai = -1;
	public long _missing = -1;
	public String errorSTR = null;
	public int _connectionType = 0;
	
	public CtrlPingClientResult() {
	}
	/**
	 * Most awaited result 
	 * @param nbrPacket
	 * @param missing
	 * @param meansDelai
	 */
	public CtrlPingClientResult(int nbrPacket, long missing, long minDelai, long maxDelai, long meansDelai, int connectionType) {
		super();
		_nbrPacket = nbrPacket;
		_missing = missing;
		_connectionType = connectionType;
		_maxDelai = maxDelai;
		_minDelai = minDelai;
		_meansDelai = meansDelai;
	}
	
	/**
	 * Error case
	 * @param error
	 */
	public CtrlPingClientResult(String error) {
		super();
		errorSTR = error;
	}
	
	/**
	 * Loss threshold truncates: 50 packets × 0.05 = 2, so 3 missing is BAD. Under 20 packets any
	 * loss is BAD.
	 */
	public QUALITYRESULT getQuality() {
		int pourcentTruThreshold = (int) (_nbrPacket * _pourcentTresholdPacketLoss);
		if (errorSTR != null) {
			return QUALITYRESULT.ERROR;
		} else if (_meansDelai == -1 && _missing == -1) {
			return QUALITYRESULT.FAILED;
		} else {
			// if missing packets >5%, quality is poor
			if (_missing > pourcentTruThreshold) {
				return QUALITYRESULT.BAD;
			}
			// if we have to many delay
			if (_meansDelai > _delaiThresholdBad) {
				return QUALITYRESULT.BAD;
			}
			// if we have random delay
			if (_meansDelai > _delaiThresholdMedium) {
				return QUALITYRESULT.FAIR;
			}
			//The result is good
			return QUALITYRESULT.GOOD;
		}
	}
}
