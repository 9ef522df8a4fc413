/*
 * Runs a multi-line SIP user agent that talks to a single proxy over one UDP socket, and the audio
 * path of its calls. A listener thread drops datagrams from other hosts and repeated ones. It
 * routes the rest by CSeq method to registerManager, callManager or optionsManager, which update
 * per-line state arrays and reply through sendSipMessage. Sent requests wait in maps that a timer
 * resends until an answer arrives. Each line has an RtpLine; decoded audio feeds a speaker thread,
 * while a microphone thread cancels echo, mixes conference lines and sends. A one-permit semaphore
 * guards state changes made by the listener, timers and callers.
 */
package net.cysadex.sip;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.webrtc.audio.MobileAEC;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.rtp.ERTPLineConnectionState;
import net.cysadex.rtp.MuLawUtil;
import net.cysadex.rtp.RtpLine;
import net.cysadex.rtp.RtpLineEvent;
import net.cysadex.rtp.RtpLineListener;

public class SipClientUDP {
	
	private static String TAG = "SipClientUDP";
	/**
	 * Period of the registration timer in ms. The task sends a REGISTER only when at least 35000
	 * ms (this value minus 5000) have passed since the last one, so an earlier forced register is
	 * not repeated too soon.
	 */
	private static final int SIPREGISTERPERIOD = 40000;
	private static final int SIPREGISTERDELAIRETRY = 10000; // in case of error wait 10 seconds before retry
	/**
	 * Default proxy port; setSipProxy replaces it and every datagram, including retransmissions,
	 * is sent there.
	 */
	private int _sipProxyPort = 5065;
	private Timer _timerRegister;
	// contains the sip account information
	private SipAccount _sipAccount;
	/**
	 * Proxy host as given; the resolved address below is cached and cleared whenever setSipProxy
	 * changes the host.
	 */
	private String _sipProxyIpAddressSTR = null;
	private InetAddress _sipProxyIpAddress = null;
	private DatagramSocket _sipUDPSocket;
	/**
	 * Used both as the receive timeout, so the listener loop wakes every 500 ms to check whether
	 * it should stop, and as the pause after creating the socket before the first send.
	 */
	private static final int SIPSOCKETTIMEOUT = 500;
	/**
	 * The listener loop runs only while this field refers to its own thread; reset sets it to null
	 * and the loop exits after its next receive returns or times out.
	 */
	private Thread _thSIPListen;

	/**
	 * Per-line call state. WAITING_FOR_CALL is the idle value for a line; TRANSFER_COMPLETE is
	 * only passed to listeners in events and is never stored in the state array.
	 */
	public enum SipCallStatus {
		MAKE_WAIT_CHALLENGE, // The UA is initiating a session
		MAKE_IN_PROGRESS, // The UA has sent an INVITE
		MAKE_CONNECTED, // The call is established [outgoing]
		RECV_INVITE_RECEIVED, // The UA receives an INVITE
		RECV_CONNECTED, // The call is established [incoming]
		WAITING_FOR_CALL, // The session is terminated.
		TRANSFER_COMPLETE // 202 accepted
		;
	};
	
	/**
	 * Media direction put into re-INVITEs. This class sets only sendrecv, for the line the user
	 * hears, and sendonly, for lines on hold.
	 */
	public enum SDP_MODE {
		sendrecv, sendonly, recvonly;
	};

	/**
	 * States of the registration exchange driven by registerManager from the responses to the
	 * stored REGISTER.
	 */
	private enum SipRegStatus {
		REGISTERED, WAIT_CHALLENGE, WAIT_AUTH_RESPOND, NOT_REGISTERED;
	};

	/**
	 * Two-entry default that the constructor replaces with one entry per line, so every per-line
	 * array has _lineNbr entries.
	 */
	private SipCallStatus _sipCallStatus[] = { SipCallStatus.WAITING_FOR_CALL, SipCallStatus.WAITING_FOR_CALL };
	/**
	 * Worst quality measured on each line during its call; appended to the stats header of the BYE
	 * or its 200 OK and set back to GOOD by resetCall.
	 */
	private ERTPLineConnectionState _lowerCallQuality[] = new ERTPLineConnectionState[_lineNbr];

	private SipRegStatus _sipRegStatus = SipRegStatus.NOT_REGISTERED;
	/**
	 * Last request this client sent on each line (INVITE, re-INVITE, BYE, CANCEL or REFER); ACKs,
	 * CANCELs, BYEs and authenticated INVITEs are built from it.
	 */
	private SipMessage _lastRequestSentSipMessageCall[] = new SipMessage[_lineNbr];
	/**
	 * Copy of the last sent request that resetCall keeps after a call ends, so that late error
	 * responses to a finished INVITE can still be acknowledged.
	 */
	private SipMessage _lastRequestSentSipMessageCallENDTOACK[] = new SipMessage[_lineNbr];
	/**
	 * Last response sent to an incoming INVITE, first the 180 Ringing and then the 200 OK built
	 * from it; re-INVITEs and transfers on incoming calls take their dialog headers from it.
	 */
	private SipMessage _lastSentRing200OKSipMessageCall[] = new SipMessage[_lineNbr];
	/**
	 * Clones of the last request and last response received on each line; bye and setSDPMode
	 * compare their CSeq numbers to pick which one the next request is built from.
	 */
	private SipMessage _lastRecvRequestSipMessageCall[] = new SipMessage[_lineNbr];
	private SipMessage _lastRecvStatusSipMessageCall[] = new SipMessage[_lineNbr];
	/**
	 * REGISTER reused for refreshes, challenges and unregistering; null makes the next register()
	 * build a fresh one.
	 */
	private SipMessage _lastRequestSentSipMessageRegister;
	/**
	 * Media direction last set per line; setSDPMode sends nothing when asked for the mode already
	 * stored here.
	 */
	private SDP_MODE[] _lineSDPMode = new SDP_MODE[_lineNbr]; 

	/**
	 * Call-ID of each line, null while idle; callManager finds the line of an incoming message by
	 * comparing against these.
	 */
	private String _line_CallID[] = new String[_lineNbr];
	/**
	 * Call-IDs of finished calls, oldest first, trimmed to _lineNbr entries by resetCall; messages
	 * for them are not processed further.
	 */
	private CopyOnWriteArrayList<String> _callID_Ended = new CopyOnWriteArrayList<String>();
	private RtpLine _rtpLine[]= new RtpLine[_lineNbr] ;
	/**
	 * Time in ms of the last REGISTER sent; 0 makes the timer send at its next run.
	 */
	long _lastRegister = 0;
	/**
	 * Lines mixed together in a conference, or null when there is none; refreshConferenceLines
	 * keeps at least two in-call lines here or sets it to null.
	 */
	private CopyOnWriteArrayList<Integer> conferenceLines = null;
	/**
	 * Line whose audio is played and captured; -1 means the user has put every call on hold.
	 */
	private int _line_activated = 0;
	private List<SipClientUdpListener> _listeners = new ArrayList<SipClientUdpListener>();
	private SipClientUdpCallEvent _lastCallEvent;
	private SipClientUdpRegisterEvent _lastRegEvent;
	boolean _debugSemaphoreCallStatus = false;
	/**
	 * Single-permit lock taken with a one-second timeout by the constructor, callManager,
	 * initSipSocket, remapSockets and reset. On timeout they log and continue without it, and they
	 * release only a permit they actually got.
	 */
	Semaphore _callStatus = new Semaphore(1);
	public boolean _nativeAECActivated = false;
	/**
	 * One-shot timer that sends one blank RTP packet on the ringing line held in
	 * _timerSendSilenceLine.
	 */
	Timer _timerSendSilence = null;
	int _timerSendSilenceLine = 0;
	/**
	 * Ringing watchdog and the time it started; startMonitorIncomingCall creates it only when the
	 * field is null and the task nulls it when it stops.
	 */
	protected Timer mTimerStartedMonitorIncomingCall;
	private long mTimeStartedMonitorIncomingCall = -1;
	/**
	 * Set when a quality check fell inside the pause window, so that the next check is skipped as
	 * well and the first counted period starts after the pause.
	 */
	private boolean _qualityTesting_TempDisabled_loop = false;
	private long _qualityTesting_TempDisabled = 1900; // ms
	/**
	 * Time in ms before which quality checks are skipped; each call to
	 * setQualityTestingTemporarilyDisabled pushes it 1900 ms past the current time.
	 */
	private long _qualityTestingFromTimeEnabled = System.currentTimeMillis() + _qualityTesting_TempDisabled;
	
	/**
	 * Single thread that runs the periodic quality check.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> timerMonitoringQualityCall = null;
	/**
	 * RTP sequence numbers received on the active line since the last check; its size is the
	 * packet count compared with the expected 150 per 3 seconds.
	 */
	protected LinkedList<Integer> mLinkedList = new LinkedList<Integer>();
	/**
	 * Lines for which the call-quality header turned monitoring off; verifyMonitoringQualityCall
	 * skips them and resetCall removes a line when its call ends.
	 */
	protected LinkedList<Integer> mDisabledCallQuality = new LinkedList<Integer>();
	private int _periodSecMonitoringQualityCall = 3;
	/**
	 * Jitter buffer of decoded 16-bit PCM frames for the speaker thread; in a conference the
	 * microphone thread also puts the mixed remote audio here.
	 */
	private LinkedBlockingQueue<byte[]> _packetQueue = new LinkedBlockingQueue<byte[]>();
	/**
	 * One jitter buffer per line used while the active line is in a conference; created on first
	 * use by setConferenceLines.
	 */
	private LinkedBlockingQueue<byte[]> _packetQueueConference[]; 
	/**
	 * Frames already written to the speaker, taken one per captured frame by the microphone thread
	 * as the far-end reference for software echo cancelling.
	 */
	private LinkedBlockingQueue<byte[]> queuePacketToSubstract = new LinkedBlockingQueue<byte[]>();
	/**
	 * Each audio thread loops while its field refers to it; setting the field to null ends the
	 * thread after its current pass.
	 */
	private Thread thPlaySpeaker;
	private Thread thSendVoice;
	public AudioTrack _audioTrackSpeaker = null;

	/**
	 * Start of the 5-second window in which speaker overflows are counted; three overflows in one
	 * window raise the buffer limits from 20 and 10 frames to 40 and 15.
	 */
	private long latestStartPeriod = 0;
	private long nbrOverHeadMaxPeriodSec = 5; // *1000 in ms
	private int nbrOverHeadMax = 3;
	private int nbrOverHead = 0;
	private int jetterSizeMax = 20;
	private int jetterSizeToClearAt = 10;
	/**
	 * While true the speaker waits until the queue holds half of jetterSizeMax frames (10 at the
	 * default 20) before playing, so playback restarts with some reserve after running dry.
	 */
	private boolean _waitToHalfFillOutJitter = true;
	private boolean _waitToHalfFillOutJitterConference[]; // initialised when conference is created
	AudioRecord record;
	/**
	 * _modeAEC is the software echo-cancel mode in use and _modeAECNewMode the one asked for by
	 * setAECMode; the microphone thread compares them between frames and applies a change.
	 */
	MobileAEC.AggressiveMode _modeAEC = null; // AEC mode to avoid echo
	MobileAEC.AggressiveMode _modeAECNewMode = null; // AEC mode to avoid echo
	/**
	 * Resend timer, and the time of the last socket remap, used to allow at most one remap every
	 * 2000 ms.
	 */
	private Timer _timerMonitorResend = null;
	long lastSecondTry = -1;
	public static final int _lineNbr = 20;
	/**
	 * A pending message is resent once 800 ms pass without an answer; the check itself runs every
	 * 800 ms.
	 */
	private static final int _TimeoutRequestMonitorExternal = 800;
	private static final int _timerMonitorResendPeriod = 800;
	/**
	 * Methods answered by optionsManager; a method is matched with String.contains on this
	 * pipe-separated list.
	 */
	private static final String _msgAccepted = "NOTIFY|MESSAGE|OPTIONS|INFO|PUBLISH|SUBSCRIBE";
 	/**
 	 * Sent requests and responses awaiting an answer, keyed by Call-ID and branch joined by a
 	 * pipe; any received message with the same key removes the entry.
 	 */
 	ConcurrentHashMap<String, MSGRequireResponse> _mapXCallIDBranchRequireResponse = new ConcurrentHashMap<String, MSGRequireResponse>();
 	/**
 	 * 200 OK responses to INVITEs keyed by Call-ID alone, removed when the matching ACK arrives.
 	 */
 	ConcurrentHashMap<String, MSGRequireResponse> _mapX200OKINVITECallIDRequireResponse = new ConcurrentHashMap<String, MSGRequireResponse>();
 	/**
 	 * For each Call-ID, the first line, CSeq and branch of every message received, used to
 	 * recognise retransmitted datagrams.
 	 */
 	ConcurrentHashMap<String, ArrayList<String>> _mapXCallIDBranchReceived = new ConcurrentHashMap<String, ArrayList<String>>();
	/**
	 * Set while remapSockets or reset runs, so that a send failure inside them does not start
	 * another remap.
	 */
	boolean _remapInProgress = false;
	boolean _resetInProgress = false;

