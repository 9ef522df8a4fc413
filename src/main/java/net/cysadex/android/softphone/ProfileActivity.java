/*
 * Shows the signed-in user's profile: an avatar (photo, or initials when there is no photo), the
 * display name, the formatted phone number and a list of OPN entries that always ends with one
 * blank entry unless a blank or incomplete one already exists. Tapping the avatar while connected
 * opens ImagesSelectionDialog, which starts either a content picker or the camera app. Both return
 * through onActivityResult, which scales the image to at most 256 pixels a side, rotates it
 * upright, rewrites it as PNG and moves it to "user.<ext>" in the files directory. It then uploads
 * the picture and refreshes the main activity. The camera path needs createImageFile to set
 * mCurrentPhotoPath before the result arrives. When permission is missing it goes through request
 * code 1 and onRequestPermissionsResult before reaching capturePicture.
 */
package net.cysadex.android.softphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.UserHelper;
import net.cysadex.android.softphone.opn.OPNAdapter;
import net.cysadex.android.softphone.user.OPNUser;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;

import org.apache.commons.io.IOUtils;

public class ProfileActivity extends AppCompatActivity {

  /**
   * Request codes that onActivityResult uses to tell a picked file (42) from a camera capture
   * (43).
   */
  private static final int READ_REQUEST_CODE = 42;
  private static final int REQUEST_IMAGE_CAPTURE = 43;
  // Limit for the image dimension
  private static final int IMAGE_MAX_SIZE = 256;

  /**
   * The avatar view; it is also the tap target that opens the picture chooser.
   */
  protected CircleImageView mContactPhoto;
  protected TextView mContactExtension;
  protected CardView mContactCardView;
  protected ListView mOPNListView;
  protected OPNAdapter mOPNAdapter;

  /**
   * Image file produced by the current activity result; reset to null at the start of each result
   * and on any processing error, so non-null means a picture is ready to install and upload.
   */
  protected File mUserPicture;
  /**
   * The installed local picture; deleted and replaced by a new "user.<ext>" file each time a
   * picture is accepted.
   */
  protected File mCurrUserPicture;
  protected ImagesSelectionDialog mImagesSelectionDialog;
  /**
   * Absolute path of the file created for the camera to write into; read by the
   * REQUEST_IMAGE_CAPTURE branch of onActivityResult.
   */
  String mCurrentPhotoPath;

  @Override
  protected void onResume() {
    super.onResume();

    // Hides the soft keyboard for whichever view has focus on return, so the phone-number field
    // does not reopen it.
    final View v = this.getCurrentFocus();

    if (v != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Layouts and views are resolved by name through getID rather than through generated R fields,
    // except for the toolbar.
    this.setContentView(this.getID("layout", "profile"));

    ///////////////////////////
// Set title and back button //
///////////////////////////

    try
    {
      final Toolbar myToolbar = findViewById(R.id.my_toolbar);
      setSupportActionBar(myToolbar);
      myToolbar.setTitleTextColor(getResources().getColor(R.color.white));
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      Drawable backButton = getResources().getDrawable(R.drawable.ico_back_arrow_white);
      getSupportActionBar().setHomeAsUpIndicator(backButton);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    // Kept so a later upload can delete the old local file before installing the new one.
    this.mCurrUserPicture = UserHelper.getInstance().getMyLocalPic(this);
    this.mContactPhoto = findViewById(getID("id", "contactPhoto"));
    this.mContactPhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The chooser opens only while connected, because a chosen picture is uploaded at once.
        if (ConnectionHelper.getInstance().isConnected()) {
          mImagesSelectionDialog = new ImagesSelectionDialog(ProfileActivity.this);

          mImagesSelectionDialog.show();
        }
      }
    });
    this.mContactExtension = findViewById(getID("id", "contactExtension"));
    this.mContactCardView = findViewById(getID("id", "contact_cardView"));
    mContactPhoto.setBorderWidth(1);

