package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import net.cysadex.android.services.FCMIDListenerService;
import net.cysadex.android.softphone.TimeLineActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * L: the push commands on the main screen: a new token, an unknown command (ignored), a peer's new picture
 * (user pic, contacts pic, contacts props), a conversation hidden on another device (conversations props).
 */
@RunWith(RobolectricTestRunner.class)
public class PushCommandsTest {

    @Test
    public void pushCommands() throws Exception {
        AppRun run = new AppRun();
        AppRun.control("/reset");
        setBobsPicture(40);
        ChatSteps.main = run.home(AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        // The timeline's first fetch gets the picture Bob had before Alice logged in; later ones come from the pushes.
        ListView timeline = MainSteps.page(ChatSteps.main, TimeLineActivity.class).getListView();
        assertTrue(AppRun.waitFor(10000, () -> bobsAvatarWidth(timeline) == 40));
        Robolectric.setupService(FCMIDListenerService.class).onNewToken("token-2");
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/device?id=a1b2c3d4e5f60718_T").contains("cloudId=token-2")));

        ChatSteps.push("bogus c1001 whatever");
        byte[] png = setBobsPicture(50);
        ChatSteps.push("user pic " + ChatSteps.BOB);
        File picture = new File(AppRun.app().getFilesDir(), "users/" + ChatSteps.BOB + ".png");
        assertTrue(AppRun.waitFor(10000, () -> picture.length() == png.length));

        setBobsPicture(60);
        ChatSteps.push("contacts pic " + ChatSteps.BOB);
        assertTrue(AppRun.waitFor(10000, () -> bobsAvatarWidth(timeline) == 60));
        setBobsPicture(70);
        ChatSteps.push("contacts props " + ChatSteps.BOB);
        assertTrue(AppRun.waitFor(10000, () -> bobsAvatarWidth(timeline) == 70));

        AppRun.control("/push/hide?box=c1001&number=15145550101");
        ChatSteps.push("conversations props");
        assertTrue(MainSteps.waitForNoRow(timeline, "Bob Tremblay"));
    }

    /** Bob puts a square picture of that size on the server; its PNG bytes. */
    private static byte[] setBobsPicture(int size) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
        ChatSteps.controlPost("/push/setpic?number=" + ChatSteps.BOB + "&ext=png", png.toByteArray());
        return png.toByteArray();
    }

    /** The width of the picture Bob's timeline row shows, or 0 when it shows none. */
    private static int bobsAvatarWidth(ListView timeline) {
        View row = MainSteps.row(timeline, "Bob Tremblay");
        ImageView photo = row == null ? null : (ImageView) MainSteps.find(row, "contactPhoto");
        return photo != null && photo.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() : 0;
    }
}
