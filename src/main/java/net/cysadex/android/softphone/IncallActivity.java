/*
 * Drives the in-call screen for incoming, outgoing, held, conference and failed calls, turning
 * state read from the SIPHelper, PhoneHelper and LifeCycleHelper singletons into view visibility.
 * onCreate binds views, wires listeners and calls showState, which resolves the active line, fills
 * the header and picks a CALLMODE. setCallMode then shows and hides views and decides whether the
 * proximity sensor is tracked. Hang-up, decline and error paths switch to a closing mode and call
 * finishViewWithDelai, which after PAUSETIME either redraws for a remaining call or finishes.
 * Audio route changes go through refreshAudioButtons, and a nested swipe listener answers or
 * declines a ringing call.
 */
package net.cysadex.android.softphone;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.CtrlPingClient;
import net.cysadex.android.helpers.ECallState;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.services.stats.ACallEvent;
import net.cysadex.android.services.stats.IncallStatsEvent;
import net.cysadex.android.services.stats.TransferCallEvent;
import net.cysadex.android.softphone.chat.model.UIChatContact;
import net.cysadex.android.softphone.locker.CallProximityManager;
import net.cysadex.android.softphone.locker.IOnLeftRightChoice;
import net.cysadex.android.softphone.locker.ScreenLocker;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.rtp.ERTPLineConnectionState;
import net.cysadex.webrtc.BBTPeerConnectionClient;
import net.cysadex.webrtc.connections.AppRTCClient;

import org.webrtc.VideoRenderer;

/**
 * The overridden IncallInterface methods (showState, setCallMode, hangupPhoneCall, setErrorMsg,
 * showErrorMsg and others) are the entry points that code outside the activity uses to drive this
 * screen, and the class is its own ProximityDirector for the CallProximityManager it creates.
 */
