/*
 * Adapter for the iTT contact list: it sorts contacts by name, keeps a copy as the unfiltered set,
 * binds each contact to a recycled card row and filters rows by an accent- and case-insensitive
 * name search. For each row the first phone entry supplies the shown extension and the picture
 * key, and the display name is split into a first word and the remainder. The user's own entry
 * gets a suffix, and a letter header marks where the first letter changes. Tapping a card starts
 * ContactInfosActivity with the contact id.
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
public class ContactsiTTAdapter extends ArrayAdapter<ContactEntry> {
	private final Context context;
	private final ArrayList<ContactEntry> values;
	/**
	 * Created after the super constructor has run, so getContext() is already set; shared by all
	 * rows of this adapter.
	 */
	private Typeface typeFaceNameText = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
	private Typeface typeFaceLastNameText = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");
	/**
	 * Row view cache stored as a view tag; ContactsCieAdapter fills and reads this same type, so
	 * fields added here reach both adapters.
	 */
	static class ViewHolder {
		TextView separatorLetter;
		TextView contact_uri;
		TextView contact_name;
		TextView contact_lastname;
		TextView contact_extension;
		TextView contact_extension_text;
		CircleImageView contact_photo;
		CardView cardView;
	}

	// Adapter pour la liste des contacts itt
	public ContactsiTTAdapter(Context context, ArrayList<ContactEntry> values) {

        // getID is static so it can run inside the super call.
        super(context, getID("layout", "itt_contact_entry"), values);
		this.context = context;
		if (values == null)
			values = new ArrayList<ContactEntry>();

		// tri final de la liste sur le nom du contact
		if (values != null && values.size() > 0) {
			// Sorting in place also orders the list held by super whenever a non-null list was
			// given, since it is the same object.
			Collections.sort(values, new ContactNameComparator());
		}

		// Snapshot of the sorted contacts used by the filter; clearing and refilling the adapter
		// leaves it as it is.
		this.values = new ArrayList<ContactEntry>(values);
	}
  
    /**
     * Fills a row from the holder cached on a recycled view, or from a freshly inflated one,
     * setting every field each time so nothing from a previous contact stays visible.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        
        // reutilisation des vues pour les listiews deja cree
		if (convertView != null && convertView.getTag(R.id.CONTACT_ENTRY) != null) {
			// Only views carrying the R.id.CONTACT_ENTRY tag are reused; others are replaced by a
			// new inflation.
			holder = (ViewHolder) convertView.getTag(R.id.CONTACT_ENTRY);
		}
		else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(getID("layout", "itt_contact_entry"), parent, false);
			
			// creation d'un holder pour stocker les vues et eviter les findviewbyid
			holder = new ViewHolder();
			holder.separatorLetter = (TextView) convertView.findViewById(getID("id", "separatorLetter"));
			holder.contact_uri = (TextView) convertView.findViewById(getID("id", "contact_uri"));
			holder.contact_photo = (CircleImageView) convertView.findViewById(getID("id", "contact_photo"));
            holder.contact_extension = (TextView) convertView.findViewById(getID("id", "contact_extension"));
			holder.contact_name = (TextView) convertView.findViewById(getID("id", "contact_name"));
			holder.contact_lastname = (TextView) convertView.findViewById(getID("id", "contact_lastname"));
			holder.contact_extension_text = (TextView) convertView.findViewById(getID("id", "contact_extension_text"));
			holder.cardView = (CardView) convertView.findViewById(getID("id", "cardView"));
            holder.contact_extension = (TextView) convertView.findViewById(getID("id", "contact_extension"));
			convertView.setTag(R.id.CONTACT_ENTRY, holder);
		}
		
		// la premiere extension sera celle affichee
    	PhoneEntry firstExtension = getItem(position).getPhoneNumber(0);
    	// si c'est nous meme, on ajoute (Moi) au nom
    	String contactDisplayName = "";
    	// Own-entry test: needs a first extension, an active Centrex login, and equality between
    	// that extension and the logged-in one.
    	if (firstExtension != null && RESTFulHelper.getInstance().isCentrexLogin() && firstExtension.equals( RESTFulHelper.getInstance().getCentrexExtension())) {
    		contactDisplayName =  getItem(position).getDisplayName() + " (" + getString("contactstabcompanymoi")+")";
    	}
    	else {
    		contactDisplayName = getItem(position).getDisplayName();
    	}
    	
    	if (firstExtension != null) {
    		holder.contact_extension_text.setText(firstExtension.getPhoneNumber());


            // Picture lookup keyed by company number and extension joined by a comma; an exception
            // from it is printed and binding goes on.
            try {
                RBBUtils.applySmallUserPicture(context, holder.contact_photo, holder.cardView,
                        holder.contact_extension,
                        RESTFulHelper.getInstance().getCentrexCompanyNumber() + ","+ firstExtension.getPhoneNumber(), null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
    	}
    	else {
    		holder.contact_extension_text.setText("");
    		// With no extension the picture is requested with a null key; this call sits outside
    		// the try block, so an exception here propagates out of getView.
    		RBBUtils.applySmallUserPicture(context, holder.contact_photo, holder.cardView, holder.contact_extension, null, null);
    	}
    	
    	holder.contact_name.setTypeface(typeFaceNameText);
    	// "Marie Claire Roy" gives "Marie"; a name with no space is shown whole.
    	holder.contact_name.setText((contactDisplayName.split(" ").length > 1) ? contactDisplayName.split(" ")[0] : contactDisplayName);
                    	
    	holder.contact_lastname.setTypeface(typeFaceLastNameText);
    	// "Marie Claire Roy" gives " Claire Roy" with its leading space; a name with no space
    	// gives "".
    	holder.contact_lastname.setText((contactDisplayName.split(" ").length > 1) ? contactDisplayName.substring(contactDisplayName.indexOf(" ")) : "");
    	
    	// Separator de lettre
		String firstLetter = String.valueOf(getItem(position).getDisplayName().charAt(0)).toUpperCase();
		
		// Reset on each bind so a reused row shows the header only if this position needs it.
		holder.separatorLetter.setVisibility(View.GONE);

		if (position > 0) {
			// Compares upper-cased first letters with the row above, so in sorted order "Bruno",
			// "benoit", "Carl" get headers at positions 0 and 2 only.
			if (!(String.valueOf(getItem(position - 1).getDisplayName().charAt(0))).toUpperCase().equals(firstLetter)) {
				holder.separatorLetter.setVisibility(View.VISIBLE);
				holder.separatorLetter.setText(firstLetter);
			}
		}
		else {
			holder.separatorLetter.setVisibility(View.VISIBLE);
			holder.separatorLetter.setText(firstLetter);
		}


		// Rebound on each call; the click reads getItem(position) when it happens.
		holder.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showContactInfos(getItem(position));
			}
		});
		
        return convertView;
    }
    
	/**
	 * Starts the detail activity with the contact id under "contactid"; a null contact is ignored.
	 */
	private void showContactInfos(ContactEntry curContact) {
		
		if (curContact == null) {

			return;
		}

		Intent contactInfosIntent = new Intent(getContext(), ContactInfosActivity.class);
		contactInfosIntent.putExtra("contactid", curContact.getId());

        // Required when starting an activity from a context that is not an Activity.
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

		// A 0 id from getIdentifier means no such string and yields "Not found".
		int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(resourceName, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
		if (id==0)
			return "Not found";
		else			
			return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
	}

    /**
     * Retourne l'id en fonction du nom de la ressource.
     * @param groupName
     * @param resourceName
     * @return id
     */
	public static int getID(String groupName, String resourceName) {

		// Resolves a resource id by type and name in the app package, or 0 if none exists.
		LifeCycleHelper cycleHelper = LifeCycleHelper.getInstance();
		return cycleHelper.getAppContext().getResources().getIdentifier(resourceName, groupName, cycleHelper.getAppContext().getPackageName());
	}
	
    /**
     * Returns a new Filter on each call; it always works from values, the complete sorted list.
     */
    @Override
	public Filter getFilter() {

    	return new Filter()
    	{
			// Runs on a worker thread; keeps contacts whose accent-stripped, upper-cased display
			// name contains the accent-stripped, upper-cased query, e.g. "helene" finds "Hélène
			// Roy".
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

			// Swaps the adapter contents on the UI thread; an empty result calls
			// notifyDataSetInvalidated, any other result notifyDataSetChanged.
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				if (constraint == null || constraint.length() == 0)
				{
					clear();
					// A null or empty query brings back the full list kept at construction.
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
