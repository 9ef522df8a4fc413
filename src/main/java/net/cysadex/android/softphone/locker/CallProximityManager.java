/*
 * Turns the screen off or covers it during calls when the phone is held to the ear, choosing
 * between three strategies. At construction it tries the platform's proximity screen-off wake lock
 * through reflection. Without that lock, it listens to the proximity sensor and shows or hides the
 * ScreenLocker overlay; with neither and on a non-tablet, a timed overlay lock is used.
 * AccelerometerListener reports orientation to orientationChanged, which, together with the
 * ProximityDirector, decides whether to acquire or release. Start, stop, acquire, release and mode
 * updates are synchronized on the instance.
 */
package net.cysadex.android.softphone.locker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.cysadex.android.helpers.LifeCycleHelper;

public class CallProximityManager implements SensorEventListener, AccelerometerListener.OrientationListener {

    /**
     * Delay before the timed overlay locks after acquire: 10000 ms when Build.PRODUCT is
     * "google_sdk", 500 ms otherwise.
     */
    private static final int SCREEN_LOCKER_ACQUIRE_DELAY = ("google_sdk".equals(android.os.Build.PRODUCT)) ? 10000 : 500;
    private static final String THIS_FILE = "CallProximityManager";
    /**
     * Threshold for proximity sensor considered near when expressed in cm
     */
    private static final float PROXIMITY_THRESHOLD = 5.0f;
    /**
     * Cached reflective handle to the wake lock's release(int), shared by all instances and looked
     * up only while still null.
     */
    private static Method powerLockReleaseIntMethod = null;
    private final ScreenLocker mScreenLocker;
    private Context mContext;
    private int mOrientation;
    // Manager getted system service
    private SensorManager sensorManager;
    private PowerManager powerManager;
    private Sensor proximitySensor;
    private AccelerometerListener accelerometerManager;
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Null until shouldUseTimeoutOverlay first runs, then holds its cached answer.
     */
    private Boolean useTimeoutOverlay = null;

    // Tunable parameters : Store whether screen is invert or not
    private boolean invertProximitySensor = false;
    /**
     * True while this object is registered as the proximity sensor listener; guards against double
     * registration and unregistration.
     */
    private boolean proximitySensorTracked = false;
    /**
     * Makes onSensorChanged ignore the first event after each registration.
     */
    private boolean isFirstRun = true;
    private ProximityDirector mDirector = null;
    private boolean accelerometerEnabled = false;
    /**
     * Flag passed to release(int) when the device is horizontal; 0 is passed otherwise.
     */
    private int WAIT_FOR_PROXIMITY_NEGATIVE = 1;
    /**
     * Tracks whether acquire holds the wake lock so that acquire and release each act only once
     * per hold.
     */
    private boolean isProximityWakeHeld = false;

    public CallProximityManager(Context context, ProximityDirector director, ScreenLocker screenLocker) {
        mContext = context;
        mDirector = director;
        mScreenLocker = screenLocker;

        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        accelerometerManager = new AccelerometerListener(context, this);

        /* Native way on api 17 */
        if (powerManager != null) {
            try {
                // Reads the PROXIMITY_SCREEN_OFF_WAKE_LOCK level and asks isWakeLockLevelSupported
                // about it, both by reflection; any failure is caught and leaves proximityWakeLock
                // null.
                Field f = PowerManager.class
                        .getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                int proximityScreenOffWakeLock = (Integer) f.get(null);
                // This is normally not an API to use if the flag is not supported...
                Method m = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", Integer.TYPE);
                boolean supported = (Boolean) m.invoke(powerManager, proximityScreenOffWakeLock);
                System.out.println("TestProxySensor Use 4.2 detection way for proximity sensor detection. Result is " + supported);

                if (supported) {
                    System.out.println("TestProxySensor We can use native screen locker !!");

                    proximityWakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock,
                            "com.csipsimple.CallProximity");
                    proximityWakeLock.setReferenceCounted(false);
                }
            } catch (Exception e) {
                System.out.println("TestProxySensor Impossible to get power manager supported wake lock flags ");
            }

            if (powerLockReleaseIntMethod == null) {
                try {
                    // When no wake lock was created, this call throws and is caught, so the cache
                    // stays null and a later instance tries again.
                    powerLockReleaseIntMethod = proximityWakeLock.getClass().getDeclaredMethod("release", Integer.TYPE);
                } catch (Exception e) {
                    System.out.println("TestProxySensor Impossible to get power manager release with it");
                }
            }
        }

