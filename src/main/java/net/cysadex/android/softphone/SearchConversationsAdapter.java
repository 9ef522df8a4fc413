/*
 * Filters a list of conversations by name, ignoring accents and case, and shows the matches as the
 * rows of its parent adapter. performFiltering builds a new list from mAllConversations, and
 * publishResults turns it into the array the parent shows, then redraws.
 */
package net.cysadex.android.softphone;

import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.softphone.chat.model.AUIConversation;

import org.apache.commons.lang3.StringUtils;

/**
 * Conversations tab of SearchActivityTriplet: EmptySearchConversationsAdapter's rows (a tap opens
 * the conversation and closes the search) for the conversations whose name contains the query.
 */
public class SearchConversationsAdapter extends EmptySearchConversationsAdapter implements Filterable {

    /**
     * The caller's list, filled after construction; the rows shown are the last filter result.
     */
    private List<AUIConversation> mAllConversations;
    private Filter mFilter;

    public SearchConversationsAdapter(SearchActivityTriplet parentActivity, List<AUIConversation> ds) {
        // The rows start empty and stay so until a filter result is published.
        super(parentActivity, new AUIConversation[0]);
        mAllConversations = ds;
        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Query and names are compared in the same form: "ele" becomes "ELE" and "Hélène"
                // becomes "HELENE", so it matches.
                String query = StringUtils.stripAccents(charSequence.toString()).toUpperCase();
                List<AUIConversation> filteredList = new ArrayList<>();
                for (AUIConversation conversation : mAllConversations) {
                    if (StringUtils.stripAccents(conversation.getConversationName()).toUpperCase().contains(query)) {
                        filteredList.add(conversation);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter runs performFiltering on a worker thread and this method on the UI
                // thread, so the rows are replaced only here.
                mDataset = ((List<AUIConversation>) filterResults.values).toArray(new AUIConversation[0]);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
