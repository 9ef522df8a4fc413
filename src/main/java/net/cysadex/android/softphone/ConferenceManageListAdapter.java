/*
 * Lists the lines of a conference, each given by the Integer line id that SIPHelper uses. Each row
 * shows the id, plus the peer name and number that SIPHelper returns for it. A row also has split
 * and hang-up buttons. Split is refused with a toast while getConferenceLineConnectedNotIn is
 * non-empty; otherwise the line is removed from the conference. Both actions then ask the
 * InCallActivity, if it is running, to rebuild this list on its UI thread.
 */
package net.cysadex.android.softphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.util.RBBConstants;

public class ConferenceManageListAdapter extends ArrayAdapter<Integer> {
  private final Context         context;
  private final ArrayList<Integer> values;

  public ConferenceManageListAdapter(Context context, ArrayList<Integer> values) {
    super(context, getID("layout", "conference_manage_entry"), values);
    this.context = context;
    this.values  = values;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // A fresh row is inflated on each call; convertView is not used.
    View rowView = inflater.inflate(getID("layout", "conference_manage_entry"), parent, false);

    TextView conNameTv         = (TextView) rowView.findViewById(getID("id", "conference_manage_contact_name"));
    TextView conNumberTv       = (TextView) rowView.findViewById(getID("id", "conference_manage_line_number"));
    ImageView splitIntent    = (ImageView) rowView.findViewById(getID("id", "conference_manage_line_split"));
    ImageView endCallIntent    = (ImageView) rowView.findViewById(getID("id", "conference_manage_line_hangup"));

    // The click handlers read the line id back from this label and parse it with Integer.valueOf,
    // so it must hold only the integer, such as "3".
    conNumberTv.setText(values.get(position).toString());

    splitIntent.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (SIPHelper.getInstance().getConferenceLineConnectedNotIn().size() > 0) {
          NotificationHelper.getInstance().toastNotify(getID("string", "conferencemanagetrysplitalreadyonhold"));
        } else {
          // The clicked icon's parent is expected to be the row that holds the line number label;
          // moving the icon deeper in the layout would break this lookup.
          View     vVar = (View) v.getParent();
          TextView temp = (TextView) vVar.findViewById(getID("id", "conference_manage_line_number"));
          SIPHelper.getInstance().removeFromConference(Integer.valueOf(temp.getText().toString()));
          // The activity is checked again inside the Runnable, because it may stop between posting
          // and running.
          if (LifeCycleHelper.getInstance().getInCallActivity() != null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
            LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
              @Override public void run() {
                if (LifeCycleHelper.getInstance().getInCallActivity() != null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                  LifeCycleHelper.getInstance().getInCallActivity().refreshConferenceManageList();
                }
              }
            });
          }
        }
      }
    });

    endCallIntent.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        View     vVar = (View) v.getParent();
        TextView temp = (TextView) vVar.findViewById(getID("id", "conference_manage_line_number"));
        // Hang-up needs no conference-state check, unlike split, and refreshes the list the same
        // way.
        SIPHelper.getInstance().hangupCall(Integer.valueOf(temp.getText().toString()));
        if (LifeCycleHelper.getInstance().getInCallActivity() != null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
          LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
              if (LifeCycleHelper.getInstance().getInCallActivity() != null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                LifeCycleHelper.getInstance().getInCallActivity().refreshConferenceManageList();
              }
            }
          });
        }
      }
    });

    TextView conPhoneNumberTv = (TextView) rowView.findViewById(getID("id", "conference_manage_contact_number"));

    // Name and number come from SIPHelper by line id at the time the row is built; they are not
    // cached here.
    String number = SIPHelper.getInstance().getPeerNumber(values.get(position));
    conNameTv.setText(SIPHelper.getInstance().getPeerName(values.get(position)));
    conNameTv.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
    conPhoneNumberTv.setText(number);

    return rowView;
  }

  /**
   * Looks up a string resource by name through the app context; an unknown name gives identifier 0
   * and returns the text "Not found".
   */
  public String getString(String string) {
    int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(string, "string", LifeCycleHelper.getInstance().getAppContext()
                                                                                               .getPackageName());
    if (id == 0) {
      return "Not found";
    } else {
      return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
    }
  }

  /**
   * Static because the constructor needs it in its super(...) call, where instance methods are not
   * allowed; it resolves through the app context rather than the adapter's context.
   */
  public static int getID(String type, String name) {
    return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());
  }
}
