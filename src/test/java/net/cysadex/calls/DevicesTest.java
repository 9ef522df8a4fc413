package net.cysadex.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.softphone.MediaButtonService;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Living beside GSM calls, the speaker, the Bluetooth headset and media buttons, the proximity sensor, as the host delivers their events. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private static void phoneState(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5145550177");
        AppRun.app().sendBroadcast(intent);
        AppRun.idle();
    }

    @Test
    public void gsmCallHoldsTheVoipCallAndItResumesAfter() {
        CallRun run = CallRun.loggedIn();
        run.dial("5145550102");
        assertTrue(run.connected());
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(CallRun.stubSaw("sendonly"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(CallRun.stubSaw("sendonly.*INVITE \\S+ SIP/2.0 sendrecv"));
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }

    @Test
    public void speakerToggles() {
        CallRun run = CallRun.loggedIn();
        run.dial("5145550102");
        assertTrue(run.connected());
        AudioManager audio = (AudioManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
        run.tap("layoutSpeaker");
        assertTrue(audio.isSpeakerphoneOn());
        run.tap("layoutSpeaker");
        assertFalse(audio.isSpeakerphoneOn());
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }

    @Test
    public void bluetoothAudioDropEndsTheCall() {
        CallRun run = CallRun.loggedIn();
        run.dial("5145550102");
        assertTrue(run.connected());
        CallRun.runServices();                                  // the media button service listens for the headset
        Intent drop = new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        drop.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        AppRun.app().sendBroadcast(drop);
        AppRun.idle();
        assertTrue(CallRun.stubSaw("BYE "));
        assertTrue(run.ended());
    }

    @Test
    public void phoneAtTheEarLocksTheScreen() {
        CallRun run = CallRun.loggedIn();
        SensorManager sensors = (SensorManager) AppRun.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        run.dial("5145550102");
        assertTrue(run.connected());
        for (float distance : new float[] { 5f, 0f }) {          // the first reading is ignored
            SensorEvent event = SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { distance }).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
        }
        AppRun.idle();
        assertTrue(run.view("lockerOverlay").isShown());
        SensorEvent away = SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5f }).build();
        shadowOf(sensors).sendSensorEventToListeners(away);
        assertFalse(run.view("lockerOverlay").isShown());
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }

    /** The system hands a headset-hook press (down, up) to the active media session of the app's service, through its session binder. */
    private static void pressHeadsetHook(Service service) throws Exception {
        Field field = MediaButtonService.class.getDeclaredField("mediaSessionCompat");
        field.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(service)).getMediaSession();
        assertTrue(session.isActive());
        field = MediaSession.class.getDeclaredField("mCbStub");
        field.setAccessible(true);
        Object binder = field.get(session);
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
            button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
            binder.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class)
                    .invoke(binder, "android", 1000, 1000, button, 0, null);
        }
        AppRun.idle();
    }

    @Test
    public void headsetHookOnTheMediaSessionAnswersThenHangsUp() throws Exception {
        CallRun run = CallRun.loggedIn();
        run.called();
        Service buttons = null;
        for (Service service : CallRun.runServices()) {
            buttons = service instanceof MediaButtonService ? service : buttons;
        }
        pressHeadsetHook(buttons);
        CallRun.runServices();                                  // the answer action of the ringing notification
        assertTrue(run.connected());
        Thread.sleep(5100);                                     // one press per 5 s
        pressHeadsetHook(buttons);
        assertTrue(CallRun.stubSaw("BYE "));
        assertTrue(run.ended());
    }
}
