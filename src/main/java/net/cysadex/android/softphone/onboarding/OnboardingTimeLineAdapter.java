/*
 * Renders the onboarding timeline as a list adapter: getView inflates each row, reuses a tagged
 * ViewHolderTL, styles onboarding entries and formats the last-event timestamp by age. A row click
 * opens the onboarding conversation screen and closes the current activity, while a long click
 * switches the adapter into single selection. The action-mode callback turns the IDs in
 * mSetSelectedTimelineEntityID into server command strings (leave, hide or mark-as-read) and hands
 * them to ExecuteCommandsFragment. It resolves the type of each ID through mMapTimeLineEntityByID,
 * which only notifyDataSetChanged fills. The private helpers parse the "~"-separated key=value
 * data description of an entity into message, call and description labels, with strings looked up
 * by resource name.
 */
package net.cysadex.android.softphone.onboarding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.TimeLineEntity;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.util.ESelectionMode;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

/**
 * Adapter over TimeLineEntity rows that shares selection state between the row listeners and the
 * action-mode callback.
 */
public class OnboardingTimeLineAdapter extends ArrayAdapter<TimeLineEntity>
{
    /**
     * Holds the views common to a timeline row so they are looked up once per inflated layout
     * rather than on every getView call.
     */
    static class ViewHolder {
    	
    	TextView	conversationName;
    	TextView	ownerName;
    	TextView    separatorDate;
    	TextView	messageText;
        TextView	timeStampText;

    }

    /**
     * Extended holder stored on each row under the R.id.TIMELINE_ENTRY tag; getView only fills the
     * four inherited text views plus timeLineEntity.
     */
    static class ViewHolderTL extends ViewHolder {

    	TimeLineEntity timeLineEntity;
    	ImageView	logo;
    	TextView callText;
    	TextView pbxExtText;
    	ImageView callTypeIcon;
    	TextView file_desc;
    	CardView expandStateCircle;
    	CardView contact_cardView;
    	TextView contactExtension;
		RelativeLayout timeLineEntryLayout;
		CircleImageView contactPhoto;

    }

    /**
     * Set to the fragment returned for the most recent leave or mark-as-read command batch.
     */
    ExecuteCommandsFragment executeCommandsFragment;

    private static String TAG = "TimeLineAdapter";

    /**
     * Kept as an AppCompatActivity because the callback needs its support action bar and fragment
     * manager, and the click listener calls finish on it.
     */
    private final AppCompatActivity context;
	private LayoutInflater mInflater;

    private static final int SECTIONED_STATE = 1;
    private static final int REGULAR_STATE = 2;

    /**
     * Reallocated to one slot per item in the constructor and again in notifyDataSetChanged, so
     * its length follows getCount.
     */
    private int[] mRowStates;
    /**
     * Cleared in onDestroyActionMode; the menu handlers finish it only when it is non-null.
     */
    private ActionMode mActionMode;
    protected ESelectionMode mSelectionMode = ESelectionMode.NONE;
    /**
     * Conversation IDs chosen in selection mode; as a HashSet, duplicates collapse and iteration
     * order is not the order of selection.
     */
    protected Set<String> mSetSelectedTimelineEntityID = new HashSet<String>();
    /**
     * Conversation ID to entity index used by the leave action to tell direct conversations from
     * channels; a later row with the same ID replaces an earlier one.
     */
    protected Map<String, TimeLineEntity> mMapTimeLineEntityByID = new HashMap<String, TimeLineEntity>();

