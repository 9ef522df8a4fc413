/*
 * Shows the company contact list as cards in a ListView. The constructor sorts the incoming
 * contacts by name and keeps a copy as the unfiltered master list. getView binds each row into a
 * recycled layout, and getFilter narrows the shown items by a name search. Each row splits the
 * display name into a first word and the rest, marks the logged-in user's own entry with a string
 * resource suffix, loads a small picture keyed by company number and first extension, and shows a
 * letter header when the first letter changes from the row above. Tapping a card opens
 * ContactInfosActivity with that contact's id.
 */
package net.cysadex.android.softphone.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.ContactInfosActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.util.RBBUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Adapter d'affichage de la liste des contacts de la cie
 * 
 */
public class ContactsCieAdapter extends ArrayAdapter<ContactEntry> {
	private final Context context;
	private final ArrayList<ContactEntry> values;
	/**
	 * Field initializers run after the ArrayAdapter constructor, so getContext() already returns
	 * the context given to it; both typefaces are loaded once per adapter and reused for every
	 * row.
	 */
	private Typeface typeFaceNameText = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
	private Typeface typeFaceLastNameText = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");
	static class ViewHolder {
		TextView separatorLetter;
		TextView contact_uri;
		TextView contact_name;
		TextView contact_lastname;
		TextView contact_extension;
		TextView contact_extensionX;
		CircleImageView contact_photo;
	}

	public ContactsCieAdapter(Context context, ArrayList<ContactEntry> values) {

		// getID is static so it can be called here, before the instance exists; a null list is
		// replaced by an empty one so the adapter always has a backing list.
		super(context, getID("layout", "itt_contact_entry"), values != null ? values : new ArrayList<ContactEntry>());
		this.context = context;
		if (values == null)
			values = new ArrayList<ContactEntry>();

		// tri final de la liste sur le nom du contact
		if (values != null && values.size() > 0) {
			// Sorts in place, so when a list was passed in, the list held by super, and with it
			// the displayed order, is sorted too.
			Collections.sort(values, new ContactNameComparator());
		}

		// Copy of the sorted list kept as the full set for the filter; clear() and addAll() on the
		// adapter change its backing list but leave this one unchanged.
		this.values = new ArrayList<ContactEntry>(values);
    }