public class IncallActivity extends AppCompatActivity
		implements IncallInterface, IOnLeftRightChoice,
		CallProximityManager.ProximityDirector {
	public static String TAG = IncallActivity.class.getSimpleName();

	/**
	 * Integer mode constants; the live screen state is kept in the CALLMODE enum field actualMode,
	 * not in these values.
	 */
	public static final int CALLMODE_DIALING = 0;
	public static final int CALLMODE_INCALL = 1;
	public static final int CALLMODE_INCOMINGCALL = 2;
	private static final int VOLUMECTRL_STREAM_TYPE = 0;

	/**
	 * Read by setToolbarVisible to choose the slide direction; nothing in this class assigns it
	 * after initialisation.
	 */
	protected boolean mToolbarVisible = true;

	/**
	 * True only between onResume and the next onPause or onStop; onCreate also resets it to false.
	 */
	public boolean isActivityRunning() {
		return isActivityRunning;
	}

	// Fields for helping handle getting permission
	private static final int PERMISSION_REQUEST_CODE = 1;

	protected LinearLayout layoutAddCall;
	protected LinearLayout layoutBottomButtons;
	protected LinearLayout layoutDialpad;
	protected LinearLayout layoutMute;
	protected LinearLayout layoutSpeaker;
	protected LinearLayout layoutHold;
	protected TextView connectionTroubleTitle;
	protected LinearLayout mLayoutDeclineText;
	protected LinearLayout layoutTransferDevice;
	protected TextView connectionTroubleDesc;
	protected LinearLayout layoutTransferCall;
	protected LinearLayout layoutConnection;
	protected ProgressBar progressBarReconnecting;

	private void computeVideoImage() {
	}

	/**
	 * Runs on the UI thread because quality updates can arrive from other threads; the banner text
	 * and visibility follow the current quality state of ConnectionHelper.
	 */
	public void updateQualityCallState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The spinner is hidden first so that only the RECONNECTING case turns it back on.
				progressBarReconnecting.setVisibility(View.GONE);
				switch (ConnectionHelper.getInstance().getQualityCallState()) {
					case GOOD:
						layoutConnection.setVisibility(View.GONE);
						break;
					case BAD:
						layoutConnection.setVisibility(View.VISIBLE);
						connectionTroubleTitle.setText(getResources().getString(getID("string", "call_quality_compromised_title")));
						connectionTroubleDesc.setText(getResources().getString(getID("string", "call_quality_compromised_desc")));
						// Both the BAD and the RECONNECTING case mark the call as having had bad
						// quality; the GOOD case hides the banner and leaves that mark alone.
						SIPHelper.getInstance().setExperiencedBadQuality(true);
						break;
					case RECONNECTING:
						progressBarReconnecting.setVisibility(View.VISIBLE);
						layoutConnection.setVisibility(View.VISIBLE);
						connectionTroubleTitle.setText(getResources().getString(getID("string", "call_quality_reconnecting_title")));
						connectionTroubleDesc.setText(getResources().getString(getID("string", "call_quality_reconnecting_desc")));
						SIPHelper.getInstance().setExperiencedBadQuality(true);
						break;
					// Any other state leaves the banner exactly as it was.
					default:
						break;
				}
			}
		});
	}

	/**
	 * Called when reconnecting gives up: shows the connection-lost texts and hangs up, and the
	 * forced-hangup flag makes the delayed finish offer a call back.
	 */
	public void showQualityCallReconnectingTimeout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBarReconnecting.setVisibility(View.GONE);
				connectionTroubleTitle.setText(getResources().getString(getID("string", "call_quality_connection_lost_title")));
				connectionTroubleDesc.setText(getResources().getString(getID("string", "call_quality_connection_lost_desc")));
				// Read by the delayed runnable in finishViewWithDelai, which opens
				// CallBackActivity only if the connection is up again by then, and then clears
				// this flag.
				mForcedHangup = true;
				System.out.println("HANGUP Incall 366");
				hangupPhoneCall();
			}
		});
	}
	public void disconnectVideo() {

	}

	/**
	 * Delay in milliseconds before the closing or error screen is replaced, used by
	 * finishViewWithDelai, onBusy and onError.
	 */
	public static final int PAUSETIME = 2000;

	private static int CONTACTPHOTO_HEIGHT = 150;
	private static int CONTACTPHOTO_WIDTH = 150;

	// -1 mean no error line
	private int errorLine = -1;
	/**
	 * Flipped by toggleHold() before it chooses hold or resume; showState forces it to true
	 * whenever SIPHelper reports no activated line.
	 */
	public boolean onHold = false;
	protected MediaPlayer mAskVideoMediaPlayer;
	protected boolean mScreenLock;
	protected BBTPeerConnectionClient mBBTPeerConnectionClient;
	private AppRTCClient.SignalingParameters signalingParameters;
	protected BBTPeerConnectionClient.PeerConnectionParameters peerConnectionParameters;

	private String _layoutTag = "";
	private final List<VideoRenderer.Callbacks> remoteRenderers = new ArrayList<>();
	private ToneGenerator tonePlayer;
	private long callStartedTimeMs = 0;
	private String errorMsg;
	protected ImageView declinecall_circleSwipe, swipe_blue, takecall_circleSwipe;
	protected ImageView swipe_red;

	private VideoRenderer.Callbacks remoteRenderScreen;
	private VideoRenderer.Callbacks localRender;
	protected TextView incallDeclineMessage;
	protected TextView conference_manage_transfetText;
	protected ImageView conference_manage_tranfer;

	protected boolean mWebRTCEnabled = false;
	protected boolean mServer = false;


	protected volatile boolean mVideoInitialized = false;

	/**
	 * Created at the end of bindUIComponents; refreshAudioButtons, setCallMode, onPause and
	 * onDestroy all dereference it, so bindUIComponents must run before any of them.
	 */
	private CallProximityManager mCallProximityManager;

	/**
	 * Set only by showQualityCallReconnectingTimeout; consumed and reset in finishViewWithDelai.
	 */
	protected boolean mForcedHangup = false;




	/**
	 * Line of the ringing call as cached by showIncoming; declinePhoneCall and takePhoneCall act
	 * on this cached value rather than a fresh lookup, and -1 means no incoming line.
	 */
	int _incomingLineNo = -1;
	boolean isSpeakerActivatedButton = false;
	boolean isBluetoothActivatedButton = false;
	Timer _timerRefreshAudioButtons = null;
	/**
	 * Makes the cleanup in onStop run once per stop; onCreate and onResume reset it.
	 */
	boolean onStopCalled = false;

	boolean _speakerImageIconeActivated = false;
	boolean _bluetoothImageIconeActivated = false;
	/**
	 * Current screen mode. setCallMode is the normal writer, but the conference back button,
	 * onBackPressed, refreshConferenceManageList and the delayed busy and error recovery assign
	 * INCALL directly to get past setCallMode's guards.
	 */
	private CALLMODE actualMode = CALLMODE.INCALL;
	Timer timerCheckShouldReceived = null;
	boolean hasBeenIncall = false;

	protected BluetoothReceiver mBluetoohReceiver;
	private TextView dialInfo;
	protected TextView incall_info;
	protected TextView incall_contactname;
	protected TextView incall_contactnumber;
	protected TextView incall_onhold_line2;
	protected TextView incall_contactname_line2;

	protected Button incall_addCallButton;
	protected TextView incall_text_addcall;
	protected TextView incall_text_dialpadButton;
	protected TextView incall_text_muteButton;
	protected TextView incall_text_speakerButton;
	protected TextView incall_holdButtonLabel;
	protected TextView incall_transferDeviceLabel;
	protected TextView incall_transferCallButton_text;
	protected TextView incall_conferenceCallButton_text;

	protected ImageView incall_takeCallButton;
	protected ImageView incall_declineCallButton;
	protected Chronometer incall_timer;
	protected ImageView incall_holdButton;
	protected ImageView incall_muteButton;
	protected ImageView incall_clearCallButton;
	protected ImageView incall_dialpadButton;
	protected ImageView incall_addcall;
	protected ImageView incall_speakerButton;
	protected ImageView incall_transferCallButton;
	protected ImageView incall_transferDevice;
	protected ImageView incall_conferenceCallButton;
	protected LinearLayout incall_holdLayout;
	protected LinearLayout incall_dialpadlayout;
	protected RelativeLayout incall_infoLayout;
	protected RelativeLayout incall_infoLayout_line2;
	protected LinearLayout incall_bottomButtonsLayout;
	protected LinearLayout incall_bottomButtonsLayout_main;
	protected LinearLayout incall_conferencemanage_layout;
	protected RelativeLayout incall_mainLayout;
	protected Button conference_manage_back;
	private ImageButton dialButtonStar, dialButtonPound;
	private ImageButton dialButton0, dialButton1, dialButton2, dialButton3, dialButton4, dialButton5,
			dialButton6, dialButton7, dialButton8, dialButton9;

	protected RelativeLayout incall_inCallButtonsLayout;
	protected TextView mContactExtension;
	protected CardView mContactCardView;
	protected CircleImageView mContactPhoto;
	/**
	 * Handles both requests that share PERMISSION_REQUEST_CODE: RECORD_AUDIO from showState, and
	 * the phone and SMS permissions from the transfer-device button. A RECORD_AUDIO entry is
	 * handled on its own; the other request opens the chooser once.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				for(int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];
					int grantResult = grantResults[i];
					// The line-2 banner is made visible for every entry, undoing the hide that
					// showState applied while the audio permission was pending; a following
					// showState may hide it again.
					incall_infoLayout_line2.setVisibility(View.VISIBLE);
					if(permission.equals(Manifest.permission.RECORD_AUDIO)) {
						if (grantResult == PackageManager.PERMISSION_GRANTED) {
							showState();
						} else {
							NotificationHelper.getInstance().toastNotify("Permission RECORD_AUDIO denied.");
							finish();
						}
					}
					else {
						// A non-audio entry opens the device chooser whatever its grant result,
						// and the break leaves the loop so a three-permission result opens the
						// chooser only once.
						new IncallDeviceChooserDialog(this).show();
						break;
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Sets up the screen in a fixed order: registration with the helpers, the font clamp, layout
	 * and toolbar, then bindUIComponents, setEvents and showState, which depend on the views and
	 * the proximity manager existing in that order. Bluetooth routing is attempted last, after
	 * short delays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		getIntent().getBooleanExtra("ANSWER_CALL", false);
		// With no call and no main activity the main tabs are opened instead; finish only
		// schedules the close, so the setup below still runs for this instance.
		if(!SIPHelper.getInstance().isStateInCall() && LifeCycleHelper.getInstance().getMainActivity() == null) {
			Intent myIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NGMainTabActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			LifeCycleHelper.getInstance().getAppContext().startActivity(myIntent);
			finish();
		}
		// Registers this instance with PhoneHelper and resets the finish and running flags, which
		// a previous instance of the screen may have left set.
		PhoneHelper.getInstance().incomingCallActivity = this;
		postDelayedFinishStarted = false;
		isActivityRunning =false;

		onStopCalled = false;
		// Closes the screen at once when there is neither a SIP call nor a pre-call connection
		// test.
		validateView();
		super.onCreate(savedInstanceState);

		Configuration conf = getResources().getConfiguration();
		// Caps the user font scale at 1.15 so the call layout does not overflow; for example a
		// scale of 1.3 on a density of 2.0 becomes 1.15 and a scaled density of 2.3.
		if (conf.fontScale > 1.15) {
			conf.fontScale = 1.15f;
			android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			metrics.scaledDensity = conf.fontScale * metrics.density;
			getBaseContext().getResources().updateConfiguration(conf, metrics);
		}

		setContentView(this.getID("layout", "incall_webrtc"));

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		// Toolbar setup failures are only logged, so the call screen still opens without a styled
		// toolbar.
		try {
			final Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
			setSupportActionBar(toolbar);
			toolbar.setTitleTextColor(getResources().getColor(R.color.white));
			toolbar.setTitleTextAppearance(this, R.style.RobotoMediumTextAppearance);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			this.getSupportActionBar().setElevation(0);
			toolbar.setOverflowIcon(getDrawable(R.drawable.ico_more_white));
		}
		catch (Exception e){
			e.printStackTrace();
		}

		LifeCycleHelper.getInstance().startWifiHighPerf();


		if(PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Hardware volume keys adjust the voice-call stream while this screen is shown; onStop
		// switches back to the ring stream when no call remains.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		LifeCycleHelper.getInstance().setInCallActivity(this);
		bindUIComponents();
		setEvents();
		showState();
		Log.v(TAG, "create ended");


		// Checks the A2DP and headset profiles separately. For the first connected handsfree or
		// car-audio device, the switch is scheduled 100 ms later on the UI thread. The proxy is
		// closed in either case.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			// Switch the audio to a connected handsfree or car audio device.
			try {
				bluetoothAdapter.getProfileProxy(LifeCycleHelper.getInstance().getAppContext(), new BluetoothProfile.ServiceListener() {
					@Override
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						// Only a connected device of class handsfree or car audio triggers the
						// switch; for the first match the switch is posted 100 ms later onto the
						// UI thread and the scan stops.
						for (BluetoothDevice device : proxy.getConnectedDevices()) {
							if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
									device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
								TimerTask updateBluetooth = new TimerTask() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												trySwitchToBlueTooth();
											}
										});
									}
								};
								new Timer().schedule(updateBluetooth, 100);
								break;
							}
						}
						// The proxy is released after the scan whether or not a matching device
						// was found.
						bluetoothAdapter.closeProfileProxy(profile, proxy);
					}

					@Override
					public void onServiceDisconnected(int profile) {

					}
				}, BluetoothProfile.A2DP);

				bluetoothAdapter.getProfileProxy(LifeCycleHelper.getInstance().getAppContext(), new BluetoothProfile.ServiceListener() {
					@Override
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						for (BluetoothDevice device : proxy.getConnectedDevices()) {
							if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
									device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
								TimerTask updateBluetooth = new TimerTask() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												trySwitchToBlueTooth();
											}
										});
									}
								};
								new Timer().schedule(updateBluetooth, 100);
								break;
							}
						}
						bluetoothAdapter.closeProfileProxy(profile, proxy);
					}

					@Override
					public void onServiceDisconnected(int profile) {

					}
				}, BluetoothProfile.HEADSET);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// For an outgoing call that is still dialing, the bluetooth switch is also tried 100
			// ms later, without checking which devices are connected.
			if (!SIPHelper.getInstance().isStateInConnectedCall() && SIPHelper.getInstance().isStateOutboundInProgress()) {
				TimerTask updateBluetooth = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								trySwitchToBlueTooth();
							}
						});
					}
				};
				new Timer().schedule(updateBluetooth, 100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches audio to bluetooth only when PhoneHelper reports bluetooth enabled, and uses the
	 * delayed icon refresh so the new route is read again after 200 ms.
	 */
	private void trySwitchToBlueTooth() {
		if (PhoneHelper.getInstance().isBluetoothEnabled()) {
			PhoneHelper.getInstance().setActivateBluetooth();
			refreshAudioButtons(true);
		}
	}


	/**
	 * Redraws the whole screen from SIP state: resolves the active line, fills the header and
	 * picks a call mode. Called on create, on resume, after line or conference changes and from
	 * the delayed recovery paths.
	 */
	@Override
	public void showState() {
		// Without microphone permission only the incoming-call layout is drawn and the permission
		// is requested; onRequestPermissionsResult calls showState again once it is granted.
		if (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			showIncoming();
			incall_infoLayout_line2.setVisibility(View.GONE);

			ActivityCompat.requestPermissions(
				this,
				new String[] {
						Manifest.permission.RECORD_AUDIO
				},
					PERMISSION_REQUEST_CODE);
		}
		else {
			int lineActivated = SIPHelper.getInstance().getLineActivated();
			if (lineActivated == -1) {
				lineActivated = LifeCycleHelper.getInstance().getLatestInCallLineActivated();
				if (lineActivated == -1 ||
						!SIPHelper.getInstance().getLinesInCall().contains(lineActivated)) {
					lineActivated = SIPHelper.getInstance().getLineOnHold();
					LifeCycleHelper.getInstance().setLatestInCallLineActivated(lineActivated);
				}
			} else {
				LifeCycleHelper.getInstance().setLatestInCallLineActivated(lineActivated);
			}

			Log.v(TAG, "LineActivated:" + SIPHelper.getInstance().getLineActivated());

			// Header priority: a number waiting for the connection test result, then a line that
			// reported an error, then an active conference, then the resolved line.
			if (PhoneHelper.getInstance().getCallAfterPingResultNumber() != null) {

				String phoneNumber = PhoneHelper.getInstance().getCallAfterPingResultNumber();
				String name = PhoneHelper.lookUpDisplayNameByNumber(phoneNumber);


				setContactPhoto(phoneNumber);

				if(name == null || name.equals(phoneNumber)) {
					name = "";
				}

				incall_contactname.setText(name);
				incall_contactnumber.setText(phoneNumber);
				// Calls to this number switch to the speaker straight away.
				if(phoneNumber.equals("*99")) {
					PhoneHelper.getInstance().setActiveSpeaker();
				}
			} else if(errorLine != -1) {

				String contactNumber = SIPHelper.getInstance().getPeerNumber(errorLine);
				String displayName = SIPHelper.getInstance().getPeerName(errorLine);
				setContactPhoto(contactNumber);
				if(displayName == null || displayName.equals(contactNumber)) {
					displayName = "";
				}

				incall_contactname.setText(displayName);
				incall_contactnumber.setText(contactNumber);
			} else if(SIPHelper.getInstance().isInConference() &&
					!SIPHelper.getInstance().isConferenceOnHold()) {
				mContactExtension.setVisibility(View.VISIBLE);
				mContactExtension.setText("");

				// The avatar is built from the own number plus one entry for each conference line.
				List<UIChatContact> contacts = new ArrayList<>();
				CopyOnWriteArrayList<Integer> lines = SIPHelper.getInstance().getConferenceLines();
				contacts.add(new UIChatContact(null, RESTFulHelper.getInstance().getMyPhoneNumber()));


				for (Integer line : lines) {
					String number = SIPHelper.getInstance().getPeerNumber(line);
					// Numbers of 3 to 5 characters are treated as internal extensions and prefixed
					// with the company number and a comma, so "1234" becomes the company number
					// followed by ",1234".
					if (number.length() >= 3 && number.length() <= 5) {
						number = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + number;
					}

					contacts.add(new UIChatContact(null, number));
				}

				// More than three entries, meaning own number plus three or more lines, use the
				// conference picture; smaller groups use the group picture.
				if (contacts.size() > 3) {
					RBBUtils.applyConferencePicture(this, contacts, mContactPhoto, mContactCardView, mContactExtension);
				} else {
					RBBUtils.applyGroupPicture(this, contacts, mContactPhoto, mContactCardView, mContactExtension);
				}

				incall_contactname.setText(this.getResources().getString(getID("string", "conferencecall")) + " [" + SIPHelper.getInstance().getConferenceLines().size() + "]");
				incall_contactnumber.setText("");
				// A connect time of -1 means the line has not connected yet, so the chronometer is
				// stopped instead of started.
				long baseTime = SIPHelper.getInstance().getTimeCallConnectedElapsed(lineActivated);
				if (baseTime != -1) {
					startTimer(baseTime);
				} else {
					incall_timer.stop();
				}


			} else {
				String contactNumber = SIPHelper.getInstance().getPeerNumber(lineActivated);
				String displayName = SIPHelper.getInstance().getPeerName(lineActivated);

				setContactPhoto(contactNumber);

				if(displayName == null || displayName.equals(contactNumber)) {
					displayName = "";
				}

				incall_contactname.setText(displayName);
				incall_contactnumber.setText(contactNumber);

				long baseTime = SIPHelper.getInstance().getTimeCallConnectedElapsed(lineActivated);
				if (baseTime != -1) {
					startTimer(baseTime);
				} else {
					incall_timer.stop();
				}

				// The quality banner is refreshed only in the single-line header case.
				updateQualityCallState();
			}

			// Transfer is re-enabled on every redraw; the Centrex branch below may disable it
			// again and setButtonsScreenEnabled(false) disables it for dialing and testing.
			incall_transferCallButton.setEnabled(true);
			if(SIPHelper.getInstance().isInConference()) {
				Log.v(TAG, "isInConference");
				incall_transferCallButton.setVisibility(View.GONE);
				incall_transferCallButton_text.setVisibility(View.GONE);
				incall_infoLayout_line2.setVisibility(View.GONE);
				if (SIPHelper.getInstance().isStateIncoming()) {
					showIncoming();
				} else if (SIPHelper.getInstance().isStateOutboundInProgress()) {
					showOnHoldLine();
					setCallMode(CALLMODE.DIALING);
				} else if (SIPHelper.getInstance().isStateInCall()) {
					showOnHoldLine();
					setCallMode(CALLMODE.INCALL);
				}
			}
			else if(SIPHelper.getInstance().isMultipleLines()) {
				Log.v(TAG, "isMultipleLines");
				// For Centrex logins transfer is allowed only while the displayed line is actually
				// connected.
				if(RESTFulHelper.getInstance().isCentrexLogin()) {
					if (SIPHelper.getInstance().isInConnectedCall(lineActivated)) {
						incall_transferCallButton.setEnabled(true);
					} else {
						incall_transferCallButton.setEnabled(false);
					}
				}
				incall_infoLayout_line2.setVisibility(View.GONE);
				if (SIPHelper.getInstance().isStateIncoming()) {
					showIncoming();
				} else if (SIPHelper.getInstance().isStateOutboundInProgress(lineActivated)) {
					showOnHoldLine();
					setCallMode(CALLMODE.DIALING);
				} else if (SIPHelper.getInstance().isStateInCall()) {
					showOnHoldLine();
					setCallMode(CALLMODE.INCALL);
				}

			}
			else {
				incall_infoLayout_line2.setVisibility(View.GONE);
				if (SIPHelper.getInstance().isStateIncoming()) {
					showIncoming();
				} else if (SIPHelper.getInstance().isStateOutboundInProgress()) {
					setCallMode(CALLMODE.DIALING);
				} else if (PhoneHelper.getInstance().isTestingBeforeOutboundCall()) {
					PhoneHelper.getInstance().setOutgoingCallActivityForPingResult(this);
					setCallMode(CALLMODE.TESTCONNECTION);
				} else if (SIPHelper.getInstance().isStateInCall()) {
					setCallMode(CALLMODE.INCALL);
				}
			}

			// With no activated line, whatever mode was chosen above is overridden by the on-hold
			// mode.
			if(SIPHelper.getInstance().getLineActivated() == -1) {
				onHold = true;
				setCallMode(CALLMODE.ONHOLD);
			}
		}
	}




	/**
	 * Fills the line-2 banner with the other party: the tested number, the held conference, the
	 * first connected line outside the conference, or the other of two plain lines, falling back
	 * to the number when the name is null or empty.
	 */
	private void showOnHoldLine() {
		String displayName;
		if(PhoneHelper.getInstance().getCallAfterPingResultNumber() != null) {
			displayName = PhoneHelper.lookUpDisplayNameByNumber(PhoneHelper.getInstance().getCallAfterPingResultNumber());
		}
		else if(SIPHelper.getInstance().isConferenceOnHold()) {
			displayName = this.getResources().getString(getID("string", "conferencecall"));
		}
		else if(SIPHelper.getInstance().isInConference()) {
			List<Integer> linesNotConference = SIPHelper.getInstance().getConferenceLineConnectedNotIn();
			// With no connected line outside the conference the banner is left untouched.
			if(linesNotConference.size() == 0) {
				return;
			}

			String contactNumberOnhold = SIPHelper.getInstance().getPeerNumber(linesNotConference.get(0));
			displayName = SIPHelper.getInstance().getPeerName(linesNotConference.get(0));

			if(displayName == null || displayName.equals("")) {
				displayName = contactNumberOnhold;
			}
		}
		else {
			int lineActivated = SIPHelper.getInstance().getLineActivated();
			int lineOnHold = 1;
			if(lineActivated == 1) {
				lineOnHold = 0;
			}

			String contactNumberOnhold = SIPHelper.getInstance().getPeerNumber(lineOnHold);
			displayName = SIPHelper.getInstance().getPeerName(lineOnHold);

			if(displayName == null || displayName.equals("")) {
				displayName = contactNumberOnhold;
			}

		}

		incall_contactname_line2.setText(displayName);
		incall_infoLayout_line2.setVisibility(View.VISIBLE);
	}

	/**
	 * Draws the ringing call's number, name and photo and switches to the incoming mode; nothing
	 * happens when SIPHelper reports no incoming line.
	 */
	private void showIncoming() {
		_incomingLineNo = SIPHelper.getInstance().getIncomingLineNo();
		if(_incomingLineNo == -1) {
			return;
		}

		// Skipped when already in incoming mode, so repeated showState calls while ringing do not
		// redraw or reset the swipe buttons.
		if(actualMode != CALLMODE.INCOMINGCALL) {
			try {
				String callerNumber = SIPHelper.getInstance().getPeerNumber(_incomingLineNo);
				callerNumber = PhoneNumberUtils.formatNumber(callerNumber);
				incall_contactnumber.setText(callerNumber);

				Log.v(TAG, "callerNumber: " + callerNumber);
			} catch (Exception e) {
				e.printStackTrace();
				if(SIPHelper.getInstance().getPeerNumber(_incomingLineNo) != null) {
					incall_contactnumber.setText(SIPHelper.getInstance().getPeerNumber(_incomingLineNo));
				} else {
					incall_contactnumber.setText("no number");
				}
			}

			try {
				incall_contactname.setText(SIPHelper.getInstance().getPeerName(_incomingLineNo));
			} catch (Exception e) {
				e.printStackTrace();
				if (SIPHelper.getInstance().getPeerName(_incomingLineNo) != null) {
					incall_contactname.setText(SIPHelper.getInstance().getPeerName(_incomingLineNo));
				} else {
					incall_contactname.setText("no name");
				}
			}

			Log.v(TAG, "displayName: " + SIPHelper.getInstance().getPeerName(_incomingLineNo));
			Log.v(TAG, "SIPHelper.getCallerNumber(): " + SIPHelper.getInstance().getPeerNumber(_incomingLineNo));
			setContactPhoto(SIPHelper.getInstance().getPeerNumber(_incomingLineNo));

			setCallMode(CALLMODE.INCOMINGCALL);
		}
	}

	/**
	 * Lets the call screen turn the display on and appear above the lock screen; used on resume
	 * and when entering the incoming mode.
	 */
	public void showWhenLocked() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/**
	 * Re-registers with LifeCycleHelper, re-applies the lock-screen and keep-awake flags and
	 * refreshes audio icons and state, with validateView both before and after so the screen
	 * closes if the call ended in the meantime.
	 */
	@Override
	protected void onResume() {
		postDelayedFinishStarted = false;
		isActivityRunning =true;
		onStopCalled = false;

		Log.v(TAG, "onResume");
		validateView();
		super.onResume();
		Log.v(TAG, "onResume after");
		LifeCycleHelper.getInstance().setInCallActivity(this);

		showWhenLocked();

		LifeCycleHelper.getInstance().startWifiHighPerf();


		if(PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		PhoneHelper.getInstance().printAudioStatus();
		Log.v(TAG, "-> refreshAudioButtons:   onResume");
		refreshAudioButtons(false);
		PhoneHelper.getInstance().printAudioStatus();

		showState();
		Log.v(TAG, "onResume end");
		validateView();
	}

	/**
	 * Finishes the screen when there is neither a SIP call nor a pre-call connection test running.
	 */
	private void validateView() {
		System.out.println("validateView SIPStatus "+ (!SIPHelper.getInstance().isStateInCall() && !PhoneHelper.getInstance().isTestingBeforeOutboundCall()));
		if ((!SIPHelper.getInstance().isStateInCall() && !PhoneHelper.getInstance().isTestingBeforeOutboundCall())) {
			Log.v(TAG, "FINISH2");
			finish();
		}
	}

	/**
	 * Shown when the pre-call connection test fails: plays a warning sound, stops the test and
	 * lets the user cancel, call anyway or, on phones with telephony and phone-state permission,
	 * place the call over the cellular network.
	 */
	@Override
	public void showPopupOnBadConnection(String msg) {
		// The player releases itself when playback completes, so no reference is kept.
		MediaPlayer mp = MediaPlayer.create(this, getID("raw", "testfailedmp3"));
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
		CtrlPingClient.getInstance().forceStopQualityTest();

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("You've got a bad connection.\nCall quality may suffer.")
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Log.v(TAG, "cancel Button clicked");

						// Each choice reports its own label to device stats on a Timer thread 800
						// ms later, off the UI thread.
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "badconn cancel");
							}
						}, 800);
						System.out.println("HANGUP Incall 917");
						hangupPhoneCall();
						//restart the connection test timer
						LifeCycleHelper.getInstance().startTimerTestConnection();
					}
				})
				.setNeutralButton(this.getResources().getString(getID("string", "callanyways")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.d(TAG,
								"onClick Call Anyways: " + PhoneHelper.getInstance().getCallAfterPingResultNumber());
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "badconn callanyways");
							}
						}, 800);
						PhoneHelper.getInstance().testConnectionCallAnyways();
					}
				});
		// With telephony and phone-state permission the message is replaced and a third button
		// offers the cellular network.
		if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			builder.setMessage(this.getResources().getString(getID("string", "bad_connection_cell")));
			builder.setPositiveButton(this.getResources().getString(getID("string", "testconnectionpopupusecell")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String callAfternumberToCentrex = PhoneHelper.getInstance().getCallAfterPingResultNumber();
					PhoneHelper.getInstance().resetCallAfterPingResult();

					// As elsewhere, a 3 to 5 character number under a Centrex login gets the
					// company number and a comma in front before dialing.
					if (RESTFulHelper.getInstance().isCentrexLogin() && callAfternumberToCentrex != null && callAfternumberToCentrex.length() >= 3 && callAfternumberToCentrex.length() <= 5) {
						callAfternumberToCentrex = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + callAfternumberToCentrex;
					}
					Log.d(TAG, "onClick dialer: " + callAfternumberToCentrex);

					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "badconn usecell");
						}
					}, 800);

					// ACTION_CALL needs the call permission; a SecurityException or any other
					// failure is only logged and nothing is dialed.
					Intent client = new Intent(Intent.ACTION_CALL);
					try {
						client.setData(Uri.fromParts("tel", callAfternumberToCentrex, null));
						startActivity(client);
					} catch (SecurityException e) {
						// Not allowed to make a phonecall.
						e.printStackTrace();
					} catch (Exception e) {
						// An error occured
						e.printStackTrace();
					}
				}
			});
		}
		// Failures to show the dialog are logged and otherwise ignored.
		try {
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * If bluetooth is off the system enable prompt is started, but routing is requested
	 * immediately without waiting for its result.
	 */
	public void activateBluetooth() {
		if (!PhoneHelper.getInstance().isBluetoothEnabled()) {
			Intent autoConnectBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(autoConnectBluetooth, 1);
		}
		PhoneHelper.getInstance().setActivateBluetooth();
		refreshAudioButtons(true);
	}

	private void desactivateBluetooth() {
		PhoneHelper.getInstance().setDesactivateBluetooth();
		refreshAudioButtons(true);
	}

	/**
	 * Shows or hides the in-call control row except the dialpad toggle; the transfer-device entry
	 * is touched only for Centrex logins, so it stays hidden otherwise as bindUIComponents left
	 * it.
	 */
	private void setVisibilityButtonsButDialpad(int flag) {
		layoutBottomButtons.setVisibility(flag);
		incall_muteButton.setVisibility(flag);
		incall_text_muteButton.setVisibility(flag);
		incall_speakerButton.setVisibility(flag);
		incall_text_speakerButton.setVisibility(flag);
		incall_holdButton.setVisibility(flag);
		incall_holdButtonLabel.setVisibility(flag);


		incall_addcall.setVisibility(flag);
		incall_text_addcall.setVisibility(flag);

		if(RESTFulHelper.getInstance().isCentrexLogin()) {
			layoutTransferDevice.setVisibility(flag);
		}

		layoutSpeaker.setVisibility(flag);
		layoutAddCall.setVisibility(flag);

		layoutMute.setVisibility(flag);
	}

	/**
	 * The delayed icon refresh is used only when leaving bluetooth; otherwise the icons are
	 * refreshed at once.
	 */
	private void activateSpeaker() {

		boolean wasUsingBluetooth = PhoneHelper.getInstance().isBluetoothActivated();
		PhoneHelper.getInstance().setActiveSpeaker();
		refreshAudioButtons(wasUsingBluetooth);
	}

	private void desactivateSpeaker() {
		PhoneHelper.getInstance().setDesactiveSpeaker();
		refreshAudioButtons(false);
	}

	/**
	 * Updates the audio icons immediately and, when delai is true, again 200 ms later on a Timer
	 * thread together with the proximity decision. A new delayed refresh cancels the pending one,
	 * so rapid toggles leave only the last. The sensor is tracked only on the earpiece route.
	 */
	public void refreshAudioButtons(boolean delai) {
		if(delai) {
			refreshUIAudioButton();

			if(_timerRefreshAudioButtons != null) {
				_timerRefreshAudioButtons.cancel();
			}
			_timerRefreshAudioButtons = new Timer();
			_timerRefreshAudioButtons.schedule(new TimerTask() {
				@Override
				public void run() {
					refreshUIAudioButton();

					// Track the proximity sensor only when neither speaker nor bluetooth is used.
					if(PhoneHelper.getInstance().isSpeakerActived() || PhoneHelper.getInstance().isBluetoothActivated()) {
						mCallProximityManager.stopTracking();
					} else {
						mCallProximityManager.startTracking();
					}
				}
			}, 200);
		} else {
			refreshUIAudioButton();
			// Track the proximity sensor only when neither speaker nor bluetooth is used.
			if(PhoneHelper.getInstance().isSpeakerActived() || PhoneHelper.getInstance().isBluetoothActivated()) {
				mCallProximityManager.stopTracking();
			} else {
				mCallProximityManager.startTracking();
			}
		}
	}

	/**
	 * Posted to the UI thread because refreshAudioButtons also calls it from a Timer thread.
	 */
	public void refreshUIAudioButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				isSpeakerActivatedButton = PhoneHelper.getInstance().isSpeakerActived();
				isBluetoothActivatedButton = PhoneHelper.getInstance().isBluetoothActivated();

				// On speaker or bluetooth the keep-screen-on flag is dropped; on the earpiece it
				// is set again when the stay-open preference is on.
				if (isBluetoothActivatedButton || isSpeakerActivatedButton) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// Bluetooth takes precedence, so both flags true shows the bluetooth state,
					// not the speaker.
					if (isBluetoothActivatedButton) {
						isSpeakerActivatedButton = false;
					}
				} else {
					if (PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false)) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}

				computeMicroMuteImage();
				computeSpeakerONImage();
			}
		});
	}

	/**
	 * Stops the chronometer and releases the proximity sensor when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (incall_timer != null) {
			incall_timer.stop();
		}
		mCallProximityManager.stopTracking();
		mCallProximityManager.release(0);

		super.onDestroy();
	}

	/**
	 * Written by onCreate, onResume, onPause and onStop; see isActivityRunning().
	 */
	protected boolean isActivityRunning =false;

	/**
	 * Proximity tracking stops whenever the screen leaves the foreground; setCallMode or
	 * refreshAudioButtons restarts it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isActivityRunning =false;
		mCallProximityManager.stopTracking();
	}

	/**
	 * When no call is left, releases call resources once per stop: bluetooth routing, the wifi
	 * high-performance mode, the registration with LifeCycleHelper, the wake lock and the
	 * keep-screen-on flag. Saved stats are sent on every stop.
	 */
	@Override
	public void onStop() {
		Log.v(TAG, "onStop");
		super.onStop();
		isActivityRunning =false;
		if(!SIPHelper.getInstance().isStateInCall()) {
			if (!onStopCalled) {
				onStopCalled = true;
				if (!SIPHelper.getInstance().isStateInCall()) {
					if(PhoneHelper.getInstance().isBluetoothEnabled()) {
						PhoneHelper.getInstance().setDesactivateBluetooth();
					}

					LifeCycleHelper.getInstance().stopWifiHighPerf();
					LifeCycleHelper.getInstance().setInCallActivity(null);
				}
				LifeCycleHelper.getInstance().stopWakeLock();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			// Without a call the volume keys go back to controlling the ringer.
			setVolumeControlStream(AudioManager.STREAM_RING);
		}
		PushAppHelper.getInstance().sendSavedStats();
	}


	/**
	 * Needs setContentView to have run. Looks up every view by name through getID, so a renamed
	 * layout id gives a null field here.
	 */
	protected void bindUIComponents() {
		incall_inCallButtonsLayout = (RelativeLayout) findViewById(this.getID("id", "incall_inCallButtonsLayout"));
		//Conference manage
		incall_conferencemanage_layout = (LinearLayout) findViewById(this.getID("id", "incall_conferencemanage_layout"));
		conference_manage_back = (Button) findViewById(this.getID("id", "conference_manage_back"));
		conference_manage_tranfer = (ImageView) findViewById(this.getID("id", "conference_manage_tranfer"));
		conference_manage_transfetText = (TextView) findViewById(this.getID("id", "conference_manage_transfetText"));
		conference_manage_transfetText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

		incall_infoLayout_line2 = (RelativeLayout) findViewById(this.getID("id", "incall_infolayout_line2"));
		incall_contactname_line2 = (TextView) findViewById(this.getID("id", "incall_contactname_line2"));
		incall_transferCallButton = (ImageView) findViewById(this.getID("id", "incall_transfer"));
		incall_transferCallButton_text = (TextView) findViewById(this.getID("id", "incall_text_transfer"));
		incall_holdButton = (ImageView) findViewById(this.getID("id", "incall_holdButton"));
		incall_holdButtonLabel = (TextView) findViewById(this.getID("id", "incall_holdButtonLabel"));

		// These lookups replace the two assigned just above, so incall_transferCallButton and its
		// text refer to the line-2 transfer views, while incall_transferDevice and its label refer
		// to the incall_transfer views.
		incall_transferCallButton = (ImageView) findViewById(this.getID("id", "incall_transfer_line2"));
		incall_transferCallButton_text = (TextView) findViewById(this.getID("id", "incall_transfer_line2_text"));

		incall_conferenceCallButton = (ImageView) findViewById(this.getID("id", "incall_conference_line2"));
		incall_conferenceCallButton_text = (TextView) findViewById(this.getID("id", "incall_conference_line2_text"));

		incall_addCallButton = (Button) findViewById(this.getID("id", "incall_addCallButton"));
		incall_text_addcall = (TextView) findViewById(this.getID("id", "incall_text_addcall"));
		incall_addcall = (ImageView) findViewById(this.getID("id", "incall_addcall"));
		incall_clearCallButton = (ImageView) findViewById(this.getID("id", "incall_clearCallButton"));

		incall_dialpadButton = (ImageView) findViewById(this.getID("id", "incall_dialpadButton"));
		incall_text_dialpadButton = (TextView) findViewById(this.getID("id", "incall_text_dialpadButton"));

		mContactPhoto = (CircleImageView) findViewById(this.getID("id", "contactPhoto"));
		mContactExtension = (TextView) findViewById(this.getID("id", "contactExtension"));
		mContactCardView = (CardView) findViewById(this.getID("id", "contact_cardView"));

		incall_muteButton = (ImageView) findViewById(this.getID("id", "incall_muteButton"));
		incall_text_muteButton = (TextView) findViewById(this.getID("id", "incall_text_muteButton"));

		incall_speakerButton = (ImageView) findViewById(this.getID("id", "incall_speakerButton"));
		incall_text_speakerButton = (TextView) findViewById(this.getID("id", "incall_text_speakerButton"));


		layoutConnection = (LinearLayout) findViewById(this.getID("id", "layoutConnection"));
		connectionTroubleTitle = (TextView) findViewById(this.getID("id", "connectionTroubleTitle"));
		connectionTroubleDesc = (TextView) findViewById(this.getID("id", "connectionTroubleDesc"));
		progressBarReconnecting = (ProgressBar) findViewById(this.getID("id", "progressBarReconnecting"));

		incall_transferDevice = (ImageView) findViewById(this.getID("id", "incall_transfer"));
		incall_transferDeviceLabel = (TextView) findViewById(this.getID("id", "incall_text_transfer"));

		incall_info = (TextView) findViewById(this.getID("id", "incall_info"));
		incall_timer = (Chronometer) findViewById(this.getID("id", "incall_timer"));
		incall_contactname = (TextView) findViewById(this.getID("id", "incall_contactname"));
		incall_contactname.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

		incall_contactnumber = (TextView) findViewById(this.getID("id", "incall_contactnumber"));
		incall_onhold_line2 = (TextView) findViewById(this.getID("id", "incall_onhold_line2"));

		// The Roboto asset is loaded for the line-2 texts; the other texts use the shared typeface
		// in RBBConstants.
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
		incall_onhold_line2.setTypeface(myTypeface);
		incall_contactname_line2 = (TextView)findViewById(this.getID("id", "incall_contactname_line2"));
		incall_contactname_line2.setTypeface(myTypeface);
		incall_takeCallButton = (ImageView) findViewById(this.getID("id", "incall_takeCallButton"));

		swipe_blue = (ImageView) findViewById(this.getID("id", "swipe_blue"));
		takecall_circleSwipe = (ImageView) findViewById(this.getID("id", "takecall_circleSwipe"));
		declinecall_circleSwipe = (ImageView) findViewById(this.getID("id", "declinecall_circleSwipe"));

		incall_declineCallButton = (ImageView) findViewById(this.getID("id", "incall_declineCallButton"));
		swipe_red = (ImageView) findViewById(this.getID("id", "swipe_red"));
		incallDeclineMessage = (TextView) findViewById(this.getID("id", "incallDeclineMessage"));
		mLayoutDeclineText = (LinearLayout) findViewById(this.getID("id", "layoutDeclineText"));

		incall_holdLayout = (LinearLayout) findViewById(this.getID("id", "incall_holdLayout"));
		incall_infoLayout = (RelativeLayout) findViewById(this.getID("id", "incall_infolayout"));
		incall_dialpadlayout = (LinearLayout) findViewById(this.getID("id", "incall_dialpadlayout"));
		incall_bottomButtonsLayout = (LinearLayout) findViewById(this.getID("id", "incall_bottomButtonsLayout"));
		incall_bottomButtonsLayout_main = (LinearLayout) findViewById(this.getID("id", "incall_bottomButtonsLayout_main"));
		incall_mainLayout = (RelativeLayout) findViewById(this.getID("id", "incall_mainlayout"));

		layoutBottomButtons = (LinearLayout)findViewById(this.getID("id", "layoutBottomButtons"));
		layoutAddCall = (LinearLayout)findViewById(this.getID("id", "layoutAddCall"));
		layoutDialpad = (LinearLayout)findViewById(this.getID("id", "layoutDialpad"));
		layoutMute = (LinearLayout)findViewById(this.getID("id", "layoutMute"));
		layoutSpeaker = (LinearLayout)findViewById(this.getID("id", "layoutSpeaker"));
		layoutTransferDevice = (LinearLayout) findViewById(this.getID("id", "layoutTransfer"));


		dialButtonStar = (ImageButton) findViewById(this.getID("id", "dialbtnstar"));
		dialButtonPound = (ImageButton) findViewById(this.getID("id", "dialbtnpound"));
		dialButton0 = (ImageButton) findViewById(this.getID("id", "dialbtn0"));
		dialButton1 = (ImageButton) findViewById(this.getID("id", "dialbtn1"));
		dialButton2 = (ImageButton) findViewById(this.getID("id", "dialbtn2"));
		dialButton3 = (ImageButton) findViewById(this.getID("id", "dialbtn3"));
		dialButton4 = (ImageButton) findViewById(this.getID("id", "dialbtn4"));
		dialButton5 = (ImageButton) findViewById(this.getID("id", "dialbtn5"));
		dialButton6 = (ImageButton) findViewById(this.getID("id", "dialbtn6"));
		dialButton7 = (ImageButton) findViewById(this.getID("id", "dialbtn7"));
		dialButton8 = (ImageButton) findViewById(this.getID("id", "dialbtn8"));
		dialButton9 = (ImageButton) findViewById(this.getID("id", "dialbtn9"));

		dialInfo = (TextView) findViewById(getID("id", "phone_dialinfo_text"));

		// Transfer and device transfer are Centrex features, so both are hidden for other logins.
		if(!RESTFulHelper.getInstance().isCentrexLogin()) {
			incall_transferCallButton.setVisibility(View.GONE);
			incall_transferCallButton_text.setVisibility(View.GONE);

			layoutTransferDevice.setVisibility(View.GONE);
		}

		// The screen locker overlay and the proximity manager are wired last, and the first audio
		// refresh needs the manager, so it runs after creation.
		ScreenLocker locker = (ScreenLocker) findViewById(R.id.lockerOverlay);
		locker.setActivity(this);
		mCallProximityManager = new CallProximityManager(this, this, locker);
		refreshAudioButtons(false);
	}

	/**
	 * Attaches every click and swipe listener; must run after bindUIComponents since it
	 * dereferences the bound views.
	 */
	public void setEvents() {
		// Add listeners for dialpad buttons.
		dialButtonStar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('*');
			}
		});

		dialButtonPound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('#');
			}
		});

		dialButton0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('0');
			}
		});

		dialButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('1');
			}
		});

		dialButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('2');
			}
		});

		dialButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('3');
			}
		});

		dialButton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('4');
			}
		});

		dialButton5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('5');
			}
		});

		dialButton6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('6');
			}
		});

		dialButton7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('7');
			}
		});

		dialButton8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('8');
			}
		});

		dialButton9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IncallActivity.this.interpretDial('9');
			}
		});

		incall_clearCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("HANGUP Incall 1390");
				hangupPhoneCall();
			}
		});

		// Transfers the displayed line to the held line. The displayed line is resolved as in
		// showState; if that yields -1 or the held line itself, another held line is used.
		View.OnClickListener transferOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int lineActivated = SIPHelper.getInstance().getLineActivated();
				if(lineActivated == -1){
					lineActivated = LifeCycleHelper.getInstance().getLatestInCallLineActivated();
					if(lineActivated == -1 ||
							!SIPHelper.getInstance().getLinesInCall().contains(lineActivated)) {
						lineActivated = SIPHelper.getInstance().getLineOnHold();
					}
				}

				int lineOnHold = SIPHelper.getInstance().getLineOnHold();
				if(lineActivated == -1 || lineOnHold == lineActivated) {
					Log.v(TAG, "transfer lineActivated = -1 || lineOnHold == lineActivated, use instead:" + SIPHelper.getInstance().getAnotherLineOnHold(lineOnHold));
					lineActivated = SIPHelper.getInstance().getAnotherLineOnHold(lineOnHold);
				}

				// The transfer is sent only when both lines are connected; a TransferCallEvent is
				// registered first for stats.
				if(SIPHelper.getInstance().isInConnectedCall(lineActivated) && SIPHelper.getInstance().isInConnectedCall(lineOnHold)) {
					SIPHelper.getInstance().setTransferCallEvent(new TransferCallEvent());
					SIPHelper.getInstance().callTransfer(lineActivated, lineOnHold);
				}
			}
		};
		incall_transferCallButton.setOnClickListener(transferOnClickListener);
		incall_transferCallButton_text.setOnClickListener(transferOnClickListener);


		// Merges calls: adds the displayed line to a held conference, adds the held line to an
		// active conference, or with no conference joins the first two lines in call.
		View.OnClickListener conferenceOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if(SIPHelper.getInstance().isInConference()) {
					if(SIPHelper.getInstance().isConferenceOnHold()) {
						int lineActivated = SIPHelper.getInstance().getLineActivated();
						if (lineActivated == -1) {
							lineActivated = LifeCycleHelper.getInstance().getLatestInCallLineActivated();
							if (lineActivated == -1 ||
									!SIPHelper.getInstance().getLinesInCall().contains(lineActivated)) {
								lineActivated = SIPHelper.getInstance().getLineOnHold();
							}
						}
						SIPHelper.getInstance().addToConference(lineActivated);
					}
					else {
						SIPHelper.getInstance().addToConference(SIPHelper.getInstance().getLineOnHold());
					}
				}
				else {
					ArrayList<Integer> linesInCall = SIPHelper.getInstance().getLinesInCall();
					if(linesInCall.size() >= 2) {
						SIPHelper.getInstance().addToConference(linesInCall.get(0), linesInCall.get(1));
					}
				}
				// Redraws right away so the header reflects the merge request.
				showState();
			}
		};
		incall_conferenceCallButton.setOnClickListener(conferenceOnClickListener);
		incall_conferenceCallButton_text.setOnClickListener(conferenceOnClickListener);

		// Leaves this screen for the dialer with the add-call flag set, detaching it from
		// LifeCycleHelper and closing any open chat dialog; the main tabs are launched only if
		// they are not running. The call screen itself is not finished.
		layoutAddCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneHelper.getInstance().setAddPhoneCall(true);
				LifeCycleHelper.getInstance().setInCallActivity(null);
				if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
					LifeCycleHelper.getInstance().resetWentForegroundForIncomingCall();
					LifeCycleHelper.getInstance().getLastChatDialogActivity().finish();
				}

				if (LifeCycleHelper.getInstance().getMainActivity() == null) {
					Intent myIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NGMainTabActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					LifeCycleHelper.getInstance().getAppContext().startActivity(myIntent);
					LifeCycleHelper.getInstance().setInCallActivity(null);
				}
			}
		});

		// Tapping the line-2 banner makes the held line active and redraws.
		incall_infoLayout_line2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "setLineActivated: " + SIPHelper.getInstance().getLineOnHold());
				SIPHelper.getInstance().setLineActivated(SIPHelper.getInstance().getLineOnHold());
				showState();
			}
		});


		// Tapping the photo, name or number opens conference management, but only for an active
		// conference that is not on hold.
		mContactCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(SIPHelper.getInstance().isInConference() &&
						!SIPHelper.getInstance().isConferenceOnHold()) {
					Log.v(TAG, "SHOWCONFERENCE");
					setCallMode(CALLMODE.CONFERENCEMANAGE);
				}
			}
		});

		incall_contactname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(SIPHelper.getInstance().isInConference() &&
						!SIPHelper.getInstance().isConferenceOnHold()) {
					Log.v(TAG, "SHOWCONFERENCE");
					setCallMode(CALLMODE.CONFERENCEMANAGE);
				}
			}
		});

		incall_contactnumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(SIPHelper.getInstance().isInConference() &&
						!SIPHelper.getInstance().isConferenceOnHold()) {
					Log.v(TAG, "SHOWCONFERENCE");
					setCallMode(CALLMODE.CONFERENCEMANAGE);
				}
			}
		});

		layoutMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMute();
			}
		});

		// With a bluetooth headset connected the output chooser dialog decides the route and icons
		// refresh when it closes; otherwise speaker and earpiece are toggled.
		layoutSpeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PhoneHelper.getInstance().isBluetoothHeadsetConnected()) {
					IncallOutputChooserDialog dialogIncallOutputChooser = new IncallOutputChooserDialog(IncallActivity.this);
					dialogIncallOutputChooser.show();
					dialogIncallOutputChooser.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							refreshUIAudioButton();
						}
					});
				}
				else {
					if (!PhoneHelper.getInstance().isSpeakerActived()) {
						// The icon is flipped at once and then recomputed by refreshAudioButtons
						// from the actual route.
						incall_speakerButton.setImageResource(R.drawable.incall_sound_blue);
						PhoneHelper.getInstance().setActiveSpeaker();
					} else {
						incall_speakerButton.setImageResource(R.drawable.incall_sound_white);
						PhoneHelper.getInstance().setDesactiveSpeaker();
					}
					refreshAudioButtons(false);
				}
			}
		});


		// toggleHold returns the new hold state, which picks the on-hold or in-call mode.
		incall_holdLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleHold()) {
                    setCallMode(CALLMODE.ONHOLD);
                } else {
                    setCallMode(CALLMODE.INCALL);
                }
			}
		});

		// Toggles by current visibility; an INVISIBLE dialpad matches neither branch and is left
		// as it is.
		incall_dialpadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (incall_dialpadlayout.getVisibility() == View.GONE) {
					setCallMode(CALLMODE.SHOWDIALPAD);
				} else if (incall_dialpadlayout.getVisibility() == View.VISIBLE){
					setCallMode(CALLMODE.HIDEDIALPAD);
				}
			}
		});

		// With answering true, a right fling on the green button answers through
		// OnSwipeTouchListener.onSwipeRight(MotionEvent).
		incall_takeCallButton.setOnTouchListener(new OnSwipeTouchListener(IncallActivity.this, takecall_circleSwipe, true) {
			public void onSwipeRight() {
				takePhoneCall();
				showState();
			}
			public void onSwipeLeft() {
			}
			public void onSwipeTop() {
			}
			public void onSwipeBottom() {
			}

		});

		// With answering false, a left fling on the red button declines through
		// OnSwipeTouchListener.onSwipeLeft(MotionEvent).
		incall_declineCallButton.setOnTouchListener(new OnSwipeTouchListener(IncallActivity.this, declinecall_circleSwipe, false) {
			public void onSwipeRight() {
			}
			public void onSwipeLeft() {
				declinePhoneCall();
			}
			public void onSwipeTop() {
			}
			public void onSwipeBottom() {
			}

		});

		// Returns from conference management by resetting the mode directly, since setCallMode
		// keeps CONFERENCEMANAGE when asked for INCALL.
		conference_manage_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actualMode = CALLMODE.INCALL;
				showState();
			}
		});

		// Transfers the first conference line to the second; both this image and the text below do
		// the same.
		conference_manage_tranfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Transfer Call
				if(SIPHelper.getInstance().isInConference()) {
					SIPHelper.getInstance().setTransferCallEvent(new TransferCallEvent());
					SIPHelper.getInstance().callTransfer(SIPHelper.getInstance().getConferenceLines().get(0), SIPHelper.getInstance().getConferenceLines().get(1));
				}
			}
		});

		conference_manage_transfetText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Transfer Call
				if(SIPHelper.getInstance().isInConference()) {
					SIPHelper.getInstance().setTransferCallEvent(new TransferCallEvent());
					SIPHelper.getInstance().callTransfer(SIPHelper.getInstance().getConferenceLines().get(0), SIPHelper.getInstance().getConferenceLines().get(1));
				}
			}
		});

		// Declines the ringing call with a text: after the dialog closes with an answer, the
		// message goes to the caller, the stats event records which preset was picked, and the
		// call is declined.
		mLayoutDeclineText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DeclineTextDialog declineTextDialog = new DeclineTextDialog(IncallActivity.this);
				declineTextDialog.show();
				declineTextDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// A dismissed dialog with no answer leaves the call ringing.
						if (declineTextDialog.getSelectedAnswer() != null && !declineTextDialog.getSelectedAnswer().isEmpty()) {

							int lineActivated = SIPHelper.getInstance().getIncomingLineNo();
							String phoneNumber = SIPHelper.getInstance().getPeerNumber(lineActivated);

							try {
								ConversationHelper.getInstance().uploadAndDeleteMessage(phoneNumber, declineTextDialog.getSelectedAnswer());
							} catch (Exception e) {
								e.printStackTrace();
							}

							ACallEvent callEvent = SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());
							if (callEvent != null) {
								((IncallStatsEvent) callEvent).setActionFrom(IncallStatsEvent.EActionFrom.CALLVIEW);

								// Answers are compared with the localised preset strings; a custom
								// answer leaves the text-declined reason unset.
								if (declineTextDialog.getSelectedAnswer().equals(getString("decline_whatsup"))) {
									((IncallStatsEvent) callEvent).setTextDeclined(IncallStatsEvent.ETextDeclined.CANTTALK);
								} else if (declineTextDialog.getSelectedAnswer().equals(getString("decline_callrightback"))) {
									((IncallStatsEvent) callEvent).setTextDeclined(IncallStatsEvent.ETextDeclined.CALLYOUBACK);
								} else if (declineTextDialog.getSelectedAnswer().equals(getString("decline_calllater"))) {
									((IncallStatsEvent) callEvent).setTextDeclined(IncallStatsEvent.ETextDeclined.CALLYOULATER);
								} else if (declineTextDialog.getSelectedAnswer().equals(getString("decline_callmelater"))) {
									((IncallStatsEvent) callEvent).setTextDeclined(IncallStatsEvent.ETextDeclined.CALLME);
								}
							}

							declinePhoneCall();
						}
					}
				});
			}
		});

		// Permissions are requested only when all three are denied; if any one is granted the
		// device chooser opens directly.
		layoutTransferDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (
						ActivityCompat.checkSelfPermission(IncallActivity.this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
								&& ActivityCompat.checkSelfPermission(IncallActivity.this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
								&& ActivityCompat.checkSelfPermission(IncallActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

					ActivityCompat.requestPermissions(
							IncallActivity.this,
							new String[] {
									Manifest.permission.READ_SMS,
									Manifest.permission.READ_PHONE_NUMBERS,
									Manifest.permission.READ_PHONE_STATE
							},
							PERMISSION_REQUEST_CODE);
				}
				else {
					new IncallDeviceChooserDialog(IncallActivity.this).show();
				}
			}
		});
	}

	public CALLMODE getCallMode() {
		return actualMode;
	}

	/**
	 * Shows or hides the answer and decline swipe controls. runOnUiThread runs this at once on the
	 * UI thread and queues it from other threads.
	 */
	private void setVisibilitySwipeButtons(final int flag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				incall_takeCallButton.setVisibility(flag);

				swipe_blue.setVisibility(flag);

				incall_declineCallButton.setVisibility(flag);
				swipe_red.setVisibility(flag);
				// The decline-by-text option appears only when SMS is enabled or the activated
				// line's peer passes the PushAppHelper check; hiding always hides it.
				if(flag == View.VISIBLE) {
					if (SIPHelper.getInstance().isSMSEnabled()) {
						mLayoutDeclineText.setVisibility(flag);
					} else if(PushAppHelper.getInstance().isiTTDid(SIPHelper.getInstance().getPeerNumber(SIPHelper.getInstance().getLineActivated()))) {
						mLayoutDeclineText.setVisibility(flag);
					} else {
						mLayoutDeclineText.setVisibility(View.GONE);
					}
				} else {
					mLayoutDeclineText.setVisibility(flag);
				}
			}
		});
	}

	public void stopProximitySensor() {
		mCallProximityManager.stopTracking();
	}

	/**
	 * Applies a screen mode. Guards first: conference management stays when INCALL is asked,
	 * nothing changes while a delayed finish is pending, BUSY and ERROR are final, and an open
	 * dialpad ignores INCALL. Every mode then starts from shared defaults before its own case.
	 */
	@Override
	public void setCallMode(CALLMODE mode) {
		if(actualMode == CALLMODE.CONFERENCEMANAGE && mode == CALLMODE.INCALL) {
			mode = CALLMODE.CONFERENCEMANAGE;
		}

		// Once finishViewWithDelai has armed its delay the closing screen is frozen until it runs.
		if(isFinishViewWithDelai) {
			return;
		}

		// BUSY and ERROR can only be left by assigning actualMode directly, as the delayed
		// recovery in onBusy and onError does.
		if(actualMode == CALLMODE.ERROR || actualMode == CALLMODE.BUSY) {
			return;
		}

		if(actualMode == CALLMODE.SHOWDIALPAD && mode == CALLMODE.INCALL) {
			return;
		}

		// An incoming call while the dialpad is open restores the normal control row before
		// switching.
		if(actualMode == CALLMODE.SHOWDIALPAD && mode == CALLMODE.INCOMINGCALL) {
			setVisibilitySwipeButtons(View.GONE);
			incall_holdLayout.setVisibility(View.VISIBLE);
			incall_bottomButtonsLayout.setVisibility(View.VISIBLE);
			incall_info.setVisibility(View.VISIBLE);

			incall_dialpadlayout.setVisibility(View.GONE);
			incall_infoLayout.setVisibility(View.VISIBLE);
			setVisibilityButtonsButDialpad(View.VISIBLE);
		}

		Log.v(TAG, "setCallMode: " + actualMode.toString() + " to " + mode.toString());
		actualMode = mode;

		// Shared defaults applied on every change: call buttons shown, conference list hidden,
		// blue background and all buttons enabled; the cases below may override them.
		incall_inCallButtonsLayout.setVisibility(View.VISIBLE);
		incall_conferencemanage_layout.setVisibility(View.GONE);
		incall_infoLayout.setVisibility(View.VISIBLE);

		setButtonsScreenEnabled(true);
		incall_mainLayout.setBackgroundColor(getColor(R.color.triplet_blue_background));
		boolean enableProximityMode = false;

		switch (mode) {
			case TESTCONNECTION:
				setVisibilitySwipeButtons(View.GONE);
				enableProximityMode = true;
				incall_dialpadlayout.setVisibility(View.GONE);
				incall_bottomButtonsLayout.setVisibility(View.VISIBLE);
				incall_info.setText(this.getID("string", "testconnectionview"));
				incall_info.setVisibility(View.VISIBLE);

				incall_timer.setVisibility(View.INVISIBLE);

				incall_addCallButton.setEnabled(false);

				setButtonsScreenEnabled(false);
				break;
			case DIALING:
				setVisibilitySwipeButtons(View.GONE);
				enableProximityMode = true;

				incall_dialpadlayout.setVisibility(View.GONE);
				incall_bottomButtonsLayout.setVisibility(View.VISIBLE);
				incall_info.setText(this.getID("string", "dialing"));
				incall_info.setVisibility(View.VISIBLE);

				incall_timer.setVisibility(View.INVISIBLE);

				incall_addCallButton.setEnabled(false);

				setButtonsScreenEnabled(false);
				break;
			case BUSY:
				setVisibilitySwipeButtons(View.GONE);
				incall_dialpadlayout.setVisibility(View.GONE);
				incall_holdLayout.setVisibility(View.GONE);
				incall_info.setText(this.getID("string", "busy"));
				incall_info.setVisibility(View.VISIBLE);
				incall_timer.setVisibility(View.INVISIBLE);
				incall_bottomButtonsLayout.setVisibility(View.INVISIBLE);
				break;
			case INCALL:
				layoutDialpad.setVisibility(View.VISIBLE);
				setVisibilitySwipeButtons(View.GONE);
				enableProximityMode = true;
				// Entering the call switches the audio to in-call mode before the icons are read.
				PhoneHelper.getInstance().setAudioINCALLMODE();
				refreshAudioButtons(false);
				incall_bottomButtonsLayout.setVisibility(View.VISIBLE);
				incall_info.setText("");
				incall_info.setVisibility(View.VISIBLE);

				incall_holdLayout.setVisibility(View.VISIBLE);
				//Neuer Anruf kann nur initiiert werden wenn kein
				//anderer Anruf im Gange ist.
				if (SIPHelper.getInstance().getLineOnHold() != -1 &&
						SIPHelper.getInstance().getLineActivated() != -1) {
					incall_addCallButton.setEnabled(false);
				} else {
					incall_addCallButton.setEnabled(true);
				}

				// With more than one line in call the device transfer is hidden; with one line it
				// is shown only for Centrex logins.
				if(SIPHelper.getInstance().getLinesInCall().size() > 1) {
					layoutTransferDevice.setVisibility(View.GONE);
				} else if(RESTFulHelper.getInstance().isCentrexLogin()) {
					layoutTransferDevice.setVisibility(View.VISIBLE);
				}

				incall_holdButtonLabel.setText(this.getID("string", "hold"));
				incall_holdButton.setImageResource(this.getID("drawable", "incall_hold_white"));

				incall_dialpadlayout.setVisibility(View.GONE);
				incall_infoLayout.setVisibility(View.VISIBLE);

				incall_timer.setVisibility(View.VISIBLE);
				// As in onCreate, bluetooth routing is retried 100 ms after entering the call.
				try {
					TimerTask updateBluetooth = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									trySwitchToBlueTooth();
								}
							});
						}
					};
					new Timer().schedule(updateBluetooth, 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOWDIALPAD:
				setVisibilitySwipeButtons(View.GONE);
				//Panel with buttons
				incall_holdLayout.setVisibility(View.GONE);
				incall_bottomButtonsLayout.setVisibility(View.VISIBLE);
				incall_info.setVisibility(View.GONE);
				incall_info.setVisibility(View.VISIBLE);


				incall_dialpadlayout.setVisibility(View.VISIBLE);
				incall_infoLayout.setVisibility(View.GONE);

				// The dialpad replaces the info area and the control row until it is hidden again.
				setVisibilityButtonsButDialpad(View.GONE);

				break;

			case HIDEDIALPAD:
				setVisibilitySwipeButtons(View.GONE);
				incall_holdLayout.setVisibility(View.VISIBLE);
				incall_bottomButtonsLayout.setVisibility(View.VISIBLE);
				incall_info.setVisibility(View.VISIBLE);
				incall_dialpadlayout.setVisibility(View.GONE);
				incall_infoLayout.setVisibility(View.VISIBLE);
				setVisibilityButtonsButDialpad(View.VISIBLE);
				enableProximityMode = true;
				break;
			case CONFERENCEMANAGE:
				setVisibilitySwipeButtons(View.GONE);

				Log.v(TAG, "CONFERENCEMANAGE");
				// Without conference lines the mode is recorded but the normal call buttons stay
				// visible.
				if(SIPHelper.getInstance().getConferenceLines() != null) {
					Log.v(TAG, "refreshConferenceManageList");
					refreshConferenceManageList();

					incall_inCallButtonsLayout.setVisibility(View.GONE);
					incall_conferencemanage_layout.setVisibility(View.VISIBLE);
				}
				enableProximityMode = true;
				break;
			case INCOMINGCALL:
				setVisibilitySwipeButtons(View.VISIBLE);

				showWhenLocked();

				//Hide other UI components
				incall_holdLayout.setVisibility(View.GONE);
				incall_bottomButtonsLayout.setVisibility(View.INVISIBLE);
				incall_info.setText(this.getID("string", "incoming_call"));
				incall_info.setVisibility(View.VISIBLE);
				incall_timer.setVisibility(View.INVISIBLE);
				break;
			case DECLINECALL:
				setVisibilitySwipeButtons(View.GONE);
				incall_holdLayout.setVisibility(View.GONE);
				incall_bottomButtonsLayout.setVisibility(View.INVISIBLE);
				incall_info.setText(this.getID("string", "declining_call"));
				incall_info.setVisibility(View.VISIBLE);
				// Decline, hang-up and error screens use the red background; the next mode change
				// resets it to blue.
				incall_mainLayout.setBackgroundResource(this.getID("drawable", "background_babytelred"));
				break;

			case HANGINGUP:
				setVisibilitySwipeButtons(View.GONE);
				incall_holdLayout.setVisibility(View.GONE);
				incall_dialpadlayout.setVisibility(View.GONE);
				incall_bottomButtonsLayout.setVisibility(View.INVISIBLE);
				incall_info.setText(this.getID("string", "hanging_up"));
				incall_info.setVisibility(View.VISIBLE);
				incall_infoLayout.setVisibility(View.VISIBLE);
				incall_mainLayout.setBackgroundResource(this.getID("drawable", "background_babytelred"));

				break;

			// Only the hold button, label and dialpad change here, so the rest of the previous
			// layout stays as it was.
			case ONHOLD:
				incall_dialpadlayout.setVisibility(View.GONE);
				layoutDialpad.setVisibility(View.GONE);
				incall_holdButton.setImageResource(this.getID("drawable", "incall_hold_blue"));
				incall_holdButtonLabel.setText(this.getID("string", "unhold"));
				enableProximityMode = true;
				break;
			case ERROR:
				setVisibilitySwipeButtons(View.GONE);
				incall_dialpadlayout.setVisibility(View.GONE);
				incall_holdLayout.setVisibility(View.GONE);
				incall_info.setText(this.getID("string", "error"));
				incall_info.setVisibility(View.VISIBLE);
				incall_bottomButtonsLayout.setVisibility(View.INVISIBLE);
				incall_mainLayout.setBackgroundResource(this.getID("drawable", "background_babytelred"));
				break;
			default:
				enableProximityMode = true;
				break;
		}

		// The proximity sensor is tracked only in modes that allow it and only while audio is on
		// the earpiece; otherwise tracking stops.
		if (enableProximityMode && !PhoneHelper.getInstance().isSpeakerActived() &&
				!PhoneHelper.getInstance().isBluetoothActivated()) {
			mCallProximityManager.startTracking();
		} else {
			mCallProximityManager.stopTracking();
		}
	}

	/**
	 * Rebuilds the conference list from a copy of the current conference lines; without conference
	 * lines it falls back to the in-call screen. Exceptions are logged and the list is left as it
	 * was.
	 */
	@Override
	public void refreshConferenceManageList() {
		try{
			ListView listConferenceManage = (ListView) findViewById(getID("id", "conference_list"));

			ArrayList<Integer> conferenceLines = new ArrayList<>();
			if (SIPHelper.getInstance().getConferenceLines() != null) {
				for (Integer conferenceline : SIPHelper.getInstance().getConferenceLines()) {
					conferenceLines.add(conferenceline);
				}

				ConferenceManageListAdapter conferenceManageListAdapter = new ConferenceManageListAdapter(getBaseContext(), conferenceLines);
				listConferenceManage.setAdapter(conferenceManageListAdapter);
			} else {
				actualMode = CALLMODE.INCALL;
				showState();
				return;
			}
			// The conference transfer button appears only for exactly two lines under a Centrex
			// login, matching the two-line transfer it issues.
			if(conferenceLines.size() == 2 && RESTFulHelper.getInstance().isCentrexLogin()) {
				conference_manage_tranfer.setVisibility(View.VISIBLE);
			} else {
				conference_manage_tranfer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The transfer button is only disabled here, when the argument is false; only showState enables it.
	 */
	public void setButtonsScreenEnabled(boolean bool) {
		dialButtonStar.setEnabled(bool);
		dialButtonStar.setEnabled(bool);

		dialButtonPound.setEnabled(bool);

		dialButton0.setEnabled(bool);

		dialButton1.setEnabled(bool);

		dialButton2.setEnabled(bool);

		dialButton3.setEnabled(bool);

		dialButton4.setEnabled(bool);

		dialButton5.setEnabled(bool);

		dialButton6.setEnabled(bool);

		dialButton7.setEnabled(bool);

		dialButton8.setEnabled(bool);

		dialButton9.setEnabled(bool);



		incall_addCallButton.setEnabled(bool);

		incall_holdButton.setEnabled(bool);
		incall_dialpadButton.setEnabled(bool);

		layoutAddCall.setEnabled(bool);
		layoutDialpad.setEnabled(bool);

		if (!bool) {
			incall_transferCallButton.setEnabled(false);
		}

		incall_holdLayout.setEnabled(bool);

        layoutTransferDevice.setEnabled(bool);
	}



	/**
	 * Only looks up and logs the contact id; no photo is set.
	 */
	public void setContactPhotoLine2(String contactNumber) {
		String contactId = PhoneHelper.getInstance().searchIdByNumber(contactNumber);
		Log.v(TAG, "contactId: " + contactId);
	}
	/**
	 * Loads the caller photo unless an active conference is shown, where showState draws the group
	 * picture; during a conference an incoming call still gets its own photo. A null number leaves
	 * the photo unchanged.
	 */
	public void setContactPhoto(String contactNumber) {
		if(!SIPHelper.getInstance().isInConference() ||
				SIPHelper.getInstance().isConferenceOnHold() ||
				(SIPHelper.getInstance().isInConference() &&
						SIPHelper.getInstance().isStateIncoming())) {
			if(contactNumber != null) {
				// Numbers shorter than six characters are treated as extensions and prefixed, so
				// "12345" becomes the company number plus ",12345" while "123456" is used as is.
				if (contactNumber.length() < 6) {
					contactNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + contactNumber;
				}

				RBBUtils.applyUserPicture(this, mContactPhoto, mContactCardView, mContactExtension, contactNumber);
			}
		}
	}

	/**
	 * Each dialpad press is appended to the dial info text and sent as DTMF on the SIP call; no
	 * local tone is played here.
	 */
	public void interpretDial(char notation) {
		Log.v(TAG, notation + " Dial Button clicked");
		addTextInfo(String.valueOf(notation));
		SIPHelper.getInstance().sendDTMF(notation);
	}

	/**
	 * Plays a 250 ms DTMF tone at volume 50 on a new thread and releases the generator afterwards;
	 * each call overwrites the shared tonePlayer field.
	 */
	public void playPhoneSound(final int tone) {
		new Thread(new Runnable() {
			public void run() {
				try {
					tonePlayer = new ToneGenerator(AudioManager.STREAM_DTMF, 50);
					tonePlayer.startTone(tone, 250);
					Thread.sleep(250);
					tonePlayer.release();
				} catch (Exception e) {
					e.printStackTrace();
					if (tonePlayer != null) {
						tonePlayer.release();
					}
				}
			}
		}).start();
	}

	/**
	 * Maps a dialpad character to its ToneGenerator constant, with '*' and '#' mapped to the S and
	 * P tones; any other character is logged and returns -1.
	 */
	public int charToTone(char symbol) {
		int tone = -1;
		switch (symbol) {
			case '0':
				tone = ToneGenerator.TONE_DTMF_0;
				break;
			case '1':
				tone = ToneGenerator.TONE_DTMF_1;
				break;
			case '2':
				tone = ToneGenerator.TONE_DTMF_2;
				break;
			case '3':
				tone = ToneGenerator.TONE_DTMF_3;
				break;
			case '4':
				tone = ToneGenerator.TONE_DTMF_4;
				break;
			case '5':
				tone = ToneGenerator.TONE_DTMF_5;
				break;
			case '6':
				tone = ToneGenerator.TONE_DTMF_6;
				break;
			case '7':
				tone = ToneGenerator.TONE_DTMF_7;
				break;
			case '8':
				tone = ToneGenerator.TONE_DTMF_8;
				break;
			case '9':
				tone = ToneGenerator.TONE_DTMF_9;
				break;
			case '*':
				tone = ToneGenerator.TONE_DTMF_S;
				break;
			case '#':
				tone = ToneGenerator.TONE_DTMF_P;
				break;
			default:
				Log.e(TAG, "Tone is invalid");
				break;
		}
		return tone;
	}

	/**
	 * Appends to whatever the dial info view already shows; nothing in this class clears it.
	 */
	public void addTextInfo(String text) {
		String old = dialInfo.getText() + "";
		String newText = old + text;
		dialInfo.setText(newText);
	}

	/**
	 * Chronometer shows SystemClock.elapsedRealtime minus its base, so the value passed must be
	 * the connect time in that clock.
	 */
	public void startTimer(long elapsedTime) {
		incall_timer.setBase(elapsedTime);

		incall_timer.start();
	}

	/**
	 * Flips the microphone mute, updates its icon and returns the new mute state.
	 */
	public boolean toggleMute() {
		PhoneHelper.getInstance().setMicrophoneMute(!PhoneHelper.getInstance().isMicrophoneMute());
		computeMicroMuteImage();

		return PhoneHelper.getInstance().isMicrophoneMute();
	}

	/**
	 * true puts the call on hold through SIPHelper; false resumes by activating the remembered
	 * line, or the on-hold line when the remembered one is gone. Returns the requested state
	 * unchanged.
	 */
	public boolean toggleHold(boolean hold) {
		Log.i(TAG, "Toggle Hold mode: " + hold);
		if (hold) {
			SIPHelper.getInstance().setOnHold(hold);
		} else {
			//Search Line OnHold
			int lineActivated = LifeCycleHelper.getInstance().getLatestInCallLineActivated();
			if(lineActivated == -1 ||
					!SIPHelper.getInstance().getLinesInCall().contains(lineActivated)) {
				lineActivated = SIPHelper.getInstance().getLineOnHold();
				LifeCycleHelper.getInstance().setLatestInCallLineActivated(lineActivated);
			}
			SIPHelper.getInstance().setLineActivated(lineActivated);
		}
		return hold;
	}

	/**
	 * Flips onHold first and then applies it, so the return value is the state just entered.
	 */
	public boolean toggleHold() {
		if (onHold) {
			onHold = false;
		} else {
			onHold = true;
		}
		return toggleHold(onHold);
	}

	@Override
	public void onLeftRightChoice(int choice) {
	}

	/**
	 * With a bluetooth headset connected the button shows the active route of three; without one
	 * it is a two-state speaker toggle.
	 */
	private void computeSpeakerONImage() {
		if (PhoneHelper.getInstance().isBluetoothHeadsetConnected()) {
			if (PhoneHelper.getInstance().isBluetoothOutput()) {
				incall_speakerButton.setImageResource(R.drawable.bluetooth_circle);
				incall_text_speakerButton.setText("Bluetooth");
			} else if(PhoneHelper.getInstance().isSpeakerActived()) {
				incall_speakerButton.setImageResource(R.drawable.speaker_circle);
				incall_text_speakerButton.setText("Speaker");
			} else {
				incall_speakerButton.setImageResource(R.drawable.phone_circle);
				incall_text_speakerButton.setText("Phone");
			}
		} else {
			if(isSpeakerActivatedButton) {
				incall_speakerButton.setImageResource(R.drawable.incall_sound_blue);
				_speakerImageIconeActivated = false;
				incall_text_speakerButton.setText("Speaker");
			} else {
				incall_speakerButton.setImageResource(R.drawable.incall_sound_white);
				_speakerImageIconeActivated = true;
				incall_text_speakerButton.setText("Speaker");
			}
		}
	}



	private void computeMicroMuteImage() {
		if(PhoneHelper.getInstance().isMicrophoneMute()) {
			incall_muteButton.setImageResource(R.drawable.incall_mute_blue);
		} else {
			incall_muteButton.setImageResource(R.drawable.incall_mute_white);
		}
	}


	//Hangup
	boolean postDelayedFinishStarted = false;

	/**
	 * Runs the same closing path as hangupPhoneCall without asking SIPHelper to hang up.
	 */
	public void hangupButSip() {
		try {
			if (!postDelayedFinishStarted) {
				PhoneHelper.getInstance().resetCallAfterPingResult();
				PhoneHelper.getInstance().resetOutgoingCallActivityForPingResult();

				System.out.println("PhoneHelper.getInstance().stopRinging() Incall 2097");
				incall_timer.stop();

				// If another line is still in call the screen stays and redraws; otherwise it
				// shows the hang-up screen and finishes after PAUSETIME.
				if (SIPHelper.getInstance().isStateInCall()) {
					LifeCycleHelper.getInstance().setInCallActivity(this);
					showState();
				} else {
					incall_infoLayout_line2.setVisibility(View.GONE);
					setCallMode(CALLMODE.HANGINGUP);
					Log.v(TAG, "postDelayedFinishStarted");
					postDelayedFinishStarted = true;
					PhoneHelper.getInstance().setAudioINHANGUPMODE();
					finishViewWithDelai();
					PhoneHelper.getInstance().setDesactiveSpeaker();
				}

				// The call state is set to NO_CALL in both branches.
				PhoneHelper.getInstance().setCallState(ECallState.NO_CALL);

			}
			Log.v(TAG, "hungup call");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hangs up the active SIP call and closes or redraws the screen. A pending auto-transfer event
	 * is marked cancelled first. The closing steps are skipped once a delayed finish has started.
	 */
	@Override
	public void hangupPhoneCall() {
		if(SIPHelper.getInstance().isAutoTransfer()) {
			if(SIPHelper.getInstance().getTransferDeviceEvent() != null) {
				SIPHelper.getInstance().getTransferDeviceEvent().setCancelled(true);
			}
		}
		// The SIP hangup is sent on every call, even when the guard below skips the UI steps.
		SIPHelper.getInstance().hangupActivePhoneCall();
		try {
			if(!postDelayedFinishStarted) {
				PhoneHelper.getInstance().resetCallAfterPingResult();
				PhoneHelper.getInstance().resetOutgoingCallActivityForPingResult();

				System.out.println("PhoneHelper.getInstance().stopRinging() Incall 2097");
				incall_timer.stop();

				if (SIPHelper.getInstance().isStateInCall()) {
					LifeCycleHelper.getInstance().setInCallActivity(this);
					showState();
				} else {
					incall_infoLayout_line2.setVisibility(View.GONE);
					setCallMode(CALLMODE.HANGINGUP);
					Log.v(TAG, "postDelayedFinishStarted");
					postDelayedFinishStarted = true;
					PhoneHelper.getInstance().setAudioINHANGUPMODE();
					finishViewWithDelai();
					PhoneHelper.getInstance().setDesactiveSpeaker();
				}

				PhoneHelper.getInstance().setCallState(ECallState.NO_CALL);

			}
			Log.v(TAG, "hungup call");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hangs up a specific line; unlike hangupPhoneCall(), the SIP hangup is inside the guard, so
	 * it is not sent once a delayed finish has started.
	 */
	public void hangupPhoneCall(int lineNo) {
		try {
			if(!postDelayedFinishStarted) {
				PhoneHelper.getInstance().resetCallAfterPingResult();
				PhoneHelper.getInstance().resetOutgoingCallActivityForPingResult();

				System.out.println("PhoneHelper.getInstance().stopRinging() Incall 2134");
				incall_timer.stop();
				SIPHelper.getInstance().hangupCall(lineNo);
				if (SIPHelper.getInstance().isStateInCall()) {
					LifeCycleHelper.getInstance().setInCallActivity(this);
					showState();
				} else {
					incall_infoLayout_line2.setVisibility(View.GONE);
					setCallMode(CALLMODE.HANGINGUP);
					Log.v(TAG, "postDelayedFinishStarted");
					postDelayedFinishStarted = true;
					PhoneHelper.getInstance().setAudioINHANGUPMODE();
					finishViewWithDelai();
					PhoneHelper.getInstance().setDesactiveSpeaker();
				}

				PhoneHelper.getInstance().setCallState(ECallState.NO_CALL);
			}

			Log.v(TAG, "hungup call");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True between arming the delayed finish and running it; blocks re-arming and makes
	 * setCallMode ignore mode changes.
	 */
	boolean isFinishViewWithDelai = false;
	/**
	 * Keeps the closing screen visible for PAUSETIME, then offers a call back, returns the app to
	 * the background if it was raised only for an incoming call, and finally redraws for a
	 * remaining call or finishes. Repeated calls while armed do nothing.
	 */
	private void finishViewWithDelai() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				System.out.println("finishViewWithDelai");
				if(isFinishViewWithDelai == true) {
					return;
				}
				isFinishViewWithDelai = true;
				// Created inside the UI-thread runnable, so the handler uses the main looper and
				// the delayed block runs on the UI thread.
				Handler handler = new Handler() {
				};
				handler.postDelayed(new Runnable() {
										public void run() {
											isFinishViewWithDelai = false;
											Log.v(TAG, "finished");
											errorLine = -1;
											// A call back is offered after a forced hangup or when
											// the line was still reconnecting, and only if the
											// connection is up, passing the number and name shown
											// on screen.
											if (mForcedHangup && ConnectionHelper.getInstance().isConnected()) {
												mForcedHangup = false;
												Intent myIntent = new Intent(IncallActivity.this, CallBackActivity.class);

												myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												myIntent.putExtra("INTENT_PHONENUMBER", incall_contactnumber.getText());
												myIntent.putExtra("INTENT_NAME", incall_contactname.getText());
												startActivity(myIntent);
											} else if (ConnectionHelper.getInstance().getQualityCallState() == ERTPLineConnectionState.RECONNECTING &&
													ConnectionHelper.getInstance().isConnected()) {
												Intent myIntent = new Intent(IncallActivity.this, CallBackActivity.class);
												myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												myIntent.putExtra("INTENT_PHONENUMBER", incall_contactnumber.getText());
												myIntent.putExtra("INTENT_NAME", incall_contactname.getText());
												startActivity(myIntent);
											}

											// When the app came to the front only for an incoming
											// call and no call remains, it is marked background,
											// its main activity cleared and the home screen shown.
											if (LifeCycleHelper.getInstance().isWentForegroundForIncomingCall() &&
													!SIPHelper.getInstance().isStateInCall()) {
												Log.v(TAG, "finishViewWithDelai isWentForegroundForIncomingCall isStateInCall:" + SIPHelper.getInstance().isStateInCall());
												LifeCycleHelper.getInstance().resetWentForegroundForIncomingCall();
												LifeCycleHelper.getInstance().setAppBackgroundState(true);
												try {
													LifeCycleHelper.getInstance().setMainActivity(null);
												} catch (Exception ex) {
													ex.printStackTrace();
												}


												LifeCycleHelper.getInstance().setCloseCompletelyApp();
												LifeCycleHelper.getInstance().goToHomeActivity(IncallActivity.this);
											} else {

												Log.v(TAG, "finishViewWithDelai MainTabActivity isStateInCall:" + SIPHelper.getInstance().isStateInCall());
											}

											// A call that started during the delay keeps the
											// screen; otherwise the foreground flag is reset and
											// the activity finishes.
											if (SIPHelper.getInstance().isStateInCall()) {
												showState();
											} else {
												LifeCycleHelper.getInstance().resetWentForegroundForIncomingCall();
												finish();
											}
										}
									}
						, PAUSETIME);
			}
		});

	}

	/**
	 * Stores the message and the failing line; showState then uses that line for the header until
	 * the delayed finish or recovery resets it to -1.
	 */
	@Override
	public void setErrorMsg(int lineNumber, String error) {
		errorMsg = error;
		errorLine = lineNumber;
	}

	/**
	 * A message containing "busy" in any case leads to the busy screen; every other non-null
	 * message leads to the error screen, and null does nothing.
	 */
	@Override
	public void showErrorMsg() {
		Log.v(TAG, "errorMsg: " + errorMsg);
		if(errorMsg != null) {
			if (errorMsg.toLowerCase().contains("busy")) {
				onBusy();
			} else if (errorMsg.toLowerCase().contains("timeout")) {
				onError();
			} else {
				onError();
			}
		}
	}
	/**
	 * Shows the busy screen on the UI thread; if another call remains it returns to the call after
	 * PAUSETIME, else the screen finishes with the usual delay.
	 */
	public void onBusy() {
		Log.v(TAG, "onBusy called");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setCallMode(CALLMODE.BUSY);
				if(SIPHelper.getInstance().isStateInCall()) {
					LifeCycleHelper.getInstance().setInCallActivity(IncallActivity.this);
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.v(TAG, "showState with delai");
							errorLine = -1;

							// Assigned directly because setCallMode refuses to leave BUSY or
							// ERROR.
							actualMode = CALLMODE.INCALL;
							showState();
						}
					}, PAUSETIME);
				} else {
					Log.v(TAG, "postDelayedFinishStarted");
					postDelayedFinishStarted = true;
					PhoneHelper.getInstance().setAudioINHANGUPMODE();
					finishViewWithDelai();
				}
			}
		});
	}

	/**
	 * Same flow as onBusy with the error screen: the error text replaces the contact name and the
	 * ringback tone is stopped.
	 */
	public void onError() {
		Log.v(TAG, "onError called");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setCallMode(CALLMODE.ERROR);
				incall_info.setText(getID("string", "error"));
				incall_contactname.setText(errorMsg);
				PhoneHelper.getInstance().stopRingBack();
				if(SIPHelper.getInstance().isStateInCall()) {
					LifeCycleHelper.getInstance().setInCallActivity(IncallActivity.this);
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.v(TAG, "showState with delai");


							errorLine = -1;

							actualMode = CALLMODE.INCALL;
							showState();
						}
					}, PAUSETIME);
				} else {
					Log.v(TAG, "postDelayedFinishStarted");
					postDelayedFinishStarted = true;
					PhoneHelper.getInstance().setAudioINHANGUPMODE();
					finishViewWithDelai();
				}
			}
		});
	}

	// Volume and power keys stop the ringing
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// These keys are consumed only when they actually stopped ringing; otherwise normal
		// handling applies, such as changing the volume.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
				keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
				keyCode == KeyEvent.KEYCODE_POWER) {

			return onButtonStopRinging();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true only when PhoneHelper reports that ringing was stopped.
	 */
	@Override
	public boolean onButtonStopRinging() {
		System.out.println("PhoneHelper.getInstance().stopRinging() Incall 1898");
		if(PhoneHelper.getInstance().stopRinging()) {
			return true;
		}
		return false;
	}

	/**
	 * Back leaves conference management for the call view, is ignored while ringing, and otherwise
	 * finishes the screen with the add-call flag set while the call continues.
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed");
		if(actualMode == CALLMODE.CONFERENCEMANAGE) {
			actualMode = CALLMODE.INCALL;
			showState();
			return;
		} else if(actualMode == CALLMODE.INCOMINGCALL){
			return;
		} else {
			PhoneHelper.getInstance().setAddPhoneCall(true);
			LifeCycleHelper.getInstance().resetWentForegroundForIncomingCall();
			finish();
		}
		super.onBackPressed();
	}

	/**
	 * Stops ringing and hangs up through SIPHelper's no-argument hangup.
	 */
	public void closePhoneCall() {
		PhoneHelper.getInstance().stopRinging();
		SIPHelper.getInstance().hangupCall();
	}

	/**
	 * Declines the cached incoming line, tagging the stats event as coming from the call view.
	 */
	public void declinePhoneCall() {
		ACallEvent callEvent = SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());
		if(callEvent != null) {
			((IncallStatsEvent)callEvent).setActionFrom(IncallStatsEvent.EActionFrom.CALLVIEW);
		}

		System.out.println("PhoneHelper.getInstance().stopRinging() Incall 1925");
		SIPHelper.getInstance().hangupCall(_incomingLineNo);
		// The decline mode is set before finishViewWithDelai, because once that arms its flag
		// setCallMode ignores every change.
		setCallMode(CALLMODE.DECLINECALL);
		finishViewWithDelai();
		Log.v(TAG, "Declined call");
	}

	/**
	 * Answers only while ConnectionHelper reports a connection; otherwise the swipe has no effect.
	 * The mode is switched to in-call before the SIP answer is sent.
	 */
	public void takePhoneCall() {
		if(ConnectionHelper.getInstance().isConnected()) {
			ACallEvent callEvent = SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());
			if(callEvent != null) {
				((IncallStatsEvent)callEvent).setActionFrom(IncallStatsEvent.EActionFrom.CALLVIEW);
			}

			setCallMode(CALLMODE.INCALL);
			System.out.println("PhoneHelper.getInstance().stopRinging() Incall 1936");
			SIPHelper.getInstance().takeCall(_incomingLineNo);
		}
	}


	/**
	 * Resolves a string resource by name; an unknown name is logged and returns the literal "Not
	 * found".
	 */
	public String getString(String name) {

		int id = getResources().getIdentifier(name, "string", getPackageName());
		if(id == 0) {
			Log.e(TAG, "Cannot find resource String: " + name);
			return "Not found";
		}
		return getResources().getString(id);
	}

	/**
	 * Resolves a resource id by type and name in this package; returns 0 when no resource matches.
	 */
	public int getID(String type, String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/**
	 * Sets the same visibility on the line-2 banner, dialpad, info area and conference list.
	 */
	private void setLayoutsVisible(int visibility) {
		incall_infoLayout_line2.setVisibility(visibility);
		incall_dialpadlayout.setVisibility(visibility);
		incall_infoLayout.setVisibility(visibility);
		incall_conferencemanage_layout.setVisibility(visibility);
	}


	/**
	 * When mToolbarVisible is true, slides the toolbar up by its own height and the bottom
	 * controls down by the screen height; otherwise slides both back to their resting place.
	 */
	public void setToolbarVisible(boolean visible) {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

		if(mToolbarVisible) {
			toolbar.animate()
					.translationY(-toolbar.getBottom())
					.setInterpolator(new AccelerateInterpolator())
					.start();
			Point windowsize = new Point();
			getWindowManager().getDefaultDisplay().getSize(windowsize);
			incall_bottomButtonsLayout_main.animate()
					.translationY(windowsize.y)
					.setInterpolator(new AccelerateInterpolator())
					.start();
		} else {
			toolbar.animate()
					.translationY(0)
					.setInterpolator(new DecelerateInterpolator())
					.start();
			Point windowsize = new Point();
			getWindowManager().getDefaultDisplay().getSize(windowsize);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			incall_bottomButtonsLayout_main.animate()
					.translationY(0)
					.setInterpolator(new DecelerateInterpolator())
					.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.call_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Keeps the lock state reported by the proximity manager for isScreenLock.
	 */
	@Override
	public void onProximityTrackingChanged(boolean screenLock) {
		mScreenLock = screenLock;
	}

	public boolean isScreenLock() {
		return mScreenLock;
	}

	/**
	 * Proximity locking is always allowed; setCallMode and refreshAudioButtons decide when it is
	 * tracked.
	 */
	@Override
	public boolean shouldActivateProximity() {
		return true;
	}

	/**
	 * Turns drags on a swipe button into a growing circle and flings into answer or decline;
	 * answering picks which direction acts and which side the circle grows from.
	 */
	class OnSwipeTouchListener implements View.OnTouchListener {
		private final GestureDetector gestureDetector;
		private ImageView mImageView;
		private boolean mAnswering;

		/**
		 * Margins of the circle image captured at touch down, used while dragging and restored on
		 * release.
		 */
		protected int mInitialLeftMargin;
		protected int mInitialBottomMargin;
		protected int mInitialRightMargin;

		public OnSwipeTouchListener (Context ctx, ImageView imageView, boolean answering) {
			gestureDetector = new GestureDetector(ctx, new GestureListener());
			this.mImageView = imageView;
			this.mAnswering = answering;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {

			// Releasing the finger shrinks the circle to 1x1 and restores its margins, whether or
			// not a fling fired.
			if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
				layoutParams.height = 1;
				layoutParams.width = 1;
				layoutParams.leftMargin = mInitialLeftMargin;
				layoutParams.bottomMargin = mInitialBottomMargin;
				layoutParams.rightMargin = mInitialRightMargin;
				mImageView.requestLayout();
			}

			// onDown returns true, so the detector keeps receiving the rest of the gesture.
			return gestureDetector.onTouchEvent(motionEvent);
		}
		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			/**
			 * Minimum distance in pixels and speed in pixels per second for a fling to count.
			 */
			private static final int SWIPE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			/**
			 * Returning true claims the gesture so scroll and fling events follow.
			 */
			@Override
			public boolean onDown(MotionEvent e) {

				RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
				mInitialLeftMargin = layoutparams.leftMargin;
				mInitialBottomMargin = layoutparams.bottomMargin;

				mInitialRightMargin = layoutparams.rightMargin;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
				layoutparams.height = Math.abs((int) (e2.getX() - e1.getX()));
				layoutparams.width = Math.abs((int) (e2.getX() - e1.getX()));

				if(mAnswering) {
					layoutparams.leftMargin = mInitialLeftMargin - layoutparams.width / 2;
					layoutparams.bottomMargin = mInitialBottomMargin - layoutparams.height / 2;
				} else {
					layoutparams.rightMargin = mInitialRightMargin - layoutparams.width / 2;
					layoutparams.bottomMargin = mInitialBottomMargin - layoutparams.height / 2;
				}
				mImageView.requestLayout();
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				System.out.println("onSwipingRight onFling");
				boolean result = false;
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					if (Math.abs(diffX) > Math.abs(diffY)) {
						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffX > 0) {
								onSwipeRight(e2);
							} else {
								onSwipeLeft(e2);
							}
							result = true;
						}
					}
					else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffY > 0) {
							onSwipeBottom();
						} else {
							onSwipeTop();
						}
						result = true;
					}

				} catch (Exception exception) {
					exception.printStackTrace();
				}
				return result;
			}
		}

		/**
		 * Acts only on the answering listener: answers, redraws, releases the proximity lock and
		 * restarts the manager's timer.
		 */
		public void onSwipeRight(MotionEvent motionEvent) {
			if(mAnswering) {
				takePhoneCall();
				showState();
				mCallProximityManager.release(0);
				mCallProximityManager.restartTimer();
			}
		}

		/**
		 * Acts only on the declining listener: declines the call and releases the proximity lock.
		 */
		public void onSwipeLeft(MotionEvent motionEvent) {
			if(!mAnswering) {
				declinePhoneCall();
				mCallProximityManager.release(0);
			}
		}

		public void onSwipeTop() {
		}

		public void onSwipeBottom() {
		}
	}

}
