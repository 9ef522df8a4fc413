/*
 * Binds rows of a contacts cursor to views and supports fast scrolling by the first letter of the
 * display name. The constructor builds an AlphabetIndexer on the cursor's DISPLAY_NAME column, and
 * the three SectionIndexer methods delegate to it. bindView points a quick-contact badge at the
 * contact and shows the contact ID in a text view. It sets the photo URI only when the contact has
 * a photo stream, then lets SimpleCursorAdapter bind the from/to columns.
 */
package net.cysadex.android.softphone.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.InputStream;

import net.cysadex.android.helpers.LifeCycleHelper;

public class ContactCursorAdapter extends SimpleCursorAdapter
		implements SectionIndexer
{
	/**
	 * Works over the cursor given to the constructor, with sections being a space followed by A to
	 * Z.
	 */
	AlphabetIndexer alphaIndexer;

	@SuppressWarnings("deprecation")
	public ContactCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		// The cursor must be non-null and must contain the DISPLAY_NAME column for the indexer to
		// be built.
		alphaIndexer = new AlphabetIndexer(c,
                c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");

    }
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        long idd = Long.parseLong(id);
        QuickContactBadge badge = (QuickContactBadge) view.findViewById(getID("id","contact_photo"));
        TextView url = (TextView) view.findViewById(getID("id","contact_uri"));
        Uri r2 = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, idd);
        badge.assignContactUri(r2);
        url.setText(id);
        ContentResolver cr = context.getContentResolver();
        try
        {
            Uri photoUri = Uri.withAppendedPath(r2, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            try
            {
                // The stream is opened only to test whether a photo exists and is closed at once.
                // When it is null, the badge image is left as it was.
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, r2);
                if(input!=null)
                {
                    input.close();
                    System.out.println("Url:"+photoUri.toString());
                    badge.setImageURI(photoUri);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The superclass binds the mapped columns after the badge and ID text are set.
        super.bindView(view, context, cursor);
    }

    @Override
    public int getPositionForSection(int section) {
        return alphaIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return alphaIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return alphaIndexer.getSections();
    }
    
    public String getString(String name)
    {
    	int resourceid = 0;
    	
    	resourceid = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
    	if(resourceid == 0)
    		return "Not found";
    	else
    		return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resourceid);
    }

    public static int getID(String kind, String name)
    {
        int resourceid = 0;

        resourceid = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, kind, LifeCycleHelper.getInstance().getAppContext().getPackageName());

        return resourceid;
    }

}
