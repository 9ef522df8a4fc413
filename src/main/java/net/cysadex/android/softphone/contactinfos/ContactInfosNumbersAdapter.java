/*
 * Shows a contact's phone numbers as list rows, each with a call button and a message button. The
 * constructor scans the numbers once and notes whether any of them is a Centrex extension. getView
 * uses that flag to decide, row by row, whether the message button appears. It also adds ",
 * Default" to the label when the number equals the default stored in preferences under the contact
 * ID. Tapping the call button or the card starts a call through PhoneHelper. Tapping the message
 * button builds an "opendirectmessage" command and hands it to ExecuteCommandsFragment.
 */
package net.cysadex.android.softphone.contactinfos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.ContactInfosActivity;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.softphone.user.OPNUtils;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

public class ContactInfosNumbersAdapter extends ArrayAdapter<PhoneEntry>
{
    private final AppCompatActivity context;
    private String mContactID = "";
    /**
     * Becomes true in the constructor if at least one entry is a Centrex extension. getView then
     * checks each number against PushAppHelper instead of the global SMS setting.
     */
    private boolean mContainsITTID = false;

    public ContactInfosNumbersAdapter(AppCompatActivity context,ArrayList<PhoneEntry> numbers,String id)
    {
        super(context, getID("layout", "contact_infos_phone_entry"), numbers);
        this.context = context;
        this.mContactID = id;
        // The scan stops at the first extension found; an empty list leaves the flag false.
        for(PhoneEntry p : numbers)
        {
            if(p.isCentrexExtension())
            {
                mContainsITTID = true;
                break;
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        boolean isDefaultNumber = false;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(getID("layout", "contact_infos_phone_entry"), parent, false);
        TextView numberView = (TextView) rowView.findViewById(getID("id", "number"));
        numberView.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        TextView labelView = (TextView) rowView.findViewById(getID("id", "label"));
        labelView.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        // The preference keyed by the contact ID holds the default number, and an empty value
        // means no default. The match is on the raw number, not the formatted text: if the
        // preference holds "5551234", only the entry whose number is exactly "5551234" gets the
        // suffix.
        String defaultNumbers = PreferenceHelper.getInstance().getStringPreference(mContactID,"");
        if(!defaultNumbers.isEmpty())
        {
            if(defaultNumbers.equals(getItem(position).getPhoneNumber()))
            {
                isDefaultNumber = true;
            }
        }
        numberView.setText(RBBUtils.formatPhoneNumber(getItem(position).getPhoneNumber()));
        if(isDefaultNumber)
            labelView.setText(OPNUtils.convertIDToString(getItem(position).getPhoneNumberLabel())+ ", Default");
        else
            labelView.setText(OPNUtils.convertIDToString(getItem(position).getPhoneNumberLabel()));
        ImageView call = (ImageView) rowView.findViewById(getID("id", "call"));
        ImageView im = (ImageView) rowView.findViewById(getID("id", "im"));

        // With an extension present, only numbers PushAppHelper reports as iTT show the message
        // button. Otherwise every row shows it exactly when SIP SMS is enabled.
        if(mContainsITTID)
        {
            if(!PushAppHelper.getInstance().isiTTDid(getItem(position).getPhoneNumber()))
            {
                im.setVisibility(View.GONE);
            }
            else
            {
                im.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(SIPHelper.getInstance().isSMSEnabled())
                im.setVisibility(View.VISIBLE);
            else
                im.setVisibility(View.GONE);
        }

        if(getContext() instanceof  AppCompatActivity)
            ((AppCompatActivity)getContext()).registerForContextMenu(rowView);

        // Shared by the call button and the card. It records "contactinfo" as the call origin
        // before handing the number to PhoneHelper.
        View.OnClickListener clickedTitle = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //fire call intent
                SIPHelper.getInstance().setLastCallInitFrom("contactinfo");
                PhoneHelper.getInstance().preCallIntent(getItem(position).getPhoneNumber(),context);
            }
        };

        call.setOnClickListener(clickedTitle);

        CircleImageView photo = (CircleImageView) rowView.findViewById(getID("id", "contactPhoto"));
        TextView extension = (TextView) rowView.findViewById(getID("id", "contactExtension"));
        CardView cardView = (CardView) rowView.findViewById(getID("id", "contact_cardView"));
        PhoneHelper.lookUpDisplayNameByNumber(getItem(position).getPhoneNumber());

        // After these steps the call button ends up visible. The extension, card and photo stay
        // invisible but keep their layout space, and the card still forwards clicks to the call
        // listener.
        call.setVisibility(View.GONE);
        extension.setVisibility(View.INVISIBLE);
        cardView.setVisibility(View.INVISIBLE);
        photo.setVisibility(View.INVISIBLE);
        call.setVisibility(View.VISIBLE);
        cardView.setOnClickListener(clickedTitle);

        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // A loading indicator is started only when the host is a ContactInfosActivity.
                    if(getContext() instanceof  ContactInfosActivity)
                    {
                        ((ContactInfosActivity)getContext()).startLoading();
                    }

                    // The number is read back from the row's displayed, formatted text and then
                    // stripped by getCleanNumber.
                    View parent = (View)view.getParent();

                    TextView numberView = (TextView) parent.findViewById(getID("id", "number"));
                    String number = PhoneHelper.getInstance().getCleanNumber(numberView.getText().toString());
                    try
                    {
                        List<String> args = new ArrayList<>();
                        // A clean number of 3 to 5 characters counts as a short extension when
                        // logged in to Centrex, and the company number plus a comma is put in
                        // front of it. For example, "1234" becomes the company number followed by
                        // ",1234". Numbers of 2 characters or fewer, or 6 or more, are sent
                        // unchanged.
                        if(number.length()>2&&number.length()<6 && RESTFulHelper.getInstance().isCentrexLogin()) // short extension number
                        {
                            // add company number
                            number = RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+number;
                        }
                        // The command has four space-separated parts: the device ID, the "vmid"
                        // preference and the number. If the preference is missing, its null
                        // default is concatenated as the text null.
                        args.add("conversation opendirectmessage "+ PhoneHelper.getInstance().getDeviceId()+" "+ PreferenceHelper.getInstance().getStringPreference("vmid",null)+" "+number);

                        // The single command goes to ExecuteCommandsFragment through the
                        // activity's fragment manager under the key "COMMAND_KEY_OPEN".
                        ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_OPEN", args.toArray(new String[0]));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (Exception e)
                {
                    // Any failure is only printed; the click has no further effect.
                    e.printStackTrace();

                }
            }
        });

        return rowView;
    }

    /**
     * Same lookup as in the email adapter: an unknown name gives "Not found".
     */
    public String getString(String name)
    {
        int resourceid = 0;

        resourceid = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if(resourceid == 0)
            return "Not found";
        else
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resourceid);

    }

    /**
     * Returns 0 when the named resource of this kind does not exist.
     */
    public static int getID(String kind, String name)
    {
        int resourceid = 0;

        resourceid = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, kind, LifeCycleHelper.getInstance().getAppContext().getPackageName());

        return resourceid;
    }

}
