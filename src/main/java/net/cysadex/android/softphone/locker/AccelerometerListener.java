/*
 * Turns accelerometer readings into upright or flat reports for an OrientationListener. Each
 * reading goes through onSensorChanged to setOrientation, which remembers it as pending and
 * schedules mReportRunnable on the main-thread handler. Only that runnable updates mOrientation
 * and calls the listener. enable(true) must be called before any readings arrive.
 */
package net.cysadex.android.softphone.locker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells whether the phone is held upright (against the ear) or lies flat, from the accelerometer.
 * A new orientation is reported only once it has lasted a little while (100 ms for upright,
 * 500 ms for flat), so a shaking hand doesn't flip the proximity lock on and off.
 */
public class AccelerometerListener implements SensorEventListener {

    private static final int ORIENTATION_UNKNOWN = 0;
    private static final int ORIENTATION_VERTICAL = 1;
    private static final int ORIENTATION_HORIZONTAL = 2;
    private static final int VERTICAL_DEBOUNCE = 100;
    private static final int HORIZONTAL_DEBOUNCE = 500;
    /**
     * Tilt from lying flat, in degrees, above which the phone counts as upright.
     */
    private static final double VERTICAL_ANGLE = 50.0;

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final OrientationListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * mOrientation is the last orientation reported to the listener; mPendingOrientation is the
     * latest reading, still waiting out its delay.
     */
    private int mOrientation = ORIENTATION_UNKNOWN;
    private int mPendingOrientation = ORIENTATION_UNKNOWN;

    private final Runnable mReportRunnable = new Runnable() {
        @Override
        public void run() {
            mOrientation = mPendingOrientation;
            mListener.orientationChanged(mOrientation);
        }
    };

    public interface OrientationListener {
        void orientationChanged(int orientation);
    }

    public AccelerometerListener(Context context, OrientationListener listener) {
        mListener = listener;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service or no accelerometer, mSensor stays null and enable does nothing.
        mSensor = (mSensorManager != null) ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    }

    public void enable(boolean enable) {
        if (mSensor == null) {
            return;
        }
        if (enable) {
            // Resetting both to unknown makes the first reading schedule a report, even if it
            // matches the orientation from before.
            mOrientation = ORIENTATION_UNKNOWN;
            mPendingOrientation = ORIENTATION_UNKNOWN;
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            mSensorManager.unregisterListener(this);
            // Dropping the scheduled report keeps the listener from hearing anything after
            // disabling.
            mHandler.removeCallbacks(mReportRunnable);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // An all-zero vector has no direction and would count as flat, so it is skipped.
        if (x == 0 && y == 0 && z == 0) {
            return;
        }
        // Angle between gravity and the screen's normal: x=0, y=9.8, z=0 gives 90° (upright); x=0,
        // y=5, z=8.5 gives about 30° (flat).
        double tilt = Math.toDegrees(Math.atan2(Math.sqrt(x * x + y * y), Math.abs(z)));
        setOrientation(tilt > VERTICAL_ANGLE ? ORIENTATION_VERTICAL : ORIENTATION_HORIZONTAL);
    }

    private void setOrientation(int orientation) {
        if (orientation == mPendingOrientation) {
            return;
        }
        mPendingOrientation = orientation;
        mHandler.removeCallbacks(mReportRunnable);
        // When the reading returns to the reported orientation before the delay ends, the
        // cancelled report is not posted again, so nothing is reported.
        if (orientation != mOrientation) {
            mHandler.postDelayed(mReportRunnable, orientation == ORIENTATION_VERTICAL ? VERTICAL_DEBOUNCE : HORIZONTAL_DEBOUNCE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
