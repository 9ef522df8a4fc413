/*
 * Registers a fake camera app, picks it from the profile's photo dialog, writes a 1024x768 JPEG
 * where the capture intent asked, and returns RESULT_OK. It then checks that the stored user.jpg
 * decodes 256 pixels wide. It polls the server's control endpoint until it reports a jpg upload
 * whose size equals that file's length.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A camera photo taken from the profile is resized, kept as the user's picture and sent to the push server. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {

    @Test
    public void cameraPhotoBecomesTheUploadedPicture() throws Exception {
        AppRun run = new AppRun();
        Activity profile = AccountSteps.openProfile(run);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Robolectric's package manager resolves no activities unless told to, so this entry lets
        // ACTION_IMAGE_CAPTURE resolve to a camera app.
        shadowOf(profile.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        run.tap("contactPhoto");
        // The option view is looked up by resource name in the app's package, because the test has
        // no direct reference to its id.
        ShadowDialog.getLatestDialog().findViewById(profile.getResources().getIdentifier("photo_app", "id", profile.getPackageName())).performClick();
        AppRun.idle();
        run.answerPermissions(null);

        // The camera app writes a 1024x768 photo where the app asked it to.
        Intent shot = shadowOf(profile).getNextStartedActivityForResult().intent;
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the last path segment of EXTRA_OUTPUT is kept and rebuilt under the app's external
        // Pictures dir, so the app's output URI must point at a file there.
        File photo = new File(profile.getExternalFilesDir("Pictures"), output.getLastPathSegment());
        OutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result intent is null, so the app has to read the photo from the file it named in
        // EXTRA_OUTPUT.
        shadowOf(profile).receiveResult(shot, Activity.RESULT_OK, null);
        AppRun.idle();

        File mine = new File(profile.getFilesDir(), "user.jpg");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mine.getPath(), bounds);
        // inJustDecodeBounds reads the size without loading pixels. A 256 width from a 1024-wide
        // photo is a scale of one quarter.
        assertEquals(256, bounds.outWidth);
        // The upload runs in the background, so the endpoint is polled for up to 10000 ms until
        // its answer starts with "jpg ".
        assertTrue(AppRun.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.control("/push/pic?number=15145550101").startsWith("jpg ");
            }
        }));
        // The reported size must equal user.jpg's length, so the server holds the resized file and
        // not the 1024x768 photo.
        assertEquals("jpg " + mine.length(), AppRun.control("/push/pic?number=15145550101"));
    }
}
