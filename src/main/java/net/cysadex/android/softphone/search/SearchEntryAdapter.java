/*
 * Shows search results for calls, chats and contacts as a filterable list, capping each type's
 * group at five rows followed by an expand row, or showing every match followed by a reduce row
 * once that group is expanded. The constructor keeps a sorted copy of all entries. The filter
 * walks that copy for each search term, builds the visible list with the extra rows, and
 * publishResults swaps it into the adapter. Expand and reduce clicks in getView add or remove a
 * type in mExpandedTypes and then rerun the filter with mCurrentFilter, so those two fields are
 * the state shared between clicks and filtering.
 */
package net.cysadex.android.softphone.search;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.cysadex.android.helpers.LifeCycleHelper;

public class SearchEntryAdapter extends ArrayAdapter<ASearchEntryModelData<?>> {

    private final Context context;
    /**
     * A separate copy, so clear() and addAll() in publishResults never change the entries that
     * every search starts from.
     */
    private final ArrayList<ASearchEntryModelData<?>> mSearchEntryValues;
    protected EEntryType mEEntryType = null;
    private final Activity mActivity;
    /**
     * Last search term; expand and reduce clicks rerun the filter with it so the list is rebuilt
     * for the same query.
     */
    protected String mCurrentFilter = "";
    private static String TAG = "SearchEntryAdapter";
    /**
     * Holds EXPAND_* types, not real types, for the groups that currently show all their matches;
     * expand clicks add to it and reduce clicks remove from it.
     */
    protected Set<EEntryType> mExpandedTypes ;

    public SearchEntryAdapter(Activity activity, ArrayList<ASearchEntryModelData<?>> values) {
        super(activity, SearchEntryAdapter.getID("layout", "search_chat_logs_entry"), values);
        this.context = activity;
        mActivity = activity;
        mSearchEntryValues = new ArrayList<ASearchEntryModelData<?>>(values);
        mExpandedTypes = new HashSet<EEntryType>();

		// Entries are ordered by type first, then contacts by display name and chats by conversation
		// name. Filtering assumes all entries of one type sit next to each other.
		Collections.sort(mSearchEntryValues, new Comparator<ASearchEntryModelData<?>>() {

			@Override
			public int compare(ASearchEntryModelData<?> one, ASearchEntryModelData<?> another) {
				// Enum order of the entry types decides which group comes first, which keeps each
				// type in one contiguous run.
				int typeOrder = one.getEntryType().compareTo(another.getEntryType());
				if (typeOrder != 0) {
					return typeOrder;
				}
				if (one instanceof ContactEntryModelData && another instanceof ContactEntryModelData) {
				
					return ((ContactEntryModelData) one).mData.getDisplayName().compareTo(((ContactEntryModelData) another).mData.getDisplayName());
				} else if (one instanceof ChatEntryModelData && another instanceof ChatEntryModelData) {
					
					return ((ChatEntryModelData) one).mData.getConversationName().compareTo(((ChatEntryModelData) another).mData.getConversationName());
				}
				// Any other same-type pair compares equal; Collections.sort is stable, so those
				// entries keep their incoming order.
				return 0;
			}

		});
    }

    /**
     * Looks the name up as a string resource of the app package at run time; an unknown name logs
     * an error and returns the text "Not found" instead of throwing.
     */
    public String getString(String name) {
        int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (id == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        }
        else
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
    }

