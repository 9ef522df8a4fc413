/*
 * Keeps a media session active so that headset and Bluetooth media buttons reach the app, and
 * turns a button release into answering an incoming call or hanging up the current one. The
 * session callback passes each press through time filters first. These filters read timestamps
 * that PhoneHelper holds: the Bluetooth SCO start time, the last profile-connection time, and the
 * last handled press. createBTReceiver registers a BluetoothReceiver and requests A2DP and Headset
 * proxies, whose callbacks stamp the connection time. onCreate must build the session before
 * onStartCommand forwards start intents into it, and onDestroy releases the session, the receiver
 * and the proxies.
 */
package net.cysadex.android.softphone;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.SIPHelper;

public class MediaButtonService extends MediaBrowserServiceCompat {
    /**
     * Fixed root id returned to every client in onGetRoot.
     */
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";
    private MediaSessionCompat mediaSessionCompat;
    
    /**
     * Created at most once and reused by every createBTReceiver call; it stays null when the
     * device has no Bluetooth adapter.
     */
    protected BluetoothReceiver mBluetoothReceiver;
    /**
     * Ensures the two proxy requests are made once per service instance, although createBTReceiver
     * runs from both onCreate and onStartCommand.
     */
    private boolean mProfileProxiesRequested = false;
    /**
     * Set only when a proxy callback arrives, and kept so that onDestroy can close it.
     */
    private BluetoothProfile mA2dpProxy;
    private BluetoothProfile mHeadsetProxy;

    /**
     * Returning true consumes a press, while calling super hands it to the session's default
     * handling.
     */
    private final MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
    		System.out.println("onMediaButtonEvent");
    		
        	if(LifeCycleHelper.getInstance().getAppContext()!=null) {
        		System.out.println("MediaButtonService LifeCycleHelper.getInstance().getAppContext() != null");
        		// checking intent...
                final String intentAction = mediaButtonIntent.getAction();
                // Intents that are not media button presses get default handling.
                if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }

                // checking event...
                final KeyEvent event = mediaButtonIntent.getParcelableExtra(android.content.Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }

                // checking key code...
                final int keyCode = event.getKeyCode();
                final int action = event.getAction();
                
                System.out.println("MediaButtonService keycode:"+String.valueOf(keyCode));
                System.out.println("MediaButtonService action: "+String.valueOf(action));
                
                // Only the key release acts, so one press (down then up) triggers a single action.
                if(action != KeyEvent.ACTION_UP) {
                	return super.onMediaButtonEvent(mediaButtonIntent);
                }
                
                // Ignore events arriving right after SCO started
                if(System.currentTimeMillis()-PhoneHelper.getInstance().getTimeStampStartBT() < 4000) {
                	System.out.println("MediaButtonService Ignoring last event because of SCO just started");
                	return true;
                }
                
                // Ignore events arriving right after a Bluetooth profile connected
                if(System.currentTimeMillis()-PhoneHelper.getInstance().getTimeStampLastBTConnection() < 1000) {
                	System.out.println("MediaButtonService Ignoring last event because of new connection just started");
                	return true;
                }
                
                // -1 means no press has been handled yet. Example: if a press was handled at t=0,
                // one at t=3000 goes to default handling and one at t=6000 is acted on; these
                // skipped presses are passed on, not consumed.
                if(PhoneHelper.getInstance().getLastMediaButtonEvent()!=-1 && (System.currentTimeMillis()-PhoneHelper.getInstance().getLastMediaButtonEvent() <= 5000)) {
                	return super.onMediaButtonEvent(mediaButtonIntent);
                }
                
