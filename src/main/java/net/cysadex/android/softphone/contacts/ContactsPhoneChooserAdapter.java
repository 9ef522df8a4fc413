/*
 * Lists a contact's phone numbers for the number chooser dialogs, one row per PhoneEntry with its
 * label and number; layouts, ids and strings are resolved by name through LifeCycleHelper's
 * application context.
 */
package net.cysadex.android.softphone.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;

public class ContactsPhoneChooserAdapter extends ArrayAdapter<PhoneEntry> {
	private final Context context;
	private final ArrayList<PhoneEntry> values;

	public ContactsPhoneChooserAdapter(Context context, ArrayList<PhoneEntry> values) {

		super(context, getID("layout", "phone_chooser_entry"), values);
		this.context = context;
		// Keeps the same list reference handed to super, so position indexes the displayed items.
		this.values = values;
	}

	/**
	 * Inflates a new row on every call and ignores convertView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(getID("layout", "phone_chooser_entry"), parent, false);

		TextView separatorLetter = (TextView) rowView.findViewById(getID("id","phone_label"));

		TextView separatorContent = (TextView) rowView.findViewById(getID("id","phone_number"));

		// The chooser dialogs read the number back from this phone_number view when a row is
		// tapped, so its text must stay the bare number.
		separatorContent.setText(values.get(position).getPhoneNumber());

		separatorLetter.setText(values.get(position).getPhoneNumberLabel());

		return rowView;
	}

	/**
	 * Retourne un string selon la langue en cours.
	 * 
	 * @param resourceName
	 * @return string
	 */
	public String getString(String resourceName) {

		// Returns the literal "Not found" when no string resource has that name.
		int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(resourceName, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
		if (id==0)
		{
			return "Not found";
		}
		else
		{
			return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
		}
	}

    /**
     * Retourne l'id en fonction du nom de la ressource.
     * 
     * @param groupName
     * @param resourceName
     * @return id
     */
	public static int getID(String groupName, String resourceName) {

		// Static so the constructor can call it inside super; yields 0 for an unknown name.
		LifeCycleHelper cycleHelper = LifeCycleHelper.getInstance();
		return cycleHelper.getAppContext().getResources().getIdentifier(resourceName, groupName, cycleHelper.getAppContext().getPackageName());
	}
}
