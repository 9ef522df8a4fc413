package net.cysadex.android.softphone;

import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;

import org.apache.commons.lang3.StringUtils;

/**
 * Favorites tab of SearchActivityTriplet: FavSearchContactsAdapter's rows (a tap shows the
 * contact's details) for the favorites whose name or one of whose numbers contains the query.
 */
public class SearchFavoritesContactsAdapter extends FavSearchContactsAdapter implements Filterable {

    /**
     * The caller's list, filled after construction; the rows shown are the last filter result.
     */
    private List<ContactEntry> mAllContacts;
    private Filter mFilter;

    public SearchFavoritesContactsAdapter(SearchActivityTriplet parentActivity, List<ContactEntry> ds) {
        super(parentActivity, ds);
        mAllContacts = ds;
        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Accents and case are ignored in names, e.g. "emi" matches "Émile Roy".
                String query = StringUtils.stripAccents(charSequence.toString()).toUpperCase();
                List<ContactEntry> filteredList = new ArrayList<>();
                for (ContactEntry contact : mAllContacts) {
                    if (StringUtils.stripAccents(contact.getDisplayName()).toUpperCase().contains(query)) {
                        filteredList.add(contact);
                    } else {
                        for (PhoneEntry pe : contact.getPhoneNumbers()) {
                            if (pe.getPhoneNumber() != null && pe.getPhoneNumber().contains(charSequence)) {
                                filteredList.add(contact);
                                break;
                            }
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                mDataset = (List<ContactEntry>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
