package net.cysadex.android.helpers;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Pictures of the user and of the people they talk to, carried over the push server.
 * The user's own picture is files/user.<ext> (written by ProfileActivity) and is sent with
 * "user setpic D V <my number> <ext>" (reply OK, then the raw bytes). Other people's pictures are
 * files/users/<number>.<ext>, fetched with "user getpic D V <number>" (reply "<name>.<ext>|<size>",
 * an empty line and the bytes; no file when the person has none): once per session for a number
 * that has no file yet, and again when a "user pic|props" or "contacts pic|props" push names it.
 * Numbers are keyed in the push server's clean form ("15145550101", "5000,201"); anything else,
 * such as a name, has no picture. Decoded pictures stay in memory until cleared.
 */
public class UserHelper {
    private static final String MY_PICTURE_NAME = "user";
    private static final String PICTURES_DIRECTORY = "users";
    /**
     * Pictures are decoded down to about this many pixels a side.
     */
    private static final int SMALL_PICTURE_SIZE = 256;

    private static UserHelper mInstance;
    private static final Map<String, Drawable> mMapPictureByNumber = new ConcurrentHashMap<String, Drawable>();
    private final Set<String> mRequestedNumbers = Collections.synchronizedSet(new HashSet<String>());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private UserHelper() { }

    public static synchronized UserHelper getInstance() {
        if (mInstance == null) mInstance = new UserHelper();
        return mInstance;
    }

    /**
     * For another user's login: pending transfers are dropped and every number may be asked again.
     */
    public static synchronized void resetInstance() {
        if (mInstance != null) mInstance.mExecutor.shutdownNow();
        mInstance = null;
    }

    public static void clearCachedPicture() {
        mMapPictureByNumber.clear();
    }

    public void clearCachedPicture(String number) {
        String key = getKey(number);
        if (key != null) mMapPictureByNumber.remove(key);
    }

    /**
     * @return the user's own picture file, or null when there is none
     */
    public File getMyLocalPic(Context context) {
        return findPicture(context.getFilesDir(), MY_PICTURE_NAME);
    }

    public Drawable getMyPictureDrawable(Context context) {
        return getDrawable(getKey(RESTFulHelper.getInstance().getMyPhoneNumber()), getMyLocalPic(context), context);
    }

    /**
     * @return the picture of this number (the user's own for their number), or null when none is
     * known yet
     */
    public Drawable getSmallPictureDrawable(String number, Context context) {
        String key = getKey(number);
        if (key == null) return null;
        return getDrawable(key, getPictureFile(key, context), context);
    }

    public Uri getPictureUri(String number, Context context) {
        String key = getKey(number);
        if (key == null) return null;
        File file = getPictureFile(key, context);
        return (file == null) ? null : Uri.fromFile(file);
    }

    /**
     * Sends the user's new picture in the background.
     */
    public void uploadPicture(final String path) {
        final String command = "user setpic " + PhoneHelper.getInstance().getDeviceId() + " "
                + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                + RESTFulHelper.getInstance().getMyPhoneNumber() + " " + path.substring(path.lastIndexOf('.') + 1);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PushAppHelper.getInstance().uploadNewFile(command, path);
            }
        });
    }

    /**
     * The picture or properties of this number changed on the server: fetch its picture again.
     * Runs on the caller's thread (a background task).
     */
    public void manageUsersProperties(String number) {
        String key = getKey(number);
        if (key != null) {
            mRequestedNumbers.add(key);
            fetchPicture(key);
        }
    }

    /**
     * Fetches the user's own picture again.
     * @return true when the user has a picture now
     */
    public boolean manageUsersProperties() {
        String myNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
        if (getKey(myNumber) == null) return false;
        manageUsersProperties(myNumber);
        return getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()) != null;
    }

    private static String getKey(String number) {
        if (number == null) return null;
        String key = ChatHelper.getInstance().getCleanNumber(number);
        return key.matches("[0-9]+(,[0-9]+)?") ? key : null;
    }

    private static boolean isMine(String key) {
        return key.equals(getKey(RESTFulHelper.getInstance().getMyPhoneNumber()));
    }

    private Drawable getDrawable(String key, File file, Context context) {
        if (key != null && mMapPictureByNumber.containsKey(key)) return mMapPictureByNumber.get(key);
        if (file == null) return null;
        Bitmap bitmap = decodeSmall(file);
        if (bitmap == null) return null;
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        if (key != null) mMapPictureByNumber.put(key, drawable);
        return drawable;
    }

    /**
     * @return the picture file of this number, or null; a number without one is asked for in the
     * background, once per session
     */
    private File getPictureFile(final String key, Context context) {
        if (isMine(key)) return getMyLocalPic(context);
        File file = findPicture(new File(context.getFilesDir(), PICTURES_DIRECTORY), key);
        if (file == null && mRequestedNumbers.add(key)) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    fetchPicture(key);
                }
            });
        }
        return file;
    }

    /**
     * Downloads the picture of this number into a temporary folder and, when one came, puts it in
     * place of the old one, forgets the decoded copy and refreshes the main screen.
     */
    private void fetchPicture(String key) {
        Context context = LifeCycleHelper.getInstance().getAppContext();
        boolean mine = isMine(key);
        File folder = mine ? context.getFilesDir() : new File(context.getFilesDir(), PICTURES_DIRECTORY);
        String name = mine ? MY_PICTURE_NAME : key;
        File tmpFolder = new File(context.getCacheDir(), "picture_" + key + "_" + Thread.currentThread().getId());
        FileUtils.deleteQuietly(tmpFolder);
        PushAppHelper.getInstance().downloadFile("user getpic " + PhoneHelper.getInstance().getDeviceId() + " "
                + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + key, tmpFolder, name);
        File picture = findPicture(tmpFolder, name);
        if (picture != null) {
            folder.mkdirs();
            File old = findPicture(folder, name);
            if (old != null) old.delete();
            picture.renameTo(new File(folder, picture.getName()));
            mMapPictureByNumber.remove(key);
            if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                    }
                });
            }
        }
        FileUtils.deleteQuietly(tmpFolder);
    }

    /**
     * @return the first file of folder named name.<ext>, or null
     */
    private static File findPicture(File folder, final String name) {
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(name + ".");
            }
        });
        return (files == null || files.length == 0) ? null : files[0];
    }

    private static Bitmap decodeSmall(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= SMALL_PICTURE_SIZE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
