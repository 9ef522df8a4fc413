/*
 * Lists contacts for starting a new chat in a RecyclerView and narrows them by name or number as
 * the user types. The constructor sorts the given list, shows only ITT entries at first and builds
 * an id-to-contact map; the Filter rebuilds the visible list from the full list, may add numbers
 * found in the device's contacts provider, and publishes it for binding. onBindViewHolder bolds
 * the matched part of a number, loads a photo or initials, and wires a tap that dispatches a
 * direct-message command through ExecuteCommandsFragment. The full list, the visible list, the id
 * map and the last query are shared by the filter's worker thread, its publish step and row
 * binding.
 */
package net.cysadex.android.softphone;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.chat.StartNewChatActivity;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * The parent activity is kept so taps can reach its fragment manager and, when it is a
 * StartNewChatActivity, its loading state.
 */
public class SearchContactNewConvAdapter extends RecyclerView.Adapter<SearchContactNewConvAdapter.ViewHolder> implements Filterable {

    private AppCompatActivity mParentActivity;


    /**
     * Rows shown by the RecyclerView; publishResults and updateContactsList clear and refill this
     * same list object.
     */
    protected ArrayList<ContactEntry> mFilteredDataset;
    /**
     * Full contact list that every filter pass starts from; it is the caller's list, sorted in
     * place by the constructor.
     */
    private List<ContactEntry> mDataset;


    /**
     * Contact lookup keyed by ContactEntry id, used to match contacts-provider rows back to
     * entries in mDataset; with duplicate ids the later entry wins.
     */
    HashMap<String, ContactEntry> mMapContactByEntry;

    /**
     * Query of the last published filter; binding uses it to decide which number to show and where
     * to bold, so it changes together with mFilteredDataset.
     */
    private String mCurrentFilter;


    protected Filter mFilter;

    public SearchContactNewConvAdapter(AppCompatActivity parentActivity, List<ContactEntry> myDataset) {
        mFilteredDataset = new ArrayList<ContactEntry>();
        mParentActivity = parentActivity;
        mDataset = myDataset;

        // Sort order: ITT contacts first, then contacts with a phone number, then by display name
        // using case-sensitive String.compareTo, so "Zoe" sorts before "adam".
        Collections.sort(mDataset, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry o1, ContactEntry o2) {
                if (o1.isITT() && !o2.isITT()) return -1;
                if (!o1.isITT() && o2.isITT()) return 1;

                boolean phone1 = o1.hasPhoneNumber();
                boolean phone2 = o2.hasPhoneNumber();

                if (phone1 && !phone2) return -1;
                else if (!phone1 && phone2) return 1;
                else return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });

        // Before any query is typed only ITT contacts are visible; the first filter pass with an
        // empty query shows everyone.
        for (ContactEntry con : mDataset) {
            if (con.isITT()) {
                mFilteredDataset.add(con);
            }
        }

        mCurrentFilter = "";


