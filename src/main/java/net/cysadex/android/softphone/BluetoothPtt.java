/*
 * Listens to a bonded Bluetooth device over an RFCOMM socket and ends the current call when a
 * received chunk has P at index 5. The constructor picks a device and calls start, whose
 * background thread connects and then loops on reads; release stops the loop and closes the
 * socket.
 */
package net.cysadex.android.softphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.UUID;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.SIPHelper;

public class BluetoothPtt {
    private BluetoothSocket socket;
    private InputStream in;
    private byte[] mmBuffer = new byte[1024];
    private volatile boolean isRunning = true;

    public BluetoothPtt() {
        // Only the first device in the bonded set is tried; with none bonded no socket is created
        // and no thread is started.
        Iterator iterator = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator();
        if(iterator.hasNext()) {
            BluetoothDevice device  = (BluetoothDevice) iterator.next();

           try {
                socket = device.createRfcommSocketToServiceRecord((UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
                start();
            }
            catch (IOException e) {}

        }
    }

    private void start(){
        // connects the socket, then keeps reading from it while running
        new Thread () {
            public void run() {
                try {
                    // connect blocks, so it runs on the new thread; on failure socket is cleared
                    // and the thread returns without entering the loop.
                    socket.connect();
                    in = socket.getInputStream();
                } catch (IOException e) {
                    socket = null;
                    return;
                }

                while(isRunning){
                    try {
						// The field is copied to a local once per pass because release can null it
						// from another thread.
						BluetoothSocket s = socket;
						if (s != null && s.isConnected()) {
							// A 'P' at index 5 of the bytes just read triggers a hangup.
							int count = in.read(mmBuffer);
							// A negative count means end of stream, so the loop stops.
							if (count < 0) {
								break;
							}
							NotificationHelper.getInstance().toastNotify(new String(mmBuffer, 0, count));
							// count must exceed 5 so index 5 lies within the bytes just read; e.g.
							// a 6-byte read whose sixth byte is P hangs up, a 5-byte read never
							// does.
							if (count > 5 && mmBuffer[5] == 'P') {
								//hangup current call
								//IF INCALLACTIVITY IS THERE, USE IT
								if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
									LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
										public void run() {
											LifeCycleHelper.getInstance().getInCallActivity().hangupPhoneCall();
										}
									});
								} else {
									SIPHelper.getInstance().hangupActivePhoneCall();
								}
							}
						}
                    } catch (IOException e) {
                        // Any read error, including the one raised when release closes the socket,
                        // ends the thread.
                        break;
                    }
                }
            }
        }.start();

    }

    public void release(){
        isRunning = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {}
        socket = null;
    }
}
