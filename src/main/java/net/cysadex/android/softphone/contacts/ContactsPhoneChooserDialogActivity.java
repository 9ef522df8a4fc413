package net.cysadex.android.softphone.contacts;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Cette activité affiche une dialog permettant de choisir le numéro (s'il y en a 
 * plusieurs) pour initier un appel.
 * 
 */
public class ContactsPhoneChooserDialogActivity extends Dialog {
	
	/**
	 * Used both for resource lookups and for the row adapter.
	 */
	Context _context;
	ContactEntry _contactEntry;
	private String selectedNumber;
	
	/**
	 * Null until a number is tapped, and it stays null if the dialog is closed any other way.
	 */
	public String getSelectedNumber() {
		return selectedNumber;
	}
	public ContactsPhoneChooserDialogActivity(Context context, ContactEntry contactEntry) {

		super(context);
		
		_context = context;
		_contactEntry = contactEntry;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Must come before setContentView. Android rejects window features requested after the
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(getID("layout", "phone_chooser"));
		
		TextView title = (TextView) this.findViewById(getID("id", "call_to"));
		title.setText(_contactEntry.getDisplayName());
		
		ListView listview = (ListView) this.findViewById(getID("id", "phone_list"));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				final TextView phoneNumberLbl = (TextView) arg1.findViewById(getID("id","phone_number"));
				
				callNumber(phoneNumberLbl.getText().toString());
				
				// Stored before dismiss so a dismiss listener can read it through
				// getSelectedNumber.
				selectedNumber = phoneNumberLbl.getText().toString();
				// Ferme la boite de dialogue
				dismiss();
			}
		});

		listview.setAdapter(new ContactsPhoneChooserAdapter(_context, _contactEntry.getPhoneNumbers()));
	}
	
	private void callNumber(String phoneNumber) {
	}

	/**
	 * Retourne un string selon la langue en cours.
	 * 
	 * @param resourceName
	 * @return string
	 */
	public String getString(String resourceName) {

		// Resolves against the owner activity, so one must be set on this dialog.
		int id = getOwnerActivity().getResources().getIdentifier(resourceName, "string", getOwnerActivity().getPackageName());
		if (id==0)
		{
			return "Not found";
		}
		else
		{
			return getOwnerActivity().getResources().getString(id);
		}
	}

    /**
     * Retourne l'id en fonction du nom de la ressource.
     * @param groupName
     * @param resourceName
     * @return id
     */
	public int getID(String groupName, String resourceName) {

		// Uses the constructor's context, so it works before onCreate and without an owner
		// activity.
		return _context.getResources().getIdentifier(resourceName, groupName, _context.getPackageName());
	}
}
