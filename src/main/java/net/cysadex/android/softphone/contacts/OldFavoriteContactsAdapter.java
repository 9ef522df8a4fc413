/*
 * An ArrayAdapter for contact entries. It sorts them with ContactNameComparator, keeps a sorted
 * copy in values for filtering, and shows each row with split first and last names, a Centrex
 * extension, a small picture and a letter header. getFilter matches the search text against
 * display names, ignoring accents and case, and replaces the adapter's items with the matches, or
 * with the full copy for an empty search. The letter headers compare each item with the one before
 * it, and filtering walks values in order, so filtered lists stay sorted and their headers stay
 * correct. Clicking the card, the photo or the row opens ContactInfosActivity with the entry's id.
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

public class OldFavoriteContactsAdapter extends ArrayAdapter<ContactEntry>{
        /**
         * Field initializers run after the ArrayAdapter super constructor, so getContext() is
         * already usable for the asset lookups.
         */
        private Typeface typeFaceNameText= Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
		private Typeface typeFaceLastNameText = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");
	    private final Context context;
	    /**
	     * Holds every entry, even while the adapter's own items are cut down to filter matches;
	     * filtering always starts from this copy.
	     */
	    private final ArrayList<ContactEntry> values;

	    public OldFavoriteContactsAdapter(final Context context, ArrayList<ContactEntry> contacts) {
	        // The caller's list is sorted in place after super is called, so the caller also sees
	        // the sorted order.
	        super(context, getID("layout","itt_contact_entry"), contacts);
	        this.context = context;
	        // A null argument leaves values empty, so filtering then has nothing to return.
	        if (contacts == null) contacts = new ArrayList<>();
	        if (contacts != null && contacts.size() > 0 )
	            Collections.sort(contacts, new ContactNameComparator());
	        this.values = new ArrayList<>(contacts);
	    }

	    static class ViewHolder {
	        TextView separatorLetter;
	        TextView contact_uri;
	        CircleImageView contact_photo;
            TextView contact_name;
            TextView contact_lastname;
	        TextView contact_extension;
            TextView contact_extensionX;
	    }
	    
	    @Override
		public View getView(final int position, View conVertView, final ViewGroup parent) {
			ContactsiTTAdapter.ViewHolder viewHolder;
			
		    // A recycled row is reused only if it carries a holder under the CONTACT_ENTRY tag
		    // key; otherwise a new row is inflated and each view is looked up by name once.
		    if (conVertView != null && conVertView.getTag(R.id.CONTACT_ENTRY) != null) {
		    	viewHolder = (ContactsiTTAdapter.ViewHolder) conVertView.getTag(R.id.CONTACT_ENTRY);
		    } else {
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        conVertView = inflater.inflate(getID("layout", "itt_contact_entry"), parent, false);
		        
		        viewHolder = new ContactsiTTAdapter.ViewHolder();
		        
		        viewHolder.separatorLetter = (TextView) conVertView.findViewById(getID("id","separatorLetter"));
		        viewHolder.contact_uri = (TextView) conVertView.findViewById(getID("id","contact_uri"));
		        viewHolder.contact_photo  = (CircleImageView) conVertView.findViewById(getID("id","contact_photo"));
		        viewHolder.contact_name  = (TextView) conVertView.findViewById(getID("id","contact_name"));
                viewHolder.contact_lastname = (TextView) conVertView.findViewById(getID("id","contact_lastname"));
		        viewHolder.contact_extension  = (TextView) conVertView.findViewById(getID("id","contact_extension"));
                viewHolder.contact_extension_text = (TextView) conVertView.findViewById(getID("id","contact_extension_text"));
                viewHolder.cardView  = (CardView) conVertView.findViewById(getID("id","cardView"));
		        conVertView.setTag(R.id.CONTACT_ENTRY, viewHolder);
		        
		    }


		    // Only the first phone number is used for the own-extension check, the extension label
		    // and the picture.
		    PhoneEntry x = getItem(position).getPhoneNumber(0);

            String displayName = getItem(position).getDisplayName();

		    // The suffix is added only when the user is logged in on Centrex and the first number
		    // equals the Centrex extension; a missing contactstabcompanymoi resource gives "Not
		    // found".
		    if (x != null && RESTFulHelper.getInstance().isCentrexLogin() && x.equals(RESTFulHelper.getInstance().getCentrexExtension())) {

                displayName = getItem(position).getDisplayName() + " (" + getString("contactstabcompanymoi") + ")";
            }
		    else
		        displayName = getItem(position).getDisplayName();


            // Cleared for other numbers, because a recycled row still shows the previous entry's
            // text.
            if (x != null && x.isCentrexExtension()) {
                viewHolder.contact_extension_text.setText(x.getPhoneNumber());
		    } else
                viewHolder.contact_extension_text.setText("");

            viewHolder.contact_name.setTypeface(typeFaceNameText);
            // Splits at spaces: "Ann Lee Smith" shows "Ann" here and " Lee Smith" in the last-name
            // field, keeping the leading space because substring starts at the first space.
            viewHolder.contact_name.setText(displayName.split(" ").length > 1 ? displayName.split(" ")[0] : displayName);

            viewHolder.contact_lastname.setTypeface(typeFaceLastNameText);
            viewHolder.contact_lastname.setText(displayName.split(" ").length > 1 ? displayName.substring(displayName.indexOf(" ")): "");

            if (x != null) {
                try {
                    // The picture key is the Centrex company number and the phone number joined by
                    // a comma; exceptions are printed and binding continues.
                    RBBUtils.applySmallUserPicture(context, viewHolder.contact_photo, viewHolder.cardView, viewHolder.contact_extension, RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+x.getPhoneNumber(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
		    
		    // The header letter is the upper-cased first character of the display name; an empty
		    // name throws StringIndexOutOfBoundsException here.
		    final String bookmarkName = String.valueOf(getItem(position).getDisplayName().charAt(0)).toUpperCase();
		    
		    // Hidden first, because a recycled row may still show a header from its previous
		    // position.
		    viewHolder.separatorLetter.setVisibility(View.GONE);
		    // A header shows at position 0 and wherever the letter differs from the item before
		    // it: for "Alice", "Amy", "Bob" only positions 0 (A) and 2 (B) get one.
		    if (position > 0) {
			    final String previousBookmarkName = String.valueOf(getItem(position-1).getDisplayName().charAt(0)).toUpperCase();
			    if (!previousBookmarkName.equals(bookmarkName)) {
			    	viewHolder.separatorLetter.setVisibility(View.VISIBLE);
			    	viewHolder.separatorLetter.setText(bookmarkName);
			    }
		    } else {
		    	viewHolder.separatorLetter.setVisibility(View.VISIBLE);
		    	viewHolder.separatorLetter.setText(bookmarkName);
		    }

		    // The card, the photo and the row all open the same details screen; each listener
		    // looks up the item by position at the moment of the click.
		    viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
                    System.out.println("showContactInfos(getItem(position));");
					showContactInfos(getItem(position));
				}
			});

		    viewHolder.contact_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
                    System.out.println("showContactInfos(getItem(position));");
					showContactInfos(getItem(position));
				}
			});

		    conVertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
                    System.out.println("showContactInfos(getItem(position));");
					showContactInfos(getItem(position));
				}
			});
	        return conVertView;
		}
	 
	    /**
	     * Passes only the "contactid" extra; FLAG_ACTIVITY_NEW_TASK lets the start succeed from a
	     * context that is not an Activity.
	     */
	    private void showContactInfos(final ContactEntry contact) {
	        if (contact == null) return;
	        
	        Intent newIntent = new Intent(getContext(), ContactInfosActivity.class);
	        newIntent.putExtra("contactid", contact.getId());
	        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        getContext().startActivity(newIntent);
	    }
	    
	    public String getString(final String key) {
	        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(key, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
	        if (resId == 0) {
	            return "Not found";
	        }
	        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
	    }
		
		public static int getID(final String type, final String stringID) {
			return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(stringID, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());
		}
	  
		@Override
		public Filter getFilter() {
			// A new Filter is created on each call; filtering always reads from values, never from
			// the current items.
			return new Filter() {
			    @SuppressWarnings("unchecked")
			    
			    @Override
			    protected FilterResults performFiltering(final CharSequence stringToSearch) {
			        final ArrayList<ContactEntry> filterResult = new ArrayList<ContactEntry>();
			        final FilterResults filterResults = new FilterResults();
			        // An empty search returns every entry in values; otherwise both strings are
			        // accent-stripped and upper-cased before a substring test, so "ele" becomes
			        // "ELE" and matches "Hélène" as "HELENE".
			        if (stringToSearch.length() == 0) {
			            filterResult.addAll(values);
			        } else {
			            for (final ContactEntry country : values) {
			                if (StringUtils.stripAccents(country.getDisplayName()).toUpperCase().contains(StringUtils.stripAccents(stringToSearch.toString()).toUpperCase())) {
			                    filterResult.add(country);
			                }
			            }
			        }
			        filterResults.count = filterResult.size();
			        filterResults.values = filterResult;
			        return filterResults;
			    }
			    
			    @Override
			    protected void publishResults(final CharSequence constraint, final FilterResults results) {
			    	// A null or empty constraint restores the full copy; otherwise the items
			    	// become the matches, and when there are no matches, notifyDataSetInvalidated
			    	// is called instead of notifyDataSetChanged.
			    	if (constraint == null || constraint.length() == 0) {
			    		// if there is no character.
				    	clear();
				    	addAll(values);
				    	notifyDataSetChanged();
			    	} else {
			    		// change the list to show the filter result
			    		clear();
			    		addAll((ArrayList<ContactEntry>) results.values);
				        if (results.count > 0) {
				        	notifyDataSetChanged();
				        } else {
				        	notifyDataSetInvalidated();
				        }
			    	}
			    }
			};
	    }
}
