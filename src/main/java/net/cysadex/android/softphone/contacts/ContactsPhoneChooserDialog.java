package net.cysadex.android.softphone.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.SIPHelper;

/**
 * Cette activité affiche une dialog permettant de choisir le numéro (s'il y en a 
 * plusieurs) pour initier un appel.
 * 
 */
public class ContactsPhoneChooserDialog extends DialogFragment {
	
	/**
	 * Must be set through setContactEntry before the view is created, since onCreateView
	 * dereferences it. A fragment rebuilt through the empty constructor has it null.
	 */
	ContactEntry _contactEntry;

	// Empty constructor required for DialogFragment
	public ContactsPhoneChooserDialog() {

	}

	/**
	 * Permet de renseigner le contact entry.
	 * 
	 * @param contactEntry
	 */
	public void setContactEntry(ContactEntry contactEntry) {

		_contactEntry = contactEntry;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (_contactEntry == null) {
			// Recreated by the system without its contact: nothing to show.
			dismiss();
			return null;
		}

		View view = inflater.inflate(getID("layout", "phone_chooser"), container);

		// Drops the window title so that call_to, holding the contact name, serves as the heading.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		TextView title = (TextView) view.findViewById(getID("id", "call_to"));
		title.setText(_contactEntry.getDisplayName());

		ListView listview = (ListView) view.findViewById(getID("id", "phone_list"));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// The number comes from the clicked row's text, not from the adapter item.
				final TextView phoneNumberLbl = (TextView) arg1.findViewById(getID("id","phone_number"));
				
				// Tags the origin as "contactinfo" before preCallIntent starts the call.
				SIPHelper.getInstance().setLastCallInitFrom("contactinfo");
				PhoneHelper.getInstance().preCallIntent(phoneNumberLbl.getText().toString(), getActivity());
				// Ferme la boite de dialogue
				dismiss();
			}
		});

		// The rows are inflated with the activity's base context.
		listview.setAdapter(new ContactsPhoneChooserAdapter(getActivity().getBaseContext(), _contactEntry.getPhoneNumbers()));

		return view;
	}

	/**
	 * Retourne un string selon la langue en cours.
	 * 
	 * @param resourceName
	 * @return string
	 */
	public String getString(String resourceName) {

		int id = getResources().getIdentifier(resourceName, "string", getActivity().getPackageName());
		if (id==0)
		{
			return "Not found";
		}
		else
		{
			return getResources().getString(id);
		}
	}

    /**
     * Retourne l'id en fonction du nom de la ressource.
     * @param groupName
     * @param resourceName
     * @return id
     */
	public int getID(String groupName, String resourceName) {

		// Needs the fragment attached, since getResources and getActivity are used.
		return getResources().getIdentifier(resourceName, groupName, getActivity().getPackageName());
	}
}