	/**
	 * Marks each line idle with no Call-ID, no RtpLine and GOOD quality, holding the lock while it
	 * does so.
	 */
	public SipClientUDP() {
		boolean locked = false;
		try {
			locked = _callStatus.tryAcquire(1, TimeUnit.SECONDS);
			if (!locked) {
				try {
					throw new Exception("Acquire SipClientUDP");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Replaces the two-entry default so the state array matches the other per-line arrays.
			_sipCallStatus = new SipCallStatus[_lineNbr];
			for (int i= 0; i < _sipCallStatus.length; i++) {;
				_line_CallID[i] = null;
				_rtpLine[i] = null;
				_lowerCallQuality[i] = ERTPLineConnectionState.GOOD;
				_sipCallStatus[i] = SipCallStatus.WAITING_FOR_CALL;
			}
		} catch (Exception e) {
		} finally {
			if (locked) _callStatus.release();
		}
	}
	
	/**
	 * Makes random identifiers: 130 random bits written in base 32, which gives at most 26
	 * characters because each digit carries 5 bits.
	 */
	public final class SessionIdentifierGenerator {
		private SecureRandom random = new SecureRandom();

		public String nextSessionId() {
			return new BigInteger(130, random).toString(32);
		}
	}
	/**
	 * Identifier created on first use by getCallID and passed to the message builders; resetCall
	 * clears it, so each new call after an ended one gets a new value.
	 */
	private String mCallID;
	public String getCallID() {
		if (mCallID == null)
			mCallID = new SessionIdentifierGenerator().nextSessionId();
		return mCallID;
	}
	
	/**
	 * Creates a new account. An empty or null user agent keeps the account default. When the
	 * socket already exists the local IP and port are filled in here; otherwise initSipSocket
	 * fills them when it creates the socket.
	 */
	public synchronized void setAccountInfos(SipAccount.SipSocketType sipSocketType, String username, String realm, String userAgent, String sipProxy, String authName, String sipUserAgent) {
		_sipAccount = new SipAccount(sipSocketType, username, realm, userAgent, sipProxy, authName);
		if (sipUserAgent != null && !sipUserAgent.equals("")) {
			_sipAccount.setSipUserAgent(sipUserAgent);
		}
		if (this._sipUDPSocket != null) {
			try {
				_sipAccount.setLocalIP(InetAddress.getLocalHost().getHostAddress().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				this._sipAccount.setLocalPort(this._sipUDPSocket.getLocalPort());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clearing the cached address makes the next lookup resolve the new host name.
	 */
	public synchronized void setSipProxy(String sipProxy, int port) {
		_sipProxyIpAddressSTR = sipProxy;
		_sipProxyIpAddress = null;
		_sipProxyPort = port;
	}
	
	/**
	 * Resolves the proxy host once and caches it. On a failed lookup it returns null and tries
	 * again next time, and while it is null the listener drops every datagram.
	 */
	private InetAddress getInetAddressSipProxy() {
		if (_sipProxyIpAddress == null && _sipProxyIpAddressSTR != null) {
			try {
				_sipProxyIpAddress = InetAddress.getByName(_sipProxyIpAddressSTR);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return _sipProxyIpAddress;
	}

	/**
	 * Handles only the response whose CSeq matches the stored REGISTER; any other is logged and
	 * dropped. A 401 or 407 carrying a nonce is answered by resending the same REGISTER after
	 * setRegisterAuthRespond. Without a nonce AUTH_FAILED is raised and registration is retried
	 * after 10 s. Codes other than 200, 401 and 407 throw and are only logged.
	 */
	private synchronized void registerManager(SipMessage msgRecv) {
		try {
			if (_lastRequestSentSipMessageRegister == null) 
				throw new Exception("No last request Sip Message can not be validated\n" + msgRecv);
			if (msgRecv.getCSeqNumber() != _lastRequestSentSipMessageRegister.getCSeqNumber()) 
				throw new Exception("Wrong CSeq number(" + msgRecv.getCSeqNumber() + ") should be " + _lastRequestSentSipMessageRegister.getCSeqNumber() + "\n" + msgRecv);
			switch (this._sipRegStatus) {
			case WAIT_CHALLENGE:
				switch (msgRecv.getResponseNumber()) {
				case 200: // success (200) then enter in the REGISTERED state,
					// log a Register success message
					_fireEventSipReg(SipClientUdpRegisterEvent.RegEvent.REGISTERED);
					_sipRegStatus = SipRegStatus.REGISTERED;
					break;
				case 401: 
				case 407: // WWW-Authenticate Please authenticate
					if (msgRecv.isRegisterRespondContainsNonceField()) {
						_lastRequestSentSipMessageRegister.setRegisterAuthRespond(msgRecv);
						_sipRegStatus = SipRegStatus.WAIT_AUTH_RESPOND;
						// send the REGISTER to try to register to the proxy
						this.sendSipMessage(_lastRequestSentSipMessageRegister);
					} else {
						_fireEventSipReg(SipClientUdpRegisterEvent.RegEvent.AUTH_FAILED);
						// Restarts the registration timer with its first run 10 s from now,
						// replacing the current schedule.
						startRegisterTimer(SIPREGISTERDELAIRETRY);
					}
					break;
				default:
					throw new Exception("Unknow sequence: " + this._sipRegStatus + " received: " + msgRecv.getResponseNumber());
				}
				break;
			case WAIT_AUTH_RESPOND:
				switch (msgRecv.getResponseNumber()) {
				case 200: // success (200) then enter in the REGISTERED state,
					// log a Register success message
					_fireEventSipReg(SipClientUdpRegisterEvent.RegEvent.REGISTERED);
					_sipRegStatus = SipRegStatus.REGISTERED;
					break;
				case 401: 
				case 407: // WWW-Authenticate Please authenticate
					if (msgRecv.isRegisterRespondContainsNonceField()) {
						_lastRequestSentSipMessageRegister.setRegisterAuthRespond(msgRecv);
						_sipRegStatus = SipRegStatus.WAIT_AUTH_RESPOND;
						// send the REGISTER to try to register to the proxy
						this.sendSipMessage(_lastRequestSentSipMessageRegister);
					} else {
						_fireEventSipReg(SipClientUdpRegisterEvent.RegEvent.AUTH_FAILED);
						startRegisterTimer(SIPREGISTERDELAIRETRY);
					}
					break;
				default:
					throw new Exception("Unknow sequence: " + this._sipRegStatus + " received: " + msgRecv.getResponseNumber());
				}
				break;
			// A 200 here is a successful refresh and changes nothing. A challenge is answered
			// again, and if that fails the timer is restarted at once.
			case REGISTERED:
				switch (msgRecv.getResponseNumber()) {
				case 200: // success (200)
				break;
				case 401: 
				case 407: // WWW-Authenticate Please authenticate
				try {
					_lastRequestSentSipMessageRegister.setRegisterAuthRespond(msgRecv);
					_sipRegStatus = SipRegStatus.WAIT_AUTH_RESPOND;
					// send the REGISTER to try to register to the proxy
					this.sendSipMessage(_lastRequestSentSipMessageRegister);
				} catch (Exception e) {
					startRegisterTimer(0);
					e.printStackTrace();
				}
				break;
				default:
					throw new Exception("Unknow sequence: " + this._sipRegStatus + " received: " + msgRecv.getResponseNumber());
				}
				break;
			// Responses that arrive after unRegister. A 200 drops the stored REGISTER so the next
			// registration starts fresh; a challenge with a nonce is answered by resending the
			// message as an unregister.
			case NOT_REGISTERED:
				switch (msgRecv.getResponseNumber()) {
				case 200: // success (200)
				_lastRequestSentSipMessageRegister = null;
				break;
				case 401: 
				case 407: // WWW-Authenticate Please authenticate
				if (msgRecv.isRegisterRespondContainsNonceField()) {
					_lastRequestSentSipMessageRegister.setRegisterAuthRespond(msgRecv);
					// send the REGISTER to try to unregister the route
					try {
						this._lastRequestSentSipMessageRegister.setUnregister();
						this.sendSipMessage(_lastRequestSentSipMessageRegister);
					} catch (Exception e) {
						Log.v(TAG, "Not resgitered!");
						e.printStackTrace();
					}
				}
				break;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void startRegisterTimer() throws Exception {
		startRegisterTimer(0);
	}
	
	/**
	 * Starts the resend monitor and makes sure a socket exists, then replaces any running timer.
	 * The new one runs after delay ms and then every 40 s. For example, after registerForce at 20
	 * s, a run at 40 s sees only 20 s elapsed and skips; the run at 80 s sees 60 s and sends.
	 */
	public synchronized void startRegisterTimer(int delay) throws Exception {
		initMonitorResend();
		if (this._sipAccount == null) throw new Exception("try to register without configuring the sip account");
		// The pause gives the new listener thread time to start before anything is sent.
		if (this._sipUDPSocket == null || !this._sipUDPSocket.isBound()) {
			this.initSipSocket();
			try {
				Thread.sleep(SIPSOCKETTIMEOUT);
			} catch (Exception e) {
			}
		}
		try {
			if (_timerRegister!= null) _timerRegister.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		_timerRegister = new Timer();
		_timerRegister.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				long timeSinceLastRegister=System.currentTimeMillis()-_lastRegister;
				if (timeSinceLastRegister >= SIPREGISTERPERIOD-5000) {
					try {
						SipClientUDP.this.register();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, delay, SIPREGISTERPERIOD); 
	}
	/**
	 * Sends a REGISTER at once, outside the timer's spacing, and only logs failures.
	 */
	public void registerForce() {
		try {
			register();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The first call builds and sends a fresh REGISTER and waits for a challenge. Later calls
	 * resend the stored message after passing it to setRegisterAuthRespond as its own challenge.
	 * If that throws, the message is dropped and register runs once more, now taking the
	 * fresh-message path, which does not recurse.
	 */
	private void register() throws Exception {
		
		if (this._sipAccount == null) throw new Exception("try to register without configuring the sip account");
		if (this._sipUDPSocket == null || !this._sipUDPSocket.isBound()) {
			this.initSipSocket();
			try {
				Thread.sleep(SIPSOCKETTIMEOUT);
			} catch (Exception e) {
			}
		}
		if (this._lastRequestSentSipMessageRegister == null) {
			this._sipRegStatus = SipRegStatus.WAIT_CHALLENGE;
			// build a REGISTER message (with empty header)
			this._lastRequestSentSipMessageRegister = new SipMessage(this._sipAccount);
			// send the REGISTER to try to register to the proxy
			this.sendSipMessage(this._lastRequestSentSipMessageRegister);
			_lastRegister = System.currentTimeMillis();
		} else {
			try {
				this._lastRequestSentSipMessageRegister.setRegisterAuthRespond(this._lastRequestSentSipMessageRegister);
				this._sipRegStatus = SipRegStatus.WAIT_AUTH_RESPOND;
				// send the REGISTER to try to register to the proxy
				this.sendSipMessage(this._lastRequestSentSipMessageRegister);
				_lastRegister = System.currentTimeMillis();
			} catch (Exception e) {
				Log.v(TAG, "Problem with: " + this._lastRequestSentSipMessageRegister.toString());
				this._lastRequestSentSipMessageRegister = null;
				this.register();
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Unregister from the proxy (UA enters the NOT_REGISTERED state).
	 */
	public synchronized void unRegister() {
		// The cancel throws and is caught when no timer was ever started. NOT_REGISTERED is raised
		// even when there was no REGISTER to send.
		try {_timerRegister.cancel();} catch (Exception e) { e.printStackTrace();}
		//cancel resend scheduler
		stopMonitorResend();
		// set the status to NOT_REGISTERED
		this._sipRegStatus = SipRegStatus.NOT_REGISTERED;
		if (this._lastRequestSentSipMessageRegister != null && _sipAccount != null) {
			// turn the last REGISTER into an unregister
			try {
				this._lastRequestSentSipMessageRegister.setUnregister();
				// send the REGISTER to try to unregister the route
				this.sendSipMessage(this._lastRequestSentSipMessageRegister);
			} catch (Exception e) {
				Log.v(TAG, "Not resgitered!");
				e.printStackTrace();
			}
		}
		_fireEventSipReg(SipClientUdpRegisterEvent.RegEvent.NOT_REGISTERED);
	}

	/**
	 * Answers every routed NOTIFY, MESSAGE, OPTIONS, INFO, PUBLISH or SUBSCRIBE with 200 OK first,
	 * then scans the raw text for one of two tags. The value is the text between the tag and the
	 * next '<': "<calledNumber>12345</calledNumber>" gives "12345".
	 */
	private synchronized void optionsManager(SipMessage msgRecv) {
		try {
			sendSipMessage(new SipMessage(msgRecv.buildReplyMessage(0, "200 OK", msgRecv, getCallID())));
			if (msgRecv.toString().contains("<calledNumber>")) {
				String calleridDestination = msgRecv.toString().split("<calledNumber>")[1].split("<")[0];
				Log.i(TAG, "calleridDestination:" + calleridDestination);
				try {
					PhoneHelper.lookUpDisplayNameByNumber(PhoneNumberUtils.formatNumber(calleridDestination));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msgRecv.toString().contains("<answeringDevice>")) {
				String StrAnsweringDevice = msgRecv.toString().split("<answeringDevice>")[1].split("<")[0];
				SIPHelper.getInstance().receivedAnsweringDevice(StrAnsweringDevice);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when any line has an outgoing call that is not yet answered.
	 */
	public boolean isOutboundInProgress() {
		boolean inProgress = false;
		try {
			// make mean out bound
			for (SipCallStatus sipStatus : _sipCallStatus) {
				if (sipStatus == SipCallStatus.MAKE_IN_PROGRESS || sipStatus == SipCallStatus.MAKE_WAIT_CHALLENGE) {
					inProgress = true;
					break;
				}
			}
		} catch (Exception e) { }
		return inProgress;
	}
	/**
	 * A negative line gives false; an index past the end is caught and also gives false.
	 */
	public boolean isOutboundInProgress(int line) {
		boolean inProgress = false;
		try {
			// make mean out bound
			if (line >= 0 && (_sipCallStatus[line] == SipCallStatus.MAKE_IN_PROGRESS || _sipCallStatus[line] == SipCallStatus.MAKE_WAIT_CHALLENGE)) {
				inProgress = true;
			}
		} catch (Exception e) { }
		return inProgress;
	}
	
	public boolean isReceivingIncomingCall() {
		boolean receivingCall = false;
		try {
			// make mean receiving call
			for (SipCallStatus sipStatus : _sipCallStatus) {
				if (sipStatus == SipCallStatus.RECV_INVITE_RECEIVED) {
					receivingCall = true;
					break;
				}
			}
		} catch (Exception e) { }
		return receivingCall;
	}
	public boolean isReceivingIncomingCall(int line) {
		boolean receivingCall = false;
		try {
			// make mean receiving call
			if (_sipCallStatus[line] == SipCallStatus.RECV_INVITE_RECEIVED) {
				receivingCall = true;
			}
		} catch (Exception e) { }
		return receivingCall;
	}
	/**
	 * Counts lines in any non-idle state, ringing included, and returns as soon as a second one is
	 * found.
	 */
	public boolean isInCallMultiLines() {
		int nbrLineIncall = 0;
		try {
			// make mean In Call && 2 lines in call
			for (SipCallStatus sipStatus : _sipCallStatus) {
				if (sipStatus != SipCallStatus.WAITING_FOR_CALL) {
					if (++nbrLineIncall > 1) return true;
				}
			}
		} catch (Exception e) { }
		return false;
	}
	public boolean isInConnectedCall() {
		boolean inCall = false;
		try {
			// make mean connected or inbound connected
			for (SipCallStatus sipStatus : _sipCallStatus) {
				if (sipStatus == SipCallStatus.RECV_CONNECTED || sipStatus == SipCallStatus.MAKE_CONNECTED) {
					inCall = true;
					break;
				}
			}
		} catch (Exception e) { }
		return inCall;
	}
	public boolean isInCall() {
		boolean inCall = false;
		try {
			// make mean is in one call
			for (SipCallStatus sipStatus : _sipCallStatus) {
				if (sipStatus != SipCallStatus.WAITING_FOR_CALL) {
					inCall = true;
					break;
				}
			}
		} catch (Exception e) { }
		return inCall;
	}
	
	public boolean isInCall(int line) {
		boolean inCall = false;
		try {
			// make mean is in call
			if (_sipCallStatus[line] != SipCallStatus.WAITING_FOR_CALL) {
				inCall = true;
			}
		} catch (Exception e) { }
		return inCall;
	}
	public boolean isInConnectedCall(int line) {
		boolean inCall = false;
		try {
			// make mean is in call
			if (_sipCallStatus[line] == SipCallStatus.MAKE_CONNECTED || _sipCallStatus[line] == SipCallStatus.RECV_CONNECTED) {
				inCall = true;
			}
		} catch (Exception e) { }
		return inCall;
	}
	
	/**
	 * State of the lowest-numbered non-idle line, or WAITING_FOR_CALL when all lines are idle.
	 */
	public SipCallStatus getCallStatus() {
		SipCallStatus status = SipCallStatus.WAITING_FOR_CALL;
		try {
			// make mean is in one call
			for (SipCallStatus sipStatus : _sipCallStatus) {
				if (sipStatus != SipCallStatus.WAITING_FOR_CALL) {
					status = sipStatus;
					break;
				}
			}
		} catch (Exception e) { }
		return status;
	}
	public boolean isStateIncoming() {
		try {
			// make mean receiving call
			for (int line = 0; line < _lineNbr; line++) {
				if (_sipCallStatus[line] == SipCallStatus.RECV_INVITE_RECEIVED) {
					return true;
				}
			}
		} catch (Exception e) { }
		return false;
	}
	public boolean isStateIncoming(int line) {
		boolean inRing = false;
		try {
			// make mean is ringing
			if (_sipCallStatus[line] == SipCallStatus.RECV_INVITE_RECEIVED) {
				inRing = true;
			}
		} catch (Exception e) { }
		return inRing;
	}
	
	public int getIncomingLineNo() {
		try {
			// make mean receiving call
			for (int line = 0; line < _lineNbr; line++) {
				if (_sipCallStatus[line] == SipCallStatus.RECV_INVITE_RECEIVED) {
					return line;
				}
			}
		} catch (Exception e) { }
		return -1;
	}
	
	public int getMakeInProgressLineNo() {
		try {
			// first line with an outgoing call in progress
			for (int line = 0; line < _lineNbr; line++) {
				if (_sipCallStatus[line] == SipCallStatus.MAKE_IN_PROGRESS) {
					return line;
				}
			}
		} catch (Exception e) { }
		return -1;
	}
	
	
	
	
	/**
	 * False as soon as any line is ringing or still setting up an outgoing call; idle and
	 * connected lines do not block a new call.
	 */
	public boolean isReadyToCall() {
		try {
			// make mean is in one call
			for (int line = 0; line < _lineNbr; line++) {
				if (!(_sipCallStatus[line] == SipCallStatus.WAITING_FOR_CALL || 
						_sipCallStatus[line] == SipCallStatus.MAKE_CONNECTED || 
						_sipCallStatus[line] == SipCallStatus.RECV_CONNECTED)) {
					return false;
				}
			}
		} catch (Exception e) { return false; }
		return true;
	}
	
	/**
	 * Lowest-numbered line in any non-idle state, or -1.
	 */
	public int getInCallLineNo() {
		try {
			// make mean is in call
			for (int line = 0; line < _lineNbr; line++) {
				if (_sipCallStatus[line] != SipCallStatus.WAITING_FOR_CALL) {
					return line;
				}
			}
		} catch (Exception e) { }
		return -1;
	}
	
	/**
	 * Drops the member list only; unlike clearConference it leaves SDP modes and audio queues as
	 * they are.
	 */
	public void resetConference() {
		conferenceLines = null;
	}
	/**
	 * Removing a member can leave fewer than two, in which case refreshConferenceLines dissolves
	 * the conference.
	 */
	public void removeFromConference(int line) {
		if (conferenceLines == null) return;
		if (line >= 0 && line < _lineNbr && conferenceLines != null) {
			conferenceLines.remove(Integer.valueOf(line));
		}
		refreshConferenceLines(conferenceLines);
	}
	/**
	 * Returns true only when the line was not already a member. Because refreshConferenceLines
	 * dissolves any list with fewer than two in-call lines, adding a line when no conference
	 * exists yields one member and then null again; the single-line form only extends an existing
	 * conference.
	 */
	public boolean addToConference(int line) {
		boolean ret = false;
		if (line >= 0 && line < _lineNbr) {
			if (conferenceLines == null) {
				conferenceLines = new CopyOnWriteArrayList<Integer>();
			}
			if (!conferenceLines.contains(line)) {
				conferenceLines.add(line);
				ret = true;
			}
		}
		refreshConferenceLines(conferenceLines);
		return ret;
	}
	/**
	 * Adds both lines without a duplicate check, then keeps only members that are in a call.
	 */
	public boolean addToConference(int line1, int line2) {
		boolean ret = false;
		if (line1 >= 0 && line1 < _lineNbr && line2 >= 0 && line2 < _lineNbr) {
			if (conferenceLines == null) {
				conferenceLines = new CopyOnWriteArrayList<Integer>();
			}
			conferenceLines.add(line1);
			conferenceLines.add(line2);
			ret = true;
		}
		refreshConferenceLines(conferenceLines);
		return ret;
	}
	
	/**
	 * Lines in a call that are not conference members; empty when there is no conference.
	 */
	public ArrayList<Integer> getConferenceLineConnectedNotIn() {
		ArrayList<Integer> lines = new ArrayList<Integer>();
		if (conferenceLines == null) return lines;
		for (int line = 0; line < _lineNbr; line++) {
			if (!conferenceLines.contains(line) && isInCall(line)) {
				lines.add(line);
			}
		}
		return lines;
	}
	
	public ArrayList<Integer> getLinesInCall() {
		ArrayList<Integer> lines = new ArrayList<Integer>();
		for (int line = 0; line < _lineNbr; line++) {
			if (isInCall(line)) {
				lines.add(line);
			}
		}
		return lines;
	}

	public void clearConference() {
		if (conferenceLines != null) conferenceLines.clear();
		conferenceLines = null;
		setConferenceLines(null);
	}
	
	/**
	 * Removes members whose line is idle. With fewer than two left the conference is dissolved;
	 * otherwise the list becomes the conference and setConferenceLines updates SDP modes and
	 * queues.
	 */
	public void refreshConferenceLines(CopyOnWriteArrayList<Integer> linesIN) {
		if (linesIN != null) {
			ArrayList<Integer> arrayList = new ArrayList<Integer>();
			for (int line: linesIN) {
				if (!isInCall(line)) {
					arrayList.add(line);
				}
			}
			linesIN.removeAll(arrayList);
			if (linesIN.size() < 2) {
				conferenceLines.clear();
				conferenceLines = null;
				setConferenceLines(null);
			} else {
				conferenceLines = linesIN;
				setConferenceLines(linesIN);
			}
		}
	}
	
	/**
	 * Each read first drops idle members, so the result can be null even right after a member was
	 * added.
	 */
	public CopyOnWriteArrayList <Integer> getConferenceLines() {
		refreshConferenceLines(conferenceLines);
		return conferenceLines;
	}
	public boolean isInConference() {
		return (conferenceLines != null);
	}
	/**
	 * A conference is on hold when the active line is not one of its members, including when the
	 * active line is -1.
	 */
	public boolean isConferenceOnHold() {
		if (conferenceLines == null) return false;
		return (!conferenceLines.contains(getLineActivated()));
	}
	/**
	 * Moves the user back into a held conference by activating its first member.
	 */
	public void setConferenceActive() {
		if (isInConference() && isConferenceOnHold()) {
			setQualityTestingTemporarilyDisabled();
			this.setLineActivated(conferenceLines.get(0));
		}
	}
	
	public int getLineOnHold() {
		return getLineOnHold(-1);
	}
	
	/**
	 * In a held conference returns a busy member; in an active conference returns a busy
	 * non-member; without a conference returns a busy line other than the active one. In every
	 * case exceptThisLine is skipped, and -1 means none.
	 */
	public int getLineOnHold(int exceptThisLine) {
		try {
			if (isInConference()) {
				if (isConferenceOnHold()) {
					for (int line: conferenceLines) {
						if (_sipCallStatus[line] != SipCallStatus.WAITING_FOR_CALL && line != exceptThisLine) return line;
					}
					return -1;
				} else {
					for (int line = 0; line < _lineNbr; line++) {
						if (!conferenceLines.contains(line) && _sipCallStatus[line] != SipCallStatus.WAITING_FOR_CALL && line != exceptThisLine) return line;
					}
					return -1;
				}
			} else {
				for (int line = 0; line < _sipCallStatus.length; line++) {
					if (_sipCallStatus[line] != SipCallStatus.WAITING_FOR_CALL  && this._line_activated != line && line != exceptThisLine) 
						return line;
				}
			}
		} catch (Exception e) { 	}
		return -1;
	}
	
	/**
	 * When the active line is in the new list, every other connected member is set to sendrecv,
	 * which sends a re-INVITE for each mode change. The per-line queues are created once and kept
	 * afterwards. The single-line queue is cleared so frames from before the switch are not
	 * played.
	 */
	public void setConferenceLines(CopyOnWriteArrayList<Integer> IConferenceLines) {
		setQualityTestingTemporarilyDisabled();
		if (IConferenceLines != null) {
			if (IConferenceLines.contains(this._line_activated)) {
				for (int line: IConferenceLines) {
					if (line != this._line_activated) {
						if(getCallStatus(line) == SipCallStatus.MAKE_CONNECTED || getCallStatus(line) == SipCallStatus.RECV_CONNECTED) {
							try {
								setSDPMode(line, SDP_MODE.sendrecv);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		this.conferenceLines = IConferenceLines;
		if (conferenceLines != null && _packetQueueConference == null) {
			_packetQueueConference = new LinkedBlockingQueue[_lineNbr]; // one receive queue per line
			_waitToHalfFillOutJitterConference = new boolean[_lineNbr];
			for (int i= 0; i < _lineNbr; i++) {
				_packetQueueConference[i] = new LinkedBlockingQueue<byte[]>();
				_waitToHalfFillOutJitterConference[i] = false;
			}
		}
		_packetQueue.clear();
	}

	/**
	 * For a line index this is true only for the active line in sendrecv mode; a negative index
	 * falls back to whether the conference is playing.
	 */
	public boolean isLineActive(int iActivateLine) {
		if (iActivateLine >= 0) {
			return (this._line_activated == iActivateLine && _lineSDPMode[iActivateLine] == SDP_MODE.sendrecv);
		} else if (conferenceLines != null && conferenceLines.contains(iActivateLine)){
			return (!isConferenceOnHold()); 
		} else
			return false;
	}
	
	/**
	 * Before the switch: leaving a conference sets all connected members to sendonly; entering one
	 * sets them all to sendrecv; otherwise every other connected line goes to sendonly. The new
	 * line then gets sendrecv when connected. Coming from -1 skips the first step. The index is
	 * stored even if a re-INVITE throws.
	 */
	public void setLineActivated(int iActivateLine) {
		if (this._line_activated == iActivateLine) return;
		if (iActivateLine < 0 || iActivateLine >= _sipCallStatus.length) return;
		try {
			if (this._line_activated != -1) {
				if (conferenceLines != null && conferenceLines.contains(this._line_activated) && !conferenceLines.contains(iActivateLine)) {
					for (int line: conferenceLines) {
						if(getCallStatus(line) == SipCallStatus.MAKE_CONNECTED || getCallStatus(line) == SipCallStatus.RECV_CONNECTED) {
							setSDPMode(line, SDP_MODE.sendonly);
						}
					}
				} else if (conferenceLines != null && conferenceLines.contains(iActivateLine)) {
					for (int line: conferenceLines) {
						if(getCallStatus(line) == SipCallStatus.MAKE_CONNECTED || getCallStatus(line) == SipCallStatus.RECV_CONNECTED) {
							setSDPMode(line, SDP_MODE.sendrecv);
						}
					}
				} else {
					for (int i= 0; i < _sipCallStatus.length; i++) {
						if (getCallStatus(i) == SipCallStatus.MAKE_CONNECTED || getCallStatus(i) == SipCallStatus.RECV_CONNECTED) 
							if (iActivateLine != i) {
								setSDPMode(i, SDP_MODE.sendonly);
							}
					}
				}
			}
			if(getCallStatus(iActivateLine) == SipCallStatus.MAKE_CONNECTED || getCallStatus(iActivateLine) == SipCallStatus.RECV_CONNECTED) {
				setSDPMode(iActivateLine, SDP_MODE.sendrecv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this._line_activated = iActivateLine;
		setQualityTestingTemporarilyDisabled();
	}

	/**
	 * -1 is the hold marker set by setActivatedLineOnHold.
	 */
	public boolean isActivatedLineOnHold() {
		if (this._line_activated == -1) return true;
		return false;
	}
	
	/**
	 * Holding sends sendonly for the active line and stores -1. Resuming activates the lowest busy
	 * line. Returns the active line after the change, or the unchanged value when nothing could be
	 * done.
	 */
	public int setActivatedLineOnHold(boolean bOnHold) {
		if (bOnHold) {
			if (this._line_activated == -1) {
				Log.v(TAG, "Cannot put on hold, line_activated: " + this._line_activated);
			} else {
				try {
					setSDPMode(this._line_activated, SDP_MODE.sendonly);
				} catch (Exception e) {
					e.printStackTrace();
				}
				this._line_activated = -1;
			}
		} else {
			if (this._line_activated == -1) {
				this.setLineActivated(this.getInCallLineNo());
			} else {
				Log.v(TAG, "Cannot unHold, line_activated: " + this._line_activated);
			}
		}
		return this._line_activated;
	}
	
	/**
	 * @return the _line_activated
	 */
	public int getLineActivated() {
		return _line_activated;
	}
	
	/**
	 * @return the _sipCallStatus
	 */
	public SipCallStatus getCallStatus(int iLine) {
		// An index outside the array reports WAITING_FOR_CALL instead of throwing.
		try {
			return this._sipCallStatus[iLine];
		} catch (Exception e) {
			return SipCallStatus.WAITING_FOR_CALL;
		}
	}
	
	public boolean isRegistered() {
		return (_sipRegStatus == SipRegStatus.REGISTERED);
	}
	
	/**
	 * @return the _sipRegStatus
	 */
	public SipRegStatus getRegStatus() {
		return _sipRegStatus;
	}
	
	/**
	 * Lowest idle line, or -1 when all _lineNbr lines are busy.
	 */
	private int getFreeLine() {
		for (int line= 0; line < _sipCallStatus.length; line++) {;
			if (_sipCallStatus[line] == SipCallStatus.WAITING_FOR_CALL) {
				return line;
			}
		}
		return -1;
	}
	
	/**
	 * Handles INVITE, BYE, CANCEL, REFER and ACK traffic and its responses. It finds the line by
	 * Call-ID or gives a new INVITE a free line, sends any ACK a final response needs, stores the
	 * message, then acts on the line's current state. Errors are thrown inside the method only to
	 * be logged.
	 */
	private synchronized void callManager(SipMessage msgRecv) {
		boolean locked = false;
		try {
			locked = _callStatus.tryAcquire(1, TimeUnit.SECONDS);
			if (!locked) {
				try {
					throw new Exception("Acquire callManager");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Provisional 100 responses need no action and are dropped before any line lookup.
			if (msgRecv.startsWith("SIP/2.0 100")) {
				return;
			}
			// Late messages for any of the last _lineNbr ended Call-IDs are ignored, including
			// retransmitted BYEs. A final error response to the INVITE is only ACKed.
			if (this._callID_Ended.contains(msgRecv.getCallID())) {
				try {
					if (msgRecv.getResponseNumber() > 299 && msgRecv.getCSeqRequest().equals("INVITE")) {
						for (SipMessage endedRequest : _lastRequestSentSipMessageCallENDTOACK) {
							if (endedRequest != null && msgRecv.getCallID().equals(endedRequest.getCallID())) {
								sendSipMessage(new SipMessage(msgRecv.buildReplyRequest("ACK", true, endedRequest)));
								break;
							}
						}
					}
				} catch (Exception e) { }
				return;
			}
			// -1 means no line owns this Call-ID, so the message is either a new INVITE or
			// unrelated.
			int line = -1;
			for (int i= 0; i < _line_CallID.length; i++) {
				if ( _line_CallID[i] != null) {
					if (msgRecv.getCallID().equals(_line_CallID[i])) {
						line = i;
						break;
					}
				}
			}
			// True while the device is in a cellular call, so a new SIP call is refused instead of
			// ringing over it.
			boolean phoneIsBusy = false;
			// add to avoid INVITE during call
		    try {
				if (LifeCycleHelper.getInstance().getAppContext() != null) {
					phoneIsBusy = ((TelephonyManager)LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE;
				}
		    } catch (Exception e) { e.printStackTrace(); }
			// A message with an unknown Call-ID is refused when no line is free, a call is being
			// set up or ringing, a line is on hold or the phone is busy. An INVITE gets 100 Trying
			// and then 480; anything else is only logged.
			if (line == -1 && (getFreeLine() == -1 || isOutboundInProgress() || isReceivingIncomingCall() || getLineOnHold() != -1|| phoneIsBusy)) {
				boolean discardedIncoming = false;
				try {
					if (msgRecv.getRequestCommand().equals("INVITE")) {
						sendSipMessage(new SipMessage(msgRecv.buildReplyMessage(line, "100 Trying", _sipAccount, false, msgRecv, getCallID())));
						sendSipMessage(new SipMessage(msgRecv.buildReplyMessageTerminated("480 Temporarily Unavailable", _sipAccount)));
						discardedIncoming = true;
					}
				} catch (Exception e) { }
				if (discardedIncoming) throw new Exception("Incoming discarded on line2: " + msgRecv.getFromName()+"/" + msgRecv.getFromUriUsername() + " line1:" + this._sipCallStatus[0]);
				else throw new Exception("Wrong Call-ID(" + msgRecv.getCallID() + ") should be "+ _line_CallID[0]+ " or "+ _line_CallID[1]+"\n" + msgRecv);
			}
			// When no other line is in a call the new line becomes the active one directly, so
			// later activation does not send re-INVITEs for it.
			if (line == -1) {
				line = getFreeLine();
				if (this.getLinesInCall().size()==0) this._line_activated = line;
			}
			if (line == -1) throw new Exception("No more line available");
			Log.v(TAG, "Use line: " + line);
			// A line that is mid-setup must still have its sent request, because the ACKs and
			// retries below are built from it.
			if (_lastRequestSentSipMessageCall[line] == null && (_sipCallStatus[line] != SipCallStatus.WAITING_FOR_CALL && _sipCallStatus[line] != SipCallStatus.RECV_INVITE_RECEIVED && _sipCallStatus[line] != SipCallStatus.RECV_CONNECTED)) {
				throw new Exception("No last request Sip Message can not be validated\n" + msgRecv);
			}
			// send ACK unless it is a 200 OK of a CANCEL or a BYE
			try {
				// A 200 to CANCEL or BYE needs no ACK. A 487 gets an ACK from the stored request
				// with the flag set. A 200 to INVITE gets an ACK from buildReplyRequest200OK.
				// Other final responses get a plain ACK, and 1xx gets none. Requests reach the
				// catch and send nothing.
				if (msgRecv.getResponseNumber() == 200 && 
						(msgRecv.getCSeqRequest().equals("CANCEL") || msgRecv.getCSeqRequest().equals("BYE"))){
				} else if (msgRecv.getResponseNumber() == 487) {
					sendSipMessage(new SipMessage(msgRecv.buildReplyRequest("ACK", true, _lastRequestSentSipMessageCall[line])));
				} else if (msgRecv.getResponseNumber() == 200) {
					sendSipMessage(new SipMessage(msgRecv.buildReplyRequest200OK("ACK", _lastRequestSentSipMessageCall[line], _sipAccount)));
				} else if (msgRecv.getResponseNumber() > 199) {
					sendSipMessage(new SipMessage(msgRecv.buildReplyRequest("ACK", _lastRequestSentSipMessageCall[line])));
				}
			} catch (Exception e) { }
			
			// Responses and requests are stored separately, and ACKs are not stored, so bye and
			// setSDPMode can compare the latest of each.
			if (msgRecv.startsWith("SIP/2.0 ")) {
				_lastRecvStatusSipMessageCall[line] = msgRecv.clone();
			} else if (!msgRecv.startsWith("ACK ")) {
				_lastRecvRequestSipMessageCall[line] = msgRecv.clone();
			}
			switch (_sipCallStatus[line]) {
			// An idle line first gets resetCall. A response numbered 400 or lower is ignored, one
			// above 400 is ACKed from the saved ENDTOACK request. A request is treated as new, and
			// only INVITE starts ringing.
			case WAITING_FOR_CALL:
				
				this.resetCall(line);
				boolean newRequest = false;
				try {
					if (msgRecv.getResponseNumber() > 400) {
						// error response on an ended call, acknowledge it
					} else {
						break;
					}
				} catch (Exception e) {
					// not a response: a new request
					newRequest = true;
				}
				if (newRequest) {
					if (msgRecv.getRequestCommand().equals("INVITE")) {
						_lastRecvRequestSipMessageCall[line] = msgRecv.clone();
						_line_CallID[line] = msgRecv.getCallID();
						this._sipCallStatus[line] = SipCallStatus.RECV_INVITE_RECEIVED;
						// The 180 is kept because answer later builds the 200 OK from it.
						_lastSentRing200OKSipMessageCall[line] = new SipMessage(msgRecv.buildReplyMessage(line, "180 Ringing", _sipAccount, false, msgRecv, getCallID()));
						this.sendSipMessage(_lastSentRing200OKSipMessageCall[line]);
						_fireEventSipCallIncoming(line, msgRecv, this._sipCallStatus[line], msgRecv.getFromName(), msgRecv.getFromUriUsername());
						setQualityTestingTemporarilyDisabled();
						// Starts the ringing watchdog, and when no microphone thread exists, a
						// single blank packet from the new RTP line.
						startMonitorIncomingCall();
						try {_rtpLine[line].getStatsAndReset(); } catch (Exception e) {}
						if (thSendVoice == null) startSendingSilence(line);
					}
					break;
				}
				
				try {
					String ack = _lastRequestSentSipMessageCallENDTOACK[line].buildReplyRequest("ACK", true, _lastRequestSentSipMessageCallENDTOACK[line]);
					this.sendSipMessage(new SipMessage(ack));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MAKE_WAIT_CHALLENGE:
				// 401 or 407 makes the INVITE be resent with credentials and moves the line to
				// MAKE_IN_PROGRESS; any other final response fails the call.
				switch (msgRecv.getResponseNumber()) {
				case 100 :
					break;
				case 401: 
				case 407: // WWW-Authenticate Please authenticate
					_lastRequestSentSipMessageCall[line].setInviteAuthRespond(line, msgRecv, getCallID());
					this._sipCallStatus[line] = SipCallStatus.MAKE_IN_PROGRESS;
					// resend the INVITE with the authorization
					this.sendSipMessage(_lastRequestSentSipMessageCall[line]);
					try {_rtpLine[line].getStatsAndReset(); } catch (Exception e) {}
					_rtpLine[line].codec = 0;
					// RTP starts toward the proxy host until a 18x or 200 with SDP restarts it
					// with the negotiated address.
					_rtpLine[line].start(getInetAddressSipProxy().getHostAddress(), 100);
					startRtp(line);
					break;
				default:
					this.resetCall(line);
					this._fireEventSipCallFailed(line, msgRecv, this._sipCallStatus[line], msgRecv.getResponseMessage());
					throw new Exception("Unknow sequence: " + this._sipCallStatus[line] + " received: " + msgRecv.getResponseNumber());
				}
				break;
			case MAKE_IN_PROGRESS:
				// 100 only informs listeners. 200 connects and aims RTP at the SDP address. 101 to
				// 199 restarts RTP for early media and sends one blank packet. Another final
				// response to the INVITE fails the call.
				if (msgRecv.getResponseNumber() == 100) {
					_fireEventSipCall(line, msgRecv, this._sipCallStatus[line]);
					break;
				}
				if (msgRecv.getResponseNumber() == 200) {
					this._sipCallStatus[line] = SipCallStatus.MAKE_CONNECTED;
					_rtpLine[line].codec = 0;
					_rtpLine[line].start(msgRecv.getSDPAudioIP(), msgRecv.getSDPAudioPort());
					startMonitoringQualityCall();
					Log.i(this.getClass().getSimpleName(), "200OK rtp remote: " +msgRecv.getSDPAudioIP()+":"+msgRecv.getSDPAudioPort());
					this._sipAccount.setLocalAudioPort(_rtpLine[line].getLocalPort(), line);
					_fireEventSipCall(line, msgRecv, this._sipCallStatus[line]);
					// The call-quality header, when present, turns quality monitoring on or off
					// for this line only.
					if (msgRecv.toString().contains("X-BBTEL-CallQuality: on")) {
						this.removeDisableCallQualityLine(line);
					} else if (msgRecv.toString().contains("X-BBTEL-CallQuality: off")) {
						this.addDisableCallQualityLine(line);
					}
					break;
				}
				if (msgRecv.getResponseNumber() > 100 && msgRecv.getResponseNumber() < 200) {
					try {
						_rtpLine[line].codec = 0;
						_rtpLine[line].start(msgRecv.getSDPAudioIP(), msgRecv.getSDPAudioPort());
						Log.i(this.getClass().getSimpleName(), "New rtp remote: " +msgRecv.getSDPAudioIP()+":"+msgRecv.getSDPAudioPort());
						this._sipAccount.setLocalAudioPort(_rtpLine[line].getLocalPort(), line);
						_rtpLine[line].sendBlank();
						if (msgRecv.toString().contains("X-BBTEL-CallQuality: on")) {
							this.removeDisableCallQualityLine(line);
						} else if (msgRecv.toString().contains("X-BBTEL-CallQuality: off")) {
							this.addDisableCallQualityLine(line);
						}
					} catch (Exception e) { }
					_fireEventSipCall(line, msgRecv, this._sipCallStatus[line]);
					break;
				}
				if (msgRecv.getCSeqRequest().equals("INVITE")) {
					this.resetCall(line);
					this._fireEventSipCallFailed(line, msgRecv, this._sipCallStatus[line], msgRecv.getResponseMessage());
					throw new Exception("Unknow sequence: " + this._sipCallStatus[line] + " received: " + msgRecv.getResponseNumber());
				}
				break;
			case RECV_INVITE_RECEIVED:
				try {
					// a response needs no handling here
					msgRecv.getResponseNumber();
					break;
				} catch (Exception e) {}
				// While ringing, responses are ignored and only CANCEL acts. The line is reset,
				// the INVITE gets 200 OK and then 487, and listeners see the now idle state.
				if (msgRecv.getRequestCommand().equals("CANCEL")) {
					stopSendingSilence();
					this.resetCall(line);
					SipMessage msg = new SipMessage(this._lastRecvRequestSipMessageCall[line].buildReplyMessage(line, "200 OK", _sipAccount, false, this._lastRecvRequestSipMessageCall[line], getCallID()));
					sendSipMessage(msg);
					sendSipMessage(new SipMessage(msg.buildReplyMessageTerminated("487 Request Terminated", _sipAccount)));
					_fireEventSipCall(line, msgRecv, this._sipCallStatus[line]);
					break;
				}
				break;
			case RECV_CONNECTED:
				try {
					// 202 is the answer to our REFER: the transfer events are marked successful
					// and the line ends with TRANSFER_COMPLETE. A request reaches the catch and is
					// handled below.
					if (msgRecv.getResponseNumber() == 202) {
						if (SIPHelper.getInstance().getTransferDeviceEvent() != null) SIPHelper.getInstance().getTransferDeviceEvent().setSuccess(true);
						if (SIPHelper.getInstance().getTransferCallEvent() != null) SIPHelper.getInstance().getTransferCallEvent().setSuccess(true);
						this.resetCall(line);// no more connected
						_fireEventSipCall(line, msgRecv, SipCallStatus.TRANSFER_COMPLETE);
						break;
					} else if (msgRecv.getResponseNumber() == 200) {
						// A 200 here answers our re-INVITE, so RTP is restarted toward the address
						// in its SDP.
						this._rtpLine[line].codec = 0;
						this._rtpLine[line].start(msgRecv.getSDPAudioIP(), msgRecv.getSDPAudioPort());
						System.out.println("-200OK rtp remote: "+msgRecv.getSDPAudioIP()+":"+ msgRecv.getSDPAudioPort());
						this._sipAccount.setLocalAudioPort(_rtpLine[line].getLocalPort(), line);
						setQualityTestingTemporarilyDisabled();
					}
					break;
				} catch (Exception e) {
					
				}
				if (msgRecv.getRequestCommand().equals("BYE")) {
					SipMessage msg = new SipMessage(this._lastRecvRequestSipMessageCall[line].buildReplyMessage(line, "200 OK", _sipAccount, false, this._lastRecvRequestSipMessageCall[line], getCallID()));
					// The statistics are read before resetCall, which stops the RTP line; reading
					// them afterwards could no longer use the call's counters.
					try {msg.addXRTPStatsHeader(_rtpLine[line].getStatsAndReset() + " lowerCallQuality:" +_lowerCallQuality[line].toString());} catch (Exception e) { }
					msg.addXStatsHeader(getCallStats());
					// The line is reset before the 200 OK is sent, so a repeated BYE for this
					// Call-ID is then ignored as an ended call.
					this.resetCall(line);
					this.sendSipMessage(msg);
					_fireEventSipCall(line, msgRecv, this._sipCallStatus[line]);
					break;
				}
				// A re-INVITE from the peer is answered with 200 OK built with the flag set, which
				// sendSipMessage tracks until the ACK arrives.
				if (msgRecv.getRequestCommand().equals("INVITE")) {
					// re INVITE with ACK shortly implying reSend occurs
					SipMessage msg = new SipMessage(msgRecv.buildReplyMessage(line, "200 OK", _sipAccount, true, msgRecv, getCallID()));
					this.sendSipMessage(msg);
					setQualityTestingTemporarilyDisabled();
				}
				break;
			case MAKE_CONNECTED:
				try {
					if (msgRecv.getResponseNumber() == 202) {
						if (SIPHelper.getInstance().getTransferDeviceEvent() != null) SIPHelper.getInstance().getTransferDeviceEvent().setSuccess(true);
						if (SIPHelper.getInstance().getTransferCallEvent() != null) SIPHelper.getInstance().getTransferCallEvent().setSuccess(true);
						this.resetCall(line);// no more connected
						_fireEventSipCall(line, msgRecv, SipCallStatus.TRANSFER_COMPLETE);
						break;
					} else if (msgRecv.getResponseNumber() == 200) {
						this._rtpLine[line].codec = 0;
						this._rtpLine[line].start(msgRecv.getSDPAudioIP(), msgRecv.getSDPAudioPort());
						System.out.println("-200OK rtp remote: "+msgRecv.getSDPAudioIP()+":"+ msgRecv.getSDPAudioPort());
						this._sipAccount.setLocalAudioPort(_rtpLine[line].getLocalPort(), line);
						setQualityTestingTemporarilyDisabled();
						if (msgRecv.toString().contains("X-BBTEL-CallQuality: on")) {
							this.removeDisableCallQualityLine(line);
						} else if (msgRecv.toString().contains("X-BBTEL-CallQuality: off")) {
							this.addDisableCallQualityLine(line);
						}
					}
					break;
				} catch (Exception e) {
					
				}
				if (msgRecv.getRequestCommand().equals("BYE")) {
					SipMessage msg = new SipMessage(msgRecv.buildReplyMessage(line, "200 OK", _sipAccount, false, msgRecv, getCallID()));
					try {msg.addXRTPStatsHeader(_rtpLine[line].getStatsAndReset() + " lowerCallQuality:" +_lowerCallQuality[line].toString());} catch (Exception e) { }
					msg.addXStatsHeader(getCallStats());
					this.resetCall(line);
					this.sendSipMessage(msg);
					_fireEventSipCall(line, msgRecv, this._sipCallStatus[line]);
					break;
				}
				// ACKs for our own 200 OK are matched in the resend map before this point, so
				// nothing is left to do here.
				if (msgRecv.getRequestCommand().equals("ACK")) {
					// rarely would arrive because the 200OK should arrive just after a lost ACK and 
					// so should reSend an ACK
					// nothing to do already managed
					break;
				}
				if (msgRecv.getRequestCommand().equals("INVITE")) {
					// re INVITE with ACK shortly implying reSend occurs
					SipMessage msg = new SipMessage(msgRecv.buildReplyMessage(line, "200 OK", _sipAccount, true, msgRecv, getCallID()));
					this.sendSipMessage(msg);
					setQualityTestingTemporarilyDisabled();

					if (msgRecv.toString().contains("X-BBTEL-CallQuality: on")) {
						this.removeDisableCallQualityLine(line);
					} else if (msgRecv.toString().contains("X-BBTEL-CallQuality: off")) {
						this.addDisableCallQualityLine(line);
					}
					break;
				}
				throw new Exception("Unknow sequence: " + this._sipCallStatus[line] + " received: " + msgRecv.getRequestCommand());
			}
		} catch  (Exception e) {
			e.printStackTrace();
		} finally {
			if (locked) _callStatus.release();
		}
	}
	
	/**
	 * Builds one line of space-separated key=value pairs, such as "AEC=null nAEC=false
	 * isBluetoothA2dpOn=false ...", for the stats header; the FROYO check guards an audio method
	 * that older API levels lack.
	 */
	public String getCallStats() {
		String log = "AEC=" + (_modeAEC == null ? "null" : _modeAEC.getMode()) + " ";
		log+= "nAEC=" + _nativeAECActivated + " ";
		try {
			if (PhoneHelper.getInstance().getAudioManager() == null) {
				log+="AudioManager=null";
			} else {
				log+= "isBluetoothA2dpOn=" + PhoneHelper.getInstance().getAudioManager().isBluetoothA2dpOn() + " ";
				log+= "isBluetoothScoOn=" + PhoneHelper.getInstance().getAudioManager().isBluetoothScoOn() + " ";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) log+= "isBluetoothScoAvailableOffCall=" + PhoneHelper.getInstance().getAudioManager().isBluetoothScoAvailableOffCall() + " ";
				log+= "isSpeakerphoneOn=" + PhoneHelper.getInstance().isSpeakerActived() + " ";
			}
		} catch (Exception e) {
			log+= "Exception=" + e.getMessage();
			e.printStackTrace();
		}
		return log.trim();
	}
	
	/**
	 * Replaces the ringing line's RTP with a started one whose local port is recorded on the
	 * account, then sends one blank packet after 20 ms. The timer is scheduled once, not repeated.
	 */
	private void startSendingSilence(int line) {
		// start rtp
		if (_rtpLine[line] != null) _rtpLine[line].stop();
		
		_rtpLine[line] = new RtpLine(line);
		_rtpLine[line].addRtpLineListener(new RtpLineListener() {
			public void voiceReceived(RtpLineEvent rtpLineEvent) {
				lineVoiceReceived(rtpLineEvent);	
			}

			@Override
			public void dtmfReceived() {
				setQualityTestingTemporarilyDisabled();
			}
		});
		_rtpLine[line].codec = 0;
		// RTP target until the SDP address is known; system properties sip.rtp.punch.host/port replace it (tests: this machine)
		_rtpLine[line].start(System.getProperty("sip.rtp.punch.host", "203.0.113.10"), Integer.getInteger("sip.rtp.punch.port", 8000));
		this._sipAccount.setLocalAudioPort(_rtpLine[line].getLocalPort(), line);
		stopSendingSilence();
		_timerSendSilenceLine = line;
		_timerSendSilence = new Timer(); 
		_timerSendSilence.schedule(new TimerTask() {
		    public void run() {
		    	// The line is read when the task runs, so a later startSendingSilence for another
		    	// line redirects any pending packet.
		    	if (_rtpLine[_timerSendSilenceLine] != null) _rtpLine[_timerSendSilenceLine].sendBlank();
		    }
		}, 20);  
	}

	private void stopSendingSilence() {
		if (_timerSendSilence != null) {
		    _timerSendSilence.cancel();
		    _timerSendSilence = null;
		}
	}
	
	/**
	 * The sent request is saved for late ACKs before being cleared. The state goes idle before
	 * stopRtp, so audio threads close only when no line is busy. The Call-ID joins the ended list.
	 * If the ended line was active, the lowest busy line becomes active; with none left, quality
	 * monitoring stops.
	 */
	public void resetCall(int iLine) {
		if (_lastRequestSentSipMessageCall[iLine] != null) _lastRequestSentSipMessageCallENDTOACK[iLine] = _lastRequestSentSipMessageCall[iLine]; 
		_lastRequestSentSipMessageCall[iLine] = null;
		_sipCallStatus[iLine] = SipCallStatus.WAITING_FOR_CALL;
		_lowerCallQuality[iLine] = ERTPLineConnectionState.GOOD;
		this.mDisabledCallQuality.remove(Integer.valueOf(iLine));
		stopRtp(iLine);
		this._callID_Ended.add(_line_CallID[iLine]);
		// With 20 entries already, adding the 21st ended Call-ID removes the oldest, so only the
		// last 20 are remembered.
		while (_callID_Ended.size()>_lineNbr*1) {
			_callID_Ended.remove(0);
		}
		_line_CallID[iLine] = null;
		// Clearing the shared identifier makes the next message builder get a new one from
		// getCallID.
		mCallID = null;
		if (this.getLineActivated() == iLine) {
			int enableLine = getInCallLineNo();
			if (enableLine == -1) {
				stopMonitoringQualityCall();
			} else {
				System.out.println("Still inCall switch to line: "+ enableLine);
				this.setLineActivated(enableLine);
			}
		}
	}
	
	/**
	 * Ends every busy line: BYE for connected, CANCEL for outgoing setup and 480 for ringing
	 * lines.
	 */
	public synchronized void bye() throws Exception {
		for (int line = 0; line < _sipCallStatus.length; line++) {
			if (_sipCallStatus[line] != SipCallStatus.WAITING_FOR_CALL) 
				bye(line);
		}
	}
	/**
	 * Same as bye() but leaves ringing lines untouched so an incoming call survives.
	 */
	public synchronized void byeIfNotIncoming() throws Exception {
		System.out.println("BYEBYE "+ "byeIfNotIncoming");
		for (int line = 0; line < _sipCallStatus.length; line++) {
			if (_sipCallStatus[line] != SipCallStatus.WAITING_FOR_CALL && _sipCallStatus[line] != SipCallStatus.RECV_INVITE_RECEIVED) 
				bye(line);
		}
	}
	
	/**
	 * The state goes idle before the request is built. Connected lines get a BYE; outgoing setups
	 * get a CANCEL of the stored INVITE; ringing lines get 480. The line is then reset and
	 * listeners get the last received request with the idle state.
	 */
	public synchronized void bye(int line) throws Exception {
		if (this._sipAccount == null) throw new Exception("try to bye without configuring the sip account");
		if (this._sipUDPSocket == null || !this._sipUDPSocket.isBound()) {
			this.initSipSocket();
			try {
				Thread.sleep(SIPSOCKETTIMEOUT);
			} catch (Exception e) {
			}
		}
		if (_sipCallStatus[line] == SipCallStatus.MAKE_CONNECTED || _sipCallStatus[line] == SipCallStatus.RECV_CONNECTED) {
			// send the BYE to disconnect the call
			_sipCallStatus[line] = SipCallStatus.WAITING_FOR_CALL;
			// If the last response received has a higher CSeq than the last request received, the
			// peer last answered us and the BYE is built from that response. Otherwise it is built
			// from the peer's request with CSeq one above our last sent request, or 3 when we sent
			// none.
			if (_lastRecvStatusSipMessageCall[line] != null && _lastRecvRequestSipMessageCall[line] != null) {
				if (_lastRecvStatusSipMessageCall[line].getCSeqNumber() > _lastRecvRequestSipMessageCall[line].getCSeqNumber()) {
					_lastRequestSentSipMessageCall[line] = new SipMessage(_lastRecvStatusSipMessageCall[line].buildReplyRequestBYE(_lastRequestSentSipMessageCall[line], _sipAccount));
				} else {
					if (_lastRequestSentSipMessageCall[line] != null)
						_lastRequestSentSipMessageCall[line] = new SipMessage(_lastRecvRequestSipMessageCall[line].setByeOnRecvConnectedRequest(_sipAccount, _lastRequestSentSipMessageCall[line].getCSeqNumber() + 1, this._lastRequestSentSipMessageRegister));
					else
						_lastRequestSentSipMessageCall[line] = new SipMessage(_lastRecvRequestSipMessageCall[line].setByeOnRecvConnectedRequest(_sipAccount, 3, this._lastRequestSentSipMessageRegister));
				}
			} else if (_lastRecvStatusSipMessageCall[line] != null) {
				_lastRequestSentSipMessageCall[line] = new SipMessage(_lastRecvStatusSipMessageCall[line].buildReplyRequestBYE(_lastRequestSentSipMessageCall[line], _sipAccount));
			} else {
				if (_lastRequestSentSipMessageCall[line] != null)
					_lastRequestSentSipMessageCall[line] = new SipMessage(_lastRecvRequestSipMessageCall[line].setByeOnRecvConnectedRequest(_sipAccount, _lastRequestSentSipMessageCall[line].getCSeqNumber() + 1, this._lastRequestSentSipMessageRegister));
				else
					_lastRequestSentSipMessageCall[line] = new SipMessage(_lastRecvRequestSipMessageCall[line].setByeOnRecvConnectedRequest(_sipAccount, 3, this._lastRequestSentSipMessageRegister));
			}
			try {_lastRequestSentSipMessageCall[line].addXRTPStatsHeader(_rtpLine[line].getStatsAndReset() + " lowerCallQuality:" +_lowerCallQuality[line].toString());} catch (Exception e) { }
			_lastRequestSentSipMessageCall[line].addXStatsHeader(getCallStats());
			this.sendSipMessage(_lastRequestSentSipMessageCall[line]);
		} else 	if (_sipCallStatus[line] == SipCallStatus.MAKE_IN_PROGRESS || _sipCallStatus[line] == SipCallStatus.MAKE_WAIT_CHALLENGE) {
			// send a CANCEL for the pending INVITE
			_sipCallStatus[line] = SipCallStatus.WAITING_FOR_CALL;
			_lastRequestSentSipMessageCall[line].setCancelRequest(line, getCallID());
			this.sendSipMessage(_lastRequestSentSipMessageCall[line]);
		}  else 	if (_sipCallStatus[line] == SipCallStatus.RECV_INVITE_RECEIVED) {
			// reject the incoming call
			_sipCallStatus[line] = SipCallStatus.WAITING_FOR_CALL;
			SipMessage msg = new SipMessage(this._lastRecvRequestSipMessageCall[line].buildReplyMessageTerminated("480 Temporarily Unavailable", _sipAccount));
			this.sendSipMessage(msg);
		} else {
			// An idle line has nothing to end, so the call throws before resetCall.
			throw new Exception("Unknown sequence for BYE in " + _sipCallStatus[line]);
		}
		this.resetCall(line);
		_fireEventSipCall(line, _lastRecvRequestSipMessageCall[line], this._sipCallStatus[line]);
	}
	
	/**
	 * The new mode is stored before the state check, and a mode equal to the stored one returns
	 * without sending. On a connected line a re-INVITE carrying the mode is built from the latest
	 * dialog message and sent.
	 */
	private void setSDPMode(int line, SDP_MODE sdpCapabilities) throws Exception {
		if (this._sipAccount == null) throw new Exception("try to setSDPMode without configuring the sip account");
		if (this._sipUDPSocket == null || !this._sipUDPSocket.isBound()) {
			this.initSipSocket();
			try {
				Thread.sleep(SIPSOCKETTIMEOUT);
			} catch (Exception e) {
			}
		}
		System.out.println("setSDPMode "+line+" "+ sdpCapabilities.toString());
		if (_lineSDPMode[line] == sdpCapabilities) {
			return;
		} else {
			_lineSDPMode[line] = sdpCapabilities;
		}
		if (_sipCallStatus[line] == SipCallStatus.MAKE_CONNECTED || _sipCallStatus[line] == SipCallStatus.RECV_CONNECTED) {
			// send a re-INVITE with the new SDP mode
			if (_lastRecvStatusSipMessageCall[line] != null && _lastRecvRequestSipMessageCall[line] != null) {
				// A received 200 OK newer than the received request is used as the base. Otherwise
				// our 180 or 200, when its CSeq is higher, supplies the From and To lines. Failing
				// both, the received INVITE is used.
				if (_lastRecvStatusSipMessageCall[line].getCSeqNumber() > _lastRecvRequestSipMessageCall[line].getCSeqNumber()) {
					_lastRequestSentSipMessageCall[line] = new SipMessage(_lastRecvStatusSipMessageCall[line].buildSetSDPModeFrom200OKrecv(line, _sipAccount, sdpCapabilities));
				} else {
					if (_lastSentRing200OKSipMessageCall[line] != null && _lastSentRing200OKSipMessageCall[line].getCSeqNumber() > _lastRecvRequestSipMessageCall[line].getCSeqNumber()) {
						_lastRequestSentSipMessageCall[line] = new SipMessage(_lastSentRing200OKSipMessageCall[line].buildSetSDPModeFromINVITErecv(line, _sipAccount, _lastSentRing200OKSipMessageCall[line].findLine("From"), _lastSentRing200OKSipMessageCall[line].findLine("To"), sdpCapabilities, getCallID()));
					} else
						_lastRequestSentSipMessageCall[line] = new SipMessage(_lastRecvRequestSipMessageCall[line].buildSetSDPModeFromINVITErecv(line, _sipAccount, sdpCapabilities, getCallID()));
				}
			} else if (_lastRecvStatusSipMessageCall[line] != null) {
				_lastRequestSentSipMessageCall[line] = new SipMessage(_lastRecvStatusSipMessageCall[line].buildSetSDPModeFrom200OKrecv(line, _sipAccount, sdpCapabilities));
			} else {
				_lastRequestSentSipMessageCall[line] = new SipMessage(_lastRecvRequestSipMessageCall[line].buildSetSDPModeFromINVITErecv(line, _sipAccount, sdpCapabilities, getCallID()));
			}
			this.sendSipMessage(_lastRequestSentSipMessageCall[line]);
		} else 	 {
			throw new Exception("Unknown sequence for setSDPMode in " + _sipCallStatus[line]);
		}
		
	}
	
	/**
	 * Takes the lowest free line, makes it active, and binds a new RTP socket without starting it
	 * so its port goes into the SDP. The INVITE is built and its Call-ID mapped to the line.
	 * Listeners get MAKE_WAIT_CHALLENGE at once and the method returns the line.
	 */
	public synchronized int call(String EndPointIdTo, boolean videoCall) throws Exception {
		if (this._sipAccount == null) throw new Exception("try to register without configuring the sip account");
		if (this._sipUDPSocket == null || !this._sipUDPSocket.isBound()) {
			this.initSipSocket();
			try {
				Thread.sleep(SIPSOCKETTIMEOUT);
			} catch (Exception e) {
			}
		}
		int line= getFreeLine();
		// With no call on any line the index is set directly, so the setLineActivated below
		// returns at once and sends no re-INVITEs.
		if (this.getLinesInCall().size()==0) this._line_activated = line;
		Log.v(TAG, "call Use line: " + line);
		if (line == -1) throw new Exception("In a call");
		// When other calls are connected this puts them on sendonly before the new call starts.
		setLineActivated(line);
		// start rtp
		if (_rtpLine[line] != null) _rtpLine[line].stop();
		
		_rtpLine[line] = new RtpLine(line);
		_rtpLine[line].addRtpLineListener(new RtpLineListener() {
			public void voiceReceived(RtpLineEvent rtpLineEvent) {
				lineVoiceReceived(rtpLineEvent);	
			}

			@Override
			public void dtmfReceived() {
				setQualityTestingTemporarilyDisabled();
			}
		});
		_rtpLine[line].bindSocket();
		setQualityTestingTemporarilyDisabled();
		this._sipAccount.setLocalAudioPort(_rtpLine[line].getLocalPort(), line);
		this._sipCallStatus[line] = SipCallStatus.MAKE_WAIT_CHALLENGE;
		this._lastRecvRequestSipMessageCall[line] = null;
		this._lastRecvStatusSipMessageCall[line] = null;
		this._lastSentRing200OKSipMessageCall[line] = null;
		this._lineSDPMode[line] = SDP_MODE.sendrecv;
		this._lastRequestSentSipMessageCall[line] = new SipMessage(line, this._sipAccount, EndPointIdTo, videoCall, getCallID());
		_line_CallID[line] = _lastRequestSentSipMessageCall[line].getCallID();
		
		final int lineNo = line;
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				// send the INVITE after a one second delay
				sendSipMessage(_lastRequestSentSipMessageCall[lineNo]);
			}
		};
		// The INVITE leaves on a separate timer thread one second later, after this method has
		// returned.
		timer.schedule(task, 1000);

		_fireEventSipCall(lineNo, _lastRequestSentSipMessageCall[lineNo], this._sipCallStatus[lineNo]);
		return lineNo; 
	} 
	
	
	public synchronized void transfer(int lineConnectedLineTobeTransferred, int lineConnectedLineForConnection) throws Exception {
		if (this._sipAccount == null) throw new Exception("try to register without configuring the sip account");
		System.out.println("transfer "+ lineConnectedLineTobeTransferred + " to "+ lineConnectedLineForConnection);
		// Both lines must be connected or have an outgoing call in progress, or the call throws
		// before anything is sent.
		if (!(_sipCallStatus[lineConnectedLineTobeTransferred] == SipCallStatus.MAKE_CONNECTED || 
				_sipCallStatus[lineConnectedLineTobeTransferred] == SipCallStatus.MAKE_IN_PROGRESS || 
				_sipCallStatus[lineConnectedLineTobeTransferred] == SipCallStatus.RECV_CONNECTED)) throw new Exception("The line 1 is not connected: " + _sipCallStatus[lineConnectedLineTobeTransferred].toString());
		if (!(_sipCallStatus[lineConnectedLineForConnection] == SipCallStatus.MAKE_CONNECTED || 
				_sipCallStatus[lineConnectedLineForConnection] == SipCallStatus.MAKE_IN_PROGRESS || 
				_sipCallStatus[lineConnectedLineForConnection] == SipCallStatus.RECV_CONNECTED)) throw new Exception("The line 2 is not connected: " + _sipCallStatus[lineConnectedLineForConnection].toString());
		// The REFER builder depends on whether each line's call was placed by us or received. The
		// REFER becomes the transferred line's last sent request, and its 202 is handled in
		// callManager.
		if (_sipCallStatus[lineConnectedLineForConnection] == SipCallStatus.MAKE_CONNECTED || 
				_sipCallStatus[lineConnectedLineForConnection] == SipCallStatus.MAKE_IN_PROGRESS) {
			if (_sipCallStatus[lineConnectedLineTobeTransferred] == SipCallStatus.MAKE_CONNECTED || 
					_sipCallStatus[lineConnectedLineTobeTransferred] == SipCallStatus.MAKE_IN_PROGRESS) {
				System.out.println("transfer "+ lineConnectedLineTobeTransferred + "[MAKE] to "+ lineConnectedLineForConnection+"[MAKE]");
				this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred] = new SipMessage(this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred].buildReplyReferOutOut(this._lastRecvStatusSipMessageCall[lineConnectedLineTobeTransferred], this._lastRecvStatusSipMessageCall[lineConnectedLineForConnection], _sipAccount));
				this.sendSipMessage(this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred]);
			} else if (_sipCallStatus[lineConnectedLineTobeTransferred] == SipCallStatus.RECV_CONNECTED) {
				System.out.println("transfer "+ lineConnectedLineTobeTransferred + "[RECV] to "+ lineConnectedLineForConnection+"[MAKE]");
				this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred] = new SipMessage(this._lastRecvRequestSipMessageCall[lineConnectedLineTobeTransferred].buildReplyReferInOut(
						this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred], this._lastRecvRequestSipMessageCall[lineConnectedLineTobeTransferred], this._lastSentRing200OKSipMessageCall[lineConnectedLineTobeTransferred], 
						this._lastRequestSentSipMessageCall[lineConnectedLineForConnection], this._lastRecvStatusSipMessageCall[lineConnectedLineForConnection], _sipAccount));
				this.sendSipMessage(this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred]);
			}
		} else 	if (_sipCallStatus[lineConnectedLineForConnection] == SipCallStatus.RECV_CONNECTED) {
			if (_sipCallStatus[lineConnectedLineTobeTransferred] == SipCallStatus.MAKE_CONNECTED || 
					_sipCallStatus[lineConnectedLineTobeTransferred] == SipCallStatus.MAKE_IN_PROGRESS) {
				System.out.println("transfer "+ lineConnectedLineTobeTransferred + "[MAKE] to "+ lineConnectedLineForConnection+"[RECV]");
				this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred] = new SipMessage(this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred].buildReplyReferOutIn(this._lastRecvStatusSipMessageCall[lineConnectedLineTobeTransferred], this._lastSentRing200OKSipMessageCall[lineConnectedLineForConnection], _sipAccount));
				this.sendSipMessage(this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred]);
			} else if (_sipCallStatus[lineConnectedLineTobeTransferred] == SipCallStatus.RECV_CONNECTED) {
				System.out.println("transfer "+ lineConnectedLineTobeTransferred + "[RECV] to "+ lineConnectedLineForConnection+"[RECV]");
				this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred] = new SipMessage(this._lastRecvRequestSipMessageCall[lineConnectedLineTobeTransferred].buildReplyReferInIn(
						this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred], this._lastRecvRequestSipMessageCall[lineConnectedLineTobeTransferred], this._lastSentRing200OKSipMessageCall[lineConnectedLineTobeTransferred], 
						this._lastRecvRequestSipMessageCall[lineConnectedLineForConnection], this._lastSentRing200OKSipMessageCall[lineConnectedLineForConnection], _sipAccount));
				this.sendSipMessage(this._lastRequestSentSipMessageCall[lineConnectedLineTobeTransferred]);
			}
		}
	} 

	
	/**
	 * Answers only the lowest-numbered ringing line.
	 */
	public synchronized void answer() throws Exception {
		for (int line= 0; line < _sipCallStatus.length; line++) {
			if (_sipCallStatus[line] == SipCallStatus.RECV_INVITE_RECEIVED) {
				answer(line);
				break;
			}
		}
	}

	public synchronized void answer(int iLine) throws Exception {
		Log.v(TAG, "answer " + iLine);
		if (this._sipAccount == null) throw new Exception("try to register without configuring the sip account");
		if (this._sipUDPSocket == null || !this._sipUDPSocket.isBound()) {
			this.initSipSocket();
			try {
				Thread.sleep(SIPSOCKETTIMEOUT);
			} catch (Exception e) {
			}
		}
		// Only a ringing line can be answered; the check comes before any state change.
		if (_sipCallStatus[iLine] != SipCallStatus.RECV_INVITE_RECEIVED) throw new Exception("No incoming call to answer");
		
		// Activating first puts other connected calls on hold before this one connects.
		setLineActivated(iLine);

		// start rtp
		if (_rtpLine != null && _rtpLine[iLine] == null) {
			// Usually the line already exists from startSendingSilence; one is created only when
			// it is missing.
			_rtpLine[iLine] = new RtpLine(iLine);
			_rtpLine[iLine].addRtpLineListener(new RtpLineListener() {
				public void voiceReceived(RtpLineEvent rtpLineEvent) {
					lineVoiceReceived(rtpLineEvent);	
				}

				@Override
				public void dtmfReceived() {
					setQualityTestingTemporarilyDisabled();
				}
			});
		}
		_rtpLine[iLine].codec = 0;
		_rtpLine[iLine].start(System.getProperty("sip.rtp.punch.host", "203.0.113.10"), Integer.getInteger("sip.rtp.punch.port", 8000));
		
		this._sipAccount.setLocalAudioPort(_rtpLine[iLine].getLocalPort(), iLine);
		startRtp(iLine);
		_lineSDPMode[iLine] = SDP_MODE.sendrecv;
		// After audio starts, the remote RTP address is taken from the SDP of the stored INVITE.
		_rtpLine[iLine].setRemoteDestination(_lastRecvRequestSipMessageCall[iLine].getSDPAudioIP(), _lastRecvRequestSipMessageCall[iLine].getSDPAudioPort());
		startMonitoringQualityCall();
		
		// The sent request and received response are cleared so bye and setSDPMode build from the
		// received INVITE and our 200 OK.
		_sipCallStatus[iLine] = SipCallStatus.RECV_CONNECTED;
		this._lastRequestSentSipMessageCall[iLine] = null;
		this._lastRecvStatusSipMessageCall[iLine] = null;
		// The 200 OK is built from the stored 180, and sendSipMessage keeps it in the Call-ID map
		// and resends it until the ACK arrives.
		this._lastSentRing200OKSipMessageCall[iLine] = new SipMessage(this._lastSentRing200OKSipMessageCall[iLine].buildReplyMessage(iLine, "200 OK", _sipAccount, true, _lastRecvRequestSipMessageCall[iLine], getCallID()));
		this.sendSipMessage(this._lastSentRing200OKSipMessageCall[iLine]);

		_fireEventSipCall(iLine, _lastSentRing200OKSipMessageCall[iLine], this._sipCallStatus[iLine]);
		
	}
	
	/**
	 * Checks every 2 s, starting 2 s after ringing starts. It hangs up after 120000 ms of ringing
	 * or when the push helper reports the server call gone. It uses the in-call screen's UI thread
	 * when that screen exists. It stops itself once no line is ringing.
	 */
	public void startMonitorIncomingCall() {
		if (mTimerStartedMonitorIncomingCall == null) {
			mTimerStartedMonitorIncomingCall = new Timer();
			mTimeStartedMonitorIncomingCall = System.currentTimeMillis();
			mTimerStartedMonitorIncomingCall.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					Log.d(TAG, "startMonitorIncomingCall Check Call Alive?");
					if (SIPHelper.getInstance().isStateIncoming()) {
						boolean hangupCall = false;
						if (System.currentTimeMillis() - mTimeStartedMonitorIncomingCall > 120000) {
							Log.d(TAG, "startMonitorIncomingCall Timeout HANGUP");
							mTimerStartedMonitorIncomingCall.cancel();
							mTimerStartedMonitorIncomingCall = null;
							hangupCall = true;
						} else if (!PushAppHelper.getInstance().isCallAlive()) {
							Log.d(TAG, "startMonitorIncomingCall Server Call not Alive HANGUP");
							mTimerStartedMonitorIncomingCall.cancel();
							mTimerStartedMonitorIncomingCall = null;
							hangupCall = true;
						}
						if (hangupCall) {
							if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
								LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
									public void run() {
										// close UI
										if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
											LifeCycleHelper.getInstance().getInCallActivity().hangupPhoneCall(SIPHelper.getInstance().getIncomingLineNo());
										}
									}
								});
							} else {
								// stop ringing
								SIPHelper.getInstance().hangupCall(SIPHelper.getInstance().getIncomingLineNo());
							}
						}
					} else {
						mTimerStartedMonitorIncomingCall.cancel();
						mTimerStartedMonitorIncomingCall = null;
					}
				}
			}, 2000, 2000); 
		}
	}

	/**
	 * Pushes the next quality check at least 1900 ms away, empties the packet count and reports
	 * GOOD, so a switch of lines, a DTMF or a re-INVITE is not reported as packet loss.
	 */
	public void setQualityTestingTemporarilyDisabled() {
		System.out.println("setQualityTestingTemporarilyDisabled");
		this._qualityTestingFromTimeEnabled = System.currentTimeMillis() + _qualityTesting_TempDisabled;
		synchronized (mLinkedList) {
			mLinkedList.clear();
		}
		ConnectionHelper.getInstance().setQualityCallState(ERTPLineConnectionState.GOOD);
	}
	public void addDisableCallQualityLine(Integer line) {
		if (!this.mDisabledCallQuality.contains(line)) this.mDisabledCallQuality.add(line);
	}
	public void removeDisableCallQualityLine(Integer line) {
		this.mDisabledCallQuality.remove(Integer.valueOf(line));
	}
		
	/**
	 * Runs only when the quality-monitoring preference is on, with checks every 3 s starting after
	 * 1 s. A check inside the pause sets the loop flag, the next one clears it, and only the one
	 * after that counts. With a pause to 1.9 s, the 1 s tick sets the flag, the 4 s tick clears
	 * it, and the 7 s tick counts 3 s of packets.
	 */
	public void startMonitoringQualityCall() {
		Log.d(TAG, "startMonitoringQualityCall");
		if (timerMonitoringQualityCall != null) {
			timerMonitoringQualityCall.cancel(true);
			timerMonitoringQualityCall = null;
		}
		boolean partHolding = PreferenceHelper.getInstance().getBooleanPreference("APInCallQualityMonitoring", true);
		if (partHolding) {
			setQualityTestingTemporarilyDisabled();
			Log.d(TAG, "startMonitoringQualityCall start Timer");
			timerMonitoringQualityCall = scheduler.scheduleAtFixedRate(new Runnable() {
				public void run() {
					Log.d(TAG, "startMonitoringQualityCall Check Quality");
					if (isInConnectedCall()) {
						if (System.currentTimeMillis() < _qualityTestingFromTimeEnabled) {
							_qualityTesting_TempDisabled_loop = true;
							Log.d(TAG, "startMonitoringQualityCall _qualityTesting_TempDisabled_loop true");
						} else {
							if (_qualityTesting_TempDisabled_loop) {
								_qualityTesting_TempDisabled_loop = false;
								Log.d(TAG, "startMonitoringQualityCall _qualityTesting_TempDisabled_loop false");
							} else {
								try {
									// Three seconds at 50 packets per second gives 150 expected
									// packets.
									verifyMonitoringQualityCall(_periodSecMonitoringQualityCall * 50);
								} catch (Exception e) {
									Log.d(TAG, "startMonitoringQualityCall verifyMonitoringQualityCall exception");
									e.printStackTrace();
								} 
							}
						}
					} else {
						Log.d(TAG, "startMonitoringQualityCall stop Timer");
						stopMonitoringQualityCall();
					}
					// The count is cleared after every tick, so each evaluation covers packets
					// from the last period only.
					synchronized (mLinkedList) {
						mLinkedList.clear();
					}
				}
			}, 1, _periodSecMonitoringQualityCall, TimeUnit.SECONDS);
		}
	}
	
	public void stopMonitoringQualityCall() {
		if (timerMonitoringQualityCall != null) {
			timerMonitoringQualityCall.cancel(false);
			timerMonitoringQualityCall = null;
		}
	}
	/**
	 * nbrExpectedFrame is the number of packets expected over one period: 3 s * 50 = 150.
	 * mLinkedList holds the RTP sequence numbers received on the active line since the last check.
	 * With 150 expected, the state is RECONNECTING at 2 or fewer packets or below 90 (0.6 * 150),
	 * BAD below 112.5 (0.75 * 150), and GOOD otherwise.
	 */
	public void verifyMonitoringQualityCall(int nbrExpectedFrame) {
		// No quality is reported while on hold, for line index 99, for lines turned off by the
		// header, or for conference members.
		if (_line_activated == -1) return;
		if (_line_activated == 99) return;
		if (mDisabledCallQuality.contains(_line_activated)) return;
		if (conferenceLines != null && conferenceLines.contains(_line_activated)) return;
		
		if (isInConnectedCall(_line_activated)) {
			ERTPLineConnectionState currentQuality = ERTPLineConnectionState.GOOD;
			if (mLinkedList.size()>2) {
				Log.d(TAG, "startMonitoringQualityCall mLinkedList size "+mLinkedList.size());
				Log.d(TAG, "startMonitoringQualityCall:" + mLinkedList.size() + " < " + nbrExpectedFrame*0.6);
				if (mLinkedList.size() < nbrExpectedFrame*0.6) {
					Log.d(TAG, "startMonitoringQualityCall setQualityCallState RECONNECTING");
					currentQuality = ERTPLineConnectionState.RECONNECTING;
				} else if (mLinkedList.size() < nbrExpectedFrame*0.75 ) {
					Log.d(TAG, "startMonitoringQualityCall setQualityCallState BAD");
					currentQuality = ERTPLineConnectionState.BAD;
				} else {
					Log.d(TAG, "startMonitoringQualityCall setQualityCallState GOOD");
				}
			} else {
				Log.d(TAG, "startMonitoringQualityCall setQualityCallState no enough data RECONNECTING");
				currentQuality = ERTPLineConnectionState.RECONNECTING;
			}
			// A higher ordinal is treated as worse quality, and only a higher one replaces the
			// stored worst value.
			if (currentQuality.ordinal() > _lowerCallQuality[_line_activated].ordinal()) {
				// still worst
				_lowerCallQuality[_line_activated] = currentQuality;
			}
			ConnectionHelper.getInstance().setQualityCallState(currentQuality);			
		}
	}
	
	private void lineVoiceReceived(RtpLineEvent rtpLineEvent) {
		if (_line_activated == -1) return; // hold
		
		// Audio is accepted from any member while the active line is in a conference, otherwise
		// only from the active line's RTP object.
		if ((conferenceLines != null && conferenceLines.contains(_line_activated)) && conferenceLines.contains(((RtpLine) rtpLineEvent.getSource()).getLineNo())
				|| (_rtpLine[_line_activated] != null && (RtpLine) rtpLineEvent.getSource() == _rtpLine[_line_activated])) {
			if (rtpLineEvent._voiceData != null) {
				byte[] dataPCM16b = null;
				// Only codec 0, µ-law, is decoded; frames in other codecs are logged and dropped.
				if (rtpLineEvent._codec == 0) {
					dataPCM16b = getPCM16bDataFromUlaw(rtpLineEvent._voiceData);
				} else {
					Log.v(TAG, "Codec not supported: " + rtpLineEvent._codec);
				}
				
				if (dataPCM16b != null) {
					if (conferenceLines != null && conferenceLines.contains(_line_activated)) {
						try {
							_packetQueueConference[((RtpLine) rtpLineEvent.getSource()).getLineNo()].put(dataPCM16b);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						try {
							// While the state is RECONNECTING frames are not played, but their
							// sequence numbers are still counted, so recovery can be detected.
							if (ConnectionHelper.getInstance().getQualityCallState() != ERTPLineConnectionState.RECONNECTING ) {
								_packetQueue.put(dataPCM16b);
							}
							synchronized (mLinkedList) {
								mLinkedList.add(rtpLineEvent._rtpSeqNo);
								// The count is capped at 300, six seconds of packets at 50 per
								// second.
								while (mLinkedList.size() > 300) {
									mLinkedList.remove(0);
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}


	private void openSpeaker() {
		// A single speaker thread runs at a time. It plays 8 kHz mono 16-bit audio from
		// _packetQueue, trims the queue on overflow, and waits for it to refill halfway after it
		// runs empty.
		if (thPlaySpeaker != null) return;
		_waitToHalfFillOutJitter = true;
		jetterSizeMax = 20;
		jetterSizeToClearAt = 10;
		thPlaySpeaker = new Thread(new Runnable() {
			public void run() {
				try {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					_audioTrackSpeaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
					Log.v(TAG, "Speaker on");
					_packetQueue.clear();
					boolean _waitTimeForPlay = true;
					while (thPlaySpeaker == Thread.currentThread()) {
						// More than jetterSizeMax frames means audio is building up. With 21
						// frames and a limit of 20, frames are dropped until 10 remain.
						if(_packetQueue.size() > jetterSizeMax) {
							Log.v(TAG, "clear overhead");
							// Overflows are counted within 5-second windows; the third one in the
							// same window switches to the larger 40 and 15 frame limits.
							if (latestStartPeriod == 0 || System.currentTimeMillis() - latestStartPeriod > nbrOverHeadMaxPeriodSec*1000) {
								latestStartPeriod = System.currentTimeMillis();
								nbrOverHead = 1;
							} else {
								nbrOverHead++;
							}
							if (nbrOverHead >= nbrOverHeadMax) {
								jetterSizeMax = 40;
								jetterSizeToClearAt = 15;
								Log.v(TAG, "bigger jitter, size: "+jetterSizeMax);
							}
							try {
								while (_packetQueue.size()>jetterSizeToClearAt) {
									_packetQueue.poll(1, TimeUnit.MICROSECONDS);
								}
							} catch(InterruptedException e) { 
							}
						} else {
							if (_packetQueue.size() == 0) {
								// Jitter empty, prepare to rebuild it
								if (conferenceLines == null || !conferenceLines.contains(_line_activated)) {
									// Outside a conference an empty queue restarts the half-fill
									// wait; in a conference the microphone thread feeds the queue
									// one mixed frame per capture.
									_waitToHalfFillOutJitter = true;
								}
							} else if (_waitToHalfFillOutJitter && _packetQueue.size() < jetterSizeMax / 2) {
								// Loops without playing until the queue reaches half of
								// jetterSizeMax.
								continue;
							} else {
								_waitToHalfFillOutJitter = false;
								byte[] buffer = null;
								buffer = _packetQueue.poll(20, TimeUnit.MILLISECONDS);	
								if (buffer != null) {
									if (_waitTimeForPlay) {
										Thread.sleep(50);
										_waitTimeForPlay = false;
									}
									// Every played frame is queued as the echo reference for the
									// microphone thread, which takes one per captured frame.
									queuePacketToSubstract.add(buffer);
									_audioTrackSpeaker.play();
									_audioTrackSpeaker.write(buffer, 0, buffer.length);	
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Log.v(TAG, "Speaker off");
					if (_audioTrackSpeaker != null) {
						try {
					        _audioTrackSpeaker.stop();
					        _audioTrackSpeaker.release();
						} catch (Exception e) { } 
				        _audioTrackSpeaker = null;
					}
			        thPlaySpeaker = null;
				}
			}
		});
		thPlaySpeaker.setName("PlaySpeaker");
		thPlaySpeaker.start();
	}
	
	private void closeSpeaker() {
        // Clearing the field makes the loop end on its next pass; the thread itself stops and
        // releases the AudioTrack in its finally block.
        thPlaySpeaker = null;
	}
	

	private byte[] getPCM16bDataFromUlaw(byte[] dataUlaw) {
		byte[] dataPCM16b = new byte[dataUlaw.length*2];
		// µ-law decoding gives one 16-bit little-endian sample per input byte, so a 160-byte frame
		// becomes 320 bytes.
		return MuLawUtil.muLawToLinearLittleEndian(dataUlaw);
	}
	
	/**
	 * Takes effect in the microphone thread between frames; null turns the software canceller off.
	 */
	public void setAECMode(MobileAEC.AggressiveMode mode) {
		_modeAECNewMode = mode;
	}
	
	/**
	 * Single capture thread reading 320-byte frames, 160 samples or 20 ms at 8 kHz. Native noise
	 * suppression and echo cancelling are used when the preference allows and the device offers
	 * them. The software MobileAEC is used only when no native canceller was created.
	 */
	private void openSendVoice() {
		if (thSendVoice != null) return;
		thSendVoice = new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				Log.v(TAG, "Micro on");
				int frameSize = 320;
				byte[] buffer = new byte[frameSize];

				try {
					Log.i(getClass().getSimpleName(), "trying to capture " + String.format("%d", frameSize) + " bytes");
					// The 20000-byte record buffer holds about 1.25 s of 8 kHz 16-bit mono audio,
					// well above one 320-byte frame.
					record = new AudioRecord(PhoneHelper.getInstance().MICRO_AUDIO_SOURCE, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 20000);
					boolean bAec = PreferenceHelper.getInstance().getBooleanPreference("APInCallEchoCanceller", true);
					if (bAec && NoiseSuppressor.isAvailable()) {
		                final NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(record.getAudioSessionId());
		                if (noiseSuppressor != null) {
		                	Log.d(TAG, "AudioInput: Native NoiseSuppressor enabled");
		                	noiseSuppressor.setEnabled(true);
		                } else {
		                	Log.e(TAG, "AudioInput: Native NoiseSuppressor is null and not enabled");
		                }
		            }
					AcousticEchoCanceler acousticEchoCanceler = null;
					if (bAec && AcousticEchoCanceler.isAvailable()) {
						acousticEchoCanceler = AcousticEchoCanceler.create(record.getAudioSessionId());
		                if (acousticEchoCanceler != null) {
		                	Log.d(TAG, "AudioInput: Native AcousticEchoCanceler enabled");
		                	acousticEchoCanceler.setEnabled(true);
		                	_nativeAECActivated = true;
		                } else {
		                	Log.e(TAG, "AudioInput: Native AcousticEchoCanceler is null and not enabled");
		                	_nativeAECActivated = false;
		                }
		            }

					MobileAEC mobileAEC = null;
					// Software echo cancelling is set up only when no native canceller was created
					// and a mode has been chosen.
					if (acousticEchoCanceler == null && bAec) {
						if (_modeAECNewMode != _modeAEC) {
							_modeAEC = _modeAECNewMode;
						}
						if (_modeAEC != null) {
							mobileAEC = new MobileAEC(MobileAEC.SamplingFrequency.FS_8000Hz);
							_modeAECNewMode = _modeAEC;
							mobileAEC.setNSMode(MobileAEC.NSAggressiveMode.MEDIUM).prepare();
							mobileAEC.setAecmMode(_modeAEC).prepare();
							Log.d(TAG, "AudioInput: WebRTC aec enabled:" + _modeAEC.toString());
						}
					}
					
					record.startRecording();
					while (thSendVoice == Thread.currentThread()) {
						int readSize = record.read(buffer, 0, frameSize);
						// Short reads are dropped whole, so every processed frame has exactly 160
						// samples.
						if (readSize != frameSize) {
							Log.e(TAG, "Read AudioRecord, not the right nbr of data: " + readSize);
							continue;
						}
						
						// A mode changed through setAECMode is applied here between frames,
						// creating the software canceller if it did not exist.
						if (acousticEchoCanceler == null && bAec && _modeAEC != _modeAECNewMode) {
							_modeAEC = _modeAECNewMode;
							if (_modeAEC != null) {
								if (mobileAEC == null) {
									mobileAEC =  new MobileAEC(MobileAEC.SamplingFrequency.FS_8000Hz);
								}
								mobileAEC.setNSMode(MobileAEC.NSAggressiveMode.MEDIUM).prepare();
								mobileAEC.setAecmMode(_modeAEC).prepare();
								Log.d(TAG, "AudioInput: WebRTC aec enabled:" + _modeAEC.toString());
							}else {
								Log.d(TAG, "AudioInput: WebRTC aec disabled");
							}
						}
						// Gain control runs on the captured frame, then the oldest played frame is
						// given as the far-end signal before echo removal. A new buffer receives
						// the result.
						if (_modeAEC != null && mobileAEC != null && queuePacketToSubstract.size() > 0) {
				            short[] samples_i = new short[160];
				            short[] samples_j = new short[160];
				            short[] samples_o = new short[160];
				            ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples_i);
				            byte[] aecToApplyCancelationBytes = queuePacketToSubstract.poll();
				            ByteBuffer.wrap(aecToApplyCancelationBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples_j);
							mobileAEC.automaticGainControl(samples_i, samples_o);
							mobileAEC.farendBuffer(samples_j, 160);
							mobileAEC.echoCancellation(samples_o, null, samples_o, (short)160, (short)10);
							buffer = new byte[frameSize];
							ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples_o);
				        }
						// In a conference each member's next frame is taken from its own queue
						// with the same overflow and half-fill rules as the speaker. A member that
						// is refilling contributes nothing this frame.
						if (conferenceLines != null && conferenceLines.contains(_line_activated)) {
							byte[][] conf_recv = new byte[_lineNbr][];
							for (int line: conferenceLines) {
								if (_packetQueueConference[line].size() > jetterSizeMax) {
									Log.v(TAG, "clear overhead");
									if (latestStartPeriod == 0 || System.currentTimeMillis() - latestStartPeriod > nbrOverHeadMaxPeriodSec*1000) {
										latestStartPeriod = System.currentTimeMillis();
										nbrOverHead = 1;
									} else {
										nbrOverHead++;
									}
									if (nbrOverHead >= nbrOverHeadMax) {
										jetterSizeMax = 40;
										jetterSizeToClearAt = 15;
										Log.v(TAG, "conf bigger jitter, size: "+jetterSizeMax);
									}
									try {
										while (_packetQueueConference[line].size() > jetterSizeToClearAt) {
											_packetQueueConference[line].poll(1, TimeUnit.MICROSECONDS);
										}
									} catch(InterruptedException e) { 
									}
								} else {
									if (_packetQueueConference[line].size() == 0) {
										// Jitter empty, prepare to rebuild it
										_waitToHalfFillOutJitterConference[line] = true;
									} else if (_waitToHalfFillOutJitterConference[line] && _packetQueueConference[line].size() < jetterSizeMax / 2) {
										continue;
									} else {
										_waitToHalfFillOutJitterConference[line] = false;
										conf_recv[line] = _packetQueueConference[line].poll(20, TimeUnit.MILLISECONDS);	
									}
								}
							}
							
							// With microphone M and members A and B, the mix is M+A+B. A receives
							// M+B, B receives M+A, and the speaker gets A+B, so nobody hears
							// themself.
							byte[] recvAudio = pcmAdd(buffer, conf_recv);
							for (int line: conferenceLines) {
								byte[] conf = MuLawUtil.linearToMuLawLEndian(pcmSub(recvAudio, conf_recv[line]));
								_rtpLine[line].sendData(0, conf);
							}
							_packetQueue.add(pcmSub(recvAudio, buffer));
							buffer = recvAudio;
						} else {
							byte[] data = MuLawUtil.linearToMuLawLEndian(buffer);
							if (_line_activated != -1) _rtpLine[_line_activated].sendData(0, data);
						}
					}
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "Failed to capture audio");
				} finally {
					Log.v(TAG, "Micro off");
					if (record != null) {
						try {
							record.stop();
							record.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
						record = null;
					}
		        	thSendVoice = null;
				}
			}
		});
		thSendVoice.setName("SendVoice");
		thSendVoice.start();
		
	}
	
	public byte[] pcmAdd(byte[] linePersonnalSpeeking, byte[][] otherLinesInConf) {
		byte[] pcmAdd = new byte[linePersonnalSpeeking.length];
		// Adds the samples of every non-null frame to the local one and clamps the sum to ±32767.
		// For example, 30000 plus 10000 gives 32767. All frames must have the same length.
		for (int i = 0; i < pcmAdd.length; i+=2) {
			int valueThisPerson = parseInt16LittleEndian(linePersonnalSpeeking[i],linePersonnalSpeeking[i+1]);
			
			for (int l = 0; l < otherLinesInConf.length; l++) { 
				byte[] lineConferenceOtherPersons = otherLinesInConf[l];
				if (lineConferenceOtherPersons != null) {
					valueThisPerson += parseInt16LittleEndian(lineConferenceOtherPersons[i],lineConferenceOtherPersons[i+1]);
				}
			}
			if (valueThisPerson>Short.MAX_VALUE) valueThisPerson=Short.MAX_VALUE;
			else if (valueThisPerson<-Short.MAX_VALUE) valueThisPerson=-Short.MAX_VALUE;
			writeInt16LittleEndian(pcmAdd, i,valueThisPerson);
		}
		return pcmAdd;
	}
	
	public byte[] pcmSub(byte[] line1IncludeLine2, byte[] line2) {
		// A null frame means nothing to remove, so the other frame is returned as it is; otherwise
		// the difference is clamped sample by sample. For example, -30000 minus 10000 gives
		// -32767.
		if (line1IncludeLine2 == null) return line2;
		if (line2 == null) return line1IncludeLine2;
		byte[] pcmSub = new byte[line1IncludeLine2.length];
		for (int i = 0; i < pcmSub.length; i+=2) {
			int valueThisPerson = parseInt16LittleEndian(line1IncludeLine2[i],line1IncludeLine2[i+1]);
			
			valueThisPerson -= parseInt16LittleEndian(line2[i],line2[i+1]);
			if (valueThisPerson>Short.MAX_VALUE) valueThisPerson=Short.MAX_VALUE;
			else if (valueThisPerson<-Short.MAX_VALUE) valueThisPerson=-Short.MAX_VALUE;
			writeInt16LittleEndian(pcmSub, i,valueThisPerson);
		}
		return pcmSub;
	}
	
	private void closeSendVoice() {
        thSendVoice = null;
	}
	
	private synchronized void stopRtp() {
		for (int i= 0; i < _lineNbr; i++) {
			stopRtp(i);
		}
	}


	private synchronized void stopRtp(int iLine) {
		// The audio threads are closed only when every line is idle, so ending one call keeps
		// audio running for the others.
		if (_rtpLine != null && _rtpLine[iLine] != null) _rtpLine[iLine].stop();
		boolean incall = false;
		for (SipCallStatus sipStatus : _sipCallStatus) {
			if (sipStatus != SipCallStatus.WAITING_FOR_CALL) {
				incall = true;
				break;
			}
		}
		if (!incall) {
			closeSendVoice();
			closeSpeaker();
		}
	}
	
	private synchronized void startRtp(int iLine) {
		// Speaker and microphone threads return at once when already running, so this is safe to
		// repeat for each line.
		if (_rtpLine[iLine] != null) _rtpLine[iLine].start();
		openSpeaker();
		if (_rtpLine[iLine] != null) _rtpLine[iLine].sendBlank();
		openSendVoice();
	}
	
	private void setOffsetData16bLEndian(byte[] dataPCM16b, int iLevel, double dMultiply) {
		for (int i = 0; i < dataPCM16b.length; i+=2) {
			// Adds the offset, then scales and clamps each sample. For example, sample 100 with
			// level 20 and factor 2 gives 240.
			Double sample = (double) (parseInt16LittleEndian(dataPCM16b[i],dataPCM16b[i+1])+iLevel);
			sample*=dMultiply;
			if (sample>Short.MAX_VALUE) sample=(double)Short.MAX_VALUE;
			else if (sample<-Short.MAX_VALUE) sample=-(double)Short.MAX_VALUE;
			writeInt16LittleEndian(dataPCM16b, i,sample.intValue());
		}
	}

	/**
	 * Bytes 0x34, 0x12 give 4660 (0x1234). Bytes 0xFF, 0xFF give -1, because the high byte is
	 * sign-extended before the shift.
	 */
	public static final int parseInt16LittleEndian(byte b0, byte b1) {
		// low byte unsigned, high byte keeps the sign
		return (b0 & 0xff) | (b1 << 8);
	}
	private static final void writeInt16LittleEndian(byte[] dataPCM16b, int pos, int a_v) {

		// Only ±32767 is accepted, so -32768 throws; every caller in this class clamps before
		// writing.
		if (a_v > Short.MAX_VALUE || a_v < -Short.MAX_VALUE)
			throw new ArithmeticException("Overflow. Value " + a_v);
		// Writes low byte first; -1 becomes 0xFF, 0xFF.
		dataPCM16b[pos] = (byte) (a_v & 0xff);
		dataPCM16b[pos+1] = (byte) ((a_v >> 8) & 0xff);
		return;
	}

	private int findMaxMediane16bLEndian(byte[] dataPCM16b) {
		int max = 0;
		for (int i=0; i < dataPCM16b.length; i+=2) {
			int number = parseInt16LittleEndian(dataPCM16b[i], dataPCM16b[i+1]);
			if (number <0) {
				number = -1*number;
			}
			max += number;
		}
		// The result is the average absolute sample with integer division. Samples 3 and -5 give
		// (3 + 5) / 2 = 4.
		return Double.valueOf(max/(dataPCM16b.length/2)).intValue();
	}

	
	/**
	 * Largest absolute sample in the frame; multiplying by the sign makes each value non-negative.
	 */
	private int findMAX16bLEndian(byte[] dataPCM16b) {
		int max = 0;
		for (int i=0; i < dataPCM16b.length; i+=2) {
			int number = parseInt16LittleEndian(dataPCM16b[i], dataPCM16b[i+1]) * Integer.signum(parseInt16LittleEndian(dataPCM16b[i], dataPCM16b[i+1]));
			if (number >max) {
				max = number;
			}
		}
		return max;
	}
	
	
	/**
	 * A bound socket is left as it is. Otherwise a socket is opened on a free local port with a
	 * 500 ms receive timeout and its IP and port go to the account. All call and registration
	 * state is cleared, then the listener and resend monitor start.
	 */
	public synchronized void initSipSocket() {
		boolean locked = false;
		try {
			locked = _callStatus.tryAcquire(1, TimeUnit.SECONDS);
			if (!locked) {
				try {
					throw new Exception("Acquire initSipSocket");
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
			if (this._sipUDPSocket != null && this._sipUDPSocket.isBound()) {
				Log.e(this.getClass().toString(), "Sip Client is bound, need to reset before rebound");
			} else {
				try {
					Log.v(TAG, "_sipUDPSocket New");
					this._sipUDPSocket = new DatagramSocket();
					this._sipUDPSocket.setSoTimeout(SIPSOCKETTIMEOUT);
					if (this._sipAccount != null) {
						try {
							_sipAccount.setLocalIP(InetAddress.getLocalHost().getHostAddress().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						this._sipAccount.setLocalPort(this._sipUDPSocket.getLocalPort());
					}
					resetVariables();
					initSIPListening();
					initMonitorResend();
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		} finally {
			if (locked) _callStatus.release();
		}
	}
	
	private void initSIPListening() {
		_thSIPListen = new Thread(new Runnable() {
			public void run() {
				try {
					// Each datagram is read into one reused 2048-byte buffer.
					final int DATAGRAM_MAX_SIZE = 2048;
					byte[] buffer = new byte[DATAGRAM_MAX_SIZE];  
					Log.v(TAG, "Thread SIP Listening started on "+_sipUDPSocket.getLocalPort());
					while (_thSIPListen == Thread.currentThread()) { 
						try {
							DatagramPacket rcv = new DatagramPacket(buffer, buffer.length);
							SipClientUDP.this._sipUDPSocket.receive(rcv);
							// reset may have replaced or cleared the thread field while receive
							// was blocked, so it is checked again before handling the datagram.
							if (_thSIPListen != Thread.currentThread() ) break;
							InetAddress proxyAddress = getInetAddressSipProxy();
							// Only datagrams from the resolved proxy address are handled; the port
							// is not checked.
							if (proxyAddress == null || !proxyAddress.equals(rcv.getAddress())) {
								Log.v(TAG, "Ignored datagram from " + rcv.getAddress() + ":" + rcv.getPort());
								continue;
							}
							final SipMessage message = new SipMessage(rcv.getData(), rcv.getLength());
							Log.v(TAG, "Loop Received: "+message.toString());
							// A retransmitted message is dropped here; a first one also clears any
							// pending resend it answers.
							if (!addXCallIDBranchReceived(message)) {
								if (message.getCSeqRequest().equals("REGISTER")) {
									// message received from Registrar
									registerManager(message);
								} else if (message.getCSeqRequest().equals("INVITE") || 
										message.getCSeqRequest().equals("BYE") || 
										message.getCSeqRequest().equals("CANCEL") ||
										message.getCSeqRequest().equals("REFER") ||
										message.getCSeqRequest().equals("ACK")) {
									callManager(message);
								} else if (_msgAccepted.contains(message.getCSeqRequest())) {
									Log.v(TAG, "Received: " + message.toString());
									optionsManager(message);
								} else if (message.getCSeqRequest().equals("MOVEIP")) {
									// nothing to do
								} else {
									Log.v(TAG, "Request not supported: " + message.getCSeqRequest() + "\n" + message);
								}
							}
						} catch (IOException e) {
							// socket timeout
						}  catch (Exception e) {
							e.printStackTrace();
						}
					}
					Log.v(TAG, "Thread SIP Listening exited");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		_thSIPListen.setName("SIP ListenSocket");
		_thSIPListen.start();
	}

	/**
	 * In an active conference the digit goes to every member; otherwise only to the active line.
	 */
	public void sendDTMF(char iKey) {
		if (conferenceLines != null && conferenceLines.contains(this.getLineActivated())) {
			for (int line: conferenceLines) {
				sendDTMF(line, iKey);
			}
		} else {
			sendDTMF(this.getLineActivated(), iKey);
		}
	}

	/**
	 * Lines without an RTP object are skipped, so a digit pressed on hold (line -1) fails on the
	 * array index.
	 */
	public void sendDTMF(int iLine, char iKey) {
		if (_rtpLine != null && _rtpLine[iLine] != null) {
			_rtpLine[iLine].sendDtmf(iKey);
		}
	}

	/**
	 * Both pending maps are emptied so nothing is resent after unregistering or reset.
	 */
	private void stopMonitorResend() {
		_mapX200OKINVITECallIDRequireResponse.clear();
		_mapXCallIDBranchRequireResponse.clear();
		if (_timerMonitorResend != null) {
			_timerMonitorResend.cancel();
			_timerMonitorResend = null;
		}
	}
	
	/**
	 * Starts the resend check only when none is running, so repeated calls from register and
	 * socket setup do not stack timers.
	 */
	private void initMonitorResend() {
		if (_timerMonitorResend == null) {
			_timerMonitorResend = new Timer();
			_timerMonitorResend.scheduleAtFixedRate(new TimerTask() {
			    public void run() {
			    	validateReSendRequireRespond(_mapX200OKINVITECallIDRequireResponse, _TimeoutRequestMonitorExternal);
			    	validateReSendRequireRespond(_mapXCallIDBranchRequireResponse, _TimeoutRequestMonitorExternal);
			    }
			}, _timerMonitorResendPeriod, _timerMonitorResendPeriod); 
			Log.v(TAG, "timer Monitor Response started");
		}
	}
	
	private void validateReSendRequireRespond(ConcurrentHashMap<String, MSGRequireResponse> hashMapRequireResponse, int TimeoutRequestMonitorExternal) {
		ArrayList<String> hssetObjectToBeRemoved = new ArrayList<String>();
		for (Map.Entry<String,MSGRequireResponse> entry : hashMapRequireResponse.entrySet()) {
			// An entry is resent only once 800 ms have passed since its last send. After more than
			// 8 sends it is dropped, and its key is removed from both maps.
			if ((System.currentTimeMillis() - entry.getValue().getTimeLastSent()) > TimeoutRequestMonitorExternal) {
				if (entry.getValue().getHowManySent() > 8) {
					Log.v(TAG, "xRetry timeout for: " + entry.getKey());
					hssetObjectToBeRemoved.add(entry.getKey());
				} else {
					Log.v(TAG, "Resend MSG for: " + entry.getKey());
					try {
						entry.getValue().reSendMSG(_sipUDPSocket);
					} catch (IOException e) {
						e.printStackTrace();
					} 
				}
			}
		}
		for(int i = 0; i < hssetObjectToBeRemoved.size() ; i++){
			_mapX200OKINVITECallIDRequireResponse.remove(hssetObjectToBeRemoved.get(i));
			_mapXCallIDBranchRequireResponse.remove(hssetObjectToBeRemoved.get(i));
		}
	}
		
	/**
	 * Sends the message to the SIP proxy, only UDP is supported.
	 * 
	 * @param msgSend message to send
	 */
	private void sendSipMessage(SipMessage msgSend) {
		// A missing socket drops the message silently; it is not tracked for resending.
		if (this._sipUDPSocket == null) return;
		switch (this._sipAccount.getSipSocketType()) {
		case UDP:
			try {
				byte[] msg = msgSend.getBytes();
				// Not tracked for retransmission: ACKs, 1xx responses, the 200 OK to a BYE, and
				// responses to the methods in _msgAccepted. Everything else is resent until a
				// matching message arrives. It is tracked before it is sent, so that an answer
				// that arrives at once finds it.
				if (!(msgSend.startsWith("ACK") || msgSend.startsWith("SIP/2.0 1") || 
						(msgSend.startsWith("SIP/2.0 200") && msgSend.getCSeqRequest().equals("BYE")) ||
						(msgSend.startsWith("SIP/2.0") && _msgAccepted.contains(msgSend.getCSeqRequest())))) {
					addXRequireResponse(msgSend, new InetSocketAddress(this.getInetAddressSipProxy(), this._sipProxyPort));
				}
				// The proxy address is looked up on each send, so a failed lookup makes the send
				// throw and fall into the catch below.
				this._sipUDPSocket.send(new DatagramPacket(msg, msg.length, this.getInetAddressSipProxy(), this._sipProxyPort));
				Log.v(TAG, "Sending: " + msgSend.toString() + " \nto: " + _sipProxyIpAddress.getHostAddress() + ":" + this._sipProxyPort);
			} catch (IOException e) {
				// socket broken: remap the sockets and retry, at most every 2 seconds
				try {
					// After a failed send the sockets are remapped and the message sent once more.
					// The 2-second guard stops a second failure from remapping again right away.
					if (!_resetInProgress && !_remapInProgress && System.currentTimeMillis() - lastSecondTry > 2000) {
						lastSecondTry = System.currentTimeMillis();
						this.remapSockets();
						sendSipMessage(msgSend);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			Log.v(TAG, "Not supported");
			break;
		}
	}
	
	private void removeXRequireResponse(SipMessage msg) throws Exception {
		// Any received message with the same Call-ID and branch answers a pending request; an ACK
		// also answers the pending 200 OK for its Call-ID.
		if (this._mapXCallIDBranchRequireResponse.containsKey(msg.getCallID() + "|" + msg.getBranch())) {
			this._mapXCallIDBranchRequireResponse.remove(msg.getCallID() + "|" + msg.getBranch());
		}
		if (msg.startsWith("ACK ") && this._mapX200OKINVITECallIDRequireResponse.containsKey(msg.getCallID())) {
			this._mapX200OKINVITECallIDRequireResponse.remove(msg.getCallID());
		}
	}
	
	private void addXRequireResponse(SipMessage msg, InetSocketAddress proxyInetSocketAddress) throws Exception {
		if (this._mapXCallIDBranchRequireResponse.containsKey(msg.getCallID() + "|" + msg.getBranch())) {
		}
		// A 200 OK to an INVITE waits for an ACK, which carries a different branch, so it is keyed
		// by Call-ID alone. A second put under the same key replaces the first entry.
		if (msg.startsWith("SIP/2.0 200 OK") && msg.getCSeqRequest().equals("INVITE")) {
			this._mapX200OKINVITECallIDRequireResponse.put(msg.getCallID(), new MSGRequireResponse(proxyInetSocketAddress, msg));
		} else {
			this._mapXCallIDBranchRequireResponse.put(msg.getCallID() + "|" + msg.getBranch(), new MSGRequireResponse(proxyInetSocketAddress, msg));
		}
		
	}
	
	private boolean addXCallIDBranchReceived(SipMessage msg) throws Exception {
		return addXCallIDCSeqBranchReceived(msg, false);
	}
	private boolean addXCallIDCSeqBranchReceived(SipMessage msg, boolean updateOnly) throws Exception {

		// For each Call-ID, stores first line, CSeq number, method and branch as one string. An
		// exact repeat returns true and is dropped. A first sighting is stored, clears any pending
		// resend it answers, and returns false.
		ArrayList<String> callid_cseq_branch = this._mapXCallIDBranchReceived.get(msg.getCallID());
		if (callid_cseq_branch != null) {
			
			if ((!updateOnly && callid_cseq_branch.contains(msg.getFirstLine() + msg.getCSeqNumber() + msg.getCSeqRequest() + msg.getBranch()))) {
				return true;
			} else if (callid_cseq_branch.contains(msg.getBranch())) {
				removeXRequireResponse(msg);
				return true;
			} else if (updateOnly) {
				callid_cseq_branch.add(msg.getBranch());
			} else {
				callid_cseq_branch.add(msg.getFirstLine() + msg.getCSeqNumber() + msg.getCSeqRequest()  + msg.getBranch());
			} 
				
		} else {
			callid_cseq_branch = new ArrayList<String>();
			if (updateOnly) {
				callid_cseq_branch.add(msg.getBranch());
			} else {
				callid_cseq_branch.add(msg.getFirstLine() + msg.getCSeqNumber() + msg.getCSeqRequest() + msg.getBranch());
			}  
			this._mapXCallIDBranchReceived.put(msg.getCallID(), callid_cseq_branch);
		}
		removeXRequireResponse(msg);
		return false;
	}
	
	public void remapSockets() {
		boolean locked = false;
		try {
			_remapInProgress = true;
			locked = _callStatus.tryAcquire(1, TimeUnit.SECONDS);
			if (!locked) {
				try {
					throw new Exception("Acquire remapSockets");
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
			// The new socket is opened before the old one is closed, so a listener blocked on the
			// old socket gets an exception and then receives on the new one.
			if (this._sipUDPSocket != null && this._sipUDPSocket.isBound()) {
				try {
					DatagramSocket oldSocket = this._sipUDPSocket;
					this._sipUDPSocket = new DatagramSocket();
					oldSocket.close();
					this._sipUDPSocket.setSoTimeout(SIPSOCKETTIMEOUT);
					if (this._sipAccount != null) {
						try {
							_sipAccount.setLocalIP(InetAddress.getLocalHost().getHostAddress().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						this._sipAccount.setLocalPort(this._sipUDPSocket.getLocalPort());
					}
				} catch (SocketException e) {
					e.printStackTrace();
				}
				// Each busy line gets a MOVEIP, built from our request for calls we placed and
				// from the peer's request for calls we received. Bound RTP sockets are rebound and
				// their new ports recorded.
				for (int line= 0; line< _lineNbr; line++) {
					if (this._sipCallStatus[line] != SipCallStatus.WAITING_FOR_CALL) {
					try {
						if (this._sipCallStatus[line] == SipCallStatus.MAKE_CONNECTED || 
								this._sipCallStatus[line] == SipCallStatus.MAKE_IN_PROGRESS || 
								this._sipCallStatus[line] == SipCallStatus.MAKE_WAIT_CHALLENGE) {
							sendSipMessage(new SipMessage(this._lastRequestSentSipMessageCall[line].buildMOVEIP3DES(this._lastRequestSentSipMessageCall[line], _sipAccount)));
						}
						else if (this._sipCallStatus[line] == SipCallStatus.RECV_INVITE_RECEIVED || 
								this._sipCallStatus[line] == SipCallStatus.RECV_CONNECTED) {
							sendSipMessage(new SipMessage(this._lastRecvRequestSipMessageCall[line].buildMOVEIP3DES(this._lastRecvRequestSipMessageCall[line], _sipAccount)));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					}
					if (_rtpLine[line] != null && this._rtpLine[line].isBoundSocket())  {
						this._rtpLine[line].bindSocket();
						this._sipAccount.setLocalAudioPort(_rtpLine[line].getLocalPort(), line);
					}
				}
				try {
					// Registering again tells the proxy the new local port.
					register();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (locked) _callStatus.release();
			_remapInProgress = false;
		}
		
	}

	public void reset() {
		boolean locked = false;
		try {
			_resetInProgress = true;
			locked = _callStatus.tryAcquire(1, TimeUnit.SECONDS);
			if (!locked) {
				try {
					throw new Exception("Acquire reset");
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
			// Ringing lines get no reply here; resetVariables below makes them idle as well.
			try { this.byeIfNotIncoming(); } catch (Exception e) {}
			if (this._sipRegStatus != SipRegStatus.NOT_REGISTERED) {
				try { this.unRegister(); } catch (Exception e) {}
			}
			try {if (_timerRegister!= null) _timerRegister.cancel();} catch (Exception e) { e.printStackTrace(); }
			stopMonitorResend();
			Log.v(TAG, "after NOT_REGISTERED");
			Log.v(TAG, "after disconnect");
			// Closing the socket wakes a blocked receive; with the thread field null the listener
			// loop then exits.
			try {this._sipUDPSocket.close();} catch (Exception e) {}
			Log.v(TAG, "after close");
			this._sipUDPSocket = null;
			Log.v(TAG, "_sipUDPSocket = null");
			this._thSIPListen = null;
			resetVariables();
			stopRtp();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			_resetInProgress = false;
			if (locked) _callStatus.release();
		}
	}


	/**
	 * Sets every line idle, stops and drops each RTP line, clears Call-IDs, sent and received
	 * messages and registration state. Stored 180/200 responses and SDP modes are left as they
	 * are. _lastRegister at 0 lets the next timer run send a REGISTER.
	 */
	public void resetVariables() {
		for (int line= 0; line< _sipCallStatus.length; line++) {
			_line_CallID[line] = null;
			if (_rtpLine[line] != null) _rtpLine[line].stop();
			_rtpLine[line] = null;
			_sipCallStatus[line] = SipCallStatus.WAITING_FOR_CALL;
		}
		_sipRegStatus = SipRegStatus.NOT_REGISTERED;
		for (int line= 0; line< _lineNbr; line++) {
			_lastRequestSentSipMessageCall[line] = null;
			_lastRequestSentSipMessageCallENDTOACK[line] = null;
			_lastRecvRequestSipMessageCall[line] = null;
			_lastRecvStatusSipMessageCall[line] = null;
		}
		_lastRegister = 0;
		_lastRequestSentSipMessageRegister = null;
	}
	
	/**
	 * Taken from the most recent call event of any kind; null before the first event.
	 */
	public String getIncomingName() {
		if (_lastCallEvent == null) {
			return null;
		}
		return _lastCallEvent.getIncomingName();
	}
	
	public String getIncomingNumber() {
		if (_lastCallEvent == null) {
			return null;
		}
		return _lastCallEvent.getIncomingNumber();
	}
	
	public SipClientUdpRegisterEvent getLastRegisterEvent() {
		return _lastRegEvent;
	}
	
	
	
	/**
	 * Listeners run on the calling thread while this object's lock is held; their exceptions are
	 * swallowed so one listener cannot stop the others.
	 */
	private synchronized void _fireEventSipCall(int iLine, SipMessage sipMessage, SipCallStatus sipCallStatus) {
		_lastCallEvent = new SipClientUdpCallEvent(this, iLine, sipMessage, sipCallStatus);
		Iterator<SipClientUdpListener> iter = _listeners.iterator();
		while (iter.hasNext()) {
			SipClientUdpListener listener = iter.next();
			try {
				listener.callStatusChanged(_lastCallEvent);
			} catch (Exception e) {
			}
		}

	}
	private synchronized void _fireEventSipCallFailed(int iLine, SipMessage sipMessage, SipCallStatus sipCallStatus, String reason) {
		_lastCallEvent = new SipClientUdpCallEvent(this, iLine, sipMessage, sipCallStatus, reason);
		Iterator<SipClientUdpListener> iter = _listeners.iterator();
		while (iter.hasNext()) {
			SipClientUdpListener listener = iter.next();
			try {
				listener.callStatusChanged(_lastCallEvent);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Same delivery as _fireEventSipCall, but the event also carries the caller's display name and
	 * user part, and listener errors are printed.
	 */
	private synchronized void _fireEventSipCallIncoming(int iLine, SipMessage sipMessage, SipCallStatus sipCallStatus, String fromName, String fromUsername) {
		_lastCallEvent = new SipClientUdpCallEvent(this, iLine, sipMessage, sipCallStatus, fromName, fromUsername);
		Iterator<SipClientUdpListener> iter = _listeners.iterator();
		while (iter.hasNext()) {
			SipClientUdpListener listener = iter.next();
			try {
				listener.callStatusChanged(_lastCallEvent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	private synchronized void _fireEventSipReg(SipClientUdpRegisterEvent.RegEvent regEvent) {
		_lastRegEvent = new SipClientUdpRegisterEvent(this, regEvent);
		Iterator<SipClientUdpListener> iter = _listeners.iterator();
		while (iter.hasNext()) {
			SipClientUdpListener listener = iter.next();
			try {
				listener.registerStatusChanged(_lastRegEvent);
			} catch (Exception e) { }
		}
	}


	/**
	 * Listeners added here receive every later call and registration event, in the order they were
	 * added.
	 */
	public synchronized void addSipClientUdpListener(SipClientUdpListener listener) {
		_listeners.add(listener);
	}
	public synchronized void removeSipClientUdpListener(SipClientUdpListener listener) {
		_listeners.remove(listener);
	}
}