    final Drawable drawable = UserHelper.getInstance().getMyPictureDrawable(this);
    String contactName = "";
    if (drawable != null)
    {
      mContactPhoto.setImageDrawable(drawable);
      mContactPhoto.setBorderColor(getColor(R.color.triplet_blue_icones));
      mContactPhoto.setBorderWidth(6);
      mContactExtension.setVisibility(View.GONE);
    }
    else
    {
      mContactCardView.setCardBackgroundColor(getColor(R.color.triplet_blue_icones));
      mContactPhoto.setBorderColor(getColor(R.color.triplet_blue_icones));
      try
      {
        // Initials come from the first character of the first two whitespace-separated words: "ana
        // maria silva" gives "AM" and "ana" gives "A". An empty or space-led name makes
        // initials[0] empty, so charAt throws. That is caught and leaves contactName as "", and
        // the badge shows blank.
        String[] initials = RESTFulHelper.getInstance().getDisplayName().split("\\s+");
        if (initials.length > 1)
        {
          contactName = String.valueOf(initials[0].charAt(0)) +
                  String.valueOf(initials[1].charAt(0));
        }
        else if (initials.length == 1)
        {
          contactName = String.valueOf(initials[0].charAt(0));
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      contactName = contactName.toUpperCase();
      mContactExtension.setText(contactName + "");
      mContactExtension.setVisibility(View.VISIBLE);
    }

    TextView nameText = findViewById(getID("id", "contact_name"));
    nameText.setText(RESTFulHelper.getInstance().getDisplayName());
    nameText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

    EditText myNumberText = findViewById(getID("id", "editTextMyNumber"));
    myNumberText.setText(RBBUtils.formatPhoneNumber(RESTFulHelper.getInstance().getMyPhoneNumber()));
    myNumberText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

// Criacao lista de OPNs do proprio usuario //
RESTFulHelper.getInstance().deserializeUnvalidatedOPNs();
this.mOPNListView = findViewById(getID("id", "listOPN"));
ArrayList<OPNUser> opnList = new ArrayList<>();
opnList.addAll(RESTFulHelper.getInstance().getMyOPNS());
opnList.addAll(RESTFulHelper.getInstance().getUnvalidatedOPNS());
// Set when any entry has a null or empty number; in that case no extra blank row is appended, so
// at most one new blank row is added here.
boolean hasTwoEmptyOPN = false;
for (OPNUser opn : opnList)
{
  if (opn.getOPNNumber() == null || opn.getOPNNumber().isEmpty())
  {
    hasTwoEmptyOPN = true;
  }
}
if (!hasTwoEmptyOPN)
{
  opnList.add(new OPNUser());
}
this.mOPNAdapter = new OPNAdapter(this, opnList);
// Auto-notify is disabled so refreshOPNs can clear and refill the adapter and then notify once.
mOPNAdapter.setNotifyOnChange(false);
mOPNListView.setAdapter(mOPNAdapter);
  }

  /**
   * Rebuilds the OPN list like onCreate but also treats numbers with too few digits as unfinished.
   * A number starting with "1" needs 11 digits, and any other needs 10; non-digit characters are
   * not counted. For example, "(555) 123-4567" has 14 characters, 4 non-digits and so 10 digits,
   * which makes it complete. "1555123456" starts with "1" and has 10 digits, so it counts as
   * unfinished and no blank row is added.
   */
  public void refreshOPNs()
  {
    ArrayList<OPNUser> opnList = new ArrayList<>();
    opnList.addAll(RESTFulHelper.getInstance().getMyOPNS());
    opnList.addAll(RESTFulHelper.getInstance().getUnvalidatedOPNS());
    boolean hasTwoEmptyOPN = false;
    for (OPNUser opn : opnList)
    {
      if (opn.getOPNNumber() == null || opn.getOPNNumber().isEmpty())
      {
        hasTwoEmptyOPN = true;
        continue;
      }
      char[] dnChars = opn.getOPNNumber().toCharArray();
      int nonNumbers = 0;
      for (char c : dnChars)
      {
        if (!Character.isDigit(Character.valueOf(c)))
        {
          nonNumbers++;
        }
      }
      if ((opn.getOPNNumber().startsWith("1") &&
              (opn.getOPNNumber().length() - nonNumbers) < 11) ||
              (opn.getOPNNumber().length() - nonNumbers) < 10)
      {
        hasTwoEmptyOPN = true;
      }
    }
    if (!hasTwoEmptyOPN)
    {
      opnList.add(new OPNUser());
    }
    // Clear and addAll do not notify because of setNotifyOnChange(false); the explicit call
    // redraws the list once.
    this.mOPNAdapter.clear();
    this.mOPNAdapter.addAll(opnList);
    this.mOPNAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();

    // The toolbar's up arrow acts like the back button.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cleared first so that a cancelled or failed result skips the install-and-upload block below.
    mUserPicture = null;

    if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      if (data != null) {
        Uri uri = data.getData();
        try {
          // The MIME type supplies the temp file's extension, e.g. "image/png" gives
          // "tempUser.png". The name keeps that extension even after the content is rewritten as
          // PNG.
          String mimeType = getContentResolver().getType(uri);
          String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
          Uri fileUri = null;
          try {
            // The picked content is copied into a local file so it has a file URI that
            // getCorrectlyOrientedImage can read and, if needed, use for an EXIF lookup.
            mUserPicture = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + "tempUser." + extension);
            fileUri = Uri.fromFile(mUserPicture);
            FileOutputStream fos = new FileOutputStream(mUserPicture);
            InputStream inputStream = getContentResolver().openInputStream(uri);
            IOUtils.copy(inputStream, fos);
            fos.close();
            inputStream.close();
            if (fileUri != null) {
              Bitmap resizedBitmap = getCorrectlyOrientedImage(this, fileUri);

              ByteArrayOutputStream stream = new ByteArrayOutputStream();
              // PNG is lossless, so the quality argument 0 has no effect on the output.
              resizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
              byte[] byteArray = stream.toByteArray();
              stream.close();

              // Overwrites the copied original with the scaled, upright PNG bytes.
              FileOutputStream fileOutputStream = new FileOutputStream(mUserPicture);
              fileOutputStream.write(byteArray);
              fileOutputStream.flush();
              fileOutputStream.close();
            }

            // The preview is decoded from the rewritten file and shown at once; clearing the
            // initials text keeps it from drawing over the photo.
            InputStream previewStream = getContentResolver().openInputStream(fileUri);
            Drawable d = Drawable.createFromStream(previewStream, fileUri.toString());
            previewStream.close();
            mContactPhoto.setImageDrawable(d);
            mContactExtension.setText("");
          } catch (Exception ex) {
            ex.printStackTrace();
            mUserPicture = null;
          }

        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK)
    {
      // The camera wrote its photo to the path that createImageFile recorded before launching it.
      if (mCurrentPhotoPath != null)
      {
        Uri fileUri = null;
        mUserPicture = new File(mCurrentPhotoPath);
      try
      {
        fileUri = Uri.fromFile(mUserPicture);
        if (fileUri != null) {
          Bitmap resizedBitmap = getCorrectlyOrientedImage(this, fileUri);

          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          resizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
          byte[] byteArray = stream.toByteArray();
          stream.close();

          FileOutputStream fileOutputStream = new FileOutputStream(mUserPicture);
          fileOutputStream.write(byteArray);
          fileOutputStream.flush();
          fileOutputStream.close();
        }

        InputStream previewStream = getContentResolver().openInputStream(fileUri);
        Drawable d = Drawable.createFromStream(previewStream, fileUri.toString());
        previewStream.close();
        mContactPhoto.setImageDrawable(d);
        mContactExtension.setText("");
      } catch (Exception ex) {
        ex.printStackTrace();
        mUserPicture = null;
      }
      }
    }
    if (mUserPicture != null) {

      // The previous local picture is deleted before the new target name is built, because its
      // extension may differ.
      if (this.mCurrUserPicture != null) {
        this.mCurrUserPicture.delete();
      }
      // Target name keeps the source extension: "tempUser.jpeg" becomes "user.jpeg", and a camera
      // file "...jpg" becomes "user.jpg".
      this.mCurrUserPicture = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator +
          "user." + this.mUserPicture.getName().substring(this.mUserPicture.getName().lastIndexOf(".") + 1)
      );

      // Rename is attempted only when canRename judges both paths to be on the same volume.
      // Otherwise the bytes are copied and the source is deleted.
      if (this.canRename(this.mUserPicture, this.mCurrUserPicture)) {
        if (!this.mUserPicture.renameTo(this.mCurrUserPicture)) {
          Log.e(this.getLocalClassName(), "Error to move new app: " + this.mUserPicture +
              " > " + this.mCurrUserPicture);
        } else {
          System.currentTimeMillis();
        }
      } else {
        try {
          this.copy(this.mUserPicture, this.mCurrUserPicture);
          this.mUserPicture.delete();
        } catch (Exception e) {
          Log.e(this.getLocalClassName(), "Error to move new app: " + this.mUserPicture +
              " > " + this.mCurrUserPicture);
        }
      }
      // Uploads the installed file and drops the cached picture for this phone number, so the
      // drawable fetched next reflects the new image.
      UserHelper.getInstance().uploadPicture(this.mCurrUserPicture.getPath());
      UserHelper.getInstance().clearCachedPicture(RESTFulHelper.getInstance().getMyPhoneNumber());

      // Rebuilds the avatar exactly as onCreate does, falling back to initials if no drawable is
      // available.
      final Drawable drawable = UserHelper.getInstance().getMyPictureDrawable(this);
      String contactName = "";
      if (drawable != null)
      {
        mContactPhoto.setImageDrawable(drawable);
        mContactPhoto.setBorderColor(getColor(R.color.triplet_blue_icones));
        mContactPhoto.setBorderWidth(6);
        mContactExtension.setVisibility(View.GONE);
      }
      else
      {
        mContactCardView.setCardBackgroundColor(getColor(R.color.triplet_blue_icones));
        mContactPhoto.setBorderColor(getColor(R.color.triplet_blue_icones));
        try
        {
          String[] initials = RESTFulHelper.getInstance().getDisplayName().split("\\s+");
          if (initials.length > 1)
          {
            contactName = String.valueOf(initials[0].charAt(0)) +
                    String.valueOf(initials[1].charAt(0));
          }
          else if (initials.length == 1)
          {
            contactName = String.valueOf(initials[0].charAt(0));
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        contactName = contactName.toUpperCase();
        mContactExtension.setText(contactName + "");
        mContactExtension.setVisibility(View.VISIBLE);
      }
      // Atualizar foto
      LifeCycleHelper.getInstance().getMainActivity().refreshContactPicture();
      // The main activity is refreshed so its own copy of the user's picture matches.
      LifeCycleHelper.getInstance().getMainActivity().refreshApp();
    }
  }

  /**
   * Returns rotation in degrees. It first queries the MediaStore orientation column through the
   * content resolver. When that query yields no cursor, it reads the EXIF tag from the URI path
   * instead, mapping only the plain 90, 180 and 270 rotations and treating every other tag value
   * as 0. It returns -1 when EXIF reading fails or the cursor does not hold exactly one row.
   */
  public static int getOrientation(Context context, Uri photoUri) {
    Cursor cursor = context.getContentResolver().query(photoUri,
            new String[] {MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

    if (cursor == null) {
      try {
        ExifInterface exif = new ExifInterface(photoUri.getPath());
        int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return orientation == ExifInterface.ORIENTATION_NORMAL ? 0 :
                orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 :
                        orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 :
                                orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 :
                                        0;
      }
      catch (Exception ex) {
        ex.printStackTrace();
        return -1;
      }
    }

    if (cursor.getCount() != 1) {
      return -1;
    }

    cursor.moveToFirst();
    return cursor.getInt(0);
  }

  public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException
  {
    // First pass decodes bounds only, to learn the size without allocating pixels.
    InputStream is = context.getContentResolver().openInputStream(photoUri);
    BitmapFactory.Options dbo = new BitmapFactory.Options();
    dbo.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(is, null, dbo);
    is.close();

    int orientation = getOrientation(context, photoUri);
    int rotatedWidth, rotatedHeight;
    // For 90 or 270 degrees, width and height are swapped so the size check uses the upright
    // dimensions.
    if (orientation == 90 || orientation == 270) {
      rotatedWidth = dbo.outHeight;
      rotatedHeight = dbo.outWidth;
    } else {
      rotatedWidth = dbo.outWidth;
      rotatedHeight = dbo.outHeight;
    }

    Bitmap srcBitmap;
    is = context.getContentResolver().openInputStream(photoUri);
    if (rotatedWidth > IMAGE_MAX_SIZE || rotatedHeight > IMAGE_MAX_SIZE) {
      double sizeRatio = ((double) IMAGE_MAX_SIZE) / Math.max(rotatedHeight, rotatedWidth);

      // Decode a downsampled bitmap
      BitmapFactory.Options options = new BitmapFactory.Options();
      // inSampleSize is 2 raised to ceil(log2(max side / 256)), so the decoded bitmap is at most
      // 256 on its longer side. For 1000x3000, 3000/256 is about 11.7, log2 of that is about 3.55,
      // rounded up to 4, giving a sample size of 16 and a 62x187 bitmap.
      options.inSampleSize = (int) Math.pow(2.0, (int) Math.ceil(Math.log(sizeRatio) / Math.log(0.5)));
      srcBitmap = BitmapFactory.decodeStream(is, null, options);
    } else {
      srcBitmap = BitmapFactory.decodeStream(is);
    }
    is.close();

    /*
     * if the orientation is not 0 (or -1, which means we don't know), we
     * have to do a rotation.
     */
    if (orientation > 0) {
      Matrix matrix = new Matrix();
      matrix.postRotate(orientation);

      // Rotation makes a new bitmap with filtering; for 90 and 270 degrees its width and height
      // are swapped relative to the decoded one.
      srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
              srcBitmap.getHeight(), matrix, true);
    }

    return srcBitmap;
  }

  ////////////////////////////////////////////////
// Metodo que faz a copia fisica do arquivo //
////////////////////////////////////////////////
  private void copy(final File src, final File dst) throws IOException {
    // Ensures the destination exists before it is opened; the whole source is then memory-mapped
    // read-only and written into the destination channel in one call.
    dst.createNewFile();
    final RandomAccessFile srcFile = new RandomAccessFile(src, "r");
    final RandomAccessFile dstFile = new RandomAccessFile(dst, "rw");
    final FileChannel srcFileChannel = srcFile.getChannel();
    final FileChannel dstFileChannel = dstFile.getChannel();
    dstFileChannel.write(srcFileChannel.map(FileChannel.MapMode.READ_ONLY, 0, src.length()));
    srcFile.close();
    dstFile.close();
  }

  /**
   * Compares a rough "volume" string for both paths. A leading "/mnt/" or "/" is stripped, then
   * every "/" followed by a run of word characters is removed. For example,
   * "/data/files/tempUser.png" becomes "data.png", so the leftover holds the first segment plus
   * any non-word characters such as dots and the extension.
   */
  private boolean canRename(final File src, final File dst) {
    final String srcPath = src.getAbsolutePath().replaceAll("^(/mnt/|/)", "");
    final String dstPath = dst.getAbsolutePath().replaceAll("^(/mnt/|/)", "");
    final String srcVolume = srcPath.replaceAll("\\/\\w+", "");
    final String dstVolume = dstPath.replaceAll("\\/\\w+", "");
    final boolean canRename = srcVolume.equals(dstVolume);
    return canRename;
  }

  public int getID(final String type, final String name) {
    // Looks up a resource ID by type and name in this app's package; getIdentifier returns 0 when
    // no such resource exists.
    return this.getResources().getIdentifier(name, type, this.getPackageName());
  }

  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    // App-specific external pictures directory, which the camera app can write to through the
    // FileProvider URI.
    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
    );

    // Recorded here because the camera result intent does not carry the output path back.
    mCurrentPhotoPath = image.getAbsolutePath();
    return image;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Code 1 matches the camera request made by the dialog. The permission is rechecked directly
    // rather than read from grantResults, and capture resumes through the dialog that asked for
    // it.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 1: {
        int permissionCheck = LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(android.Manifest.permission.CAMERA);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
          mImagesSelectionDialog.capturePicture();
        }
        break;
      }
    }
  }

  /**
   * Inner dialog offering two sources for a new profile picture; it starts activities on the outer
   * ProfileActivity, so the results land in its onActivityResult.
   */
  class ImagesSelectionDialog extends Dialog
  {
    public ImagesSelectionDialog(Context context) {
      super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      // For each option, the icon, label and surrounding layout share one listener, so tapping any
      // of them does the same thing.
      setContentView(getID("layout", "picture_type_chooser"));

      ImageView imgFile = findViewById(getID("id", "ico_picture_file"));

      LinearLayout layoutImgFile = findViewById(getID("id", "layout_images"));

      TextView txtFile = findViewById(getID("id", "files_app"));

      View.OnClickListener choosePictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.setType("*/*");
          intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/gif", "image/jpg", "image/png", "image/jpeg"});
          startActivityForResult(intent, READ_REQUEST_CODE);
          dismiss();
        }
      };

      layoutImgFile.setOnClickListener(choosePictureClickListener);
      imgFile.setOnClickListener(choosePictureClickListener);
      txtFile.setOnClickListener(choosePictureClickListener);

      TextView txtPhotos = findViewById(getID("id", "photo_app"));

      ImageView imgPhoto = findViewById(getID("id", "ico_picture_camera"));

      LinearLayout layoutImgPhoto = findViewById(getID("id", "layout_photos"));

      View.OnClickListener capturePictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
          // With CAMERA already granted, capture starts at once; otherwise the request uses code
          // 1, and onRequestPermissionsResult calls capturePicture if the user grants it.
          int permissionCheck = LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(android.Manifest.permission.CAMERA);
          if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            capturePicture();
          } else {
            ActivityCompat.requestPermissions((Activity) ProfileActivity.this,
                    new String[]{android.Manifest.permission.CAMERA},
                    1);
          }
        }
      };

      txtPhotos.setOnClickListener(capturePictureClickListener);
      imgPhoto.setOnClickListener(capturePictureClickListener);
      layoutImgPhoto.setOnClickListener(capturePictureClickListener);
    }

    private void capturePicture()
    {
      // Does nothing, and leaves the dialog open, when no installed app can handle the capture
      // intent.
      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // Ensure that there's a camera activity to handle the intent
      if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
        // Create the File where the photo should go
        File photoFile = null;
        try {
          // On IOException, photoFile stays null and no camera activity is started, though the
          // dialog is still dismissed.
          photoFile = createImageFile();
        } catch (IOException ex) {
          // Error occurred while creating the File

        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
          // The authority "<package>.fileprovider" must match a FileProvider declared in the
          // manifest, or getUriForFile fails.
          Uri photoURI = FileProvider.getUriForFile(ProfileActivity.this,
                  getApplicationContext().getPackageName() + ".fileprovider",
                  photoFile);
          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
          startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
        mImagesSelectionDialog.dismiss();
      }
    }
  }
}
