package net.cysadex.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.softphone.AudioOutputEntity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/** With a Bluetooth headset connected, the speaker button offers the outputs and routes the call to the headset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothOutputTest.LaterProfileProxy.class)
public class BluetoothOutputTest {

    /** The system hands the profile proxy over later on the main thread (Robolectric's shadow does it at once). */
    @Implements(BluetoothAdapter.class)
    public static class LaterProfileProxy extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean getProfileProxy(final Context context, final BluetoothProfile.ServiceListener listener, final int profile) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    LaterProfileProxy.super.getProfileProxy(context, listener, profile);
                }
            });
            return true;
        }
    }

    @Test
    public void chooserRoutesTheCallToTheHeadset() {
        CallRun run = CallRun.loggedIn();
        run.dial("5145550102");
        assertTrue(run.connected());
        // a paired headset is connected
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Headset");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        run.tap("layoutSpeaker");
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView outputs = (ListView) chooser.findViewById(run.current.getResources().getIdentifier("audio_output_list", "id", run.current.getPackageName()));
        AppRun.idle();
        int headsetRow = -1;
        for (int i = 0; i < outputs.getAdapter().getCount(); i++) {
            if (((AudioOutputEntity) outputs.getAdapter().getItem(i)).getOutputType() == PhoneHelper.EAudioOuput.BLUETOOTH) {
                headsetRow = i;
            }
        }
        assertTrue(headsetRow >= 0);
        outputs.performItemClick(null, headsetRow, headsetRow);
        AppRun.idle();
        AudioManager audio = (AudioManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(chooser.isShowing());
    }
}
