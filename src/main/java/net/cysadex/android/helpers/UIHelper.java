/*
 * Shows a panel asking the user to acknowledge bad call quality, added straight to the
 * WindowManager instead of to an activity layout. Both buttons report a device stat, remove the
 * panel and set DISPLAY_BAD_CONNECTION to false; learn more also opens a support page in a
 * browser. Any exception while building or adding the panel is printed, and nothing is shown.
 */
package net.cysadex.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import net.cysadex.triplet.R;

public class UIHelper {

    /**
     * The context is captured by both click listeners, which use it to fetch the window manager
     * again and, for learn more, to start the browser activity.
     */
    public static void displayBadCallQualityPopup(final Context context) {

        try {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // With a null root, the layout's own root size attributes are not applied, so the
            // panel's size comes from the window parameters below.
            final View popupView = inflater.inflate(R.layout.popup_bad_callquality, null);
            final TextView tvGotIt = popupView.findViewById(R.id.got_it);
            tvGotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "trainingwheelpopup devicetransfer gotit");
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeView(popupView);
                    // Stored through PreferenceHelper, which commits it at once to the default
                    // shared preferences.
                    PreferenceHelper.getInstance().setPref("DISPLAY_BAD_CONNECTION", false);
                }
            });

            final TextView tvLearnMore =  popupView.findViewById(R.id.learn_more);
            tvLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "trainingwheelpopup devicetransfer learnmore");
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeView(popupView);
                    PreferenceHelper.getInstance().setPref("DISPLAY_BAD_CONNECTION", false);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/hc/en-ca/articles/call-transfer"));
                    // Removing the panel and storing the flag happen before the browser starts, so
                    // a failed launch still leaves the popup dismissed.
                    context.startActivity(browserIntent);
                }
            });

            // Content-sized application panel, with no flags beyond those added below and a
            // translucent pixel format so the layout can use transparency.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    0,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.CENTER;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // Used together with FLAG_DIM_BEHIND, this dims everything behind the panel by half.
            params.dimAmount = 0.5f;

            wm.addView(popupView, params);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
