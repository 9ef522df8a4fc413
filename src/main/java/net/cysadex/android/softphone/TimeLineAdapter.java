/*
 * Builds the rows of the timeline list: each TimeLineEntity becomes one of four row layouts chosen
 * by its entity type, and a view holder is cached on the recycled view under a tag key for that
 * type. getView fills the date separator and timestamp for every row; for ordinary conversation
 * rows it also fills the owner line, message, description and picture, which it parses from the
 * entity's '~'-separated data description through the compute and extract helpers. A row tap opens
 * a chat screen. After a long press has started a support action mode, taps instead toggle
 * conversation ids in a shared selection set, and the action-mode callback turns that set into
 * hide, leave or mark-read commands sent through ExecuteCommandsFragment. notifyDataSetChanged has
 * to run after the item list changes, because it resizes the cached separator states and refills
 * the id-to-entity map that the leave action reads.
 */
package net.cysadex.android.softphone;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.chat.ChatDialogActivity;
import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.android.softphone.chat.model.UIChatContact;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.user.OPNUser;
import net.cysadex.android.util.ESelectionMode;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

/**
 * Array-backed adapter over TimeLineEntity items. Besides the list itself, it keeps selection
 * state and a map from conversation id to entity, and the action-mode callback below reads both.
 */
public class TimeLineAdapter extends ArrayAdapter<TimeLineEntity> {
    /**
     * Values cached per position in mRowStates: 1 means the row shows a date header and 2 means it
     * hides it. The array's default value 0 matches neither constant, so it means the decision has
     * not been computed yet.
     */
    private static final int SECTIONED_STATE = 1;
    private static final int REGULAR_STATE = 2;
    /**
     * Kept as an AppCompatActivity because the support fragment manager, the action bar,
     * startSupportActionMode and the AlertDialog builder all need an activity rather than the
     * plain Context the ArrayAdapter stores.
     */
    private final AppCompatActivity context;
    /**
     * Holds the fragment returned by the most recent command sent from a button or menu action;
     * each send overwrites it.
     */
    ExecuteCommandsFragment executeCommandsFragment;
    /**
     * NONE while nothing is selected, SINGLE with one selected id and MULTIPLE with more. The row
     * click and long-click handlers set it, and onDestroyActionMode and the menu actions reset it
     * to NONE.
     */
    protected ESelectionMode mSelectionMode = ESelectionMode.NONE;
    /**
     * Conversation ids of the selected rows. Because it is a set, selecting the same row twice
     * keeps a single entry. getView reads it so that a recycled view rebound to a selected row
     * shows the selected icon instead of the picture.
     */
    protected Set<String> mSetSelectedTimelineEntityID = new HashSet<>();
    /**
     * Entries are added or overwritten by notifyDataSetChanged and never removed. The leave action
     * looks each selected id up here to tell direct conversations from channels.
     */
    protected Map<String, TimeLineEntity> mMapTimeLineEntityByID = new HashMap<>();
    /**
     * One slot per item, indexed by position. It is sized from getCount() only in the constructor
     * and in notifyDataSetChanged, so it stays the same length as the list only when list changes
     * go through that method.
     */
    private int[] mRowStates;
    /**
     * Stays null when the constructor receives a null activity; getView inflates every row through
     * it.
     */
    private LayoutInflater mInflater;
    /**
     * Non-null while the selection toolbar is showing. The long-press handler sets it, and
     * onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;
    private static String TAG = "TimeLineAdapter";

    /**
     * Passes the timeline_entry layout, looked up by name, as the adapter's default resource, but
     * getView inflates every row itself. mRowStates starts out all zeros, so each row's separator
     * is computed on its first bind.
     */
    public TimeLineAdapter(AppCompatActivity context, List<TimeLineEntity> itemsArrayList) {

        // getID is static, so it can run inside the super(...) call before any instance field
        // exists.
        super(context, getID("layout", "timeline_entry"), itemsArrayList);
        this.context = context;
        mRowStates = new int[getCount()];
        if (context != null)
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Drops every cached separator decision, because inserting or removing an item changes which
     * neighbour each row is compared with. It then records each item under its conversation id
     * before the list redraws; if two items share an id, the later one wins in the map.
     */
    @Override
    public void notifyDataSetChanged() {

        mRowStates = new int[getCount()];
        for (int i = 0; i < getCount(); i++) {
            mMapTimeLineEntityByID.put(getItem(i).getConversationID(), getItem(i));
        }
        super.notifyDataSetChanged();
    }

    /**
     * Resolves a string resource by name at run time through the application context. An unknown
     * name logs an error and returns the literal text "Not found" instead of throwing, so a
     * missing key shows up in the row text.
     */
    public String getString(String name) {

        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package.
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (resId == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        } else {

            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
        }
    }

    /**
     * Looks up a resource id of the given type ("layout", "id", ...) by name in the app package
     * and returns 0 when there is none. Every layout and view lookup in getView goes through this
     * method rather than through R constants.
     */
    public static int getID(String type, String name) {

        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    /**
     * Binds one row in three stages: reuse or inflate a holder for the entity type; fill the
     * fields every holder has, namely the date separator and timestamp; then, for ordinary
     * conversation rows only, fill names, message, picture and listeners. Rating, onboarding and
     * OPN rows return right after the timestamp.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // rowView stays the recycled view unless a fresh layout has to be inflated below.
        View rowView = convertView;

        // A position outside the list returns the recycled view unchanged, which may be null.
        if (getCount() == 0 || position > getCount() - 1)
            return rowView;
        ViewHolder holder;

        // Each row type stores its holder under its own tag key. A recycled view inflated for a
        // different type has no holder under this key, so a new layout is inflated instead of
        // casting the wrong holder type.
        if (getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.RATING)) {
            if (convertView == null || convertView.getTag(R.id.TIMELINE_ENTRY_RATING) == null) {
                rowView = mInflater.inflate(getID("layout", "timeline_rateme"), parent, false);
                ViewHolderRateMe holderRate = new ViewHolderRateMe();
                holder = holderRate;
                holderRate.rateLater = (Button) rowView.findViewById(getID("id", "rateLater"));
                holderRate.rateNow = (Button) rowView.findViewById(getID("id", "rateNow"));
                holderRate.conversationName = (TextView) rowView.findViewById(getID("id", "conversationName"));
                holderRate.ownerName = (TextView) rowView.findViewById(getID("id", "ownerName"));
                holderRate.messageText = (TextView) rowView.findViewById(getID("id", "messageText"));
                holderRate.timeStampText = (TextView) rowView.findViewById(getID("id", "timestamp"));
                holderRate.separatorDate = (TextView) rowView.findViewById(getID("id", "separatorDate"));

                // Stored under the rating key only, so the same view is not picked up as an
                // onboarding, OPN or ordinary row.
                rowView.setTag(R.id.TIMELINE_ENTRY_RATING, holderRate);
            } else {
                holder = (ViewHolderRateMe) convertView.getTag(R.id.TIMELINE_ENTRY_RATING);
            }
        } else if (getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.ONBOARDING)) {
            if (convertView == null || convertView.getTag(R.id.TIMELINE_ENTRY_ONBOARDING) == null) {
                rowView = mInflater.inflate(getID("layout", "timeline_selecthub"), parent, false);
                ViewHolderOnBoarding holderBoard = new ViewHolderOnBoarding();
                holder = holderBoard;
                holderBoard.conversationName = (TextView) rowView.findViewById(getID("id", "conversationName"));
                holderBoard.ownerName = (TextView) rowView.findViewById(getID("id", "ownerName"));
                holderBoard.messageText = (TextView) rowView.findViewById(getID("id", "messageText"));
                holderBoard.timeStampText = (TextView) rowView.findViewById(getID("id", "timestamp"));
                holderBoard.separatorDate = (TextView) rowView.findViewById(getID("id", "separatorDate"));

                rowView.setTag(R.id.TIMELINE_ENTRY_ONBOARDING, holderBoard);
            } else {
                holder = (ViewHolderOnBoarding) convertView.getTag(R.id.TIMELINE_ENTRY_ONBOARDING);
            }
        } else if (getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.OPN)) {
            if (convertView == null || convertView.getTag(R.id.TIMELINE_ENTRY_OPN) == null) {
                rowView = mInflater.inflate(getID("layout", "opn_add_timeline"), parent, false);
                ViewHolderAddOPN holderOPN = new ViewHolderAddOPN();
                holder = holderOPN;
                // The add-OPN layout uses the same rateLater and rateNow ids as the rating layout,
                // and addLater and addNow are bound to those buttons.
                holderOPN.addLater = (Button) rowView.findViewById(getID("id", "rateLater"));
                holderOPN.addNow = (Button) rowView.findViewById(getID("id", "rateNow"));
                holderOPN.conversationName = (TextView) rowView.findViewById(getID("id", "conversationName"));
                holderOPN.ownerName = (TextView) rowView.findViewById(getID("id", "ownerName"));
                holderOPN.messageText = (TextView) rowView.findViewById(getID("id", "messageText"));
                holderOPN.timeStampText = (TextView) rowView.findViewById(getID("id", "timestamp"));
                holderOPN.separatorDate = (TextView) rowView.findViewById(getID("id", "separatorDate"));

                rowView.setTag(R.id.TIMELINE_ENTRY_OPN, holderOPN);
            } else {
                holder = (ViewHolderAddOPN) convertView.getTag(R.id.TIMELINE_ENTRY_OPN);
            }
        } else {

            if (convertView == null || convertView.getTag(R.id.TIMELINE_ENTRY) == null) {

                rowView = mInflater.inflate(getID("layout", "timeline_entry"), parent, false);
                ViewHolderTL holderTL = new ViewHolderTL();
                holder = holderTL;
                // The entity is set here and again on every bind further down, so the holder
                // always refers to the entity this view currently shows, and the listeners read
                // that entity when they fire.
                holderTL.timeLineEntity = getItem(position);
                holderTL.separatorDate = (TextView) rowView.findViewById(getID("id", "separatorDate"));
                holderTL.contactPhoto = (CircleImageView) rowView.findViewById(getID("id", "contactPhoto"));
                holderTL.contactExtension = (TextView) rowView.findViewById(getID("id", "contactExtension"));

                holderTL.conversationName = (TextView) rowView.findViewById(getID("id", "conversationName"));
                holderTL.ownerName = (TextView) rowView.findViewById(getID("id", "ownerName"));
                holderTL.messageText = (TextView) rowView.findViewById(getID("id", "messageText"));
                holderTL.callTypeIcon = (ImageView) rowView.findViewById(getID("id", "callTypeIcon"));
                holderTL.callText = (TextView) rowView.findViewById(getID("id", "callText"));
                holderTL.contact_cardView = (CardView) rowView.findViewById(getID("id", "contact_cardView"));
                holderTL.file_desc = (TextView) rowView.findViewById(getID("id", "file_desc"));
                holderTL.pbxExtText = (TextView) rowView.findViewById(getID("id", "pbxExtText"));
                holderTL.timeStampText = (TextView) rowView.findViewById(getID("id", "timestamp"));
                holderTL.expandStateCircle = (CardView) rowView.findViewById(getID("id", "expandStateCircle"));

                holderTL.timeLineEntryLayout = (RelativeLayout) rowView.findViewById(getID("id", "timeLineEntryLayout"));
                // Records the layout's default text colours once, at inflation, so a view recycled
                // from an unread row can be restored to them in the read branch below.
                holderTL.conversationNameColors = holderTL.conversationName.getTextColors();
                holderTL.fileDescColors = holderTL.file_desc.getTextColors();
                holderTL.ownerNameColors = holderTL.ownerName.getTextColors();
                holderTL.messageTextColors = holderTL.messageText.getTextColors();

                // From here on the view can be reused for any later ordinary conversation row.
                rowView.setTag(R.id.TIMELINE_ENTRY, holderTL);
            } else {
                holder = (ViewHolderTL) convertView.getTag(R.id.TIMELINE_ENTRY);
            }
        }

        // Rating row: each button stores a preference naming which button was pressed, requests
        // fresh timeline feeds and ends onboarding. A tap elsewhere on the row only ends
        // onboarding.
        if (getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.RATING)) {
            ViewHolderRateMe holderRate = (ViewHolderRateMe) holder;

            holderRate.conversationName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
            holderRate.messageText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            holderRate.ownerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            holderRate.timeStampText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);
            holderRate.rateNow.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            holderRate.rateLater.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

            // setOnClickListener replaces the earlier listener, so rebinding a recycled view
            // leaves exactly one handler on each button.
            holderRate.rateLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PreferenceHelper.getInstance().setPref("CLICK_ON_LATER", true);

                    // The command is the feed request followed by the device id and the vmid
                    // preference, separated by spaces. Through string concatenation, a missing
                    // vmid appears as the text null.
                    executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_TIMELINE",
                            new String[]{"conversation gettimelinefeeds " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)});

                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
                }
            });

            holderRate.rateNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Tries the store app first through a market: URI. If no activity handles that
                    // URI, the catch opens the package's page on the store website over HTTP with
                    // a plain VIEW intent.
                    Uri uri = Uri.parse(("market://details?id=" + context.getPackageName()));
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                    // NO_HISTORY keeps the store screen off the back stack once the user leaves
                    // it, and NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    try {
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }

                    PreferenceHelper.getInstance().setPref("CLICK_ON_RATE", true);

                    executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_TIMELINE",
                            new String[]{"conversation gettimelinefeeds " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)});

                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
                }
            });

            // The rating row's body only ends onboarding; only the buttons record a choice.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
                }
            });
        }

        // OPN row: the message defaults to the cell text and switches to the home text as soon as
        // any validated or unvalidated OPN carries the label cellLabelId. Each loop stops at its
        // first match.
        if (getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.OPN)) {
            ViewHolderAddOPN holderOPN = (ViewHolderAddOPN) holder;

            holderOPN.conversationName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
            holderOPN.messageText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            holderOPN.ownerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            holderOPN.timeStampText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);
            holderOPN.addNow.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            holderOPN.addLater.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

            // This default is reapplied on every bind, because a recycled view may still show the
            // home text from an earlier bind.
            holderOPN.messageText.setText(getString("opn_timeline_cell_message"));
            if (RESTFulHelper.getInstance().getMyOPNS().size() > 0) {
                for (OPNUser user : RESTFulHelper.getInstance().getMyOPNS()) {
                    if (null != user.getOPNLabel() && user.getOPNLabel().equals("cellLabelId")) {
                        holderOPN.messageText.setText(getString("opn_timeline_home_message"));
                        break;
                    }
                }
            }
            if (RESTFulHelper.getInstance().getUnvalidatedOPNS().size() > 0) {
                for (OPNUser user : RESTFulHelper.getInstance().getUnvalidatedOPNS()) {
                    if(null != user.getOPNLabel() && user.getOPNLabel().equals("cellLabelId")) {
                        holderOPN.messageText.setText(getString("opn_timeline_home_message"));
                        break;
                    }
                }
            }

            holderOPN.addLater.setOnClickListener(null);
            holderOPN.addLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PreferenceHelper.getInstance().setPref("CLICK_ON_LATER_OPN", true);

                    // Unlike the rating row's later button, this one does not end onboarding; it
                    // only records the flag and refreshes the feeds.
                    executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_TIMELINE",
                            new String[]{"conversation gettimelinefeeds " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)});

                }
            });


            holderOPN.addNow.setOnClickListener(null);
            holderOPN.addNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The same CLICK_ON_LATER_OPN key is written here as in the later button. The
                    // profile screen is then started through the adapter's Context in a new task,
                    // and no refresh command is sent.
                    PreferenceHelper.getInstance().setPref("CLICK_ON_LATER_OPN", true);

                    Intent openProfile = new Intent(
                            getContext(), ProfileActivity.class);
                    openProfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(openProfile);
                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
                }
            });
        }

        // Onboarding row: a tap ends onboarding and then shows the window-level popup built by
        // displayAlertPopup.
        if (getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.ONBOARDING)) {
            ViewHolderOnBoarding holderTL = (ViewHolderOnBoarding) holder;

            holderTL.conversationName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
            holderTL.messageText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            holderTL.ownerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            holderTL.timeStampText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
                    displayAlertPopup();
                }
            });
        }

        // Each position's separator decision is computed once and cached. Later binds of the same
        // position reuse it until notifyDataSetChanged resets the array, even if the surrounding
        // items have changed in between.
        int state = mRowStates[position];
        boolean showDate;
        switch (state) {

            case SECTIONED_STATE:
                showDate = true;
                break;
            case REGULAR_STATE:
                showDate = false;
                break;
            default:

                // A header is shown when this item's calendar day differs from that of the item
                // above, compared by day-of-year and year in the default time zone. Example: items
                // at 23:50 on 31 Dec 2020 and 00:10 on 1 Jan 2021 have days 366 and 1 and
                // different years, so the second row starts a section. The first row always has a
                // header.
                if (position != 0) {
                    Long timeStamp = getItem(position - 1).getLastEventTimeStamp();

                    Calendar cal = Calendar.getInstance();
                    // The Long timestamp unboxes here, so a null timestamp throws a
                    // NullPointerException.
                    cal.setTimeInMillis(timeStamp);
                    int thisDay = cal.get(Calendar.DAY_OF_YEAR);
                    int thisYear = cal.get(Calendar.YEAR);

                    Long timeStampNext = getItem(position).getLastEventTimeStamp();
                    Calendar calNext = Calendar.getInstance();
                    calNext.setTimeInMillis(timeStampNext);
                    int nextDay = calNext.get(Calendar.DAY_OF_YEAR);
                    int nextYear = calNext.get(Calendar.YEAR);

                    if (nextDay != thisDay || nextYear != thisYear) {
                        showDate = true;
                    } else {
                        showDate = false;
                    }
                } else {
                    showDate = true;
                }

                mRowStates[position] = showDate ? SECTIONED_STATE : REGULAR_STATE;
                break;
        }

        TextView tv = holder.separatorDate;
        if (showDate) {

            // The header text comes from this row's own timestamp, not from the neighbour it was
            // compared with.
            Long timeStamp = getItem(position).getLastEventTimeStamp();

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeStamp);

            String dayOfWeek = null;
            // now is read once, so the six-day test and the weekday comparison use the same
            // instant.
            long now = System.currentTimeMillis();

            // For events in the last six days, the header names the day relative to now by weekday
            // number, from Sunday=1 to Saturday=7. Example: with now on Sunday (1), an item on
            // Saturday (7) passes the wrap-around test and shows yesterday; an item on Friday (6)
            // matches neither test and falls through to the weekday name.
            if (timeStamp > now - 6 * DateUtils.DAY_IN_MILLIS) {

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(now);
                int dayNumber = c.get(Calendar.DAY_OF_WEEK);
                int dayNumberNow = cal.get(Calendar.DAY_OF_WEEK);
                if (dayNumberNow == dayNumber) {
                    dayOfWeek = getString("today");
                } else if ((dayNumberNow == dayNumber + 1) || ((dayNumberNow == 1) && (dayNumber == 7))) {
                    dayOfWeek = getString("yesterday");
                } else {

                    // The weekday name comes from DateFormatSymbols in the default locale, indexed
                    // by the Calendar weekday constant, and its first letter is upper-cased, so a
                    // lowercase name such as "lundi" becomes "Lundi".
                    dayOfWeek = new DateFormatSymbols().getWeekdays()[c.get(Calendar.DAY_OF_WEEK)];
                    dayOfWeek = dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1);
                }
            }

            // Older dates fall back to a numeric date. Calendar.MONTH is zero-based, hence the +1.
            // Example, 5 March 2021: "fr" gives "5/3/2021" and any other language gives
            // "3/5/2021".
            if (dayOfWeek == null) {
                int dayOfMonth = c.get(Calendar.DATE);
                int month = c.get(Calendar.MONTH);
                int year = c.get(Calendar.YEAR);

                if (Locale.getDefault().getLanguage().equals("fr"))
                    dayOfWeek = "" + dayOfMonth + "/" + (month + 1) + "/" + year;
                else
                    dayOfWeek = "" + (month + 1) + "/" + dayOfMonth + "/" + year;
            }
            // The separator's visibility is set on both branches, because a recycled view may come
            // from a row that had the opposite state.
            tv.setText(dayOfWeek);
            tv.setVisibility(View.VISIBLE);
            tv.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        } else {

            holder.separatorDate.setVisibility(View.GONE);
        }

        TimeLineEntity entity = getItem(position);
        Long timeStamp1 = entity.getLastEventTimeStamp();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timeStamp1);
        long nowTimeStamp = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowTimeStamp);

        // Ages under an hour show a relative span at minute resolution, ages under 48 hours show
        // only the clock time, and older events show a relative date with time. 48 * 3600000 is
        // 172 800 000 ms, which fits in an int. Example: an event 30 hours old is under 48 hours,
        // so it shows only its time.
        if (nowTimeStamp - timeStamp1 < 3600000)
            holder.timeStampText.setText((DateUtils.getRelativeTimeSpanString(getItem(position).getLastEventTimeStamp(), System.currentTimeMillis(), 60 * 1000)));
        else if (nowTimeStamp - timeStamp1 < 48 * 3600000)
            holder.timeStampText.setText(DateUtils.formatDateTime(getContext(),
                    getItem(position).getLastEventTimeStamp(),
                    DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_ABBREV_ALL));
        else
            holder.timeStampText.setText(DateUtils.getRelativeDateTimeString(getContext(),
                    getItem(position).getLastEventTimeStamp(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME));

        // The special rows stop here. Everything below casts the holder to ViewHolderTL.
        if (getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.RATING)
                || getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.ONBOARDING)
                || getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.OPN))
            return rowView;

        ViewHolderTL viewHolderTL = (ViewHolderTL) holder;

        // Rebinding the entity keeps the holder, and every listener that reads it, in step with
        // the position this recycled view now shows.
        viewHolderTL.timeLineEntity = (getItem(position));

        // These reset visibilities that an earlier bind of the recycled view may have changed:
        // call rows show the icon and call text, and other rows hide them.
        viewHolderTL.messageText.setVisibility(View.VISIBLE);
        viewHolderTL.callTypeIcon.setVisibility(View.GONE);
        viewHolderTL.callText.setVisibility(View.GONE);
        viewHolderTL.ownerName.setVisibility(View.VISIBLE);

        // For direct conversations the title tries, in order, the device contact name for the
        // number, the non-empty conversation name, and the formatted number. Group rows use the
        // conversation name as stored.
        if (((ViewHolderTL) holder).timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT)) {

            String displayName = PhoneHelper.lookUpDisplayNameByNumber(((ViewHolderTL) holder).timeLineEntity.getConversationNumber());
            if (displayName == null) {
                if (((ViewHolderTL) holder).timeLineEntity != null && !((ViewHolderTL) holder).timeLineEntity.getConversationName().isEmpty()) {
                    displayName = ((ViewHolderTL) holder).timeLineEntity.getConversationName();
                } else {
                    displayName = RBBUtils.formatPhoneNumber(((ViewHolderTL) holder).timeLineEntity.getConversationNumber());
                }
            }
            viewHolderTL.conversationName.setText(displayName);
        } else
            viewHolderTL.conversationName.setText(viewHolderTL.timeLineEntity.getConversationName());
        viewHolderTL.conversationName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
        viewHolderTL.messageText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
        viewHolderTL.ownerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
        viewHolderTL.pbxExtText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);
        viewHolderTL.timeStampText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);
        viewHolderTL.file_desc.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);
        viewHolderTL.callText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

        // Unread rows switch the text to white on the unread background. Read rows restore the
        // colours saved at inflation. Because of view recycling, each branch has to set every
        // field the other branch changes.
        if (((ViewHolderTL) holder).timeLineEntity.getUnreadCount() != 0) {
            viewHolderTL.conversationName.setTextColor(getContext().getColor(R.color.white));
            viewHolderTL.file_desc.setTextColor(getContext().getColor(R.color.white));
            viewHolderTL.ownerName.setTextColor(getContext().getColor(R.color.white));
            viewHolderTL.messageText.setTextColor(getContext().getColor(R.color.white));
            viewHolderTL.conversationName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
            viewHolderTL.timeLineEntryLayout.setBackground(getContext().getDrawable(R.drawable.timeline_bg_unread));
        } else {
            Long timeStamp = ((ViewHolderTL) holder).timeLineEntity.getLastEventTimeStamp();
            Calendar calLast = Calendar.getInstance();
            calLast.setTimeInMillis(timeStamp);

            long now = System.currentTimeMillis();

            viewHolderTL.conversationName.setTextColor(viewHolderTL.conversationNameColors);
            viewHolderTL.file_desc.setTextColor(viewHolderTL.fileDescColors);
            viewHolderTL.ownerName.setTextColor(viewHolderTL.ownerNameColors);
            viewHolderTL.messageText.setTextColor(viewHolderTL.messageTextColors);
            // The read background is set explicitly so that a view reused from an unread row loses
            // the unread one.
            viewHolderTL.timeLineEntryLayout.setBackground(getContext().getDrawable(R.drawable.timeline_bg_secondtolast));
        }

        // The owner name falls back from the stored name to a contact lookup of the owner number,
        // and then to the raw number.
        String name = ((ViewHolderTL) holder).timeLineEntity.getLastEventOwnerName();
        if (name == null || name.isEmpty()) {
            name = PhoneHelper.lookUpDisplayNameByNumber(((ViewHolderTL) holder).timeLineEntity.getLastEventOwnerNumber());
            if (name == null || name.isEmpty()) {
                name = ((ViewHolderTL) holder).timeLineEntity.getLastEventOwnerNumber();
            }
        }

        // When the owner's name equals the user's own display name, fixed first-person strings are
        // used. Otherwise the first whitespace-separated word of the name is put in front of a
        // suffix string. Example: an owner "First Last" on a CALL gives "First" followed by
        // called_peer.
        if (name.equals(RESTFulHelper.getInstance().getDisplayName())) {
            if (((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CHANNEL_INFO) ||
                    ((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CONVERSATION_INFO))
                viewHolderTL.ownerName.setText(getString("chat_me_notif"));
            else {
                if (((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CALL))
                    viewHolderTL.ownerName.setText(getString("called_me"));
                else
                    viewHolderTL.ownerName.setText(getString("chat_me"));
            }
        } else {
            if (((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CHANNEL_INFO) ||
                    ((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CONVERSATION_INFO))
                viewHolderTL.ownerName.setText(name.split("\\s+")[0] + getString("chat_notif1"));
            else
            {
                if (((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CALL))
                    viewHolderTL.ownerName.setText(name.split("\\s+")[0] + getString("called_peer"));
                else
                    viewHolderTL.ownerName.setText(name.split("\\s+")[0] + getString("chat_said1"));
            }
        }

        // Deleted events hide the owner line. Visibility is set on both branches, because the view
        // may be recycled from a deleted row.
        if (((ViewHolderTL) holder).timeLineEntity.getEDataType() != null && ((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.DELETED))
            viewHolderTL.ownerName.setVisibility(View.GONE);
        else
            viewHolderTL.ownerName.setVisibility(View.VISIBLE);

        if (((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.VOICEMAIL)
                || ((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.AUDIO))
            viewHolderTL.messageText.setText(computeTimeLineMessage(((ViewHolderTL) holder).timeLineEntity));
        else
            viewHolderTL.messageText.setText(computeTimeLineMessage(((ViewHolderTL) holder).timeLineEntity));

        // The description line is recomputed from the entity on every bind; its font is set again
        // just below.
        viewHolderTL.file_desc.setText(computeFileDescMessage(((ViewHolderTL) holder).timeLineEntity));
        viewHolderTL.file_desc.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);
        // These defaults are restored on every bind: a thin picture border, the extension label
        // hidden and the message limited to two lines.
        viewHolderTL.contactPhoto.setBorderWidth(2);
        viewHolderTL.pbxExtText.setVisibility(View.INVISIBLE);
        viewHolderTL.messageText.setLines(2);

        // Selected direct rows show the selected icon in place of the picture. Unselected ones
        // draw the contact's small picture for the conversation number through RBBUtils, which
        // also receives the extension view and the pressed-state circle.
        if (((ViewHolderTL) holder).timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT)) {

            if (mSetSelectedTimelineEntityID.contains(((ViewHolderTL) holder).timeLineEntity.getConversationID())) {

                viewHolderTL.contactExtension.setVisibility(View.GONE);
                Drawable newImg = getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null);
                viewHolderTL.contactPhoto.setImageDrawable(newImg);

            } else {
                RBBUtils.applySmallUserPicture(getContext(), viewHolderTL.contactPhoto, viewHolderTL.contact_cardView, viewHolderTL.contactExtension,
                        ((ViewHolderTL) holder).timeLineEntity.getConversationNumber(), viewHolderTL.expandStateCircle);

            }

            // For the number "*98" the extension label stays hidden.
            if (((ViewHolderTL) holder).timeLineEntity.getConversationNumber().equals("*98")) {
                viewHolderTL.pbxExtText.setVisibility(View.INVISIBLE);
            } else {

                // For company numbers: a number shorter than six characters is itself the
                // extension. A "company,extension" pair shows the part after the comma only when
                // the first part equals the user's company number. Otherwise the label is visible
                // but empty. Example: "1234" shows 1234.
                if (PushAppHelper.getInstance().isCompanyID(((ViewHolderTL) holder).timeLineEntity.getConversationNumber())) {
                    viewHolderTL.pbxExtText.setVisibility(View.VISIBLE);
                    String extension = null;
                    if (((ViewHolderTL) holder).timeLineEntity.getConversationNumber().length() < 6)
                        extension = ((ViewHolderTL) holder).timeLineEntity.getConversationNumber();

                    else if (((ViewHolderTL) holder).timeLineEntity.getConversationNumber().contains(",")) {
                        String[] numbers = ((ViewHolderTL) holder).timeLineEntity.getConversationNumber().split(",");

                        if (numbers[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
                            extension = numbers[1];
                        }
                    }
                    viewHolderTL.pbxExtText.setText(extension);
                }
            }
        } else if (((ViewHolderTL) holder).timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.PRIVATE)
                || ((ViewHolderTL) holder).timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.PUBLIC)) {

            viewHolderTL.contactExtension.setVisibility(View.GONE);
            if (mSetSelectedTimelineEntityID.contains(((ViewHolderTL) holder).timeLineEntity.getConversationID())) {
                Drawable newImg = getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null);
                viewHolderTL.contactPhoto.setImageDrawable(newImg);
            } else {
                List<UIChatContact> contacts = new ArrayList<>();
                contacts.add(new UIChatContact(null, ((ViewHolderTL) holder).timeLineEntity.getFirstIconeNumber()));
                contacts.add(new UIChatContact(null, ((ViewHolderTL) holder).timeLineEntity.getSecondIconeNumber()));
                contacts.add(new UIChatContact(null, ((ViewHolderTL) holder).timeLineEntity.getThirdIconeNumber()));

                RBBUtils.applyGroupPicture(getContext(), contacts, viewHolderTL.contactPhoto, viewHolderTL.contact_cardView, viewHolderTL.contactExtension);
            }

        }

        // The description is visible by default and hidden, but still laid out, for calls.
        viewHolderTL.file_desc.setVisibility(View.VISIBLE);

        // Call rows show the text from computeTimeLineCallMessage, use the call duration as the
        // message, and choose an icon from the CALL_TYPE entry of the data description. The loop
        // does not break, so the last CALL_TYPE entry wins. Example:
        // "CALL_TYPE=incoming_missed~duration=0" selects the missed-call icon.
        if (((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CALL)) {
            viewHolderTL.file_desc.setVisibility(View.INVISIBLE);
            viewHolderTL.callText.setText(computeTimeLineCallMessage(((ViewHolderTL) holder).timeLineEntity));
            viewHolderTL.callText.setVisibility(View.VISIBLE);
            viewHolderTL.callTypeIcon.setVisibility(View.VISIBLE);
            // This replaces the message set earlier from computeTimeLineMessage, so call rows show
            // the duration, such as "2m5s", or an empty line.
            viewHolderTL.messageText.setText(getCallLengthMessage(((ViewHolderTL) holder).timeLineEntity));

            String callType = null;
            String datadesc[] = ((ViewHolderTL) holder).timeLineEntity.getDataDesc().split("~");
            for (String elem : datadesc) {
                if (elem.startsWith("CALL_TYPE")) {
                    String data[] = elem.split("=");
                    callType = data[1];
                }
            }
            if (callType != null) {
                if (callType.equals("incoming_connected")) {
                    viewHolderTL.callTypeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_inc_call_white, null));
                } else if (callType.equals("incoming_missed")) {
                    viewHolderTL.callTypeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_miss_call_white, null));
                } else if (callType.equals("outgoing_connected")) {
                    viewHolderTL.callTypeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_out_call_white, null));
                } else if (callType.equals("outgoing_notconnected")) {
                    viewHolderTL.callTypeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_out_call_white, null));
                } else if (callType.equals("incoming_declined")) {
                    viewHolderTL.callTypeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_miss_call_white, null));
                }
            }

        } else if(((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CHANNEL_INFO)) {
            viewHolderTL.messageText.setText(getTextAboutChannelInfo(name, ((ViewHolderTL) holder).timeLineEntity.getDataDesc()));


        }else if (((ViewHolderTL) holder).timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CONVERSATION_INFO)) {

            // Conversation events use the same sentence builder as channel events.
            viewHolderTL.messageText.setText(getTextAboutChannelInfo(name, ((ViewHolderTL) holder).timeLineEntity.getDataDesc()));
        }

        // The pressed-state circle starts hidden on every bind. Only direct rows whose number
        // PhoneHelper accepts as phonable get picture listeners: a long press ends onboarding,
        // logs a stats event and starts a call; a plain click only logs a stats event.
        viewHolderTL.expandStateCircle.setVisibility(View.GONE);
        if (((ViewHolderTL) holder).timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT) && PhoneHelper.getInstance().isPhonableNumber(entity.getConversationNumber())) {
            viewHolderTL.contact_cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
                    // The listeners read the entity through the holder when they fire, so they act
                    // on whatever the recycled view shows at that moment.
                    boolean centrex = PushAppHelper.getInstance().isCompanyID(((ViewHolderTL) holder).timeLineEntity.getConversationNumber());

                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "contactpicpressed " + PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Long Timeline " + (centrex ? "Centrex" : "Personnal"));
                    SIPHelper.getInstance().setLastCallInitFrom("timeline");
                    // setLastCallInitFrom runs before preCallIntent, so the call is recorded as
                    // started from the timeline.
                    PhoneHelper.getInstance().preCallIntent(((ViewHolderTL) holder).timeLineEntity.getConversationNumber(), getContext());
                    return true;
                }
            });

            viewHolderTL.contact_cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean centrex = PushAppHelper.getInstance().isCompanyID(((ViewHolderTL) holder).timeLineEntity.getConversationNumber());

                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "contacpicpressed " + PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Simple Timeline " + (centrex ? "Centrex" : "Personnal"));

                }
            });

            viewHolderTL.contact_cardView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The circle is shown from finger down until release or cancel. Returning
                    // false lets the view's own click and long-click handling still run.
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                        viewHolderTL.expandStateCircle.setVisibility(View.GONE);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        viewHolderTL.expandStateCircle.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            });
        } else {
            // Other rows remove any listeners a recycled view may still carry and make the picture
            // inert, so a tap on it reaches the row instead.
            viewHolderTL.contact_cardView.setOnLongClickListener(null);
            viewHolderTL.contact_cardView.setOnClickListener(null);
            viewHolderTL.contact_cardView.setOnTouchListener(null);
            viewHolderTL.contact_cardView.setClickable(false);
            viewHolderTL.contact_cardView.setLongClickable(false);
        }

        // With no selection, a tap opens the direct or group chat screen for the conversation id.
        // openConversation runs on a new thread, so the activity starts without waiting for it and
        // may open before that call finishes; its exceptions are only printed.
        rowView.setOnClickListener(null);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);

                if (mSelectionMode == ESelectionMode.NONE) {
                    Intent intent;
                    if (((ViewHolderTL) holder).timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT))
                        intent = new Intent(getContext(), ChatDialogActivity.class);
                    else
                        intent = new Intent(getContext(), ChatGroupDialogActivity.class);

                    // NEW_TASK is needed because the activity is started through the adapter's
                    // Context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    final String convID = ((ViewHolderTL) holder).timeLineEntity.getConversationID();
                    intent.putExtra("ConversationID", convID);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                ConversationHelper.getInstance().openConversation(convID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    getContext().startActivity(intent);
                } else if (((ViewHolderTL) holder).timeLineEntity.getEEntityType() != TimeLineEntity.EEntityType.RATING) {

                    if (mSetSelectedTimelineEntityID.contains(((ViewHolderTL) holder).timeLineEntity.getConversationID())) {

                        // When deselected, the row redraws its normal picture right away, without
                        // waiting for a rebind.
                        mSetSelectedTimelineEntityID.remove(((ViewHolderTL) holder).timeLineEntity.getConversationID());
                        if (((ViewHolderTL) holder).timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT)) {
                            RBBUtils.applySmallUserPicture(getContext(), viewHolderTL.contactPhoto, viewHolderTL.contact_cardView, viewHolderTL.contactExtension,
                                    ((ViewHolderTL) holder).timeLineEntity.getConversationNumber(), viewHolderTL.expandStateCircle);
                        } else {
                            List<UIChatContact> contacts = new ArrayList<>();
                            contacts.add(new UIChatContact(null, ((ViewHolderTL) holder).timeLineEntity.getFirstIconeNumber()));
                            contacts.add(new UIChatContact(null, ((ViewHolderTL) holder).timeLineEntity.getSecondIconeNumber()));
                            contacts.add(new UIChatContact(null, ((ViewHolderTL) holder).timeLineEntity.getThirdIconeNumber()));

                            RBBUtils.applyGroupPicture(getContext(), contacts, viewHolderTL.contactPhoto, viewHolderTL.contact_cardView, viewHolderTL.contactExtension);
                        }

                        if (mSetSelectedTimelineEntityID.size() == 0) {
                            mSelectionMode = ESelectionMode.NONE;
                            if (mActionMode != null)
                                mActionMode.finish();
                        } else if (mSetSelectedTimelineEntityID.size() == 1) {
                            mSelectionMode = ESelectionMode.SINGLE;
                            if (mActionMode != null)
                                mActionMode.invalidate();
                        }
                    } else {

                        // When selected, the picture is replaced by the selected icon right away;
                        // getView shows the same icon on later binds while the id stays in the
                        // set.
                        mSetSelectedTimelineEntityID.add(((ViewHolderTL) holder).timeLineEntity.getConversationID());

                        viewHolderTL.contactExtension.setVisibility(View.GONE);
                        Drawable newImg = getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null);
                        viewHolderTL.contactPhoto.setImageDrawable(newImg);
                        if (mSetSelectedTimelineEntityID.size() > 1) {
                            mSelectionMode = ESelectionMode.MULTIPLE;
                            if (mActionMode != null)
                                mActionMode.invalidate();
                        }
                    }
                }
            }
        });

        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);

                // A long press always selects the row. It starts the action mode only if none is
                // running yet, and only refreshes it when one already exists.
                mSelectionMode = ESelectionMode.SINGLE;
                // The row is marked on screen right away, in the same way as in the tap handler.
                viewHolderTL.contactExtension.setVisibility(View.GONE);
                Drawable newImg = getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null);
                viewHolderTL.contactPhoto.setImageDrawable(newImg);
                mSetSelectedTimelineEntityID.add(((ViewHolderTL) holder).timeLineEntity.getConversationID());
                if (mSetSelectedTimelineEntityID.size() > 1)
                    mSelectionMode = ESelectionMode.MULTIPLE;
                if (mActionMode != null) {
                    mActionMode.invalidate();
                    return true;
                }
                // startSupportActionMode calls onCreateActionMode and onPrepareActionMode, which
                // hide the app bar and disable the tabs. The returned mode is kept so that later
                // taps and long presses can invalidate or finish it.
                mActionMode = context.startSupportActionMode(mActionModeCallback);
                v.setSelected(true);
                return true;
            }
        });

        return rowView;
    }

    /**
     * Drives the selection toolbar: it hides the app bar while active, offers the leave and
     * mark-as-read actions, and when destroyed restores the bar and tabs, clears the selection and
     * asks the main activity to resynchronize the timelines.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            context.getSupportActionBar().hide();
            // timeline_menu supplies the menu_leave and menu_set_as_read items handled in
            // onActionItemClicked. Returning true lets the mode start.
            mode.getMenuInflater().inflate(R.menu.timeline_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // This runs on every invalidate, so the bar and tabs are hidden again each time.
            // Returning false tells the framework the menu itself was not changed.
            context.getSupportActionBar().hide();
            LifeCycleHelper.getInstance().getMainActivity().manageTabState(false);
            System.out.println("onPrepareActionModeonPrepareActionMode");
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Asks for confirmation first. On yes, each selected id found in the map becomes a
                // hide command if it is a direct conversation, or a channel leave command
                // otherwise. All commands are sent together under one key, and then the mode
                // finishes. Ids missing from the map are skipped.
                case R.id.menu_leave: {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString("timeline_leave_popup_question")).setCancelable(false)
                            .setPositiveButton(getString("timeline_leave_popup_yes"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    List<String> list = new ArrayList<>();
                                    for (String id2 : mSetSelectedTimelineEntityID) {

                                        if (mMapTimeLineEntityByID.containsKey(id2)) {
                                            if (mMapTimeLineEntityByID.get(id2).getEEntityType() == TimeLineEntity.EEntityType.DIRECT) {
                                                try {
                                                    list.add("conversation hide " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + id2 + " true");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                try {
                                                    list.add("channel leave " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + id2);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    // The list goes to the fragment as a String array, one command
                                    // per selected conversation, so a single call covers the whole
                                    // selection.
                                    executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_LEAVE", (String[]) list.toArray(new String[0]));

                                    if (mActionMode != null) {
                                        mActionMode.finish();
                                    }
                                    mSelectionMode = ESelectionMode.NONE;
                                }
                            })
                            .setNegativeButton(getString("timeline_leave_popup_no"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    // The mode is not finished here: the yes button finishes it, and the no button
                    // only dismisses the dialog, which leaves the selection in place.
                    return false;
                }

                // Joins the selected ids with commas in the set's iteration order, then drops the
                // trailing comma. Example: ids a and b give "a,b". A single setallread command is
                // sent, and the mode ends.
                case R.id.menu_set_as_read: {
                    String str = "";
                    for (String id : mSetSelectedTimelineEntityID) {
                        str += id + ",";
                    }
                    // The last character is always the comma appended by the loop, so one
                    // character is removed.
                    str = str.substring(0, str.length() - 1);
                    executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_ALL_READ",
                            new String[] {"conversation setallread " + PhoneHelper.getInstance().getDeviceId()
                                    + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + str});

                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                    mSelectionMode = ESelectionMode.NONE;

                    return false;
                }
                default:
                    return false;
            }
        }

        // Runs however the mode ends, whether through finish() or the back button. It restores the
        // bar and tabs and resets the selection, so later binds show pictures again. It then posts
        // resynchronizeTimeLines to the main activity's UI thread.
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            context.getSupportActionBar().show();
            LifeCycleHelper.getInstance().getMainActivity().manageTabState(true);
            mActionMode = null;
            mSelectionMode = ESelectionMode.NONE;
            // Clearing the set here, together with resetting the mode to NONE, makes the next tap
            // open a chat again instead of toggling a selection.
            mSetSelectedTimelineEntityID.clear();
            if (LifeCycleHelper.getInstance().getMainActivity() != null) {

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
     * Fields that every row type has, which lets getView fill the date separator and timestamp
     * through the base type before it branches by entity type.
     */
    static class ViewHolder {
        TextView separatorDate;
        TextView conversationName;
        TextView ownerName;
        TextView messageText;
        TextView timeStampText;
    }

    /**
     * Turns a channel or conversation event description into a sentence. Keywords are checked in
     * this order: removeParticipant, addParticipant, then, unless the text contains newmsg,
     * create, setName, setType and setOnlyCreatorCanAddParticipant. A description matching none of
     * them gives an empty string.
     */
    public String getTextAboutChannelInfo(String name, String msg) {

        String str = "";
        String participantsNamesList = null;
        String participantsNumberList = null;
        String[] tokens = msg.split("\\s+");

        // Only a description of exactly two whitespace-separated tokens carries participants. The
        // second token is split on '&', each number is replaced by its contact name where one
        // exists, and the results are joined with ", ". Example: "addParticipant 100&200" with no
        // matching contacts gives "100, 200".
        if (tokens.length == 2) {

            participantsNumberList = tokens[1];
            String[] participants = participantsNumberList.split("&");
            for (String participant : participants) {

                if (participantsNamesList == null)
                    participantsNamesList = "";

                if (PhoneHelper.getInstance().lookUpDisplayNameByNumber(participant) == null) {
                    participantsNamesList += participant + ", ";
                } else {
                    participantsNamesList += PhoneHelper.getInstance().lookUpDisplayNameByNumber(participant) + ", ";
                }
            }
            if (participantsNamesList == null)
                participantsNamesList = tokens[1];
            else {
                // Removes the trailing ", " left by the loop.
                participantsNamesList = participantsNamesList.substring(0, participantsNamesList.length() - 2);
            }
        }

        if (msg.contains("removeParticipant")) {

            // The actor leaving or joining is recognised when the actor's name equals either the
            // raw number list or the resolved names list. Otherwise the sentence names the
            // participants who were removed or added.
            if (participantsNumberList != null && name != null && (name.equals(participantsNumberList) || participantsNamesList.equals(name))) {
                str += getString("channelLeaved");
            } else
                str += getString("channelRemoved1") + ' ' + participantsNamesList + ' ' + getString("channelRemoved2");

        } else if (msg.contains("addParticipant")) {
            if (participantsNumberList != null && name != null && (name.equals(participantsNumberList) || participantsNamesList.equals(name))) {
                str += getString("channelJoinedFromHimSelf");

            } else {
                if (participantsNamesList != null) {
                    // An '&' in the raw list means more than one participant, which selects the
                    // plural invitation string.
                    if (participantsNumberList.contains("&")) {
                        str += getString("channelInvitedParticipantsToJoined") + ": " + participantsNamesList;
                    } else
                        str += getString("channelInvitedParticipantToJoined") + ": " + participantsNamesList;
                } else if (participantsNumberList != null) {
                    str += getString("channelInvitedParticipantToJoined") + ": " + participantsNumberList;
                } else {
                    // When there is no two-token participant list, the invitation names the actor
                    // instead.
                    str += getString("channelInvitedParticipantToJoined") + ": " + name;
                }
            }
        } else if (!msg.contains("newmsg")) {

            if (msg.contains("create")) {
                str += getString("channelCreated");
            } else if (msg.contains("setName ")) {

                // Splitting with a limit of 2 keeps everything after the first "setName " as the
                // new name, trimmed. Example: "setName Team A" gives channelSetName followed by "
                // Team A".
                String tab[] = msg.split("setName ", 2);
                str += getString("channelSetName") + " " + tab[1].trim();
            } else if (msg.contains("setType ")) {

                String tab[] = msg.split("setType ", 2);
                str += getString("channelSetPrivacy") + " " + tab[1].trim();
            } else if (msg.contains("setOnlyCreatorCanAddParticipant")) {

                // Any occurrence of "true" anywhere in the description selects the true text.
                if (msg.contains("true")) {
                    str += getString("channelSetOnlyCreatorTrue");
                } else {
                    str += getString("channelSetOnlyCreatorFalse");
                }
            }
        }
        return str;
    }

    /**
     * Only CALL entries produce text, and only for connected calls. Each duration=N entry, in
     * seconds, becomes minutes and seconds. Example: duration=125 gives 2 minutes and 5 seconds,
     * shown as "2m5s"; duration=45 gives "45s". Missed or declined calls, other types and a null
     * description return "".
     */
    private String getCallLengthMessage(TimeLineEntity entity) {
        String ret = "";
        if (entity.getDataDesc() == null)
            return ret;

        switch (entity.getEDataType()) {

            case VOICEMAIL_TEXT:
                break;
            case VOICEMAIL:
                break;
            case AUDIO_TEXT:
                break;
            case TEXT:
                break;
            case CALL:

                String datadesc[] = entity.getDataDesc().split("~");

                for (String elem : datadesc) {
                    if (elem.startsWith("CALL_TYPE=")) {
                        String data[] = elem.split("=");
                        String callType = data[1];

                        // The inner loop scans the whole description again, so a duration entry
                        // counts whether it comes before or after CALL_TYPE.
                        if (callType.equals("incoming_connected") || callType.equals("outgoing_connected")) {
                            for (String elem2 : datadesc) {
                                if (elem2.startsWith("duration=")) {
                                    String data2[] = elem2.split("=");
                                    Integer durationIn_s = Integer.parseInt(data2[1]);
                                    Integer minutes = durationIn_s / 60;
                                    Integer secondes = durationIn_s % 60;
                                    if (minutes > 0) {
                                        ret += minutes + "m" + secondes + "s";
                                    } else {
                                        ret += secondes + "s";
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case FAX:
                break;
            case IMAGE:
                break;
            case FILE:
                break;
            case DELETED:
                break;
            case CHANNEL_INFO:
                break;
            case CONVERSATION_INFO:
                break;
            case UNKNOWN:
                break;
            case AUDIO:
                break;
        }
        return ret;
    }

    /**
     * Maps the CALL_TYPE entry of a CALL to a localized label, followed by the ", label" suffix
     * from extractCallOPNLabel. An unrecognised type, a non-call entity or a null description
     * gives "".
     */
    private String computeTimeLineCallMessage(TimeLineEntity entity) {
        String ret = "";
        if (entity.getDataDesc() == null)
            return ret;

        switch (entity.getEDataType()) {

            case VOICEMAIL_TEXT:
                break;
            case VOICEMAIL:
                break;
            case AUDIO_TEXT:
                break;
            case TEXT:
                break;
            case CALL:

                String datadesc[] = entity.getDataDesc().split("~");

                for (String elem : datadesc) {
                    if (elem.startsWith("CALL_TYPE=")) {
                        String data[] = elem.split("=");
                        String callType = data[1];

                        if (callType.equals("incoming_connected")) {
                            ret = getString("timeline_calls_incoming") + extractCallOPNLabel(entity);

                        } else if (callType.equals("outgoing_connected")) {
                            ret = getString("timeline_calls_outgoing") + extractCallOPNLabel(entity);

                        } else if (callType.equals("incoming_missed")) {
                            ret = getString("timeline_calls_incoming_missed") + extractCallOPNLabel(entity);

                        } else if (callType.equals("incoming_declined")) {
                            ret = getString("timeline_calls_incoming_declined") + extractCallOPNLabel(entity);

                        } else if (callType.equals("outgoing_notconnected")) {
                            ret = getString("timeline_calls_outgoing_notconnected") + extractCallOPNLabel(entity);
                        }
                    }
                }
                break;
            case FAX:
                break;
            case IMAGE:
                break;
            case FILE:
                break;
            case DELETED:
                break;
            case CHANNEL_INFO:
                break;
            case CONVERSATION_INFO:
                break;
            case UNKNOWN:
                break;
            case AUDIO:
                break;
        }
        return ret;
    }

    /**
     * Chooses the message line from the data description according to the data type. A null
     * description gives "" whatever the type, and the types with no case here, the two info types,
     * also give "".
     */
    private String computeTimeLineMessage(TimeLineEntity entity) {
        String ret = "";
        if (entity.getDataDesc() == null)
            return ret;

        switch (entity.getEDataType()) {

            // Takes the text after the last "text=" entry. Cutting by prefix length keeps any '='
            // inside the text. An empty result falls back to the nov2t string.
            case VOICEMAIL_TEXT: {

                String datadesc[] = entity.getDataDesc().split("~");
                for (String elem : datadesc) {
                    if (elem.startsWith("text=")) {
                        ret = elem.substring("text=".length());
                    }
                }
                if (ret.isEmpty()) {
                    ret = getString("nov2t");
                }
                break;
            }
            // Splits on '=' and keeps the text only when there are exactly two parts. Example:
            // "text=a=b" gives three parts, so the result is "", which then falls back to the
            // nov2t string.
            case UNKNOWN:
            case VOICEMAIL: {

                String datadesc[] = entity.getDataDesc().split("~");
                for (String elem : datadesc) {
                    if (elem.startsWith("text=")) {
                        String data[] = elem.split("=");
                        if (data.length == 2)
                            ret = data[1];
                        else
                            ret = "";
                    }
                }
                if (ret.isEmpty()) {
                    ret = getString("nov2t");
                }
                break;
            }

            // Stops at the first "text=" entry. Unlike the voice types it has no fallback, so a
            // text entry without text= shows an empty line.
            case TEXT: {

                String datadesc[] = entity.getDataDesc().split("~");
                for (String elem : datadesc) {
                    if (elem.startsWith("text=")) {
                        ret = elem.substring("text=".length());
                        break;
                    }
                }
                break;
            }
            case AUDIO: {

                String datadesc[] = entity.getDataDesc().split("~");
                for (String elem : datadesc) {
                    if (elem.startsWith("text=")) {
                        ret = elem.substring("text=".length());
                    }
                }
                if (ret.isEmpty()) {
                    ret = getString("nov2t");
                }
                break;
            }
            case AUDIO_TEXT: {

                String datadesc[] = entity.getDataDesc().split("~");
                for (String elem : datadesc) {
                    if (elem.startsWith("text=")) {
                        ret = elem.substring("text=".length());
                    }
                }
                if (ret.isEmpty()) {
                    ret = getString("nov2t");
                }
                break;
            }
            case FAX:
            // FAX shares the call mapping, so it shows a call label only when its description has
            // a CALL_TYPE entry.
            case CALL: {

                String datadesc[] = entity.getDataDesc().split("~");

                for (String elem : datadesc) {
                    if (elem.startsWith("CALL_TYPE=")) {
                        String data[] = elem.split("=");
                        String callType = data[1];

                        if (callType.equals("incoming_connected")) {
                            ret = getString("timeline_calls_incoming");

                        } else if (callType.equals("outgoing_connected")) {
                            ret = getString("timeline_calls_outgoing");

                        } else if (callType.equals("incoming_missed")) {
                            ret = getString("timeline_calls_incoming_missed");

                        } else if (callType.equals("incoming_declined")) {
                            ret = getString("timeline_calls_incoming_declined");

                        } else if (callType.equals("outgoing_notconnected")) {
                            ret = getString("timeline_calls_outgoing_notconnected");
                        }
                    }
                }
                break;
            }
            case IMAGE: {

                // "Sent" versus "received" depends only on whether the last event's owner number
                // equals the user's own number.
                if (entity.getLastEventOwnerNumber().equals(RESTFulHelper.getInstance().getMyPhoneNumber())) {
                    ret = getString("image_sent");
                } else {
                    ret = getString("image_received");
                }
                break;
            }
            case FILE: {

                // Shows the raw name of the first attachment, the text after "file0=".
                String datadesc[] = entity.getDataDesc().split("~");

                for (String elem : datadesc) {
                    if (elem.startsWith("file0=")) {
                        String temp = "file0=";
                        int size = temp.length();
                        ret = elem.substring(size);
                        break;
                    }
                }
                break;
            }
            case DELETED: {

                // Uses the same owner-name fallback chain as getView, then either the first-person
                // text or the owner's first word followed by deleted_timeline.
                String name = entity.getLastEventOwnerName();
                if (name == null || name.isEmpty()) {
                    name = PhoneHelper.lookUpDisplayNameByNumber(entity.getLastEventOwnerNumber());
                    if (name == null || name.isEmpty()) {
                        name = entity.getLastEventOwnerNumber();
                    }
                }

                if (name.equals(RESTFulHelper.getInstance().getDisplayName())) {
                    ret = getString("deleted_timeline_me");
                } else {
                    ret = name.split("\\s+")[0] + " " + getString("deleted_timeline");
                }
                break;
            }
        }
        return ret;
    }

    /**
     * For voicemail descriptions: looks up the company contact for the conversation's extension
     * and returns ", " plus the label of the number involved, or "" when no contact matches.
     * Example: conversation "555" is shorter than six characters, so the contact id looked up is
     * "x555".
     */
    private String extractOPNLabelDirect(TimeLineEntity entity) {

        // A null description counts as having no fromOrig or toOrig entries.
        String datadesc[] = entity.getDataDesc() != null ? entity.getDataDesc().split("~") : new String[0];
        String phoneLabel = null;
        String fromOrig = null;
        String ToOrig = null;
        for (String elem : datadesc) {
            if (elem.startsWith("fromOrig")) {
                String data[] = elem.split("=");
                fromOrig = data[1];
            } else if (elem.startsWith("toOrig")) {
                String data[] = elem.split("=");
                ToOrig = data[1];
            }
        }

        // incall is true when the last event came from the conversation's own number. In that case
        // the originating fromOrig number is labelled; otherwise toOrig is. Each falls back to the
        // conversation number.
        boolean incall = entity.getLastEventOwnerNumber().equals(entity.getConversationNumber());

        ContactEntry centrexContact = null;
        String externsion = null;

        // The extension is derived in the same way as the pbxExtText label in getView.
        if (entity.getConversationNumber().length() < 6)
            externsion = entity.getConversationNumber();
        else if (entity.getConversationNumber().contains(",")) {
            String numbers[] = entity.getConversationNumber().split(",");

            if (numbers[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
                externsion = numbers[1];
            }
        }
        centrexContact = RESTFulHelper.getInstance().getCentrexContactByID("x" + externsion);

        if (centrexContact != null) {
            if (incall) {
                phoneLabel = centrexContact.getPhoneLabel(fromOrig == null ? entity.getConversationNumber() : fromOrig);
            } else {
                phoneLabel = centrexContact.getPhoneLabel(ToOrig == null ? entity.getConversationNumber() : ToOrig);
            }
            if (!phoneLabel.isEmpty()) {
                phoneLabel = ", " + phoneLabel;
            }
        } else
            phoneLabel = "";
        return phoneLabel;
    }

    /**
     * Uses the same contact lookup as extractOPNLabelDirect, but picks the number from CALL_TYPE:
     * incoming types label fromOrig, outgoing types label toOrig, and each falls back to the
     * conversation number. Example: an outgoing_connected call whose contact labels that number
     * "Mobile" returns ", Mobile".
     */
    private String extractCallOPNLabel(TimeLineEntity entity) {

        String datadesc[] = entity.getDataDesc().split("~");
        String phoneLabel = "";
        String fromOrig = null;
        String ToOrig = null;
        // callType starts as "", so a description without CALL_TYPE matches no branch and returns
        // "".
        String callType = "";
        for (String elem : datadesc) {
            if (elem.startsWith("fromOrig")) {
                String data[] = elem.split("=");
                fromOrig = data[1];
            } else if (elem.startsWith("toOrig")) {
                String data[] = elem.split("=");
                ToOrig = data[1];
            } else if (elem.startsWith("CALL_TYPE=")) {
                String data[] = elem.split("=");
                callType = data[1];
            }
        }

        ContactEntry centrexContact = null;
        String externsion = null;

        if (entity.getConversationNumber().length() < 6) {
            externsion = entity.getConversationNumber();
        } else if (entity.getConversationNumber().contains(",")) {
            String numbers[] = entity.getConversationNumber().split(",");

            if (numbers[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
                externsion = numbers[1];
            }
        }
        centrexContact = RESTFulHelper.getInstance().getCentrexContactByID("x" + externsion);

        if (callType.equals("incoming_connected")) {

            if (centrexContact != null) {
                phoneLabel = centrexContact.getPhoneLabel(fromOrig == null ? entity.getConversationNumber() : fromOrig);
            }
        } else if (callType.equals("outgoing_connected")) {
            if (centrexContact != null) {
                phoneLabel = centrexContact.getPhoneLabel(ToOrig == null ? entity.getConversationNumber() : ToOrig);
            }
        } else if (callType.equals("incoming_missed")) {
            if (centrexContact != null) {
                phoneLabel = centrexContact.getPhoneLabel(fromOrig == null ? entity.getConversationNumber() : fromOrig);
            }
        } else if (callType.equals("incoming_declined")) {
            if (centrexContact != null) {
                phoneLabel = centrexContact.getPhoneLabel(fromOrig == null ? entity.getConversationNumber() : fromOrig);
            }
        } else if (callType.equals("outgoing_notconnected")) {

            if (centrexContact != null) {
                phoneLabel = centrexContact.getPhoneLabel(ToOrig == null ? entity.getConversationNumber() : ToOrig);
            }
        }

        // The ", " separator is added only for a non-empty label, so callers can append the result
        // straight after their own text.
        if (!phoneLabel.isEmpty()) {
            phoneLabel = ", " + phoneLabel;
        }
        return phoneLabel;
    }

    /**
     * Builds the small description line under the message, by data type. For calls it names who
     * called. Images and files show the upper-cased extension of the first attachment name.
     */
    private String computeFileDescMessage(TimeLineEntity entity) {
        String ret = "";

        switch (entity.getEDataType()) {

            case VOICEMAIL_TEXT:
                ret = getString("timeline_desc_transcripted_voicemail") + extractOPNLabelDirect(entity);
                break;
            case UNKNOWN:
            case VOICEMAIL:
                ret = getString("timeline_desc_voicemail") + extractOPNLabelDirect(entity);
                break;
            case AUDIO_TEXT:
                ret = getString("timeline_desc_they_voicetotext");
                break;
            case TEXT:
                ret = getString("timeline_desc_text_message");
                break;
            case CALL:

                // A call is "you called" when the last event's owner is the user. For other direct
                // calls it tries, in order, the contact's first word, the conversation name's
                // first word and the owner name. Group calls use the owner's first word.
                if (entity.getLastEventOwnerNumber().equals(RESTFulHelper.getInstance().getMyPhoneNumber())) {
                    ret = getString("timeline_desc_you_called") + extractCallOPNLabel(entity);

                } else if (entity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT)) {

                    // An "anonymous" conversation number skips the contact lookup and uses the
                    // generic text.
                    if (entity.getConversationNumber().equals("anonymous")) {
                        ret = getString("timeline_desc_they_called") + extractCallOPNLabel(entity);
                    } else {
                        String name = PhoneHelper.lookUpDisplayNameByNumber(entity.getConversationNumber());
                        if (name == null) {

                            if (!entity.getConversationName().isEmpty()) {
                                ret = entity.getConversationName().split("\\s+")[0] + getString("timeline_desc_called") + extractCallOPNLabel(entity);
                            } else if (entity.getLastEventOwnerName() != null && !entity.getLastEventOwnerName().isEmpty()) {
                                ret = entity.getLastEventOwnerName() + getString("timeline_desc_called") + extractCallOPNLabel(entity);
                            } else {
                                ret = getString("timeline_desc_you_called") + extractCallOPNLabel(entity);
                            }
                        } else {

                            ret = name.split("\\s+")[0] + getString("timeline_desc_called") + extractCallOPNLabel(entity);
                        }
                    }
                } else {
                    ret = entity.getLastEventOwnerName().split("\\s+")[0] + getString("timeline_desc_called") + extractCallOPNLabel(entity);
                }

                break;
            case FAX:
                ret = getString("timeline_desc_fax");
                break;
            case IMAGE: {

                String datadesc[] = entity.getDataDesc().split("~");
                for (String elem : datadesc) {
                    if (elem.startsWith("file0=")) {
                        String temp = "file0=";
                        int size = temp.length();
                        ret = elem.substring(size);
                        // Takes the text after the last dot. Example: "file0=photo.jpg" gives
                        // "Image, JPG". A name without a dot gets lastIndexOf -1, so substring(0)
                        // upper-cases the whole name.
                        String type = "Image, " + ret.substring(ret.lastIndexOf(".") + 1).toUpperCase();
                        ret = type;
                        break;
                    }
                }
                // An image with no file0 entry shows just "Image".
                if (ret.isEmpty())
                    ret = "Image";
                break;
            }
            case DELETED:
                ret = getString("timeline_desc_text_message");
                break;

            case CHANNEL_INFO:
                ret = getString("timeline_desc_channel_notif");
                break;
            case FILE: {

                String datadesc[] = entity.getDataDesc().split("~");
                for (String elem : datadesc) {
                    if (elem.startsWith("file0=")) {
                        String temp = "file0=";
                        int size = temp.length();
                        ret = elem.substring(size);
                        // Uses the same extension rule as images, with "File, " in front.
                        String type = "File, " + ret.substring(ret.lastIndexOf(".") + 1).toUpperCase();
                        ret = type;
                        break;
                    }
                }
                if (ret.isEmpty())
                    ret = "File";
                break;
            }
            // Conversation events leave the description empty.
            case CONVERSATION_INFO:
                break;
            case AUDIO:
                ret = getString("timeline_desc_they_voicetotext");
                break;
        }

        return ret;
    }

    /**
     * Adds the popup_notavailable layout straight to the window manager as an application panel,
     * centred, with the area behind it dimmed to half. Tapping the gotit view removes it again. A
     * stats event is sent each time the popup is shown.
     */
    private void displayAlertPopup() {

        final WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = mLayoutInflater.inflate(R.layout.popup_notavailable, null);
        final TextView gotit = (TextView) popupView.findViewById(R.id.gotit);
        gotit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The same popupView instance that was added is removed. The adapter keeps no
                // other reference to it, so this listener is the only way the popup goes away.
                WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                mWindowManager.removeView(popupView);
            }
        });

        final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 0,
                PixelFormat.TRANSLUCENT);
        final float scale = 0.5F;
        mLayoutParams.gravity = Gravity.CENTER;
        // FLAG_DIM_BEHIND makes dimAmount apply; 0.5 darkens the content behind the popup by half.
        mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        mLayoutParams.dimAmount = scale;
        mWindowManager.addView(popupView, mLayoutParams);
        PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "popup Triple-tTeam");
    }

    static class ViewHolderRateMe extends ViewHolder{

        Button rateLater;
        Button rateNow;
    }

    /**
     * Adds no fields. A separate class lets the onboarding tag key hold a holder of its own type
     * for the cast in getView.
     */
    static class ViewHolderOnBoarding extends ViewHolder{

    }

    static class ViewHolderAddOPN extends ViewHolder{

        Button addLater;
        Button addNow;
    }

    /**
     * Holder for ordinary conversation rows. The four ColorStateList fields keep the inflated
     * default colours so they can be restored after an unread bind, and timeLineEntity is the
     * entity the listeners act on when they fire.
     */
    static class ViewHolderTL extends ViewHolder {

        TimeLineEntity timeLineEntity;
        CircleImageView contactPhoto;
        CardView contact_cardView;
        TextView file_desc;
        TextView contactExtension;
        TextView pbxExtText;
        CardView expandStateCircle;
        ImageView callTypeIcon;
        TextView callText;
        RelativeLayout timeLineEntryLayout;
        ColorStateList conversationNameColors;
        ColorStateList fileDescColors;
        ColorStateList ownerNameColors;
        ColorStateList messageTextColors;


    }
}
