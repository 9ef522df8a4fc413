/*
 * Adapter that turns a list of TimeLineEntity items into onboarding rows. It resolves the row
 * layout and its child view ids by name at run time. Each row's last-event time is shown in one of
 * three formats chosen by its age. A long press on a row selects it and starts a contextual action
 * mode. The long-press handler and the action-mode callback share the selection mode, the set of
 * selected conversation IDs and the action-mode reference: the handler fills them in and
 * onDestroyActionMode resets them.
 */
package net.cysadex.android.softphone.onboarding;

import android.content.Context;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.TimeLineEntity;
import net.cysadex.android.util.ESelectionMode;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

public class OnboardingSelectHubAdapter extends ArrayAdapter<TimeLineEntity> {

    ExecuteCommandsFragment executeCommandsFragment;

    private static String TAG = "TimeLineAdapter";
    private static final int SECTIONED_STATE = 1;
    private static final int REGULAR_STATE = 2;
    /**
     * Starts as NONE, is set to SINGLE by a long press, and goes back to NONE when the action mode
     * ends.
     */
    protected ESelectionMode mSelectionMode = ESelectionMode.NONE;
    /**
     * Conversation IDs chosen by long press; being a set, pressing the same row twice keeps one
     * entry. It is cleared in onDestroyActionMode.
     */
    protected Set<String> mSetSelectedTimelineEntityID = new HashSet<>();
    /**
     * Filled in notifyDataSetChanged; when two items share a conversation ID, the later item
     * overwrites the earlier one.
     */
    protected Map<String, TimeLineEntity> mMapTimeLineEntityByID = new HashMap<>();

