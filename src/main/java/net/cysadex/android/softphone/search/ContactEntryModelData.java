/*
 * Search result row for a contact. filter records the query and matches on display name, then on
 * phone numbers, loading the numbers by contact id when none are present. assignValues uses the
 * recorded query when it scans the numbers, picks a picture from a Centrex extension for ITT
 * contacts or from the contact id, and sets click handlers. Tapping the card calls a single number
 * or opens the details when there are several; tapping the row always opens the details. filter
 * must run before assignValues for a contact with numbers, because the number scan reads the
 * stored query.
 */
package net.cysadex.android.softphone.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.UserHelper;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBUtils;

public class ContactEntryModelData extends ASearchEntryModelData<ContactEntry> {

    /**
     * Null until filter runs; the number scan in assignValues passes it to contains.
     */
    private String mCurrFilter;

    static class ViewHolder{
        CircleImageView contact_photo;
        TextView search_contact_name;
        TextView contact_extension;
        TextView contact_uri;
        TextView search_contact_extension_text;
        CardView cardView;
    }
    public ContactEntryModelData(ContactEntry d) {
        super(EEntryType.CONTACT, d);
    }

    @Override
    public View initializeViewHolder(Context pContext, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(getID("layout","search_contact_entry"), parent, false);
        ViewHolder vh = new ViewHolder();
        vh.contact_photo = (CircleImageView) rowView.findViewById(getID("id","contact_photo"));
        vh.search_contact_name = (TextView) rowView.findViewById(getID("id","search_contact_name"));
        vh.contact_extension = (TextView) rowView.findViewById(getID("id","contact_extension"));
        vh.search_contact_extension_text = (TextView) rowView.findViewById(getID("id","search_contact_extension_text"));
        vh.cardView = (CardView) rowView.findViewById(getID("id","cardView"));
        rowView.setTag(getEntryType().getTagKey(),vh);
        return rowView;
    }

    @Override
    public void assignValues(View convertView) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag(getEntryType().getTagKey());
        viewHolder.search_contact_name.setText(mData.getDisplayName());

        String smallSampleExtensionFound=null;
        // The number and extension choice applies only to a contact that already has numbers.
        if(mData.getPhoneNumbers().size()>0){

            // pick the first number matching the current filter, else the first number
            String useNumber="";

            for(PhoneEntry phone : mData.getPhoneNumbers()){

                // The raw query is tried first. The cleaned query is tried second, so a query
                // typed with formatting can still match once both sides go through getCleanNumber.
                if(PhoneHelper.getInstance().getCleanNumber(phone.getPhoneNumber()).contains(mCurrFilter)){
                    useNumber = phone.getPhoneNumber();
                    break;
                }
                else if(PhoneHelper.getInstance().getCleanNumber(phone.getPhoneNumber()).contains(PhoneHelper.getInstance().getCleanNumber(mCurrFilter))) {
                    useNumber = phone.getPhoneNumber();
                    break;
                }
            }
            if(useNumber.isEmpty()) useNumber=mData.getPhoneNumbers().get(0).getPhoneNumber();

            // Only ITT contacts look for a Centrex extension, and the first extension in list
            // order wins.
            if(mData.isITT()) {
                for (PhoneEntry phone : mData.getPhoneNumbers()) {
                    if (phone.isCentrexExtension()) {
                        smallSampleExtensionFound = phone.getPhoneNumber();
                        break;
                    }
                }
            }


            // short centrex extensions are combined with the company number
            if(smallSampleExtensionFound!=null && smallSampleExtensionFound.length()<6){
                // For example, a 4-character extension becomes "<company number>,<extension>".
                smallSampleExtensionFound=RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+smallSampleExtensionFound;
            }


            // The placeholder picture is keyed by the extension, which stays null for non-ITT
            // contacts and for ITT contacts without an extension.
            viewHolder.contact_photo.setImageDrawable(UserHelper.getInstance().getSmallPictureDrawable(smallSampleExtensionFound,convertView.getContext()));
        }
        else{
            // With no numbers, the placeholder is keyed by the display name.
            viewHolder.contact_photo.setImageDrawable(UserHelper.getInstance().getSmallPictureDrawable(mData.getDisplayName(),convertView.getContext()));
        }

        // With an extension, both the picture and the extension text come from it; otherwise the
        // picture is looked up by contact id and name.
        if(smallSampleExtensionFound!=null) {
            RBBUtils.applySmallUserPicture(convertView.getContext(), viewHolder.contact_photo, viewHolder.cardView, viewHolder.contact_extension, smallSampleExtensionFound, null);
            viewHolder.search_contact_extension_text.setText(smallSampleExtensionFound);
        }
        else {
            RBBUtils.applyUserPictureByID(convertView.getContext(), viewHolder.contact_photo, viewHolder.cardView, viewHolder.contact_extension, mData.getId(),mData.getDisplayName());
        }

        if(mData.getPhoneNumbers().size()==0){
            // This request comes after the picture was chosen, so this bind still used the
            // no-number branch above.
            PhoneHelper.getInstance().getContactsNumbers(mData);
        }

        List<PhoneEntry>iTTphoneList=new ArrayList<>();
        if(mData.getPhoneNumbers().size()>0) {
            for(PhoneEntry phoneEntry:mData.getPhoneNumbers()){
                if(PushAppHelper.getInstance().isiTTDid(phoneEntry.getPhoneNumber())) iTTphoneList.add(phoneEntry);
            }
        }
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Numbers are checked again at click time. Exactly one starts a call, several open
                // the details, and none does nothing.
                if(mData.getPhoneNumbers().size()==0){
                    PhoneHelper.getInstance().getContactsNumbers(mData);
                }
                if(mData.getPhoneNumbers().size()==1){
                    launchCallActivity(convertView.getContext(),mData.getPhoneNumber(0).getPhoneNumber());
                }
                else if(mData.getPhoneNumbers().size()>1){
                    showContactInfos(view.getContext(),mData);
                }
            }
        });

        // The whole row opens the details regardless of how many numbers the contact has.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactInfos(view.getContext(),mData);
            }
        });
    }

    @Override
    public boolean filter(String pCurrentFilter) {
        // Stored for assignValues, which runs later when the row is bound.
        mCurrFilter=pCurrentFilter;
        if(mData.getDisplayName().toUpperCase().contains(pCurrentFilter.toUpperCase())){
            return true;
        }
        else {
            if(mData.getPhoneNumbers().size()==0){
                // Fills in the shared ContactEntry's numbers by id, so that contacts loaded
                // without numbers can still match by number.
                mData.setPhoneNumbers(PushAppHelper.getInstance().getPhonesEntriesByID(mData.getId()));
            }
            for(PhoneEntry phone:mData.getPhoneNumbers()){

                if(PhoneHelper.getInstance().getCleanNumber(phone.getPhoneNumber()).contains(pCurrentFilter)){
                    return true;
                }
                else if(PhoneHelper.getInstance().getCleanNumber(phone.getPhoneNumber()).contains(PhoneHelper.getInstance().getCleanNumber(pCurrentFilter))) {
                    return true;
                }
            }
        }

        return false;
    }
}
