/*
 * Binds contact rows from a cursor into card views for a list, splitting each display name into
 * its first word and the rest. It shows an initial-letter header whenever the upper-cased first
 * letter differs from the previous row's. newView inflates the row layout, resolving layout and
 * view ids by name at runtime, and caches the found views in a ViewHolder tag that bindView reads
 * back. Tapping a card looks the contact up by the id in column 0 and opens the details screen.
 */
package net.cysadex.android.softphone.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.softphone.ContactInfosActivity;
import net.cysadex.android.util.RBBUtils;

public class OptimizedCursorContactAdapter extends SimpleCursorAdapter {

    protected Context mContext;

    public OptimizedCursorContactAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        mContext = context;
    }

    /**
     * Looks up a resource id by name and type in the application package through LifeCycleHelper's
     * app context; getIdentifier yields 0 when no such resource exists.
     */
    public static int getID(String ressourceType, String nom) {// Generic method to return ressource id
        Integer resID = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(nom, ressourceType, LifeCycleHelper.getInstance().getAppContext().getPackageName());
        return resID;
    }

    /**
     * Does nothing for a null contact; otherwise starts ContactInfosActivity with the contact's id
     * under the "contactid" extra.
     */
    private void showContactInfos(ContactEntry theContact) {
        if (theContact == null) {
            return;
        }
        Intent intent = new Intent(mContext, ContactInfosActivity.class);
        intent.putExtra("contactid", theContact.getId());
        mContext.startActivity(intent);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // Relies on newView having set a ViewHolder tag on every row view it created.
        ViewHolder tag = (ViewHolder) view.getTag();

        // Columns are read by position: 0 is the contact id, also shown as the row's uri text, and
        // 2 is the display name used for both name fields and the letter header.
        final String idContact = cursor.getString(0);
        String userStatut = cursor.getString(1);
        String contactName = cursor.getString(2);

        RBBUtils.applyUserPictureByID(context, tag.contact_photo, tag.cardView, tag.contact_extension, idContact, contactName);

        // idContact is captured as final so the listener resolves the contact when the card is
        // clicked, not when the row is bound.
        tag.cardView.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showContactInfos(PhoneHelper.getInstance().getContactEntryFromId(idContact));
                    }
                }
        );

        Typeface tfb = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Medium.ttf");
        tag.contact_name.setTypeface(tfb);
        // Shows only the first word when the name contains a space, e.g. "Ada Lovelace" gives
        // "Ada"; a one-word name is shown whole.
        tag.contact_name.setText((contactName.split(" ").length > 1) ? contactName.split(" ")[0] : contactName);

        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Regular.ttf");
        tag.contact_lastname.setTypeface(tf);
        // Shows everything from the first space onwards, so "Ada Lovelace" gives " Lovelace" with
        // the leading space kept; a one-word name leaves this empty.
        tag.contact_lastname.setText((contactName.split(" ").length > 1) ? contactName.substring(contactName.indexOf(" ")) : "");

        tag.contact_uri.setText(idContact);


        String currentPrefix = String.valueOf(contactName.charAt(0)).toUpperCase();
        tag.separatorLetter.setVisibility(View.GONE);
        // Peeks at the previous row to decide whether this row starts a new letter group, and the
        // first row always shows its letter; e.g. previous "bob" and current "Bea" both give "B",
        // so the header stays hidden.
        if (cursor.moveToPrevious()) {// Afficher la nouvelle lettre
            if (!(String.valueOf(cursor.getString(2).charAt(0)).toUpperCase()).equals(currentPrefix)) {

                tag.separatorLetter.setVisibility(View.VISIBLE);
                tag.separatorLetter.setText(currentPrefix);
            }
        } else {
            tag.separatorLetter.setVisibility(View.VISIBLE);
            tag.separatorLetter.setText(currentPrefix);
        }
        tag.separatorLetter.setTypeface(tfb);
        // Returns the cursor to the row being bound: after a successful moveToPrevious this steps
        // forward one, and after a failed one at row 0 the cursor sits before the first row, so
        // this also lands on row 0.
        cursor.moveToNext();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int contact_entry_layout = getID("layout", "contact_entry");


        View view = inflater.inflate(contact_entry_layout, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.contact_uri = view.findViewById(getID("id", "contact_uri"));
        holder.contact_photo = view.findViewById(getID("id", "contact_photo"));
        holder.contact_extension = view.findViewById(getID("id", "contact_extension"));

        holder.contact_name = view.findViewById(getID("id", "contact_name"));
        holder.separatorLetter = view.findViewById(getID("id", "separatorLetter"));
        holder.contact_lastname = view.findViewById(getID("id", "contact_lastname"));
        holder.cardView = view.findViewById(getID("id", "cardView"));


        view.setTag(holder);

        return view;
    }

    /**
     * Holds a row's views, found once per inflated row, so binding avoids repeated findViewById
     * calls.
     */
    static class ViewHolder {
        TextView contact_uri;
        CircleImageView contact_photo;
        TextView contact_extension;
        TextView contact_name;
        TextView separatorLetter;
        TextView contact_lastname;
        CardView cardView;
    }

}
