package net.cysadex.start;

import android.app.Activity;
import android.app.Dialog;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): starts the app through its launcher in its host, Robolectric, and
 * follows the screens a new user meets, printing each one. Run by
 * mvn -q test -Dtest=StartApp -Dstart.user=NUMBER -Dstart.password=PASSWORD
 * after bash stubs/start.sh; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String user = System.getProperty("start.user", AppRun.RESIDENTIAL);
        String password = System.getProperty("start.password", AppRun.RESIDENTIAL_PASSWORD);
        AppRun run = new AppRun();
        Activity screen = run.launch();
        for (int step = 0; screen != null && step < 10; step++) {
            print(screen);
            String name = screen.getClass().getSimpleName();
            if (name.equals("OnboardingActivity")) {
                ViewPager pager = (ViewPager) run.view("viewpager");
                for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                    pager.setCurrentItem(page, false);
                    AppRun.idle();
                }
                swipePastLastPage(pager);
            } else if (name.equals("WelcomeActivity")) {
                run.tap("welcome_continue");
                Dialog terms = ShadowDialog.getLatestDialog();
                System.out.println("  dialog: " + AppRun.visibleTexts(terms.getWindow().getDecorView()));
                run.tapInDialog("accept");
            } else if (name.equals("LoginActivity")) {
                System.out.println("  logging in as " + user);
                Activity next = run.login(user, password);
                if (next == null) {
                    System.out.println("  login refused: " + AppRun.lastToast());
                    return;
                }
                screen = next;
                continue;
            } else if (name.equals("OnboardingMain")) {
                run.tap("hub_skiptips");
            } else if (name.equals("NGMainTabActivity")) {
                return;
            }
            screen = run.next(20000);
        }
    }

    /** A user's swipe on the last page, as ViewPager's fake drag plays it. */
    private static void swipePastLastPage(ViewPager pager) {
        for (int i = 0; i < 2; i++) {
            pager.beginFakeDrag();
            pager.fakeDragBy(-40);
            pager.endFakeDrag();
            AppRun.idle();
        }
    }

    private static void print(Activity screen) {
        System.out.println("screen: " + screen.getClass().getName() + "  title: " + screen.getTitle());
        System.out.println("  shows: " + AppRun.visibleTexts(screen.getWindow().getDecorView()));
    }
}