    /**
     * Resolves a resource id by type and name at run time; getIdentifier returns 0 when no such
     * resource exists.
     */
    public static int getID(String type, String name) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }
    
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ASearchEntryModelData<?> currentValue = getItem(position);
		View rowView = convertView;
		
		// reuse views
		if (convertView == null || convertView.getTag(currentValue.getEntryType().getTagKey()) == null) {
			// A recycled view is reused only if it carries a holder under this entry's tag key,
			// since a view built for another entry type may lack it; otherwise a new row is
			// inflated by the entry itself.
			rowView = currentValue.initializeViewHolder(context, parent);
		}

		// test for separator view
		if (position == 0) {
			// The first row always shows its group header.
			TextView separatorTextView = (TextView) rowView.findViewById(getID("id", "separator"));
			separatorTextView.setVisibility(View.VISIBLE);
		} else if (getItem(position - 1).getEntryType() == getItem(position).getEntryType() ||
				getItem(position).mData == null) {
			// Inside a group the header is hidden, but for rows without data, such as reduce rows,
			// the visibility is left as the inflated or recycled view already had it.
			TextView separatorTextView = (TextView) rowView.findViewById(getID("id", "separator"));
			if (getItem(position).mData != null)
				separatorTextView.setVisibility(View.GONE);
		} else {
			// The first row of a new type shows the header for that group.
			TextView separatorTextView = (TextView) rowView.findViewById(getID("id", "separator"));
			separatorTextView.setVisibility(View.VISIBLE);
		}

		// fill in the row
		currentValue.assignValues(rowView);
		
		if (isExpandType(currentValue.getEntryType())) {
			// An expand row adds its own EXPAND_* type, so the rerun filter keeps every match of
			// that group instead of only five.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mExpandedTypes.add(currentValue.getEntryType());
					getFilter().filter(mCurrentFilter);
				}
			});
		} else if (isReduceType(currentValue.getEntryType())) {
			rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The reduce type is mapped back to its expand type, the form stored in
					// mExpandedTypes, so the rerun cuts the group back to five rows.
					mExpandedTypes.remove(computeExpandToReduce(currentValue.getEntryType()));
					getFilter().filter(mCurrentFilter);
				}
			});
		}
		
		return rowView;
	}
    
    @Override
    public Filter getFilter() {
        // A new Filter is created on each call; performFiltering runs on a worker thread and
        // publishResults on the UI thread, and both use the adapter's shared fields.
        return new Filter() {
            
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
            	// Stored before filtering so a later expand or reduce click can rerun exactly this
            	// search.
            	mCurrentFilter = constraint.toString();
            	ArrayList<ASearchEntryModelData<?>> resultList = new ArrayList<ASearchEntryModelData<?>>();
            	FilterResults results = new FilterResults();
            	// counter holds the matches per real type, kept or not; expandedSet allows at most
            	// one expand row per type.
            	Map<EEntryType, Integer> counter = new HashMap<EEntryType, Integer>();
            	Set<EEntryType> expandedSet = new HashSet<EEntryType>();
            	// An empty term yields an empty result, so the list stays blank until the user
            	// types.
            	if (constraint.length() > 0) {
            		ASearchEntryModelData<?> previousEntry = null;
                    for (ASearchEntryModelData<?> currentEntry : mSearchEntryValues) {
                    	if (currentEntry.filter(constraint.toString())) {
                    		if (! counter.containsKey(currentEntry.getEntryType())) {
                    			counter.put(currentEntry.getEntryType(), 0);
                    		} 
                    		
                    		// Still in the same group as the last kept entry, or this is the very
                    		// first match.
                    		if ((previousEntry == null) 
                    				|| (previousEntry.getEntryType() == currentEntry.getEntryType())) {
                        		
                        		// The first five matches of a type are always shown; the sixth and
                        		// later ones are shown only when the group is expanded, otherwise
                        		// they are just counted. Example: 7 matching contacts, not
                        		// expanded, give 5 rows and a count of 7.
                        		if (counter.get(currentEntry.getEntryType()) < 5) {
                        			counter.put(currentEntry.getEntryType(), counter.get(currentEntry.getEntryType()) + 1);
                        			resultList.add(currentEntry);
                        			previousEntry = currentEntry;
                        		} else if (mExpandedTypes.contains(computeExpandEntryType(currentEntry.getEntryType()))) {
                        			counter.put(currentEntry.getEntryType(), counter.get(currentEntry.getEntryType()) + 1);
                        			resultList.add(currentEntry);
                        			previousEntry = currentEntry;
                        		} else {
                        			// Counting hidden matches lets the group's end see a count
                        			// above five and add the expand row.
                        			counter.put(currentEntry.getEntryType(), counter.get(currentEntry.getEntryType()) + 1);
                        		}
                        	} else {
                        		
                        		// At a type change, more than 5 matches in a group that is not expanded
                        		// close the previous group with an expand row. Example: 7 matching calls,
                        		// not expanded, give 5 call rows and then an expand row.
                        		if (counter.get(previousEntry.getEntryType()) > 5
                        				&& ! mExpandedTypes.contains(computeExpandEntryType(previousEntry.getEntryType()))
                        				&& ! expandedSet.contains(computeExpandEntryType(previousEntry.getEntryType()))) {
                        			resultList.add(new ExpandSearchModelData(computeExpandEntryType(previousEntry.getEntryType())));
                        			expandedSet.add(computeExpandEntryType(previousEntry.getEntryType()));
                        			// The new type's count was set to 0 just above, so its first
                        			// row brings it to 1.
                        			counter.put(currentEntry.getEntryType(), counter.get(currentEntry.getEntryType()) + 1);
                        			resultList.add(currentEntry);
                        			previousEntry = currentEntry;
                        		} else if (counter.get(previousEntry.getEntryType()) > 5) {
                        			resultList.add(new ReduceSearchModelData(computeReduceEntryType(previousEntry.getEntryType())));
                        			counter.put(currentEntry.getEntryType(), counter.get(currentEntry.getEntryType()) + 1);
                        			resultList.add(currentEntry);
                        			previousEntry = currentEntry;
                        		} else {
                        			// Five or fewer matches in the finished group need no extra
                        			// row, so the new group simply starts.
                        			counter.put(currentEntry.getEntryType(), counter.get(currentEntry.getEntryType()) + 1);
                        			resultList.add(currentEntry);
                        			previousEntry = currentEntry;
                        		}
                        	}
                    		
                    	}
                    }
                    
                    // close the last group with an expand or reduce entry
                    if (previousEntry != null) {
                    	// The last group is closed by the same rule: more than 5 matches add an
                    	// expand row when not expanded and a reduce row when expanded.
                    	if (counter.get(previousEntry.getEntryType()) > 5
                    			&& ! mExpandedTypes.contains(computeExpandEntryType(previousEntry.getEntryType()))) {
                    		resultList.add(new ExpandSearchModelData(computeExpandEntryType(previousEntry.getEntryType())));
                    	} else if (counter.get(previousEntry.getEntryType()) > 5) {
                    		resultList.add(new ReduceSearchModelData(computeReduceEntryType(previousEntry.getEntryType())));
                    	}
                    }
            	}
                results.count = resultList.size();
                results.values = resultList;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {            
            	// An empty or null term clears the list.
            	if (constraint == null || constraint.length() == 0) {
            		clear();
            		notifyDataSetChanged();
            		
            	} else {
            		clear();
            		if (results.count > 0) {
            			// results.values is the ArrayList built in performFiltering, so the cast
            			// holds.
            			addAll((Collection<? extends ASearchEntryModelData<?>>) results.values);
            		}
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        // No matches: notifyDataSetInvalidated tells the list its data is no
                        // longer valid, rather than merely changed.
                        notifyDataSetInvalidated();
                    }
            	}
            }
            
            
        };
    }
    
    /**
     * Maps a real type to its reduce row type; any other type gives null.
     */
    private EEntryType computeReduceEntryType(EEntryType entryType) {
		switch (entryType) {
		case CALL:
			return EEntryType.REDUCE_CALLS;
		case CHAT:
			return EEntryType.REDUCE_CHAT;
		case CONTACT:
			return EEntryType.REDUCE_CONTACTS;
		}
		return null;
    }
    
    /**
     * Maps a real type to its expand row type, the form kept in mExpandedTypes; any other type
     * gives null.
     */
    private EEntryType computeExpandEntryType(EEntryType entryType) {
		switch (entryType) {
		case CALL:
			return EEntryType.EXPAND_CALLS;
		case CHAT:
			return EEntryType.EXPAND_CHAT;
		case CONTACT:
			return EEntryType.EXPAND_CONTACTS;
		}
		return null;
    }
    
    /**
     * Maps a reduce row type to its matching expand type so a reduce click removes the right entry
     * from mExpandedTypes; other types give null.
     */
    private EEntryType computeExpandToReduce(EEntryType entryType) {
		switch (entryType) {
		case REDUCE_CALLS:
			return EEntryType.EXPAND_CALLS;
		case REDUCE_CONTACTS:
			return EEntryType.EXPAND_CONTACTS;
		case REDUCE_CHAT:
			return EEntryType.EXPAND_CHAT;
		}
		return null;
    }
    
    private boolean isRealData(EEntryType etype) {
    	return !isExpandType(etype) && !isReduceType(etype);
    }
    
    /**
     * Identifies expand rows so getView can attach the expand click to them.
     */
    private boolean isExpandType(EEntryType etype) {
    	return etype == EEntryType.EXPAND_CALLS
				|| etype == EEntryType.EXPAND_CHAT
				|| etype == EEntryType.EXPAND_CONTACTS;
    }
    
    private boolean isReduceType(EEntryType etype) {
    	return etype == EEntryType.REDUCE_CALLS
				|| etype == EEntryType.REDUCE_CHAT
				|| etype == EEntryType.REDUCE_CONTACTS;
    }

}
