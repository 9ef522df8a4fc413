/*
 * Shows a contact's email addresses as list rows. Tapping a row opens a chooser to send mail to
 * that address. getView inflates a new row for each position, puts the entry's address in the
 * label and registers the row for the activity's context menu. Layout and view IDs are looked up
 * by name at run time through getID, which reads the application context from LifeCycleHelper.
 */
package net.cysadex.android.softphone.contactinfos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.softphone.contacts.EmailEntry;

public class ContactInfosEmailAdapter extends ArrayAdapter<EmailEntry>
{
	private final AppCompatActivity context;
	
    private String mContactID = "";
    private boolean mContainsITTID = false;
	
	public ContactInfosEmailAdapter(AppCompatActivity context,ArrayList<EmailEntry> emails,String id) 
	{
        // The row layout ID is found by name before the superclass receives it; getID yields 0 if
        // the name does not exist.
        super(context, getID("layout", "contact_infos_email_entry"), emails);
		this.context = context;
        this.mContactID = id;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(getID("layout", "contact_infos_email_entry"), parent, false);
        TextView labelView = (TextView) rowView.findViewById(getID("id", "label"));
        ImageView mail = (ImageView) rowView.findViewById(getID("id", "mail"));

        // Registering the row lets a long press open the hosting activity's context menu.
        if(getContext() instanceof  AppCompatActivity)
            ((AppCompatActivity)getContext()).registerForContextMenu(rowView);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps. The
                // recipient goes in EXTRA_EMAIL as a one-element array, read from the item at the
                // captured position when the click happens.
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setType("message/rfc822");
                i.setData(Uri.parse("mailto:"));
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{getItem(position).getEmailAddr()});
                context.startActivity(Intent.createChooser(i, "Send Email"));
            }
        });

        labelView.setText(getItem(position).getEmailAddr());

        return rowView;
    }
    
    /**
     * Returns the named string resource from the app package; getIdentifier returns 0 for an
     * unknown name, and that case gives the literal "Not found" instead of an exception.
     */
    public String getString(String name)
    {
    	int resourceid = 0;
    	
    	resourceid = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
    	if(resourceid == 0)
    		return "Not found";
    	else
    		return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resourceid);
    	
    }

    /**
     * Resolves a resource of the given kind (such as "layout" or "id") by name in the app package,
     * returning 0 when no such resource exists.
     */
    public static int getID(String kind, String name)
    {
        int resourceid = 0;

        resourceid = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, kind, LifeCycleHelper.getInstance().getAppContext().getPackageName());

        return resourceid;
    }

}
