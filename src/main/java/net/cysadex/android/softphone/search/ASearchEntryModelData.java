/*
 * Base for one row of a search result list. It holds an entry type and a data object; subclasses
 * create the row view, bind values to it and test the data against a query. Shared helpers start a
 * call tagged with "search" as its origin, or open a contact's detail screen. The detail screen is
 * found by contact id, or by a number lookup that falls back to the Centrex directory and then to
 * the system show-or-create-contact screen.
 */
package net.cysadex.android.softphone.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.ContactInfosActivity;
import net.cysadex.android.softphone.contacts.ContactEntry;

public abstract class ASearchEntryModelData<T> {

    protected EEntryType mEntryType;
    protected T mData;

    public ASearchEntryModelData(EEntryType pEntryType, T pData){
        mEntryType=pEntryType;
        mData=pData;
    }
    public EEntryType getEntryType() {return mEntryType;}
    /**
     * Resolves a resource by name and type within the app's package; Resources.getIdentifier
     * returns 0 when no such resource exists.
     */
    public int getID(String pGroup, String pId) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(pId, pGroup, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    public abstract View initializeViewHolder(Context pContext, ViewGroup parent);
    public abstract void assignValues(View convertView);
    public abstract boolean filter(String pCurrentFilter);

    public void launchCallActivity(Context c, String number) {
        // The origin is recorded before the call intent is prepared, so the call can be attributed
        // to search.
        SIPHelper.getInstance().setLastCallInitFrom("search");
        PhoneHelper.getInstance().preCallIntent(number,c);
    }

    public void showContactInfos( Context context, ContactEntry contact){
        // A contact without an id opens nothing.
        if(contact.getId()!=null){
            Intent intent = new Intent(context, ContactInfosActivity.class);
            intent.putExtra("contactid", contact.getId());
            // From an Activity the screen is started for a result with request code 1; any other
            // context starts it without a result.
            if(context instanceof Activity) ((Activity)context).startActivityForResult(intent,1);
            else context.startActivity(intent);
        }
    }


    public void showContactInfos( Context context, String number){
        // An empty number does nothing.
        if(!number.equals("")) {
            String id= PhoneHelper.getInstance().searchIdByNumber(number);
            // The Centrex directory is asked only when the local lookup found no id and the
            // session is a Centrex login; its key is the number prefixed with "x", e.g. "1234"
            // becomes "x1234".
            if(id==null && RESTFulHelper.getInstance().isCentrexLogin()){
                ContactEntry entry = RESTFulHelper.getInstance().getCentrexContactByID("x" + number);
                if(entry!=null) id=entry.getId();
            }
            if(id!=null) {
                Intent intent = new Intent(context, ContactInfosActivity.class);
                intent.putExtra("contactid", id);
                context.startActivity(intent);
            }
            else {
                // With no id found, the system screen receives a tel: URI and either shows the
                // matching contact or offers to create one.
                Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:"+number));
                context.startActivity(intent);
            }
        }
    }

}
