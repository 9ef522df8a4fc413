/*
 * Binds rows of a contacts Cursor. For each row it reads the "_id" column, points a
 * QuickContactBadge at that contact's URI, shows the contact photo or a default drawable, and
 * lists every phone number with its label as HTML. View ids, drawables and strings are all found
 * by name at run time through getID. onClick reads the id that bindView wrote into the row's
 * contact_uri text to open the system contact view, so that row must already have been bound.
 * createPhoneNumberDialog lets the user pick a number and hands it to PhoneHelper.preCallIntent.
 */
package net.cysadex.android.softphone.contacts;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.QuickContactBadge;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PushAppHelper;

public class FavoritesCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener{
	
	private static final String TAG = "FavoritesCursorAdapter";

	/**
	 * Used to start activities and to build dialogs; bindView uses its own context parameter
	 * instead.
	 */
	private Context context = null;	
	
	public FavoritesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to){
		super(context, layout, c, from, to);

		this.context = context;

	}
	
	@Override
	 public void bindView(View view, Context context, Cursor cursor) {
		
	  final QuickContactBadge contactBadge = (QuickContactBadge) view.findViewById(getID("id","contact_photo"));
	  final TextView contactUri = (TextView) view.findViewById(getID("id","contact_uri"));
	  
	  // The "_id" value must be a numeric string, because Long.parseLong throws
	  // NumberFormatException otherwise, and nothing here catches it.
	  String id = cursor.getString(cursor.getColumnIndex("_id"));
      long id_long = Long.parseLong(id);
      Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id_long);
      contactBadge.assignContactUri(uri);
      contactUri.setText(id);
      
      final ContentResolver contentResolver = context.getContentResolver();

      try {

          
          Uri contact = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, id_long );
          Uri photoUri = Uri.withAppendedPath(contact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

          try {
              // The stream is opened only to test whether the contact has a photo, and is closed
              // at once; the badge then loads the photo from its URI. A null stream or any
              // exception falls back to the default drawable.
              InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contact);

              if (input != null) {
            	  try {
            		  input.close();
            	  } catch (Exception closeException) {
            		  closeException.printStackTrace();
            	  }
            	  contactBadge.setImageURI(photoUri);
              } else {
            	  contactBadge.setImageResource(getID("drawable", "ic_contact_picture_white"));
              }
          } catch (Exception e) {
        	  contactBadge.setImageResource(getID("drawable", "ic_contact_picture_white"));
          }
      } catch( Exception e ) {
          e.printStackTrace();
      }

      String phoneNumberString = "";
      String phoneLabelString = "";

      boolean isThereACallNumberUsed = false;

      try{
      	// Builds two parallel HTML strings, so each number lines up with its label: numbers 111
      	// and 222 give "111<br><br>222". If the lookup throws, the parts gathered so far are kept.
      	ArrayList<PhoneEntry> phoneNumbers = PhoneHelper.getInstance().getContactsNumbers(id);

          for (PhoneEntry number : phoneNumbers) {
              // The test is on the text being empty, so if the first number is an empty string,
              // the next number replaces it instead of being appended.
              if (phoneNumberString.equals("")) {
            	  phoneNumberString = number.getPhoneNumber();
            	  phoneLabelString = number.getPhoneNumberLabel();
              } else {
            	  phoneNumberString += "<br><br>" + number.getPhoneNumber();
            	  phoneLabelString += "<br><br>" + number.getPhoneNumberLabel();
              }

              // Set once the first number passes isiTTDid; after that the check is skipped for the
              // remaining numbers.
              if (!isThereACallNumberUsed && PushAppHelper.getInstance().isiTTDid(number.getPhoneNumber())){
            	  isThereACallNumberUsed = true;
              }
          }
      } catch (Exception e) {
      	e.printStackTrace();
      }
      
      // With no numbers, the number and label views keep whatever they showed before.
      if (!phoneNumberString.equals("")) {
    	  TextView phoneText = (TextView) view.findViewById(getID("id","contact_numbers"));
  		  phoneText.setText(Html.fromHtml(phoneNumberString));
  		  TextView phoneLabelText = (TextView) view.findViewById(getID("id","contact_number_labels"));
  	      phoneLabelText.setText(Html.fromHtml(phoneLabelString));
      } 
      
      // Runs last, so the views mapped through from/to are filled after the custom binding above.
      super.bindView(view, context, cursor);
	}

	@Override
	public void onClick(View v) {
		// Assumes that the clicked view's direct parent is the row that holds contact_uri.
		final View line = (View) v.getParent();

		if(v.getId() == getID("id","contact_name")){
			Log.v(TAG, "other view id" + v.getId());
			
			final TextView contactUri  = (TextView) line.findViewById(getID("id","contact_uri"));
			String uri = contactUri.getText().toString();
			// The stored id is added as a path segment to the Contacts content URI, which is the
			// same URI that bindView gave the badge.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, uri));
			context.startActivity(intent);
		}
	}
	
	/**
	 * Items keep the list order, so the index the user taps matches the number at that position.
	 */
	public void createPhoneNumberDialog(ArrayList<PhoneEntry> phoneNumbers){
		final CharSequence[] items = new CharSequence[phoneNumbers.size()];
	    
		int i = 0;
		for (PhoneEntry number : phoneNumbers) {
		    items[i++] = number.getPhoneNumber();
		}

	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(getID("string","select_which_phone_number_to_call"));
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            PhoneHelper.getInstance().preCallIntent(items[item].toString(), context);
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}

	/**
	 * Does the same name lookup as getID for strings, but logs the missing key before it returns
	 * "Not found".
	 */
	public String getString(final String key) {
		int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(key, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
		if (resId == 0) {
			Log.e(TAG, "Cannot find resource String: " + key);
			
			return "Not found";
		}
		return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
	}

	public static int getID(final String type, final String stringID) {
		return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(stringID, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());
	}
	
}
