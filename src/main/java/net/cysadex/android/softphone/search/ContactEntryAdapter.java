/*
 * ArrayAdapter for search results that mixes row types. The constructor keeps a private copy of
 * the full list as the filter source, with contacts sorted by display name within the slots
 * contacts already occupy. getView reuses a recycled view only if it carries the tag key of the
 * item's type, and leaves view creation and binding to the entry itself. The filter runs each
 * entry's own filter over the full copy and replaces the adapter's contents with the matches; an
 * empty query empties the list.
 */
package net.cysadex.android.softphone.search;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.cysadex.android.helpers.LifeCycleHelper;

public class ContactEntryAdapter extends ArrayAdapter<ASearchEntryModelData<?>> {
    private static String TAG = "SearchEntryAdapter";

    /**
     * The query of the latest filtering pass, set in performFiltering.
     */
    protected String mCurrentFilter;
    protected EEntryType mEEntryType=null;

    private final Activity mActivity;
    /**
     * Unfiltered source for every filtering pass. clear and addAll change the list handed to
     * super, not this copy.
     */
    private final ArrayList<ASearchEntryModelData<?>> mSearchEntryValues;
    private final Context context;

    public ContactEntryAdapter(Activity pContext, int textViewResourceId, ArrayList<ASearchEntryModelData<?>> pSearchEntryValues) {
        super(pContext, textViewResourceId, pSearchEntryValues);
        this.context = pContext;
        mCurrentFilter="";
        mActivity = pContext;
        mSearchEntryValues = new ArrayList<>(pSearchEntryValues);
        // Only contacts are ordered, by display name with case mattering, among the positions they
        // already hold. Entries of any other type keep their places.
        ArrayList<ASearchEntryModelData<?>> contacts = new ArrayList<>();
        for (ASearchEntryModelData<?> entry : mSearchEntryValues) {
            if (entry instanceof ContactEntryModelData) contacts.add(entry);
        }
        // String.compareTo is case-sensitive, so "Zoe" sorts before "adam" because upper-case
        // letters come first.
        Collections.sort(contacts, new Comparator<ASearchEntryModelData<?>>() {
            @Override
            public int compare(ASearchEntryModelData<?> o1, ASearchEntryModelData<?> o2) {
                if(o1 instanceof ContactEntryModelData && o2 instanceof ContactEntryModelData){
                    ContactEntryModelData c1 = (ContactEntryModelData) o1;
                    ContactEntryModelData c2 = (ContactEntryModelData) o2;
                    return c1.mData.getDisplayName().compareTo(c2.mData.getDisplayName());
                }

                // Only contacts are ever passed in, so this branch does not affect the order.
                return 0;
            }
        });
        // Writes the sorted contacts back into the contact slots. For example, [contact "b", call,
        // contact "a"] becomes [contact "a", call, contact "b"]. The slot count equals the size of
        // contacts, so nextContact stays in range.
        int nextContact = 0;
        for (int i = 0; i < mSearchEntryValues.size(); i++) {
            if (mSearchEntryValues.get(i) instanceof ContactEntryModelData) {
                mSearchEntryValues.set(i, contacts.get(nextContact++));
            }
        }
    }

    /**
     * Same name lookup as in the chat row, but a missing resource is also logged.
     */
    public String getString(String pName) {
        int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(pName, "string",
                LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if(id == 0)
        {
            Log.e(TAG, "Cannot find resource String: " + pName);
            return "Not found";
        }
        String res = LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
        return res;
    }

    public static int getID(String pGroup, String pId)
    {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(pId, pGroup, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ASearchEntryModelData<?> emd = getItem(position);
        // A recycled view is reused only if it holds a ViewHolder for this item's type. A chat row
        // view has no CONTACT tag, so a contact item inflates a new view instead.
        if(convertView == null || convertView.getTag(emd.getEntryType().getTagKey()) == null) {

            convertView = emd.initializeViewHolder(context, parent);
        }
        emd.assignValues(convertView);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter(){
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this on a worker thread, so each entry's filter is called off the
                // main thread.
                mCurrentFilter=constraint.toString();
                ArrayList<ASearchEntryModelData<?>> valuesFiltered =  new ArrayList<>();
                FilterResults filterResults = new FilterResults();

                Map<EEntryType,Integer> entryTypeMap = new HashMap<>();
                // An empty query matches nothing, so the result count is 0.
                if(constraint.length()>0){
                    for(ASearchEntryModelData<?> emd : mSearchEntryValues){
                        boolean itemFound=false;
                        // Contact entries also remember the query here; their binding later uses
                        // it to choose a matching number.
                        if(emd.filter(constraint.toString())) itemFound=true;

                        if(itemFound){
                            if(!entryTypeMap.containsKey(emd.getEntryType()) ) entryTypeMap.put(emd.getEntryType(),0);
                            entryTypeMap.put(emd.getEntryType(),entryTypeMap.get(emd.getEntryType())+1);
                            valuesFiltered.add(emd);
                        }
                    }
                }
                filterResults.count = valuesFiltered.size();
                filterResults.values = valuesFiltered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A non-empty query replaces the contents with the matches and invalidates the
                // list when none matched. A null or empty query clears the list, so nothing shows
                // until text is typed.
                if(constraint!=null && constraint.length()!=0) {
                    clear();
                    if (results.count > 0) {
                        // The cast holds because performFiltering always stores an ArrayList.
                        addAll((ArrayList<ASearchEntryModelData<?>>) results.values);
                    }

                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
                else{
                    clear();
                    notifyDataSetChanged();
                }
            }
        };
    }

    private boolean isRealData(EEntryType pEEntryType){
        // Expand and reduce types are the control rows; every other type counts as real data.
        return !isExpandType(pEEntryType) && !isReduceType(pEEntryType);
    }
    private boolean isExpandType(EEntryType pEEntryType){
        boolean result = pEEntryType==EEntryType.EXPAND_CALLS || pEEntryType==EEntryType.EXPAND_CHAT || pEEntryType==EEntryType.EXPAND_CONTACTS;
        return result;
    }
    private boolean isReduceType(EEntryType pEEntryType){
        boolean result = pEEntryType==EEntryType.REDUCE_CALLS || pEEntryType==EEntryType.REDUCE_CHAT || pEEntryType==EEntryType.REDUCE_CONTACTS;
        return result;
    }
}