    /**
     * Binds one row: reuses the holder stored on a recycled view or inflates a new row, then fills
     * names, extension, picture, letter header and click handler. Each of these is set on every
     * call, because a recycled view still shows the contact it held before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
    	// le holder partage celui de l'adapter des contacts itt
    	ContactsiTTAdapter.ViewHolder holder;
    	
        // reutilisation des vues pour les listiews deja cree
		if (convertView != null && convertView.getTag(R.id.CONTACT_ENTRY) != null) {
			// The holder is stored under the R.id.CONTACT_ENTRY key, so a view without that tag is
			// inflated fresh rather than cast.
			holder = (ContactsiTTAdapter.ViewHolder) convertView.getTag(R.id.CONTACT_ENTRY);
		}
		else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(getID("layout", "itt_contact_entry"), parent, false);
			
			// creation d'un holder pour stocker les vues et eviter les findviewbyid
			holder = new ContactsiTTAdapter.ViewHolder();
			holder.separatorLetter = (TextView) convertView.findViewById(getID("id", "separatorLetter"));
			holder.contact_uri = (TextView) convertView.findViewById(getID("id", "contact_uri"));
			holder.contact_photo = (CircleImageView) convertView.findViewById(getID("id", "contact_photo"));
			holder.contact_name = (TextView) convertView.findViewById(getID("id", "contact_name"));
			holder.contact_lastname = (TextView) convertView.findViewById(getID("id", "contact_lastname"));
			holder.contact_extension = (TextView) convertView.findViewById(getID("id", "contact_extension"));
			holder.contact_extension_text = (TextView) convertView.findViewById(getID("id", "contact_extension_text"));
			holder.cardView = (CardView) convertView.findViewById(getID("id", "cardView"));

			// Caching the looked-up views in the tag avoids repeating findViewById on each bind of
			// this view.
			convertView.setTag(R.id.CONTACT_ENTRY, holder);
		}
		
		
		// la premiere extension sera celle affichee
    	PhoneEntry firstExtension = getItem(position).getPhoneNumber(0);
    	
    	String contactDisplayName = "";
    	// si c'est nous meme, on ajoute (Moi) au nom
    	if (firstExtension != null && RESTFulHelper.getInstance().isCentrexLogin() && firstExtension.equals( RESTFulHelper.getInstance().getCentrexExtension())) {
    		// Example: "Jean Dupont" becomes "Jean Dupont (X)", where X is the
    		// contactstabcompanymoi string, or "Not found" if that resource is missing.
    		contactDisplayName =  getItem(position).getDisplayName() + " (" + getString("contactstabcompanymoi")+")";
    	}
    	else {
    		contactDisplayName = getItem(position).getDisplayName();
    	}
    	
    	if (firstExtension != null) {
    		holder.contact_extension_text.setText(firstExtension.getPhoneNumber());
    	}
    	else {
    		// Cleared explicitly so a recycled row does not keep the previous contact's extension.
    		holder.contact_extension_text.setText("");
    	}
    	
    	holder.contact_name.setTypeface(typeFaceNameText);
    	// First word only when the name has a space: "Jean Dupont" gives "Jean", "Cher" gives
    	// "Cher".
    	holder.contact_name.setText((contactDisplayName.split(" ").length > 1) ? contactDisplayName.split(" ")[0] : contactDisplayName);
                    	
    	holder.contact_lastname.setTypeface(typeFaceLastNameText);
    	// Everything from the first space on, leading space kept: "Jean Dupont" gives " Dupont",
    	// and a one-word name gives an empty string.
    	holder.contact_lastname.setText((contactDisplayName.split(" ").length > 1) ? contactDisplayName.substring(contactDisplayName.indexOf(" ")) : "");
    	
    	// Any exception from the picture loading is printed and the row is still bound and
    	// returned.
    	try {
    		if( firstExtension != null )
    		{
    			// Picture key is the company number and the first extension joined by a comma.
    			RBBUtils.applySmallUserPicture(context, holder.contact_photo, holder.cardView,
						holder.contact_extension,
						RESTFulHelper.getInstance().getCentrexCompanyNumber() + ","+ firstExtension.getPhoneNumber(), null);
    		}
    		else {
    			RBBUtils.applySmallUserPicture(context, holder.contact_photo, holder.cardView, holder.contact_extension, null, null);
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}
    	
    	// Separator de lettre
		String firstLetter = String.valueOf(getItem(position).getDisplayName().charAt(0)).toUpperCase();
		
		// Hidden first so a recycled row only shows a header when this position needs one.
		holder.separatorLetter.setVisibility(View.GONE);

		if (position > 0) {
			// Relies on the sorted order: rows "Alain", "Anne", "Bruno" get header A at position 0
			// and B at position 2, none at position 1.
			if (!(String.valueOf(getItem(position - 1).getDisplayName().charAt(0))).toUpperCase().equals(firstLetter)) {
				holder.separatorLetter.setVisibility(View.VISIBLE);
				holder.separatorLetter.setText(firstLetter);
			}
		}
		else {
			holder.separatorLetter.setVisibility(View.VISIBLE);
			holder.separatorLetter.setText(firstLetter);
		}
		
		// Set again on every bind because the view is recycled; getItem runs at click time with
		// the captured position.
		holder.cardView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showContactInfos(getItem(position));
			}
		});
		
        return convertView;
    }
    
	/**
	 * Opens the detail screen for the given contact, passing only its id as the "contactid" extra;
	 * a null contact does nothing.
	 */
	private void showContactInfos(ContactEntry curContact) {

		if (curContact == null) {

			return;
		}

		Intent contactInfosIntent = new Intent(getContext(), ContactInfosActivity.class);
		contactInfosIntent.putExtra("contactid", curContact.getId());
		// FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the adapter's context is not an
		// Activity.
		contactInfosIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(contactInfosIntent);
	}

	/**
	 * Retourne un string selon la langue en cours.
	 * 
	 * @param resourceName
	 * @return string
	 */
	public String getString(String resourceName) {

		// Looks the string up by resource name through the application context; getIdentifier
		// returns 0 for an unknown name, which maps to the literal "Not found".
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

		// Returns 0 when no resource of that type and name exists in the app package; callers use
		// the result directly as a layout or view id.
		LifeCycleHelper cycleHelper = LifeCycleHelper.getInstance();
		return cycleHelper.getAppContext().getResources().getIdentifier(resourceName, groupName, cycleHelper.getAppContext().getPackageName());
	}
	
    /**
     * Each call builds a new Filter that always matches against values, the full sorted list, not
     * the currently shown subset, so a search can be both narrowed and widened.
     */
    @Override
	public Filter getFilter() {

    	return new Filter()
    	{
			// Runs off the UI thread and keeps entries whose display name contains the query once
			// both have accents stripped and are upper-cased, e.g. "eric" matches "Éric Martin";
			// an empty query keeps every entry.
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				
				final ArrayList<ContactEntry> filterResult = new ArrayList<>();
				final FilterResults results = new FilterResults();

				if (constraint.length() == 0)
					filterResult.addAll(values);
				else
				{
					for (final ContactEntry entry : values) {
						
						if (StringUtils.stripAccents(entry.getDisplayName()).toUpperCase().contains(StringUtils.stripAccents(constraint.toString()).toUpperCase())) {
							filterResult.add(entry);
						}
					}
				}

				results.count = filterResult.size();
				results.values = filterResult;
				
				return results;
			}

			// Runs on the UI thread and replaces the adapter contents; a null or empty query
			// restores the full list, and an empty result calls notifyDataSetInvalidated instead
			// of notifyDataSetChanged.
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				if (constraint == null || constraint.length() == 0)
				{
					clear();
					addAll(values);
					notifyDataSetChanged();
				}
				else
				{
					clear();
					addAll((ArrayList<ContactEntry>)results.values);
					if (results.count>0)
						notifyDataSetChanged();
					else
						notifyDataSetInvalidated();
				}
			}
    	};
	}
}
