/*
 * Shows favorite ContactEntry items in a RecyclerView and lets the user reorder or remove them
 * through the ItemTouchHelperAdapter callbacks, which edit the values list in place and then
 * notify the RecyclerView. onBindViewHolder takes each entry's first phone number for the
 * extension label, the picture lookup and the own-extension check, and splits the display name
 * into a first word and the rest. A click on the row or on its card opens ContactInfosActivity.
 * When a touch interaction on a row ends, its ViewHolder sends a "contacts setfavorite" command
 * with the entry's number, name and current adapter position through ExecuteCommandsFragment.
 */
package net.cysadex.android.softphone.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.ContactInfosActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.util.ItemTouchHelperAdapter;
import net.cysadex.android.util.ItemTouchHelperViewHolder;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

public class FavoritesContactsAdapter
        extends RecyclerView.Adapter<FavoritesContactsAdapter.ViewHolder> implements ItemTouchHelperAdapter{

    private final Context context;
    /**
     * Held by reference, not copied, so onItemMove and onItemDismiss also change the caller's
     * list.
     */
    private final ArrayList<ContactEntry> values;

    /**
     * Both typefaces are loaded from the application context's assets once, when the adapter is
     * built, and are reused for every bound row.
     */
    private Typeface typeFaceNameText= Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Medium.ttf");
    private Typeface typeFaceLastNameText = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Regular.ttf");


    public FavoritesContactsAdapter(final Context context, final ArrayList<ContactEntry> values) {
        super();
        this.context = context;
        this.values = values;

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fav_contact_entry, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Removing and then inserting moves one element: for [A,B,C] and a move from 0 to 2,
        // remove gives [B,C] and add at 2 gives [B,C,A]; notifyItemMoved then reports the same
        // move.
        ContactEntry prev = values.remove(fromPosition);
        values.add(toPosition, prev);
        notifyItemMoved(fromPosition, toPosition);
    }


    @Override
    public void onItemDismiss(int position) {
        // The entry leaves the list before notifyItemRemoved, so the count that getItemCount
        // returns already matches the removal.
        values.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ContactEntry contactEntry = values.get(position);
        // The holder keeps the bound entry so that onItemClear can later read its number and name.
        holder.mContactEntry = contactEntry;
        if (contactEntry != null) {
            PhoneEntry x = contactEntry.getPhoneNumber(0);

            String displayName = contactEntry.getDisplayName();

            // The suffix is added only when the user is logged in on Centrex and the first number
            // equals the Centrex extension; its text is the contactstabcompanymoi string resource,
            // or "Not found" if that resource is missing.
            if (x != null && RESTFulHelper.getInstance().isCentrexLogin() && x.equals(RESTFulHelper.getInstance().getCentrexExtension())) {

                displayName = contactEntry.getDisplayName() + " (" + getString("contactstabcompanymoi") + ")";
            }
            else
                displayName = contactEntry.getDisplayName();



            if (x != null) {
                holder.mContactExtension.setText(x.getPhoneNumber());
                try {
                    // The picture key is the Centrex company number and the phone number joined by
                    // a comma; any exception is printed and binding carries on.
                    RBBUtils.applySmallUserPicture(context, holder.mConversationPhotoCircleImageView, holder.mConversationCardView, holder.mContactExtension, RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+x.getPhoneNumber(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            holder.mContactNameTextView.setTypeface(typeFaceNameText);
            // Splits on spaces: "Ann Lee Smith" shows "Ann" here and " Lee Smith" in the last-name
            // field, with a leading space because substring starts at the first space; a one-word
            // name fills this field and leaves the other empty.
            holder.mContactNameTextView.setText(displayName.split(" ").length > 1 ? displayName.split(" ")[0] : displayName);
            holder.mContactLastNameTextView.setTypeface(typeFaceLastNameText);
            holder.mContactLastNameTextView.setText(displayName.split(" ").length > 1 ? displayName.substring(displayName.indexOf(" ")): "");

            // The label is filled only for numbers flagged as Centrex extensions and is cleared
            // otherwise, because a recycled holder still shows the previous row's text.
            if (x != null && x.isCentrexExtension()) {
                holder.mContactExtensionText.setText(x.getPhoneNumber());
            } else
                holder.mContactExtensionText.setText("");

            // Both listeners capture the entry bound now, so a click always opens that entry, even
            // if the list has changed since.
            holder.mView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showContactInfos(contactEntry);

                }
            });

            holder.mConversationCardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    System.out.println("showContactInfos(getItem(position));");
                    showContactInfos(contactEntry);
                }
            });

        }



    }


    /**
     * Sends the first phone number as the "contactNumber" extra when the entry has one, and
     * otherwise sends the "contactid" extra; FLAG_ACTIVITY_NEW_TASK lets the start succeed when
     * the stored context is not an Activity.
     */
    private void showContactInfos(ContactEntry contact) {
        if (contact == null) return;

        Intent newIntent = new Intent(context, ContactInfosActivity.class);

        if (contact.getPhoneNumbers().size() > 0 && contact.getPhoneNumber(0) != null )
            newIntent.putExtra("contactNumber", contact.getPhoneNumber(0).getPhoneNumber());
        else
            newIntent.putExtra("contactid", contact.getId());

        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);

    }


    /**
     * Looks the key up by name as a string resource in the app package, and returns the literal
     * "Not found" when getIdentifier gives 0.
     */
    public String getString(final String key) {
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(key, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (resId == 0) {
            return "Not found";
        }
        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
    }

    /**
     * Gives 0 when no resource of that type and name exists in the app package.
     */
    public static int getID(final String type, final String stringID) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(stringID, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }


    @Override
    public int getItemCount() {
        return values.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        public final View mView;

        public final TextView mContactExtensionText;

        public final CircleImageView mConversationPhotoCircleImageView;
        public final CardView mConversationCardView;
        public final TextView mContactNameTextView;
        public final TextView mContactLastNameTextView;

        public final TextView mContactExtension;
        public final TextView mContactURI;

        public ContactEntry mContactEntry;

        public ViewHolder(View view) {

            super(view);
            mView = view;

            mConversationCardView = (CardView) mView.findViewById(R.id.cardView);

            mConversationPhotoCircleImageView = (CircleImageView) mView.findViewById(R.id.contact_photo);
            mContactExtension = (TextView) mView.findViewById(R.id.contact_extension);
            mContactURI = null;

            mContactNameTextView = (TextView) mView.findViewById(R.id.contact_name);
            mContactLastNameTextView = (TextView) mView.findViewById(R.id.contact_lastname);

            mContactExtensionText = (TextView) mView.findViewById(R.id.contact_extension_text);



        }

        @Override
        public void onItemSelected() {
            return;
        }

        /**
         * Builds one command from the device id, the "vmid" preference and "number|name|position",
         * where getAdapterPosition gives the row's position after any move, and passes it to
         * ExecuteCommandsFragment under the COMMAND_KEY_ADD_FAVORITES key. A null entry, a missing
         * first number or a current activity that is not an AppCompatActivity throws, and the
         * catch only prints the exception.
         */
        @Override
        public void onItemClear() {
            try {

                List<String> list = new ArrayList<String>();
                list.add("contacts setfavorite " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mContactEntry.getPhoneNumber(0).getPhoneNumber() + "|" + mContactEntry.getDisplayName() + "|" + getAdapterPosition());
                ExecuteCommandsFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), "COMMAND_KEY_ADD_FAVORITES",list.toArray(new String[0]));

                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }



}
