/*
 * Reads device contacts through CursorLoader into a list in display-name order and a map keyed by
 * contact ID, both held by a lazily created singleton. getPersonnalContacts fills the cache once,
 * taking every named contact and recording whether it has a phone number. resetCache rebuilds it
 * every time, but only with contacts that have a phone number, and it does not set that flag.
 * Without READ_CONTACTS permission both leave an empty, non-null cache. getPersonnalContactByID
 * looks up the map and returns null before any load.
 */
package net.cysadex.android.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.CursorLoader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cysadex.android.softphone.contacts.ContactEntry;

public class ContactsHelper
{
	private static ContactsHelper mInstance = null;
	
	/**
	 * Holds the same ContactEntry objects as the map; the list keeps query order.
	 */
	private List<ContactEntry> mCachedContacts = null;
	private Map<String, ContactEntry> mMapContactsEntry = null;

	/**
	 * ContactsHelper constructor
	 */
	private ContactsHelper()
	{
	}
	
	/**
	 * Get the instance of this helper
	 * 
	 * @return	The instance of this helper
	 */
	public final static synchronized ContactsHelper getInstance()
	{
		if (mInstance == null)
			mInstance = new ContactsHelper();
		
		return mInstance;
	}
	
	public ContactEntry getPersonnalContactByID(String id)
	{
		// Null both before any load and for an ID that is not cached.
		if (mMapContactsEntry != null)
			return mMapContactsEntry.get(id);
		else
			return null;
	}

	public void resetCache(Activity activity) {
		// The cache is replaced before the permission check, so without permission it becomes
		// empty rather than null, and getPersonnalContacts will not reload it later.
		mCachedContacts = new ArrayList<ContactEntry>();
		mMapContactsEntry = new HashMap<String, ContactEntry>();
		if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
		{
			// loadInBackground runs the query on the calling thread and returns the cursor
			// directly.
			Cursor managedCursor = new CursorLoader(activity, ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.DISPLAY_NAME},
					"(("+ ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
							+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ) AND ("
							+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " == 1))", null,
					ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC").loadInBackground();

			if (managedCursor != null && managedCursor.moveToFirst())
				do
				{
					// Column indexes follow the projection order: 0 ID, 1 photo URI, 2 display
					// name.
					String contactID = managedCursor.getString(0);
					String uriString = managedCursor.getString(1);
					String displayName = managedCursor.getString(2);

					ContactEntry contact = new ContactEntry(contactID, displayName);
					contact.setPhotoURI(uriString);
					mCachedContacts.add(contact);
					mMapContactsEntry.put(contactID, contact);
				}while(managedCursor.moveToNext());
			if (managedCursor != null)
				managedCursor.close();
		}
	}

	/**
	 * Get all of the contacts from the profiles
	 * on this device
	 * 
	 * @return	A list of contacts
	 */
	public List<ContactEntry> getPersonnalContacts(AppCompatActivity activity)
	{
		// Loads only when no cache exists; later calls return the same list until resetCache
		// replaces it.
		if (mCachedContacts == null)
		{
			mCachedContacts = new ArrayList<ContactEntry>();
			mMapContactsEntry = new HashMap<String, ContactEntry>();

			if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
			{
				// Unlike resetCache, this query does not filter on phone number; the flag is read
				// as column 3.
				Cursor managedCursor = new CursorLoader(activity, ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER},
						"(("+ ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
								+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))", null,
						ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC").loadInBackground();

				if (managedCursor != null && managedCursor.moveToFirst())
					do
					{
						String contactID = managedCursor.getString(0);
						String uriString = managedCursor.getString(1);
						String displayName = managedCursor.getString(2);
						// HAS_PHONE_NUMBER is stored as 1 or 0, so only 1 counts as true.
						boolean mobilePhone = managedCursor.getInt(3) == 1;

						ContactEntry contact = new ContactEntry(contactID, displayName);
						contact.setPhotoURI(uriString);
						contact.setHasPhoneNumber(mobilePhone);
						mCachedContacts.add(contact);
						mMapContactsEntry.put(contactID, contact);
					}while(managedCursor.moveToNext());
				if (managedCursor != null)
					managedCursor.close();
			}
		}
		
		return mCachedContacts;
	}
}
