package net.cysadex.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        new AppRun().home(user, password, null, true);
    }
}
