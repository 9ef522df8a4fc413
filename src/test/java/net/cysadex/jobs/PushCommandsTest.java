package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import net.cysadex.android.services.FCMIDListenerService;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** L: the push commands on the main screen: a new token, an unknown command, a timeline sync, a peer's new picture. */
@RunWith(RobolectricTestRunner.class)
public class PushCommandsTest {

    @Test
    public void pushCommands() throws Exception {
        AppRun run = new AppRun();
        ChatSteps.home(run);
        Robolectric.setupService(FCMIDListenerService.class).onNewToken("token-2");
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/device?id=a1b2c3d4e5f60718_T").contains("cloudId=token-2")));

        AppRun.control("/push/message?from=" + ChatSteps.BOB + "&box=c1001&text=Ping");
        ChatSteps.push("bogus c1001 whatever");
        ChatSteps.push("sync timelinefeeds");
        assertTrue(ChatSteps.waitText(ChatSteps.main, "0 minutes ago", 10000));

        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ChatSteps.controlPost("/push/setpic?number=" + ChatSteps.BOB + "&ext=png", png.toByteArray());
        ChatSteps.push("user pic " + ChatSteps.BOB);
        File picture = new File(AppRun.app().getFilesDir(), "users/" + ChatSteps.BOB + ".png");
        assertTrue(AppRun.waitFor(10000, () -> picture.length() == png.size()));
    }
}
