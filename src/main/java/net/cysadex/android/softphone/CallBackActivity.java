/*
 * Shows a call-back prompt for the number and name passed in the launching Intent, and lets the
 * user dial that number or dismiss the screen. onCreate sets up the toolbar and reads both extras.
 * It fills the labels, and for numbers shorter than six characters it puts the company number and
 * a comma in front. That prefixed value is what both the photo lookup and the call receive. The
 * call button hands it to PhoneHelper.preCallIntent and closes the screen; cancel only closes it.
 */
package net.cysadex.android.softphone;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import de.hdodenhof.circleimageview.CircleImageView;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.util.RBBUtils;

public class CallBackActivity extends AppCompatActivity {

  /**
   * Extra keys the launching Intent must use for the number and the display name.
   */
  public static final String INTENT_PHONENUMBER = "INTENT_PHONENUMBER";
  public static final String INTENT_NAME        = "INTENT_NAME";

  protected       TextView       mContactName;
  protected       TextView       mContactNumber;
  protected       ImageView      mImageViewCallBack;
  protected       ImageView      mImageViewCancel;
  protected       CircleImageView mContactPhoto;
  protected       TextView       mContactExtension;
  protected       CardView mContactCardView;
  /**
   * Holds the number as passed in until the short-number check in onCreate, and the prefixed dial
   * string after it.
   */
  protected String mPhoneNumber;
  protected String mName;

  @Override protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before content is set, so this call stays ahead of
    // setContentView.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    super.onCreate(savedInstanceState);
    this.setContentView(getID("layout", "incall_callback"));

    // If toolbar setup throws, the trace is printed and the screen still opens without a styled
    // action bar.
    try {
      Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
      setSupportActionBar(toolbar);

      toolbar.setTitleTextColor(getResources().getColor(R.color.white));
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      Drawable drawable = getResources().getDrawable(R.drawable.ico_back_arrow_white);
      getSupportActionBar().setHomeAsUpIndicator(drawable);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Get our Intent
    Intent intent = getIntent();
    // The caller must supply INTENT_PHONENUMBER, since its length is read below. IncallActivity puts
    // both extras as the CharSequence its labels show.
    mPhoneNumber = intent.getCharSequenceExtra(INTENT_PHONENUMBER).toString();

    // If INTENT_NAME is absent, String.valueOf turns the null into the text "null", which the name
    // label then shows.
    mName = String.valueOf(intent.getCharSequenceExtra(INTENT_NAME));

    mContactPhoto = (CircleImageView) findViewById(getID("id", "contactPhoto"));
    mContactExtension = (TextView) findViewById(getID("id", "contactExtension"));
    mContactCardView = (CardView) findViewById(getID("id", "contact_cardView"));

    mContactName       = (TextView) findViewById(getID("id", "incall_contactname"));
    mContactNumber     = (TextView) findViewById(getID("id", "incall_contactnumber"));
    mImageViewCallBack = (ImageView) findViewById(getID("id", "callback"));
    mImageViewCancel = (ImageView) findViewById(getID("id", "cancelCallback"));

    // The label gets the number before the prefix below is added, so the user sees the short form,
    // for example "1234" rather than the company-prefixed string.
    mContactNumber.setText(mPhoneNumber);

    mContactName.setText(mName);

    // Short numbers are extensions: prefix them with the company number
    if (mPhoneNumber.length() < 6) {
      // For example, "1234" has length 4, so it becomes the company number, then ",", then "1234";
      // a 10-digit number is left as it is.
      mPhoneNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + mPhoneNumber;
    }

    RBBUtils.applyUserPicture(this, mContactPhoto, mContactCardView, mContactExtension,  mPhoneNumber);

    mImageViewCallBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The call is handed off first and the screen closed after, so the prompt does not stay
        // behind the call.
        PhoneHelper.getInstance().preCallIntent(mPhoneNumber, CallBackActivity.this);
        CallBackActivity.this.finish();
      }
    });
    mImageViewCancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        CallBackActivity.this.finish();
      }
    });
  }

  /**
   * Resolves a resource by name at runtime; getIdentifier returns 0 when no resource of that type
   * and name exists.
   */
  public int getID(String type, String name) {
    return getResources().getIdentifier(name, type, getPackageName());
  }
}
