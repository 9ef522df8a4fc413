/*
 * Opens the forgot-password popup after typing a username, then follows its support link and
 * closes it. The popup is a window added directly through the window manager, not a Dialog. It is
 * therefore found through Robolectric's shadow of the window manager. The typed username comes
 * back in the stats sent to the push server.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import net.cysadex.start.AppRun;

/** The forgot-password popup; its support link calls support, and closing it tells the push server's stats. */
@RunWith(RobolectricTestRunner.class)
public class LoginForgotPasswordTest {

    @Test
    public void supportLinkCallsSupport() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.start(run, null, null);
        run.type("login_usertxt", AppRun.RESIDENTIAL);
        run.tap("login_forgotpassword");
        // The popup never shows up in ShadowDialog, so its view is taken from the window manager's
        // list of added views.
        ShadowWindowManagerImpl windows = Shadow.extract(run.current.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The window added last is taken to be the popup.
        View popup = views.get(views.size() - 1);
        TextView desc = (TextView) popup.findViewById(run.current.getResources().getIdentifier("desc1", "id", run.current.getPackageName()));
        Spanned text = (Spanned) desc.getText();
        // The link is a ClickableSpan inside desc1's text. Its first span is clicked directly,
        // because a TextView click does not reach spans here.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(desc);
        // The support link must start a tel: activity, which the shadow application records.
        Intent call = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals("tel:18005550100", call.getDataString());

        popup.findViewById(run.current.getResources().getIdentifier("migrateButton", "id", run.current.getPackageName())).performClick();
        // Closing removes exactly one window, which is the popup.
        assertEquals(views.size() - 1, windows.getViews().size());
        // The stats request is asynchronous. It must carry the username typed earlier.
        assertTrue(AppRun.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                return LoginSteps.pushDevice().contains("stats=forgotpassword calledsupport " + AppRun.RESIDENTIAL);
            }
        }));
    }
}