        // Android runs performFiltering on a worker thread and publishResults on the UI thread, so
        // the list built here is only handed to the adapter in publishResults.
        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<ContactEntry> filteredList = new ArrayList<>();
                // An empty query returns the whole list and skips the contacts-provider lookup.
                if (charString.isEmpty()) {
                    for (final ContactEntry contact : mDataset) {
                        filteredList.add(contact);
                    }
                } else {
                    for (ContactEntry contact : mDataset) {
                        // Name match is accent- and case-insensitive on word starts: "José Martín"
                        // becomes "JOSE MARTIN", and the query "mar" becomes "MAR", which starts
                        // the second word.
                        if (oneWordStartWith(StringUtils.stripAccents(contact.getDisplayName()).toUpperCase(), StringUtils.stripAccents(charString).toUpperCase())) {
                            filteredList.add(contact);
                        } else if (contact.getPhoneNumbers().size() > 0) {
                            for (PhoneEntry pe : contact.getPhoneNumbers()) {
                                // Numbers are matched with a plain substring test on the raw
                                // query, without accent or case folding; the break keeps a contact
                                // from being added once per matching number.
                                if (pe.getPhoneNumber() != null && pe.getPhoneNumber().contains(charString)) {
                                    filteredList.add(contact);
                                    break;
                                }
                            }
                        }
                    }
                    if (mMapContactByEntry == null) {
                        mMapContactByEntry = new HashMap<>();
                    }
                    
                    // The map is refreshed from mDataset on each non-empty query, so entries added
                    // since the last updateContactsMap call can be found by id.
                    for (ContactEntry ce : mDataset) {
                        mMapContactByEntry.put(ce.getId(), ce);
                    }
                    //if Read Contact permission granted
                    if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        //if filter is SIP compatible
                        if (PhoneHelper.getInstance().isPhonableNumber(charString)) {
                            //search in native phone
                            Cursor phones = getListOfContactNames(charString);
                            // ContentResolver.query may return null, in which case no provider
                            // numbers are merged.
                            if (phones != null) {
                                while (phones.moveToNext()) {
                                    // Column indexes follow the projection in
                                    // getListOfContactNames: 0 is CONTACT_ID, 1 is LABEL, 2 is
                                    // NUMBER.
                                    String id = phones.getString(0);
                                    String phoneNumber = phones.getString(2);
                                    String phoneNumberLabel = phones.getString(1);

                                    // Provider rows whose contact id is not in the map are
                                    // ignored, so only contacts already in mDataset can appear.
                                    if (mMapContactByEntry.containsKey(id)) {
                                        ContactEntry newContact = mMapContactByEntry.get(id);

                                        PhoneEntry pe = new PhoneEntry(phoneNumber, phoneNumberLabel);
                                        if (newContact.getPhoneNumbers() == null) {
                                            newContact.setPhoneNumbers(new ArrayList<>());
                                        }
                                        // The number is added to the shared ContactEntry and stays
                                        // there after filtering. This contains check, which uses
                                        // PhoneEntry equality, keeps repeated queries from adding
                                        // duplicates.
                                        // A new list replaces the current one, which the UI thread
                                        // may be reading while rows are bound.
                                        if(!newContact.getPhoneNumbers().contains(pe)) {
                                            ArrayList<PhoneEntry> numbers = new ArrayList<PhoneEntry>(newContact.getPhoneNumbers());
                                            numbers.add(pe);
                                            newContact.setPhoneNumbers(numbers);
                                        }

                                        // The contact may already be in the list from the name or
                                        // number match, and ContactEntry equality keeps it from
                                        // being listed twice.
                                        if (!filteredList.contains(newContact)) {
                                            filteredList.add(newContact);
                                        }
                                    }
                                }
                                phones.close();
                            }
                        }
                    }
                }
                // Same ordering as the constructor's, reapplied because provider matches are
                // appended after the first pass.
                Collections.sort(filteredList, new Comparator<ContactEntry>() {
                    @Override
                    public int compare(ContactEntry o1, ContactEntry o2) {
                        if (o1.isITT() && !o2.isITT()) return -1;
                        if (!o1.isITT() && o2.isITT()) return 1;

                        boolean phone1 = o1.hasPhoneNumber();
                        boolean phone2 = o2.hasPhoneNumber();

                        if (phone1 && !phone2) return -1;
                        else if (!phone1 && phone2) return 1;
                        else return o1.getDisplayName().compareTo(o2.getDisplayName());
                    }
                });


                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The query and the list are updated together on the UI thread, so bound rows
                // always highlight against the query that produced them.
                mCurrentFilter = charSequence.toString();
                mFilteredDataset.clear();
                mFilteredDataset.addAll((Collection<ContactEntry>) filterResults.values);
                // A full refresh is used because the new list can differ in any position from the
                // old one.
                notifyDataSetChanged();
            }
        };
        //map contacts by entry
        updateContactsMap(mDataset);
    }


    /**
     * Replaces the map with a new one built from the given list; entries of an earlier map are
     * dropped.
     */
    public void updateContactsMap(List<ContactEntry> contactToMap){
        mMapContactByEntry = new HashMap<>();

        for (ContactEntry entry : contactToMap) {
            mMapContactByEntry.put(entry.getId(), entry);
        }
    }

    /**
     * Shows every contact in mDataset, not only ITT ones, without running the filter, then
     * rebuilds the id map.
     */
    public void updateContactsList(){
        mFilteredDataset.clear();

        for (ContactEntry entry : mDataset) {
            mFilteredDataset.add(entry);
        }


        updateContactsMap(mDataset);
        notifyDataSetChanged();
    }



    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Returns phone rows whose raw or normalized number contains the filter anywhere, for example
     * "%123%" matches "0123 456". The filter goes in as selection arguments, not into the SQL
     * text, and a null sort order leaves row order to the provider.
     */
    public Cursor getListOfContactNames(String filter) {
        ContentResolver cr = LifeCycleHelper.getInstance().getAppContentResolver();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        // Both columns are checked so a query typed without formatting can still match a stored
        // number that has spaces or dashes.
        String SELECTION = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";
        String[] SELECTION_ARGS = {"%" + filter + "%", "%" + filter + "%"};

        return cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, SELECTION, SELECTION_ARGS, null);
    }

    /**
     * Expects both strings already accent-stripped and upper-cased by the caller; true if any
     * whitespace-separated word of fullStr starts with filter.
     */
    private boolean oneWordStartWith(String fullStr, String filter) {
        // A leading space in fullStr yields an empty first element, which matches nothing unless
        // filter is empty.
        String[] parts = fullStr.split("\\s+");
        for (String word : parts) {
            if (word.startsWith(filter)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.newchat_contact_entry, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Skips binding when position is outside the list, so a late bind after the list shrinks
        // has no effect.
        if (mFilteredDataset != null && position < mFilteredDataset.size()) {
            final ContactEntry currentContact = mFilteredDataset.get(position);

            SpannableStringBuilder name = new SpannableStringBuilder(currentContact.getDisplayName());
            SpannableStringBuilder nameNumber = new SpannableStringBuilder();
            boolean phoneNumbersContainFilter = false;
            // Number highlighting only applies while a query is active; with an empty query the
            // first number is shown as is.
            if (!mCurrentFilter.isEmpty()) {
                for (PhoneEntry pe : currentContact.getPhoneNumbers()) {
                    // The check runs on the cleaned number from PhoneHelper, so a query typed
                    // without formatting can match a formatted stored number.
                    if (pe.getPhoneNumber() != null && PhoneHelper.getInstance().getCleanNumber(pe.getPhoneNumber()).contains(mCurrentFilter)) {
                        phoneNumbersContainFilter = true;
                        break;
                    }
                }
                if (phoneNumbersContainFilter) {
                    String filteredNumber = "";
                    for (PhoneEntry pe : currentContact.getPhoneNumbers()) {
                        // No break here, so when several numbers match, the last matching one is
                        // displayed.
                        if (pe.getPhoneNumber() != null && PhoneHelper.getInstance().getCleanNumber(pe.getPhoneNumber()).contains(mCurrentFilter)) {
                            filteredNumber = pe.getPhoneNumber();
                        }
                    }
                    // The position is searched in the raw number, not the cleaned one: if the
                    // query matches only after cleaning, pos is -1 and the number is shown without
                    // bold.
                    int pos = StringUtils.stripAccents(filteredNumber.toUpperCase()).indexOf(StringUtils.stripAccents(mCurrentFilter).toUpperCase());
                    if (pos >= 0) {
                        nameNumber = new SpannableStringBuilder(filteredNumber);
                        StyleSpan b = new StyleSpan(Typeface.BOLD);
                        // Bolds exactly the query's length from pos, for example query "555" in
                        // "0555 12" gives pos 1 and bolds characters 1 to 3.
                        nameNumber.setSpan(b, pos, pos + mCurrentFilter.length(), 0);
                    }else{
                        nameNumber = new SpannableStringBuilder(filteredNumber);
                    }

                }
            }

            // Rows are recycled, so the label and both click listeners are reset before this
            // contact's values are set.
            holder.mContactExtLabel.setText("");
            holder.mContactNameTextView.setText(name, TextView.BufferType.SPANNABLE);
            holder.mView.setOnClickListener(null);
            holder.mContactCardView.setOnClickListener(null);

            if (phoneNumbersContainFilter) {
                holder.mContactExtTextView.setText(nameNumber, TextView.BufferType.SPANNABLE);
            }

            // Contacts with a first phone number take this branch; others fall through to the
            // id-based picture below.
            if (currentContact.getPhoneNumbers() != null && currentContact.getPhoneNumbers().size() > 0
                    && currentContact.getPhoneNumber(0).getPhoneNumber() != null) {
                String extension = currentContact.getPhoneNumber(0).getPhoneNumber();
                if (!phoneNumbersContainFilter) {
                    holder.mContactExtTextView.setText(extension);
                }
                holder.mContactExtLabel.setText(currentContact.getPhoneNumbers().get(0).getPhoneNumberLabel());
                String initialsKey = extension;
                // Numbers shorter than six characters are treated as internal extensions and
                // prefixed with the company number, so "1234" becomes "<company>,1234" as the
                // picture key; longer numbers are used as they are.
                if (extension != null && extension.length() < 6) {
                    initialsKey = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + extension;
                }

                RBBUtils.applySmallUserPicture(holder.mView.getContext(), holder.mContactPhotoCircleImageView,
                        holder.mContactCardView, holder.mContactInitialsTextView, initialsKey, null);
                holder.mContactInitialsTextView.setTextSize(16f);
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (currentContact.getPhoneNumbers().get(0) != null) {
                                try {
                                    boolean isReadyToSend = true;
                                    // While a StartNewChatActivity reports loading, taps are
                                    // ignored, and setLoading after dispatch blocks a second
                                    // command from a quick repeat tap.
                                    if (mParentActivity instanceof StartNewChatActivity) {
                                        isReadyToSend = !((StartNewChatActivity) mParentActivity).isLoading();
                                    }
                                    if (isReadyToSend) {
                                        // Create command
                                        List<String> arguments = new ArrayList<String>();
                                        // Command format is "conversation opendirectmessage
                                        // <deviceId> <vmid> <first number>", with the device id
                                        // from PhoneHelper and vmid from preferences.
                                        arguments.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + currentContact.getPhoneNumber(0).getPhoneNumber());
                                        ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", arguments.toArray(new String[0]));
                                        if (mParentActivity instanceof StartNewChatActivity) {
                                            ((StartNewChatActivity) mParentActivity).setLoading();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // ITT contacts without numbers get no tap handler, since both listeners were
                // cleared above.
                if (!currentContact.isITT()) {
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // check if contact-phones have already been retrieved
                            if (currentContact.getPhoneNumbers().size() == 0) {
                                // Numbers are fetched only on tap, and only when none are loaded
                                // yet; the condition below is checked again after the fetch.
                                PhoneHelper.getInstance().getContactsNumbers(currentContact);
                            }

                            if (currentContact.hasPhoneNumber() && currentContact.getPhoneNumbers().size() > 0 && currentContact.getPhoneNumbers().get(0) != null) {
                                try {
                                    boolean isReadyToSend = true;
                                    if (mParentActivity instanceof StartNewChatActivity) {
                                        isReadyToSend = !((StartNewChatActivity) mParentActivity).isLoading();
                                    }
                                    if (isReadyToSend) {
                                        // Create command
                                        List<String> arguments = new ArrayList<String>();
                                        arguments.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + currentContact.getPhoneNumber(0).getPhoneNumber());
                                        ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", arguments.toArray(new String[0]));
                                        if (mParentActivity instanceof StartNewChatActivity) {
                                            ((StartNewChatActivity) mParentActivity).setLoading();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                // Without a number, the picture is looked up by contact id and the display name is
                // passed along.
                RBBUtils.applyUserPictureByID(holder.mView.getContext(), holder.mContactPhotoCircleImageView, holder.mContactCardView, holder.mContactInitialsTextView, currentContact.getId(), currentContact.getDisplayName());
                holder.mContactInitialsTextView.setTextSize(16f);
                // Clears the number text left by a recycled row unless a highlighted match was
                // just set.
                if (!phoneNumbersContainFilter) {
                    holder.mContactExtTextView.setText("");
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts only the visible rows, not the full contact list.
        return mFilteredDataset.size();
    }


    /**
     * Holds the row's child views found once at creation, so binding does not search the layout
     * again for each row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public CardView mContactCardView;
        public CircleImageView mContactPhotoCircleImageView;
        public TextView mContactInitialsTextView;
        public TextView mContactNameTextView;
        public TextView mContactExtTextView;
        public TextView mContactExtLabel;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            mContactCardView = v.findViewById(R.id.cardView);
            mContactPhotoCircleImageView = v.findViewById(R.id.contact_photo);
            mContactInitialsTextView = v.findViewById(R.id.contact_extension);
            mContactNameTextView = v.findViewById(R.id.search_contact_name);
            mContactExtTextView = v.findViewById(R.id.search_contact_extension_text);
            mContactExtLabel = v.findViewById(R.id.search_contact_extension_label);
        }
    }
}