        // The sensor is used only when the native wake lock is unavailable; if the device also has
        // no proximity sensor, proximitySensor stays null and shouldUseTimeoutOverlay may choose
        // the timed overlay.
        if (proximityWakeLock == null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            invertProximitySensor = false;
        }

    }

    /**
     * Start proximity track
     * <p>
     * Registers the proximity sensor listener if there is a sensor, and
     * enables the accelerometer listener.
     */
    public synchronized void startTracking() {


        if (proximitySensor != null) {
            if (!proximitySensorTracked) {
                // Reset so the first reading after registering is skipped.
                isFirstRun = true;
                System.out
                        .println("TestProxySensor Register sensor");
                sensorManager.registerListener(this, proximitySensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
                proximitySensorTracked = true;
            }
        }
        if (!accelerometerEnabled) {
            accelerometerManager.enable(true);
            accelerometerEnabled = true;
        }
    }

    public synchronized void stopTracking() {
        if (proximitySensor != null) {
            if (proximitySensorTracked) {
                proximitySensorTracked = false;
                sensorManager.unregisterListener(this);
                System.out
                        .println("TestProxySensor Unregister to sensor is done !!!");
            }

        }
        if (accelerometerEnabled) {
            accelerometerManager.enable(false);
            accelerometerEnabled = false;
        }

        // The locker is torn down on every stop, whichever strategy was in use.
        mScreenLocker.tearDown();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.hardware.SensorEventListener#onSensorChanged(android.hardware
     * .SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are acted on only while tracked and after the first one; the first event merely
        // clears isFirstRun.
        if (proximitySensorTracked && !isFirstRun) {
            final float distance = event.values[0];
            // Near means 0 <= distance < 5 cm and below the sensor's maximum range; e.g. a sensor
            // with range 5 that reports 0 when close and 5 when far reads near, then far, while
            // one with range 1 reporting 1 reads far even though 1 < 5.
            boolean state = (distance >= 0.0
                    && distance < PROXIMITY_THRESHOLD && distance < event.sensor
                    .getMaximumRange());

            if (invertProximitySensor) {
                state = !state;
            }

            System.out.println("TestProxySensor Distance is now " + distance);

            boolean shouldActivate = mDirector != null && mDirector.shouldActivateProximity();
            // The overlay is shown only when the director wants proximity and the reading is near;
            // any other case hides it and reports tracking off.
            if (shouldActivate && state) {
                mScreenLocker.show();
                if (mDirector != null) {
                    mDirector.onProximityTrackingChanged(true);
                }
            } else {
                mScreenLocker.hide();
                if (mDirector != null) {
                    mDirector.onProximityTrackingChanged(false);
                }
            }
        }
        if (isFirstRun) {
            isFirstRun = false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.hardware.SensorEventListener#onAccuracyChanged(android.hardware
     * .Sensor, int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nop
    }

    /**
     * Releases the wake lock only if held, preferring release(int) with the flag through
     * reflection and falling back to release() when that method is missing or throws; the held
     * flag is cleared either way.
     */
    public synchronized void release(int flag) {
        if (proximityWakeLock != null) {
            if (isProximityWakeHeld) {
                boolean wakeLockReleased = false;
                if (powerLockReleaseIntMethod != null) {
                    try {
                        powerLockReleaseIntMethod.invoke(proximityWakeLock, flag);
                        wakeLockReleased = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!wakeLockReleased) {
                    proximityWakeLock.release();
                }
                isProximityWakeHeld = false;
            }
        }
        // Hides the overlay here only in timed-overlay mode; in sensor mode onSensorChanged drives
        // it.
        if (shouldUseTimeoutOverlay()) {
            mScreenLocker.hide();
        }
        if (mDirector != null) {
            mDirector.onProximityTrackingChanged(false);
        }
    }

    /**
     * Acquires the wake lock only if not already held, arms the timed overlay after
     * SCREEN_LOCKER_ACQUIRE_DELAY in that mode, and always reports tracking on to the director.
     */
    public synchronized void acquire() {
        if (proximityWakeLock != null) {
            if (!isProximityWakeHeld) {
                proximityWakeLock.acquire();
                isProximityWakeHeld = true;
            }
        }
        if (shouldUseTimeoutOverlay()) {
            mScreenLocker.delayedLock(SCREEN_LOCKER_ACQUIRE_DELAY);
        }
        if (mDirector != null) {
            mDirector.onProximityTrackingChanged(true);
        }
    }

    public synchronized void updateProximitySensorMode() {
        // Orientation 2 counts as horizontal; e.g. vertical with the director active calls
        // acquire, horizontal calls release(1), and vertical with the director inactive calls
        // release(0).
        boolean horizontal = (mOrientation == 2);
        boolean activateProximity = (mDirector != null && mDirector.shouldActivateProximity());
        System.out.println("TestProxySensor Horizontal : " + horizontal + " and activate for calls " + activateProximity);
        if (activateProximity && !horizontal) {
            acquire();
        } else {
            release((horizontal) ? WAIT_FOR_PROXIMITY_NEGATIVE : 0);
        }
    }

    private boolean shouldUseTimeoutOverlay() {
        if (useTimeoutOverlay == null) {
            // Timed overlay only when neither the wake lock nor the sensor is available and the
            // device is not a tablet; computed once, since both fields are set only in the
            // constructor.
            useTimeoutOverlay = (proximitySensor == null && proximityWakeLock == null && !LifeCycleHelper.isTablet(mContext));
        }
        return useTimeoutOverlay;
    }

    /**
     * Update timers
     */
    public void restartTimer() {
        if (shouldUseTimeoutOverlay()) {
            // Restarts the overlay countdown at 10000 ms, longer than the 500 ms used on acquire,
            // and only in timed-overlay mode.
            mScreenLocker.delayedLock(10000);
        }
    }

    /**
     * Called by AccelerometerListener; stores the orientation and re-evaluates acquire versus
     * release.
     */
    @Override
    public void orientationChanged(int orientation) {
        mOrientation = orientation;
        updateProximitySensorMode();
    }

    /**
     * Lets the caller decide whether proximity handling is wanted and be told when tracking turns
     * on or off.
     */
    public interface ProximityDirector {
        public boolean shouldActivateProximity();

        public void onProximityTrackingChanged(boolean isTracking);
    }

}