                // Recorded before the call state is checked, so a press with no call in progress
                // still opens the five-second window.
                PhoneHelper.getInstance().setLastMediaButtonEvent(System.currentTimeMillis());
                if(SIPHelper.getInstance().isStateIncoming()) {
                	// While a call is ringing, only the hook and play/pause keys answer it; other
                	// keys fall through to default handling at the end.
                	if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                			|| event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
                			|| event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                		
                		// Answer through the incoming-call notification action when it is showing
                    	int mNotificationId = 7;
	                	NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

	                	// First tries to fire the notification action titled with the take_call
	                	// string, so answering goes through the same path as tapping it; the first
	                	// match sends and returns.
	                	for (final StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
	                	    if (sbn.getId() == mNotificationId) {
	                	        // An exception, such as a missing actions array or a cancelled
	                	        // PendingIntent, is printed and the search goes on; if nothing was
	                	        // sent, the call is taken directly below.
	                	        try {
	                	        	for(Notification.Action caction: sbn.getNotification().actions) {
	                	        		if(caction.title.equals(getString("take_call"))) {
	                	        			caction.actionIntent.send();
	                	        			return true;
	                	        		}
	                	        	}
	                	        } catch (Exception e) {
	                	        	e.printStackTrace();
	                	        }
	                	    }
	                	}
                		
	                	// Reached only when no matching notification action was sent.
	                	SIPHelper.getInstance().takeCall();
                		
	                	// With the in-call screen open, its mode is set to INCALL on the UI
	                	// thread; the null check is repeated inside because the activity may be
	                	// gone before the Runnable runs.
	                	if(LifeCycleHelper.getInstance().getInCallActivity()!=null) {
                    		LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
		                        public void run() {
		                            // Stuff that updates the UI
		                        	if(LifeCycleHelper.getInstance().getInCallActivity()!=null) {
		                        		LifeCycleHelper.getInstance().getInCallActivity().setCallMode(IncallInterface.CALLMODE.INCALL);
		                        	}
		                        }
		                    });
                    	} else {
			            	// With no in-call screen, Bluetooth audio is switched on 100 ms later
			            	// on a Timer thread, and only if Bluetooth is enabled.
			            	try {
								Timer scheduletIncomingCallTimer = new Timer();
								scheduletIncomingCallTimer.schedule(new TimerTask() {
								    @Override  
								    public void run() {  
								    	//activate BT after taking the call
										if (PhoneHelper.getInstance().isBluetoothEnabled()) {
											PhoneHelper.getInstance().setActivateBluetooth();
										}
								    }             
								}, 100L);
			            	} catch (Exception e) {
								e.printStackTrace();
							}
                    	}
                		return true;
                	}
                } else if(SIPHelper.getInstance().isStateInCall() || SIPHelper.getInstance().isStateOutboundInProgress()) {
                	if(LifeCycleHelper.getInstance().getInCallActivity()!=null) {
                		// SIP hangup happens first; hangupButSip then updates the screen on the UI
                		// thread.
                		SIPHelper.getInstance().hangupActivePhoneCall();
                		LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Stuff that updates the UI
                            	System.out.println("MediaButtonService HANGUP Remote 66");
                            	if(LifeCycleHelper.getInstance().getInCallActivity()!=null) {
			                    	LifeCycleHelper.getInstance().getInCallActivity().hangupButSip();
                            	}
                            }
                        });
                		return true;
                	} else { 
                		// With no in-call screen, only the SIP call is ended.
                		SIPHelper.getInstance().hangupActivePhoneCall();
                		return true;
                	}
                } 
            } else {
            	System.out.println("MediaButtonService LifeCycleHelper.getInstance().getAppContext() == null");       		
        	}
        	
			// Reached when there is no app context, when no call is ringing or in progress, or
			// when a ringing call got a key other than hook or play/pause.
			return super.onMediaButtonEvent(mediaButtonIntent);
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        
        	// The session, its callback and the Bluetooth receiver are set up once per service
        	// instance.
        	if(mediaSessionCompat==null) {
        		System.out.println("MediaButtonService LET'S CREATE A NEW MEDIASESSION");
        		mediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "MediaButtonService");
                 
                // FLAG_HANDLES_MEDIA_BUTTONS makes the session receive button presses, which are
                // routed to the callback above.
                mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mediaSessionCompat.setCallback(callback);
                mediaSessionCompat.addOnActiveChangeListener(new MediaSessionCompat.OnActiveChangeListener() {
					
					@Override
					public void onActiveChanged() {
						System.out.println("MediaButtonService mediaSessionCompat onActiveChanged");
					}
				});
                
                createBTReceiver();
        	}

            // Activated each time onCreate runs; onStartCommand activates it again.
            mediaSessionCompat.setActive(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // One try block covers every release step, so an exception in one step skips all later
        // ones.
        try {
        	// The receiver is the one registered in createBTReceiver. If createBTReceiver returned
        	// early, there is no receiver to unregister.
        	if(mBluetoothReceiver != null) {
        		unregisterReceiver(mBluetoothReceiver);  
        	}
    		// Deactivated, then released; the session cannot be used afterwards.
    		mediaSessionCompat.setActive(false);
            mediaSessionCompat.release();
            BluetoothAdapter tBTAdapter = BluetoothAdapter.getDefaultAdapter();
            if(tBTAdapter != null) {
            	if(mA2dpProxy != null) {
            		tBTAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpProxy);
            	}
            	if(mHeadsetProxy != null) {
            		tBTAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadsetProxy);
            	}
            }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Accepts any client package and returns a root with no extras.
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Offers no media items; null is sent as the result.
        result.sendResult(null);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	System.out.println("MediaButtonService onStartCommand");
        // Passes the media button KeyEvent from the start intent to the session, which calls the
        // callback; this relies on onCreate having built mediaSessionCompat, which Android runs
        // before onStartCommand.
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        mediaSessionCompat.setActive(true);
        
        // Runs on each start command; the receiver object is reused, and the proxies are still
        // requested only once.
        createBTReceiver();
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * CHECKING THE BLUETOOTH CONNECTION
     * 
     */
    @SuppressLint("NewApi")
	private void createBTReceiver() {
    	BluetoothAdapter tBTAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without Bluetooth hardware, no receiver is registered and no proxies are requested.
		if (tBTAdapter == null) {
			return;
		}
		
    	IntentFilter filter = new IntentFilter();
     	 // Adapter connection and state changes, SCO audio state and headset audio state all go to
     	 // BluetoothReceiver.
     	 filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
     	 filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
     	 filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
     	 filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
     	 if(mBluetoothReceiver == null) {
     		mBluetoothReceiver = new BluetoothReceiver();
     	 }
     	 
     	 try {
     		 // A registration failure is printed, and the proxy requests below still run.
     		 registerReceiver(mBluetoothReceiver, filter); 
     	 } catch(Exception e) {
     		 e.printStackTrace();
     	 }
     	 
     	 try {
     		if(!mProfileProxiesRequested) {
     		// Set before the requests, so they are not retried even if getProfileProxy throws.
     		mProfileProxiesRequested = true;
     		tBTAdapter.getProfileProxy(LifeCycleHelper.getInstance().getAppContext(), new BluetoothProfile.ServiceListener() {
				
				@Override
				public void onServiceDisconnected(int profile) {
				}
				
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					System.out.println("MediaButtonService onServiceConnected AD2P");
					// Held open until onDestroy; the connection time also starts the one-second
					// ignore window in the callback.
					mA2dpProxy = proxy;
					PhoneHelper.getInstance().setTimeStampLastBTConnection(System.currentTimeMillis());
				}
			}, BluetoothProfile.A2DP);
     		
     		 tBTAdapter.getProfileProxy(LifeCycleHelper.getInstance().getAppContext(), new BluetoothProfile.ServiceListener() {
     			
     			@Override
     			public void onServiceDisconnected(int profile) {
     			
     			}
     			
     			@Override
     			public void onServiceConnected(int profile, BluetoothProfile proxy) {
     				System.out.println("MediaButtonService onServiceConnected HEADSET");
     				mHeadsetProxy = proxy;
					PhoneHelper.getInstance().setTimeStampLastBTConnection(System.currentTimeMillis());
     			}
     		}, BluetoothProfile.HEADSET); 
     		}
        } catch (Exception e) {
     		e.printStackTrace();
     	}
    }
    
    public String getString(String resourceName) {
		// Resolves the name through the app context from LifeCycleHelper; when it is absent it
		// logs and returns "Not found", and the notification title match in the callback then
		// compares against that text.
		int nameResourceID = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(resourceName, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
	    if (nameResourceID == 0) {
	    	Log.e("", "Cannot find resource String: "+resourceName);
	        return "Not found";
	    }
	    else {
	         return LifeCycleHelper.getInstance().getAppContext().getResources().getString(nameResourceID);
	    }
	}
}