    private LayoutInflater mInflater;
    /**
     * One int per row, sized to the item count in the constructor and again in
     * notifyDataSetChanged.
     */
    private int[] mRowStates;
    private final AppCompatActivity context;
    /**
     * Non-null while an action mode is running, which keeps a later long press from starting a
     * second one.
     */
    private ActionMode mActionMode;

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Captured in onPrepareActionMode and written back in onDestroyActionMode.
        private int mStatusBarOriginalColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Hides the normal app bar so the contextual bar shows in its place.
            context.getSupportActionBar().hide();
            mode.getMenuInflater().inflate(R.menu.timeline_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            context.getSupportActionBar().hide();
            // Saves the current colour so destroy can restore it; returning false reports that the
            // menu was not changed.
            mStatusBarOriginalColor = context.getWindow().getStatusBarColor();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
            }
            // Returning true reports every item click as handled.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            context.getSupportActionBar().show();
            context.getWindow().setStatusBarColor(mStatusBarOriginalColor);
            // Clearing the reference and the selection lets the next long press start a fresh
            // action mode.
            mActionMode = null;
            mSelectionMode = ESelectionMode.NONE;
            mSetSelectedTimelineEntityID.clear();
        }
    };

    /**
     * State is rebuilt before the base call so redrawn rows see it. For example, with 3 items the
     * array gets length 3 and the map gets 3 puts.
     */
    public void notifyDataSetChanged() {
        mRowStates = new int[getCount()];
        for (int i = 0; i < getCount(); i++) {
            mMapTimeLineEntityByID.put(getItem(i).getConversationID(), getItem(i));
        }
        super.notifyDataSetChanged();
    }

    /**
     * getIdentifier returns 0 for an unknown name; in that case the error is logged and
     * placeholder text is returned instead of throwing.
     */
    public String getString(String name) {
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (resId == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        }
        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
    }

    /**
     * The first argument is the resource type ("layout", "id", ...) and the second is the name;
     * the lookup runs against the app package and yields 0 when nothing matches.
     */
    public static int getID(String layout, String id) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(id, layout, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    public OnboardingSelectHubAdapter(AppCompatActivity context, List<TimeLineEntity> entityList) {
        // The layout id resolved by name becomes the ArrayAdapter's row resource.
        super(context, getID("layout", "timeline_selecthub"), entityList);
        this.context = context;
        // Initialize the row states
        mRowStates = new int[getCount()];
        // getView inflates through mInflater, so the inflater is only usable when a context was
        // given.
        if (context != null)
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int itemCount = getCount();

        // A position outside the list gets the passed view back unchanged, and that view may be
        // null.
        if (itemCount == 0 || position > (itemCount - 1))
            return convertView;

        //Initialize the holder or recover if already existed.
        final ViewHolderTL viewHolderOnBoarding;
        // A recycled view is reused only when it carries a holder under this tag; otherwise a new
        // row is inflated and its children are looked up once.
        if (convertView == null || convertView.getTag(R.id.TIMELINE_ENTRY) == null) {
            //create the holder.
            convertView = mInflater.inflate(getID("layout", "timeline_selecthub"), parent, false);
            viewHolderOnBoarding = new ViewHolderTL();

            viewHolderOnBoarding.timeLineEntity = getItem(position);
            viewHolderOnBoarding.logo = (ImageView) convertView.findViewById(getID("id", "logo"));
            viewHolderOnBoarding.contactPhoto = (CircleImageView) convertView.findViewById(getID("id", "contactPhoto"));
            viewHolderOnBoarding.contactExtension = (TextView) convertView.findViewById(getID("id", "contactExtension"));
            viewHolderOnBoarding.conversationName = (TextView) convertView.findViewById(getID("id", "conversationName"));
            viewHolderOnBoarding.ownerName = (TextView) convertView.findViewById(getID("id", "ownerName"));
            viewHolderOnBoarding.messageText = (TextView) convertView.findViewById(getID("id", "messageText"));
            viewHolderOnBoarding.timeStampText = (TextView) convertView.findViewById(getID("id", "timestamp"));
            convertView.setTag(R.id.TIMELINE_ENTRY, viewHolderOnBoarding);
        } else {
            //Recover the holder and update the holder elements
            viewHolderOnBoarding = (ViewHolderTL) convertView.getTag(R.id.TIMELINE_ENTRY);
            // Rebinding the entity lets the long-press handler act on the item now shown, not the
            // one first bound.
            viewHolderOnBoarding.timeLineEntity = getItem(position);
        }

        // Only ONBOARDING entities get these typefaces and the message text; other types leave the
        // views as inflated or recycled.
        if (getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.ONBOARDING)){
            viewHolderOnBoarding.messageText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            viewHolderOnBoarding.ownerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            viewHolderOnBoarding.timeStampText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);
            viewHolderOnBoarding.messageText.setText(getString("onboarding_message"));
        }

        Long timestamp = getItem(position).getLastEventTimeStamp();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        long now = System.currentTimeMillis();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(now);
        // Age in ms picks the format. Under one hour gives relative minutes. Under 48 hours
        // (172,800,000 ms) gives abbreviated date and time: a row 30 hours old is 108,000,000 ms,
        // so it takes this middle branch. Anything older gives a relative date with time.
        if ((now - timestamp) < (60 * 60 * 1000)) {
            viewHolderOnBoarding.timeStampText.setText(DateUtils.getRelativeTimeSpanString(getItem(position).getLastEventTimeStamp(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        } else if ((now - timestamp) < (48 * 60 * 60 * 1000)) {
            viewHolderOnBoarding.timeStampText.setText(DateUtils.formatDateTime(getContext(), getItem(position).getLastEventTimeStamp(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME));
        } else {
            viewHolderOnBoarding.timeStampText.setText(DateUtils.getRelativeDateTimeString(getContext(), getItem(position).getLastEventTimeStamp(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME));
        }

        // Long click CallBack
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // The long press hides the extension, swaps the logo to the selected icon, and
                // calls switchToNewConv on the activity, which requires the context to be an
                // OnboardingSelectHubActivity. It then records the conversation ID.
                mSelectionMode = ESelectionMode.SINGLE;
                viewHolderOnBoarding.contactExtension.setVisibility(View.GONE);
                viewHolderOnBoarding.logo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null));
                ((OnboardingSelectHubActivity) context).switchToNewConv();
                mSetSelectedTimelineEntityID.add(viewHolderOnBoarding.timeLineEntity.getConversationID());
                // The ID is recorded even when an action mode is already running. In that case
                // false is returned; otherwise the mode starts and the press is consumed.
                if (mActionMode != null) {
                    return false;
                } else {
                    mActionMode = context.startSupportActionMode(mActionModeCallback);
                    v.setSelected(true);
                    return true;
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView conversationName;
        TextView messageText;
        TextView ownerName;
        TextView separatorDate;
        TextView timeStampText;
    }

    /**
     * Stored as the row's tag; getView assigns only logo, contactPhoto, contactExtension,
     * conversationName, ownerName, messageText, timeStampText and timeLineEntity.
     */
    static class ViewHolderTL extends ViewHolder {
        ImageView logo;
        CardView contact_cardView;
        CardView expandStateCircle;
        TextView contactExtension;
        CircleImageView contactPhoto;
        TimeLineEntity timeLineEntity;
        TextView file_desc;
        TextView callText;
        TextView pbxExtText;
        ImageView callTypeIcon;
        RelativeLayout timeLineEntryLayout;

    }

}
