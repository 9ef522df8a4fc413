/*
 * QuickContactBadge drawn as a circle: the view is clipped to the largest circle centred in its
 * bounds, and the base class's overlay drawable is cleared by reflection at construction.
 */
package net.cysadex.android.softphone.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

import java.lang.reflect.Field;

public class RoundedQuickContactBadge extends QuickContactBadge {

    Path clipPath;


    public RoundedQuickContactBadge(Context context) {
        super(context);
        init();
    }

    public RoundedQuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Sets the private mOverlay field of QuickContactBadge to null; if the field cannot be found
     * or set, the exception is ignored and the default overlay stays.
     */
    private void init() {
        try {
            Field field = QuickContactBadge.class.getDeclaredField("mOverlay");
            field.setAccessible(true);
            field.set(this, null);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath = new Path();
        // The radius is half the smaller side, e.g. 100x60 gives centre (50, 30) and radius 30;
        // integer division drops odd remainders.
        clipPath.addCircle(w / 2, h / 2, (w < h ? w / 2 : h / 2), Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clips before super.onDraw so everything the badge draws is masked to the circle built in
        // onSizeChanged.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

}
