package net.cysadex.android.softphone.locker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Full-screen overlay that swallows every touch during a call, for devices whose proximity sensor
 * can't turn the screen off. It is shown by the proximity manager (at once or after a delay) and
 * hidden by it, or by the user sliding a finger across a third of its width; the slide is then
 * reported to the activity when it implements IOnLeftRightChoice.
 */
public class ScreenLocker extends FrameLayout {

    private Activity mActivity;
    private float mDownX;

    private final Runnable mLockRunnable = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    public ScreenLocker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(230, 0, 0, 0));
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void hide() {
        removeCallbacks(mLockRunnable);
        setVisibility(GONE);
    }

    /**
     * Shows the overlay after delayMs, unless hide or another delayedLock comes first.
     */
    public void delayedLock(int delayMs) {
        removeCallbacks(mLockRunnable);
        postDelayed(mLockRunnable, delayMs);
    }

    /**
     * Called when proximity tracking stops: no lock stays pending or shown.
     */
    public void tearDown() {
        hide();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float distance = event.getX() - mDownX;
            if (Math.abs(distance) > getWidth() / 3f) {
                hide();
                if (mActivity instanceof IOnLeftRightChoice) {
                    ((IOnLeftRightChoice) mActivity).onLeftRightChoice(distance < 0 ? IOnLeftRightChoice.LEFT_HANDLE : IOnLeftRightChoice.RIGHT_HANDLE);
                }
            }
        }
        return true;
    }
}
