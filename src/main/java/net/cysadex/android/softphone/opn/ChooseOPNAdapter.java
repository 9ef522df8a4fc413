/*
 * Array adapter that draws each PhoneEntry as a row with the formatted number and a label
 * converted by OPNUtils. Layouts and view ids are looked up by name at run time through getID. The
 * constructor replaces a null list with an empty one and records whether any entry is a Centrex
 * extension.
 */
package net.cysadex.android.softphone.opn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.softphone.user.OPNUtils;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;

public class ChooseOPNAdapter extends ArrayAdapter<PhoneEntry> {
    private final AppCompatActivity context;
    private final ArrayList<PhoneEntry> values;
    /**
     * True once the constructor finds an entry that reports itself as a Centrex extension; the
     * scan stops at the first match.
     */
    private boolean mContainsITTID = false;

    public ChooseOPNAdapter(AppCompatActivity context, ArrayList<PhoneEntry> values) {
        super(context, getID("layout", "contact_infos_phone_entry"), values);
        this.context = context;
        if (values == null)
            values = new ArrayList<>();

        this.values = values;

        for (PhoneEntry entry : this.values) {
            if (entry.isCentrexExtension()) {
                mContainsITTID = true;
                break;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused. The ids are looked up by
        // name each time.
        View rowView = inflater.inflate(getID("layout", "opn_phone_entry"), parent, false);
        TextView textView1 = (TextView) rowView.findViewById(getID("id", "number"));
        textView1.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        TextView textView2 = (TextView) rowView.findViewById(getID("id", "label"));
        textView2.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        textView1.setText(RBBUtils.formatPhoneNumber(values.get(position).getPhoneNumber()));
        textView2.setText(OPNUtils.convertIDToString(values.get(position).getPhoneNumberLabel()));

        return rowView;
    }

    public String getString(String id) {
        int resID = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(id, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        // getIdentifier returns 0 when no string resource has that name, so the fixed text "Not
        // found" is returned instead of throwing.
        if (resID == 0)
            return "Not found";
        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resID);
    }

    /**
     * Resolves a resource by type and name in the app's package through the application context,
     * so it also works from the constructor's super call. The result is 0 when nothing matches,
     * and callers use it as is.
     */
    public static int getID(String resourceGroup, String resourceID) {
        int resID = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(resourceID, resourceGroup, LifeCycleHelper.getInstance().getAppContext().getPackageName());
        return resID;
    }

}
