/*
 * Binds a filterable list of contacts, shown as conversation participants, to rows with a first
 * name, the rest of the name, the first phone number and a small picture. When an existing
 * conversation is given, rows for contacts other than the current user show a more icon, but only
 * if that user is the creator. The icon opens the hosting activity's context menu and carries the
 * contact id in its tag. Filtering matches a case-insensitive substring of the display name.
 * Layouts, views and strings are resolved by name through the application context.
 */
package net.cysadex.android.softphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.tokenautocomplete.FilteredArrayAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.softphone.chat.model.UIChannel;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;

public class ConversationInfosContactAdapter extends FilteredArrayAdapter<ContactEntry> {

    private final Context context;

    private AUIConversation mConversation;

    /**
     * True when no conversation was supplied. In that case the more icon is never shown.
     */
    private boolean mCreation ;



    public ConversationInfosContactAdapter(Context context, ArrayList<ContactEntry> mContacts, AUIConversation conversation) {

        // getID must be static because instance methods cannot be called in the arguments to
        // super().
        super(context, getID("layout","conv_contact_entry"), mContacts);


        this.context = context;

        mCreation = (conversation == null ? true: false);

        mConversation = conversation;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ContactEntry contactEntry = this.getItem(position);

        ViewHolder holder;

        // A recycled row keeps its ViewHolder in the tag; a row without a tag is inflated anew.
        if (convertView == null || convertView.getTag() == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(getID("layout","conv_contact_entry"), parent, false);
            holder = new ViewHolder();
           
            holder.contact_name = (TextView) convertView.findViewById(getID("id","contact_name"));

            holder.contact_lastname = (TextView) convertView.findViewById(getID("id","contact_lastname"));
            holder.contact_photo = (CircleImageView) convertView.findViewById(getID("id","contact_photo"));
            holder.contact_uri = (TextView) convertView.findViewById(getID("id","contact_uri"));

            holder.image_more = (ImageView) convertView.findViewById(getID("id","image_more"));

            holder.contact_extension_text = (TextView) convertView.findViewById(getID("id","contact_extension_text"));

            holder.cardView = (CardView) convertView.findViewById(getID("id","cardView"));
            holder.contact_extension = (TextView) convertView.findViewById(getID("id", "contact_extension"));



            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PhoneEntry phoneEntry = contactEntry.getPhoneNumber(0);
        String phoneNumber = "";

        if (phoneEntry != null) {
            phoneNumber = PhoneHelper.getInstance().getCleanNumber(phoneEntry.getPhoneNumber());
            // Cleaned numbers shorter than 6 characters get the company prefix, e.g. "1234"
            // becomes "<company number>,1234". This is the form compared with getMyPhoneNumber
            // below.
            if (phoneNumber.length() < 6)

                phoneNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+phoneNumber;

        }


        // Hidden first, because a recycled row may still show the icon from an earlier contact.
        holder.image_more.setVisibility(View.GONE);

        // In this branch the conversation must be a UIChannel, or the cast throws.
        if (!mCreation
                && ((UIChannel)mConversation).getCreatorID().equals(RESTFulHelper.getInstance().getMyPhoneNumber())
                && !phoneNumber.equals(RESTFulHelper.getInstance().getMyPhoneNumber())) {
            holder.image_more.setVisibility(View.VISIBLE);

            if (getContext() instanceof AppCompatActivity) {
                ((AppCompatActivity) getContext()).registerForContextMenu(holder.image_more);
            }

            // The tag lets the context menu handler find out which contact the menu was opened
            // for.
            holder.image_more.setTag(contactEntry.getId());


            holder.image_more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    if (getContext() instanceof AppCompatActivity) {

                        ((AppCompatActivity) getContext()).openContextMenu(v);
                    }

                }
            });


        }

        if (phoneEntry != null) {

            holder.contact_extension_text.setText(phoneEntry.getPhoneNumber());



            try {
                // The picture lookup always prefixes the raw, uncleaned number with the company
                // number, whatever its length.
                RBBUtils.applySmallUserPicture(getContext(), holder.contact_photo, holder.cardView, holder.contact_extension, RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+phoneEntry.getPhoneNumber(), null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            holder.contact_extension_text.setText("");
            RBBUtils.applySmallUserPicture(getContext(), holder.contact_photo, holder.cardView, holder.contact_extension, null, null);
        }

        // The first name is the text before the first space.
        holder.contact_name.setText(contactEntry.getDisplayName().split(" ")[0]);

        holder.contact_name.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        holder.contact_lastname.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

        // The last name starts at the first space and keeps it: "A B C" shows as "A" and " B C". A
        // single-word name gets an empty last name.
        holder.contact_lastname.setText(contactEntry.getDisplayName().split(" ").length > 1 ? contactEntry.getDisplayName().substring(contactEntry.getDisplayName().indexOf(" ")) : "");

        return convertView;
    }


    public String getString(String aString) {

        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(aString, "string",
                LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (resId == 0) {

            return "Not found";
        } else
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
    }

    public static int getID( String group, String key) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(key, group, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    @Override
    protected boolean keepObject (ContactEntry contact, String mask) {
        // Both sides are upper-cased, so matching ignores case.
        mask = mask.toUpperCase();

        if (contact.getDisplayName().toUpperCase().contains(mask)) {

            return true;

        } else {

            return false;

        }
    }

    /**
     * Holds the row's views so that findViewById runs once per inflated row.
     */
    static class ViewHolder {
        TextView separatorLetter;
        TextView contact_name;
        TextView contact_uri;
        TextView contact_extension_text;
        TextView contact_lastname;

        CircleImageView contact_photo;

        ImageView image_more;

        CardView cardView;
        TextView contact_extension;
    }
}