    /**
     * Drives the contextual menu: hides the normal bar and tabs while active, turns the selection
     * into commands, and restores everything on destroy.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The action bar is hidden so the contextual bar takes its place at the top of the
			// screen.
			OnboardingTimeLineAdapter.this.context.getSupportActionBar().hide();
			mode.getMenuInflater().inflate(R.menu.timeline_menu, menu);
			// Reports the long-press to the device statistics service under the current device ID.
			PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(),
					"tutorial 3Dots longPress");
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			OnboardingTimeLineAdapter.this.context.getSupportActionBar().hide();
			LifeCycleHelper.getInstance().getMainActivity().manageTabState(false);
			System.out.println("onPrepareActionModeonPrepareActionMode");
			// Returning false tells the framework the menu was not changed, so no redraw of the
			// action items is needed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int itemId = item.getItemId();
			// Leave asks for confirmation first; the commands are only built and sent when the
			// positive button is pressed.
			if (itemId == R.id.menu_leave) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OnboardingTimeLineAdapter.this.context);
				builder.setMessage(getString("timeline_leave_popup_question"))
						.setCancelable(false)
						.setPositiveButton(getString("timeline_leave_popup_yes"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								List<String> commands = new ArrayList<String>();
								// IDs missing from mMapTimeLineEntityByID produce no command, so
								// the map must already hold every selected row.
								for (String timelineEntityID : mSetSelectedTimelineEntityID) {
									if (mMapTimeLineEntityByID.containsKey(timelineEntityID)) {
										// Direct conversations are hidden with a trailing true
										// flag, any other entity type is left as a channel; both
										// commands carry device ID, the vmid preference and the
										// conversation ID.
										if (mMapTimeLineEntityByID.get(timelineEntityID).getEEntityType()
												== TimeLineEntity.EEntityType.DIRECT) {
											try {
												commands.add("conversation hide " + PhoneHelper.getInstance().getDeviceId() + " "
														+ PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
														+ timelineEntityID + " true");
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											try {
												commands.add("channel leave " + PhoneHelper.getInstance().getDeviceId() + " "
														+ PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
														+ timelineEntityID);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
								// All commands go out as one array under the COMMAND_KEY_LEAVE
								// key.
								executeCommandsFragment = ExecuteCommandsFragment.getInstance(
										OnboardingTimeLineAdapter.this.context.getSupportFragmentManager(),
										"COMMAND_KEY_LEAVE", commands.toArray(new String[0]));
								// Finishing the mode triggers onDestroyActionMode, which clears
								// the selection and resynchronizes the timelines.
								if (mActionMode != null) {
									mActionMode.finish();
								}
								mSelectionMode = ESelectionMode.NONE;
							}
						})
						.setNegativeButton(getString("timeline_leave_popup_no"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				// The item is reported as unhandled while the dialog stays open; the action mode
				// only ends from the positive button.
				return false;
			} else if (itemId == R.id.menu_set_as_read) {
				// Joins the selected IDs into one comma list, e.g. {a, b} gives "a,b," and the
				// substring below cuts it to "a,b"; the result goes into a single setallread
				// command.
				Iterator<String> iterator = mSetSelectedTimelineEntityID.iterator();
				String ids = "";
				while (iterator.hasNext()) {
					ids = ids + iterator.next() + ",";
				}
				// drop the trailing comma
				String idList = ids.substring(0, ids.length() - 1);
				// Unlike leave, mark-as-read sends one command covering every selected ID, with no
				// lookup in the entity map.
				executeCommandsFragment = ExecuteCommandsFragment.getInstance(
						OnboardingTimeLineAdapter.this.context.getSupportFragmentManager(),
						"COMMAND_KEY_ALL_READ",
						new String[]{"conversation setallread " + PhoneHelper.getInstance().getDeviceId() + " "
								+ PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + idList});
				if (mActionMode != null) {
					mActionMode.finish();
				}
				mSelectionMode = ESelectionMode.NONE;
				return false;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Undoes what onCreateActionMode and onPrepareActionMode changed: action bar shown
			// again and tabs enabled.
			OnboardingTimeLineAdapter.this.context.getSupportActionBar().show();
			LifeCycleHelper.getInstance().getMainActivity().manageTabState(true);
			mActionMode = null;
			mSelectionMode = ESelectionMode.NONE;
			// Selection is emptied here, so every way of leaving action mode drops the previous
			// selection.
			mSetSelectedTimelineEntityID.clear();
			if (LifeCycleHelper.getInstance().getMainActivity() != null) {
				// The resync is posted to the main activity's UI thread, and only when that
				// activity is still available from LifeCycleHelper.
				LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();
					}
				});
			}
		}
	};


/**
 * Builds the adapter over the given list; the ID map stays empty until notifyDataSetChanged runs.
 */
public OnboardingTimeLineAdapter(AppCompatActivity context, List<TimeLineEntity> listTimelineEntities )
{
	// The layout ID is resolved by name through the static getID, since no instance method can be
	// called before super returns.
	super(context, getID("layout", "timeline_onboarding"), listTimelineEntities);
	this.context = context;
	// Sized to the item count at construction time.
	mRowStates = new int[getCount()];
	if (this.context != null) {

		// The inflater is only fetched for a non-null context; getView relies on it being set.
		this.mInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
}

	@Override
	public void notifyDataSetChanged() {
		  // Rebuilds the row-state array for the new count and then indexes every current item by
		  // conversation ID before the list is told to redraw.
		  mRowStates = new int[getCount()];

		  // add to map all items !!!
		  for ( int row=0; row<(getCount());++row )
			  mMapTimeLineEntityByID.put(getItem(row).getConversationID(), getItem(row));
		  // The base call comes last so rows redrawn by it see the already updated map.
		  super.notifyDataSetChanged();

	}


	/**
	 * Get label from resource.
	 *
	 * @param resId The id resource string.
	 * @return The label of the resource id.
	 */
	public String getString(String resId) {
		// Resolves a string resource by its name in the application's package; getIdentifier
		// returns 0 when no such name exists.
		int resOkId = LifeCycleHelper
				.getInstance()
				.getAppContext()
				.getResources()
				.getIdentifier(resId, "string",
						LifeCycleHelper.getInstance().getAppContext().getPackageName());
		// On a missing name the error is logged and the literal "Not found" is shown instead of
		// failing.
		if (resOkId == 0) {
			Log.e(TAG, "Cannot find resource String: " + resId);
			return "Not found";
		}
		String labelString = LifeCycleHelper.getInstance().getAppContext()
				.getResources().getString(resOkId);
		return labelString;
	}
	
	/**
	 * Looks up any resource ID by type and name, such as ("layout", "timeline_onboarding");
	 * returns 0 when the name is unknown.
	 */
	public static int getID(String type, String resName) {
		int id = LifeCycleHelper.getInstance().getAppContext().getResources()
				.getIdentifier(resName, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());
		return id;
	}



	/**
	 * Builds one row: reuses or inflates the view, styles onboarding entries, formats the
	 * timestamp, and attaches click and long-click listeners.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View view, ViewGroup parent)
    {  
		// With no items, or a position past the end, the passed view is returned unchanged, which
		// may be null.
		if (getCount() == 0)
			return view;

		if (position > getCount() - 1)
			return view;
		
		final ViewHolderTL viewHolderTL;
		
		// A recycled view is reused only when it carries a holder under the TIMELINE_ENTRY tag;
		// any other view is replaced by a fresh inflation.
		if ((view != null) && (view.getTag(R.id.TIMELINE_ENTRY)!=null) )
		{
			viewHolderTL = (ViewHolderTL) view.getTag(R.id.TIMELINE_ENTRY);
		}
		else
		{
			// Inflated with attachToRoot false so the list itself attaches the row to the parent.
			view = this.mInflater.inflate(getID("layout", "timeline_onboarding"), parent, false);

			viewHolderTL = new ViewHolderTL();
			// The entity is recorded only when the holder is first created, so a recycled holder
			// keeps the entity of the position it was built for.
			viewHolderTL.timeLineEntity = this.getItem(position);
			viewHolderTL.conversationName = (TextView) view.findViewById(getID("id", "conversationName"));
			viewHolderTL.ownerName = (TextView) view.findViewById(getID("id", "ownerName"));
			viewHolderTL.messageText = (TextView) view.findViewById(getID("id", "messageText"));
			viewHolderTL.timeStampText = (TextView) view.findViewById(getID("id", "timestamp"));


			// Storing the holder under a keyed tag is what allows the reuse check above on the
			// next call.
			view.setTag(R.id.TIMELINE_ENTRY, viewHolderTL);
		}

		// onboarding entry
		if(this.getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.ONBOARDING))
		{
			viewHolderTL.conversationName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
			viewHolderTL.messageText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
			viewHolderTL.ownerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
			viewHolderTL.timeStampText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);
			// Onboarding rows always show the fixed onboarding_message text instead of their own
			// content.
			viewHolderTL.messageText.setText(getString( "onboarding_message"));
		}
		
		// common part
		Long lastEventTs = this.getItem(position).getLastEventTimeStamp();
		// myMsgCal and currentTime only hold the two instants; the age check below uses the raw
		// millisecond difference.
		Calendar myMsgCal = Calendar.getInstance();
		long lastMessageTime = lastEventTs;
		myMsgCal.setTimeInMillis(lastMessageTime);
		
		Long messageTS = System.currentTimeMillis();
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTimeInMillis(messageTS);
		// Age under 3,600,000 ms gives a relative span in minutes, for example an event 30 minutes
		// old shows as 30 minutes ago.
		if ((messageTS - lastEventTs) < 1*60*60*1000) // below 1hour
		{
			viewHolderTL.timeStampText.setText(DateUtils.getRelativeTimeSpanString(this.getItem(position)
					.getLastEventTimeStamp(),
					System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS));
		}
		else if ((messageTS - lastEventTs) < 2*24*60*60*1000) // below 2 days
		{
			// Age under 172,800,000 ms (48 hours) shows only the clock time; an event 5 hours old
			// shows its time of day.
			viewHolderTL.timeStampText.setText(DateUtils.formatDateTime(this.getContext(),
					this.getItem(position).getLastEventTimeStamp(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));

		}
		else
		{
			// Anything older gets a relative date with the time, resolved in minutes and switching
			// to a plain date beyond one week.
			viewHolderTL.timeStampText.setText(DateUtils.getRelativeDateTimeString(this.getContext(),
					this.getItem(position).getLastEventTimeStamp(),
					DateUtils.MINUTE_IN_MILLIS,  DateUtils.WEEK_IN_MILLIS,  DateUtils.FORMAT_SHOW_TIME));
		}


		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getContext(), OnboardingTSTimelineActivity.class);
				// The activity is started from getContext, with FLAG_ACTIVITY_NEW_TASK added to
				// the intent.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				// The close statistic is only sent when the host is OnboardingMain.
				if(context instanceof OnboardingMain)
					((OnboardingMain) context).sendStatsClose();
				// The hosting activity is finished after starting the next one, so it is not kept
				// behind it.
				context.finish();
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				mSelectionMode = ESelectionMode.SINGLE;
				// Returning true consumes the long press, so the click listener does not also fire
				// and leave the activity.
				return true;
			}
		});

		return view;
    }
	

	/**
	 * Turns a channel event string into a readable sentence; the event word decides the message
	 * and the second whitespace token carries the participants.
	 */
	public String getTextAboutChannelInfo(String myphonenumber, String theOtherInfo)
	{
		String aboutText = "";

		// Only an input that splits into exactly two tokens fills the participant fields, e.g.
		// "addParticipant 111&222" gives participants "111&222".
		String[] parts = theOtherInfo.split("\\s+");
		String ownerNumber = null;
		String ownerNames = null;

		if(parts.length == 2) {
			String participants = parts[1];
			// Each "&"-separated number is replaced by its phonebook name when one exists, else
			// kept as is, then joined with ", "; "111&222" may become "Ann, 222".
			String[] partsParticipant = participants.split("&");
			for(String part : partsParticipant){

				if(ownerNames == null){
					ownerNames = "";
				}

				if(PhoneHelper.getInstance().lookUpDisplayNameByNumber(part) != null) {
					ownerNames += PhoneHelper.getInstance().lookUpDisplayNameByNumber(part);
					ownerNames += ", ";
				}else{
					ownerNames += part;
					ownerNames += ", ";
				}

			}
			if( ownerNames == null){
					ownerNames =  parts[1];
			} else {
				// Cuts the final ", " that the loop appended after the last participant.
				ownerNames = ownerNames.substring(0, ownerNames.length()-2);
			}
			// The raw participant string is kept so the self check and the plural check below work
			// on numbers, not names.
			ownerNumber = participants;

		}
		// Event words are tested with contains in this order, so the first matching word wins over
		// any later one in the same string.
		if(theOtherInfo.contains("removeParticipant"))
		{
			// The event is about the user when the participant string is exactly their number, or
			// when the joined names equal it because the number had no phonebook name.
			if(ownerNumber != null && myphonenumber!= null && 
				(myphonenumber.equals(ownerNumber) || ownerNames.equals(myphonenumber)))
			{
				aboutText += getString("channelLeaved");
			}else
			{
				aboutText += getString("channelRemoved1") + " " + ownerNames + " " +  getString("channelRemoved2");
			}
		} 
		else if (theOtherInfo.contains("addParticipant"))
		{
			if(ownerNumber != null && myphonenumber != null &&
				(myphonenumber.equals(ownerNumber) || ownerNames.equals(myphonenumber)))
			{
				aboutText += getString("channelJoinedFromHimSelf");
			}
			else if(ownerNames != null){
				// An "&" in the participants means several people were added, which selects the
				// plural invitation text.
				if(ownerNumber.contains("&")) {
					aboutText +=  getString("channelInvitedParticipantsToJoined")+ ": " + ownerNames;
				}else {
					aboutText += getString("channelInvitedParticipantToJoined") + ": " + ownerNames;
				}
			}

			else if(ownerNumber != null)
			{
				aboutText += getString("channelInvitedParticipantToJoined") + ": "+ ownerNumber;
			}
			else
			{
				aboutText += getString("channelInvitedParticipantToJoined") + ": "+ myphonenumber;
			}
		}
		else if (theOtherInfo.contains("newmsg"))
		{
			// nothing to show for new messages
		}
		else if (theOtherInfo.contains("create"))
		{
			// Any string containing "create" that did not match an earlier word is shown as a
			// channel creation.
			aboutText += getString("channelCreated");
		}
		else if (theOtherInfo.contains("setName "))
		{
			// Splitting with limit 2 keeps everything after "setName ", spaces included, so
			// "setName Team Blue" yields "Team Blue".
			String[] partsRename = theOtherInfo.split("setName ", 2);
			aboutText += getString("channelSetName")  + " " + partsRename[1].trim();

		}

		else if (theOtherInfo.contains("setType "))
		{
			String[] partsRename = theOtherInfo.split("setType ", 2);
			aboutText += getString("channelSetPrivacy")  + " " + partsRename[1].trim();

		}

		else if (theOtherInfo.contains("setOnlyCreatorCanAddParticipant"))
		{
			// The flag is read by checking if the string contains "true" anywhere.
			if(theOtherInfo.contains("true")){
				aboutText += getString("channelSetOnlyCreatorTrue");
			}else{
				aboutText += getString("channelSetOnlyCreatorFalse");
			}
		
		}
		return aboutText;
	}

	/**
	 * Returns the duration of a connected call from the "~"-separated data description, or an
	 * empty string for other types or call results.
	 */
	private String getCallLengthMessage(TimeLineEntity timeLineEntity) {

		String message = "";
	
		if (timeLineEntity.getDataDesc() != null) // may happen sometime
		{
			TimeLineEntity.EDataType eType = timeLineEntity.getEDataType();
	
			switch (eType) {
			
			case CALL: {

				// The description is a list of key=value pairs separated by "~", such as
				// "CALL_TYPE=incoming_connected~duration=125".
				String[] parts = timeLineEntity.getDataDesc().split("~");
				for (String part : parts) {
					if (part.startsWith("CALL_TYPE=")) {
						String[] keyValCallType = part.split("=");
						String callType = keyValCallType[1];

						// Only connected calls carry a meaningful duration; missed, declined or
						// unconnected calls leave the message empty.
						if (callType.equals("incoming_connected")
								|| callType.equals("outgoing_connected")) {
							for (String part2 : parts) {
								if (part2.startsWith("duration=")) {
									String[] keyVal = part2.split("=");

									// Integer.parseInt throws NumberFormatException if the
									// duration value is not a plain integer.
									Integer time = Integer.parseInt(keyVal[1]);
									// Seconds split into minutes and remainder: 125 gives 2m5s, 45
									// gives 45s since the minute part is dropped when zero.
									Integer timeMin = time / 60;
									Integer timeSec = time % 60;
									if(timeMin > 0){
										message += timeMin + "m" + timeSec + "s";
									}else{
										message += timeSec + "s";
									}
								}
							}
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}
		return message;
	}

	/**
	 * Builds the call result label followed by the OPN label from extractCallOPNLabel; non-call
	 * entities and a null description give "".
	 */
	private String computeTimeLineCallMessage(TimeLineEntity timeLineEntity) {

		String message = "";

		if (timeLineEntity.getDataDesc() != null) // may happen sometime
		{
			TimeLineEntity.EDataType eType = timeLineEntity.getEDataType();

			switch (eType) {
			case CALL: {

				String[] parts = timeLineEntity.getDataDesc().split("~");
				for (String part : parts) {
					if (part.startsWith("CALL_TYPE=")) {
						String[] keyValCallType = part.split("=");
						String callType = keyValCallType[1];

						// If several CALL_TYPE pairs appear, each recognised one overwrites the
						// message, so the last recognised pair wins.
						if (callType.equals("incoming_connected")) {
							message = getString("timeline_calls_incoming")
								+ extractCallOPNLabel(timeLineEntity);
						} else if (callType.equals("outgoing_connected")) {
							message = getString("timeline_calls_outgoing")
									+ extractCallOPNLabel(timeLineEntity);
						} else if (callType.equals("incoming_missed")) {
							message = getString("timeline_calls_incoming_missed")
									+ extractCallOPNLabel(timeLineEntity);
						} else if (callType.equals("incoming_declined")) {
							message = getString("timeline_calls_incoming_declined")
									+ extractCallOPNLabel(timeLineEntity);
						} else if (callType.equals("outgoing_notconnected")) {
							message = getString("timeline_calls_outgoing_notconnected")
									+ extractCallOPNLabel(timeLineEntity);
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}
		return message;
	}

	/**
	 * Chooses the preview text of an entity by its data type; every branch needs a non-null data
	 * description, otherwise "" is returned.
	 */
	private String computeTimeLineMessage(TimeLineEntity timeLineEntity)
	{
		String message = "";
		
		TimeLineEntity.EDataType eType = timeLineEntity.getEDataType();
		if (timeLineEntity.getDataDesc() != null) // may happen sometime
		{
			switch (eType) {

			// Split on "=" only keeps the text when there are exactly two pieces, so "text=a=b"
			// gives three pieces and falls back to the nov2t label.
			case UNKNOWN:
			case IMAGE:
			case VOICEMAIL: {
				String text = "";

				String[] data = timeLineEntity.getDataDesc().split("~");
				for (String val : data) {

					if (val.startsWith("text=")) {
						String[] keyVal = val.split("=");
						// An empty result here, as for a missing text pair, also falls back to
						// nov2t below.
						if (keyVal.length == 2) {
							text = keyVal[1];
						} else
							text = "";
					} else {

						if (val.startsWith("file")) {

						} else if (val.startsWith("audio")) {

						}
					}
				}
				if (text.isEmpty()) {
					text = getString("nov2t");
				}

				return text;
			}

			// Files and texts return everything after the first "text=" pair found, keeping any
			// "=" inside it, or "" when no pair exists.
			case FILE:
			case TEXT: {
				String text = "";
				String[] data = timeLineEntity.getDataDesc().split("~");
				for (String val : data) {

					if (val.startsWith("text=")) {
						return val.substring(new String("text=").length());

					} else {

						if (val.startsWith("file")) {

						} else if (val.startsWith("audio")) {

						}
					}
				}
				return text;
			}
			// Calls and faxes map CALL_TYPE to a label, break out of the switch and return that
			// label; an unknown type leaves it empty.
			case CALL:
			case FAX: {
				String[] parts = timeLineEntity.getDataDesc().split("~");
				for (String part : parts) {
					if (part.startsWith("CALL_TYPE=")) {
						String[] keyValCallType = part.split("=");
						String callType = keyValCallType[1];
						switch (callType) {
						case "incoming_connected":
							message = getString("timeline_calls_incoming");
							break;
						case "outgoing_connected":
							message = getString("timeline_calls_outgoing");
							break;
						case "incoming_missed":
							message = getString("timeline_calls_incoming_missed");
							break;
						case "incoming_declined":
							message = getString("timeline_calls_incoming_declined");
							break;
						case "outgoing_notconnected":
							message = getString("timeline_calls_outgoing_notconnected");
							break;
						default:
							break;
						}
					}
				}
				break;
			}

			// Voicemail transcripts, and the two audio cases below, keep the last "text=" value,
			// falling back to nov2t when there is none.
			case VOICEMAIL_TEXT: {
				String text = "";
				String[] data = timeLineEntity.getDataDesc().split("~");
				for (String val : data) {

					if (val.startsWith("text=")) {
						text = val.substring(new String("text=").length());

					} else {

						if (val.startsWith("file")) {

						} else if (val.startsWith("audio")) {

						}
					}
				}
				if (text.isEmpty()) {
					text = getString("nov2t");
				}

				return text;
			}
			// The deleter's name is resolved in turn from the owner name, the phonebook and
			// finally the raw owner number.
			case DELETED: {
				String eventName = timeLineEntity.getLastEventOwnerName();
				if (eventName == null || eventName.isEmpty()) {
					eventName = PhoneHelper.lookUpDisplayNameByNumber(timeLineEntity.getLastEventOwnerNumber());
					if (eventName == null || eventName.isEmpty()) {
						eventName = timeLineEntity.getLastEventOwnerNumber();
					}
				}
				// When that name equals the user's own display name the first-person text is used.
				if (eventName.equals(RESTFulHelper.getInstance().getDisplayName())) {
					return getString("deleted_timeline_me");
				}
				// Otherwise only the first word of the name is shown, e.g. "Ann Lee" gives "Ann"
				// followed by the deleted_timeline text.
				return eventName.split("\\s+")[0] + " " + getString("deleted_timeline");
			}
			case AUDIO_TEXT: {
				String text = "";
				String[] data = timeLineEntity.getDataDesc().split("~");

				for (String val : data) {
					if (val.startsWith("text=")) {
						text = val.substring(new String("text=").length());

					} else {
						if (val.startsWith("file")) {

						} else if (val.startsWith("audio")) {

						} else if (val.startsWith("duration")) {

						}
					}
				}
				if (text.isEmpty()) {
					text = getString("nov2t"); // no voice to text
				}
				return text;
			}
			
			case AUDIO: {
				String text = "";
				String[] data = timeLineEntity.getDataDesc().split("~");

				for (String val : data) {
					if (val.startsWith("text=")) {
						text = val.substring(new String("text=").length());

					} else {
						if (val.startsWith("file")) {

						} else if (val.startsWith("audio")) {

						}
					}
				}
				if (text.isEmpty()) {
					text = getString("nov2t"); // no voice to text
				}
				return text;
			}
			default:
				break;
			}
		}
		return message;
	}

	/**
	 * Returns ", " plus the phone label of the company contact for a direct voicemail, or "" when
	 * no contact or label is found.
	 */
	private String extractOPNLabelDirect(TimeLineEntity timeLineEntity) {

		// With a null description the array stays empty, so both original numbers stay null and
		// the conversation number is used instead.
		String[] parts = new String[0];
		if(timeLineEntity.getDataDesc() != null)
			parts = timeLineEntity.getDataDesc().split("~");
		String fromOrigNumber= null;
		String toOrigNumber = null;

		for (String part  : parts) {
			// fromOrig and toOrig values are taken from the text after the first "="; a later pair
			// with the same key overwrites an earlier one.
			if (part.startsWith("fromOrig")) {
				String[] keyValCallType = part.split("=");
				fromOrigNumber = keyValCallType[1];

			}else if (part.startsWith("toOrig")) {
				String[] keyValCallType = part.split("=");
				toOrigNumber = keyValCallType[1];
			}
		}

		boolean sender = false;

		// The entity counts as received from the peer when the last event owner is the
		// conversation number, which selects fromOrig below.
		if(timeLineEntity.getLastEventOwnerNumber().equals(timeLineEntity.getConversationNumber())){
			sender = true;
		}

		String number;
		// Numbers shorter than six characters are treated as an extension directly, e.g. "1234" is
		// looked up as "x1234".
		if(timeLineEntity.getConversationNumber().length() < 6) {
			number = timeLineEntity.getConversationNumber();
		}else if(timeLineEntity.getConversationNumber().contains(",") && timeLineEntity.getConversationNumber().split
			(",")[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber())){
			// A "company,extension" number whose first part equals the configured company number
			// keeps only the extension part.
			number = timeLineEntity.getConversationNumber().split(",")[1];
		}else{
			number = null;
		}

		String unknown = "";
		String opnLabel = "";
		unknown = "x" + number;
		ContactEntry contact = RESTFulHelper.getInstance().getCentrexContactByID
			(unknown);
		if (contact != null) {
			if(sender){
				// The label belongs to the caller's original number when the peer sent it, else to
				// the original called number, falling back to the conversation number.
				opnLabel = contact.getPhoneLabel(fromOrigNumber== null? timeLineEntity.getConversationNumber(): fromOrigNumber );
			} else{
				opnLabel = contact.getPhoneLabel(toOrigNumber== null? timeLineEntity.getConversationNumber(): toOrigNumber );
			}

			// A comma and space are only prefixed to a non-empty label so callers can append the
			// result directly.
			if(!opnLabel.isEmpty()){
				opnLabel = ", " + opnLabel;
			}

		}

		return opnLabel;
	}

	/**
	 * Same contact lookup as extractOPNLabelDirect, but the call result decides which original
	 * number is used; the description must not be null.
	 */
	private String extractCallOPNLabel(TimeLineEntity timeLineEntity) {

		// No null check is made on the description here; the callers shown reach this point only
		// for call entities.
		String[] parts = timeLineEntity.getDataDesc().split("~");
		String fromOrigNumber= null;
		String toOrigNumber = null;
		String callType = "";

		for (String part  : parts) {
			if (part.startsWith("fromOrig")) {
				String[] keyValCallType = part.split("=");
				fromOrigNumber = keyValCallType[1];

			}else if (part.startsWith("toOrig")) {
				String[] keyValCallType = part.split("=");
				toOrigNumber = keyValCallType[1];

			}else if (part.startsWith("CALL_TYPE=")) {
				String[] keyValCallType = part.split("=");
				callType = keyValCallType[1];
			}
		}

		String number;
		// The extension is derived exactly as in extractOPNLabelDirect, so both helpers look up
		// the same contact key.
		if(timeLineEntity.getConversationNumber().length() < 6) {
			number = timeLineEntity.getConversationNumber();
		}else if(timeLineEntity.getConversationNumber().contains(",") && timeLineEntity.getConversationNumber().split
			(",")[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber())){
			number = timeLineEntity.getConversationNumber().split(",")[1];
		}else{
			number = null;
		}

		String unknown = "";
		String opnLabel = "";
		unknown = "x" + number;
		ContactEntry contact = RESTFulHelper.getInstance().getCentrexContactByID
			(unknown);

		 // Incoming results (connected, missed, declined) label the fromOrig number, outgoing ones
		 // the toOrig number; any other result yields no label.
		 if(callType.equals("incoming_connected")) {
			if(contact != null){
				opnLabel = contact.getPhoneLabel(fromOrigNumber== null? timeLineEntity.getConversationNumber(): fromOrigNumber );
			}
		} else if(callType.equals("outgoing_connected")) {
			if(contact != null){
				opnLabel = contact.getPhoneLabel(toOrigNumber== null? timeLineEntity.getConversationNumber(): toOrigNumber );
			}
		}else if(callType.equals("incoming_missed")) {
			if(contact != null){
				opnLabel = contact.getPhoneLabel(fromOrigNumber== null? timeLineEntity.getConversationNumber(): fromOrigNumber );
			}
		}else if(callType.equals("incoming_declined")) {
			if(contact != null){
				opnLabel = contact.getPhoneLabel(fromOrigNumber== null? timeLineEntity.getConversationNumber(): fromOrigNumber );
			}
		}else if(callType.equals("outgoing_notconnected")) {
			if(contact != null){
				opnLabel = contact.getPhoneLabel(toOrigNumber== null? timeLineEntity.getConversationNumber(): toOrigNumber );
			}
		}

		if(!opnLabel.isEmpty()){
			opnLabel = ", " + opnLabel;
		}

		return opnLabel;
	}

	/**
	 * Produces the short description line for an entity by data type; CALL builds a caller phrase
	 * while other types map to a fixed label.
	 */
	private String computeFileDescMessage(TimeLineEntity timeLineEntity) {
		
				TimeLineEntity.EDataType eType = timeLineEntity.getEDataType();
				
				switch( eType )
				{	
				case CALL :
				{

					String message = "";

					// A call whose last event owner is the user's own number is always described
					// as placed by the user.
					if(timeLineEntity.getLastEventOwnerNumber().equals(RESTFulHelper.getInstance().getMyPhoneNumber()))
					{
						message = getString("timeline_desc_you_called") + extractCallOPNLabel(timeLineEntity);
					}
					else if(timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT)){
						// Anonymous direct calls get a generic phrase, since there is no number to
						// look up.
						if(timeLineEntity.getConversationNumber().equals("anonymous")) {
							message = getString("timeline_desc_they_called") + extractCallOPNLabel(timeLineEntity);
						} else {
							// In a direct conversation the caller's first name comes from the
							// phonebook when available.
							String contactName = PhoneHelper.lookUpDisplayNameByNumber
									(timeLineEntity.getConversationNumber());
							if (contactName == null) {
								// Without a phonebook entry the first word of the conversation
								// name is used, then the full owner name, and with neither the
								// user is named as caller.
								if(!timeLineEntity.getConversationName().isEmpty()){
									message = timeLineEntity.getConversationName().split("\\s+")[0] + getString("timeline_desc_called")
											           + extractCallOPNLabel(timeLineEntity);
								} else {
									if(timeLineEntity.getLastEventOwnerName() != null && !timeLineEntity.getLastEventOwnerName
									().isEmpty()) {
										message = timeLineEntity.getLastEventOwnerName() + getString("timeline_desc_called")
											+ extractCallOPNLabel(timeLineEntity);

									}else {
										message = getString("timeline_desc_you_called") + extractCallOPNLabel(timeLineEntity);
									}
								}
							} else {
								message = contactName.split("\\s+")[0] + getString("timeline_desc_called") + extractCallOPNLabel
										(timeLineEntity);
							}
						}
					}
					else
					{
						// In channels the first word of the last event owner's name names the
						// caller.
						message = timeLineEntity.getLastEventOwnerName().split("\\s+")[0] + getString("timeline_desc_called") + extractCallOPNLabel
								(timeLineEntity);
					}

					return message;

				}

				// Non-call types map to fixed labels; only the voicemail types add the direct OPN
				// label, and unlisted types give "".
				case FAX:
					return getString("timeline_desc_fax");
				case AUDIO:
					return getString("timeline_desc_they_voicetotext");
				case UNKNOWN:
				case IMAGE:
				case VOICEMAIL:
					return getString("timeline_desc_voicemail") + extractOPNLabelDirect(timeLineEntity);
				case VOICEMAIL_TEXT:
					return getString("timeline_desc_transcripted_voicemail") + extractOPNLabelDirect(timeLineEntity);
				case TEXT:
				case DELETED:
					return getString("timeline_desc_text_message");
				case AUDIO_TEXT:
					return getString("timeline_desc_they_voicetotext");
				case CHANNEL_INFO:
					return getString("timeline_desc_channel_notif");
				default:
					return "";

				}
			}

}
