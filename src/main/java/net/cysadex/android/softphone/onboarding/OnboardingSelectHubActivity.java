/*
 * Drives one onboarding screen: a portrait-only page with a toolbar, a three-page tabbed pager of
 * list fragments and two overlay layouts, one for leaving and one for a new conversation. onCreate
 * wires the views, the adapter, the page and tab listeners and the two exit buttons, then stamps
 * mTimeStampCreation, which each step's stat message measures elapsed whole seconds against. Taps
 * on tabs or menu items do not navigate; they start a looping arrow animation and report a wrong
 * click. switchToNewConv swaps the overlays and restarts the timer. Either exit button marks
 * onboarding as shown and replaces this screen with NGMainTabActivity, while the back key cannot
 * leave it.
 */
package net.cysadex.android.softphone.onboarding;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.NGMainTabActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.util.CustomViewPager;
import net.cysadex.android.util.RBBConstants;

public class OnboardingSelectHubActivity extends AppCompatActivity {
    //region Globals & UI Objects
    private static final String TAG = "OnboardingMain";
    /**
     * mainTabFragmentPageAdapterPagerAdapter that will return a fragment for each of the 3 primary sections
     * of the activity.
     */
    protected MainTabFragmentPageAdapter mMainTabFragmentPageAdapter;

    public Toolbar mToolbar;

    /**
     * Set to true once switchToNewConv has shown the new-conversation layout; nothing in this
     * class sets it back to false.
     */
    public boolean mSecondView = false;

    protected CustomViewPager mViewPager;
    protected TabLayout mTabLayout;

    /**
     * Start of the current tutorial step in epoch millis; set at the end of onCreate and again in
     * switchToNewConv, and subtracted from the current time in each step's stat message.
     */
    protected long mTimeStampCreation;

    protected CardView mContactCardView;
    protected TextView mFinishOnboarding;
    protected TextView mSkipOnboarding;
    protected CircleImageView mContactPhoto;
    protected TextView mContactExtension;

    /**
     * Options menu captured in onCreateOptionsMenu; it stays null until then, which is why
     * onPageSelected checks it before touching any item.
     */
    private Menu menu;
    protected ImageView mLeaveArrow;

    public RelativeLayout mLayoutLeave;
    public RelativeLayout mLayoutNewConv;

    /**
     * Created lazily by launchArrowAnimation; once non-null it keeps repeating, so later calls
     * never build or restart a second animator.
     */
    ObjectAnimator animation;

    /**
     * Tab tags whose enum names serve as page titles in getPageTitle.
     */
    private enum HostTagTab {
        DIALPAD,
        RECENT,
        CONTACTS,
        CONTACTS_CIE,
        CONTACTS_FAVORITES,
        CONTACTS_iTT,
        CHATLOG,
        DIALPADNG
    }

    //endregion

    public void switchToNewConv() {
        // Shows the new-conversation layout in place of the leave layout; both live in the same
        // content view, so only visibility changes.
        mLayoutNewConv.setVisibility(View.VISIBLE);
        mLayoutLeave.setVisibility(View.GONE);
        mSecondView = true;

        //send Stat
        PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial leave nextStep " + (int)(System.currentTimeMillis() - mTimeStampCreation)/1000);
        // Reset after the stat so timing for the next step starts here; the stat above casts the
        // elapsed millis to int and integer-divides by 1000, so 12,345 ms is reported as 12.
        mTimeStampCreation = System.currentTimeMillis();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of BACK is consumed: Activity runs its back handling on key-up, so
        // returning true here keeps the user on this screen while the key-down still reaches
        // super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long tsBegin = System.currentTimeMillis();
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait, so rotation does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keep-screen-on follows the APMainStayOpen preference, false by default; here the flag is
        // only added, while onResume can also clear it.
        if (PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The layout id is resolved by name at runtime through getID, which yields 0 when no
        // layout has that name.
        setContentView(getID("layout", "onboarding_selecthub"));
        //Clear notifications
        NotificationHelper.getInstance().clearMissedCall();

        // The toolbar becomes the action bar so onCreateOptionsMenu inflates into it; its built-in
        // title is hidden in favour of the toolbar_title TextView styled just below.
        mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mLayoutLeave = (RelativeLayout) findViewById(R.id.layout_leave);
        mLayoutNewConv  = (RelativeLayout) findViewById(R.id.layout_new_conv);

        mFinishOnboarding = (TextView) findViewById(R.id.new_conv_finish);
        mSkipOnboarding = (TextView) findViewById(R.id.hub_skiptips);

        mLeaveArrow = (ImageView) findViewById(R.id.leave_arrow);

        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);


        TextView mTitleToolbar = (TextView) findViewById(R.id.toolbar_title);
        mTitleToolbar.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        // Create the adapter that will return a fragment for each of the 3 primary sections of the activity.
        mMainTabFragmentPageAdapter = new MainTabFragmentPageAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager) super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mMainTabFragmentPageAdapter);
        // With three pages and an offscreen limit of 2, every page stays created whichever one is
        // shown.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Page changes that happen before onCreateOptionsMenu has run leave the menu
                // untouched.
                if (menu != null) {
                    // Page 0 shows mark-all-read and settings; page 1 hides all four items; page 2
                    // shows all-contacts, and shows company-contacts only after a Centrex login,
                    // otherwise leaving it hidden as onCreateOptionsMenu and the other branches
                    // set it.
                    if (position == 0) {
                        menu.findItem(R.id.menu_all_contact).setVisible(false);
                        menu.findItem(R.id.menu_company_contact).setVisible(false);
                        menu.findItem(R.id.setAllRead).setVisible(true);
                        menu.findItem(R.id.action_settings).setVisible(true);

                    }
                    else if (position == 1){

                        menu.findItem(R.id.menu_all_contact).setVisible(false);
                        menu.findItem(R.id.menu_company_contact).setVisible(false);
                        menu.findItem(R.id.setAllRead).setVisible(false);
                        menu.findItem(R.id.action_settings).setVisible(false);
                    }
                    else if (position == 2) {

                        menu.findItem(R.id.menu_all_contact).setVisible(true);
                        if (RESTFulHelper.getInstance().isCentrexLogin())
                            menu.findItem(R.id.menu_company_contact).setVisible(true);
                        menu.findItem(R.id.setAllRead).setVisible(false);
                        menu.findItem(R.id.action_settings).setVisible(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        mSkipOnboarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping refreshes the notification mode and stores ONBOARDING_SHOWN as true
                // before the stat is sent and the main screen is started.
                SIPHelper.getInstance().updateNotificationModePushApp();
                PreferenceHelper.getInstance().setPref("ONBOARDING_SHOWN", true);
                //send Stat
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial leave skiptips " + (int)(System.currentTimeMillis() - mTimeStampCreation)/1000);

                // finish() right after startActivity removes this screen, so Back from the main
                // screen cannot come back to the onboarding.
                Intent i = new Intent(OnboardingSelectHubActivity.this, NGMainTabActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        });

        mFinishOnboarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIPHelper.getInstance().updateNotificationModePushApp();
                PreferenceHelper.getInstance().setPref("ONBOARDING_SHOWN", true);
                //send Stat
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial newConversation nextStep " + (int)(System.currentTimeMillis() - mTimeStampCreation)/1000);
                // Finishing sends two stats, both in whole seconds: the time on this step, from
                // mTimeStampCreation, and the whole tutorial's time, from LifeCycleHelper's
                // first-onboarding timestamp.
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial tutorialFinished " + (int)(System.currentTimeMillis() - LifeCycleHelper.getInstance().getTSFirstOnboarding())/1000);

                Intent intent = new Intent(OnboardingSelectHubActivity.this, NGMainTabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        // setupWithViewPager creates one tab per adapter page, three here, and adds a tab listener
        // that drives the pager; clearing the tab listeners next removes that one, and
        // createTabIcons needs the tabs to exist, so it must come after this call.
        mTabLayout.setupWithViewPager(mViewPager);
        //clear listener
        mTabLayout.clearOnTabSelectedListeners();
        //set icon tab
        createTabIcons(0);

        //listen to the selection of the tab
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            // This override does not call super, so a tapped tab never calls setCurrentItem on the
            // pager; the tap only starts the arrow animation and logs a wrong click, while swipes
            // still move the selected tab through the page listener setupWithViewPager put on the
            // pager.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                launchArrowAnimation();
            }
        });

        // Set up the navigation drawer
        buildNavigationDrawer();

        //set the time when this screen appears
        mTimeStampCreation = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates a fresh custom view for each of the three tabs, picking an on or off layout for
     * each by activeTab, and sets each tab's unread badge from ConversationHelper; an activeTab
     * outside 0 to 2 leaves the tabs unchanged.
     */
    private void createTabIcons(int activeTab) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The Timeline tab
        if (activeTab == 0) {
            View tab0 = inflater.inflate(R.layout.timeline_on, null);
            mTabLayout.getTabAt(0).setCustomView(tab0);
            // Mise à jour du nombre de messages non lus
            TextView newNotificationView = (TextView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
            // A badge shows only for a positive count; INVISIBLE rather than GONE keeps its space
            // in the tab layout, so the icon does not shift.
            if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                newNotificationView.setVisibility(View.VISIBLE);
                // The empty-string concatenation turns the count into text; passing the int
                // straight to setText would make it be read as a string resource id.
                newNotificationView.setText("" + ConversationHelper.getInstance().getUnreadTimeLineCount());
            } else {
                newNotificationView.setVisibility(View.INVISIBLE);
            }

            // The Favorite tab
            View tab1 = inflater.inflate(R.layout.favorite_off, null);
            mTabLayout.getTabAt(1).setCustomView(tab1);

            // Mise à jour du nombre de messages non lus
            TextView newNotificationView_tab2 = (TextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                newNotificationView_tab2.setVisibility(View.VISIBLE);
                newNotificationView_tab2.setText("" + ConversationHelper.getInstance().getUnreadFavoriteCount());
            } else {
                newNotificationView_tab2.setVisibility(View.INVISIBLE);
            }


            View tab2 = inflater.inflate(R.layout.contacts_on, null);
            mTabLayout.getTabAt(2).setCustomView(tab2);

        } else if (activeTab == 1) {
            View tab0 = inflater.inflate(R.layout.timeline_off, null);
            mTabLayout.getTabAt(0).setCustomView(tab0);
            // Mise à jour du nombre de messages non lus
            TextView newNotificationView = (TextView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                newNotificationView.setVisibility(View.VISIBLE);
                newNotificationView.setText("" + ConversationHelper.getInstance().getUnreadTimeLineCount());
            } else {
                newNotificationView.setVisibility(View.INVISIBLE);
            }
            // The Favorite tab
            View tab1 = inflater.inflate(R.layout.favorite_on, null);
            mTabLayout.getTabAt(1).setCustomView(tab1);
            // Mise à jour du nombre de messages non lus
            TextView newNotificationView_tab2 = (TextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                newNotificationView_tab2.setVisibility(View.VISIBLE);
            } else {
                newNotificationView_tab2.setVisibility(View.INVISIBLE);
            }

            View tab2 = inflater.inflate(R.layout.contacts_on, null);
            mTabLayout.getTabAt(2).setCustomView(tab2);
        } else if (activeTab == 2) {
            View tab0 = inflater.inflate(R.layout.timeline_off, null);
            mTabLayout.getTabAt(0).setCustomView(tab0);
            // Mise à jour du nombre de messages non lus
            TextView newNotificationView = (TextView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                newNotificationView.setVisibility(View.VISIBLE);
            } else {
                newNotificationView.setVisibility(View.INVISIBLE);
            }
            // The Favorite tab
            View tab1 = inflater.inflate(R.layout.favorite_off, null);
            mTabLayout.getTabAt(1).setCustomView(tab1);
            // Mise à jour du nombre de messages non lus
            TextView newNotificationView_tab2 = (TextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                newNotificationView_tab2.setVisibility(View.VISIBLE);
            } else {
                newNotificationView_tab2.setVisibility(View.INVISIBLE);
            }

            View tab2 = inflater.inflate(R.layout.contacts_on, null);
            mTabLayout.getTabAt(2).setCustomView(tab2);
        }

    }

    /**
     * Each call reports a wrong click, but only the first one builds and starts the arrow
     * animator; later calls find it set and only send the stat.
     */
    private void launchArrowAnimation(){
        if(animation == null) {
            // Animates the arrow's translationY from its current value, 0 at first, to -50 px,
            // moving it up 50 px in 500 ms; RESTART then jumps it back and INFINITE repeats this
            // with no end.
            animation = ObjectAnimator.ofFloat(mLeaveArrow, "translationY", -50f);
            animation.setDuration(500);
            animation.setRepeatCount(ObjectAnimator.INFINITE);
            animation.setRepeatMode(ObjectAnimator.RESTART);
            animation.start();
        }

        //send Stat
        PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial leave wrongclick");
    }

    /**
     * Unlike createTabIcons, updates the existing custom views in place by swapping the drawable
     * in each tab's icon_timeLine ImageView and refreshing badge visibility; runOnUiThread runs
     * the work at once when already on the UI thread, as from onResume. It relies on
     * createTabIcons having set custom views that hold icon_timeLine and new_notifications.
     */
    private void rebuildTabIcons(final int activeTab) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // In each branch the tab at activeTab gets its on drawable and the other two get
                // their off drawables; for example, activeTab 1 gives timeline off, favorite on
                // and contacts off.
                if (activeTab == 0) {
                    ImageView icone1 = (ImageView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon_timeLine);
                    icone1.setImageDrawable(getDrawable(R.drawable.timeline_icon_on));
                    TextView newNotificationView = (TextView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                        newNotificationView.setVisibility(View.VISIBLE);
                    } else {
                        newNotificationView.setVisibility(View.INVISIBLE);
                    }
                    ImageView icone2 = (ImageView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon_timeLine);
                    icone2.setImageDrawable(getDrawable(R.drawable.favorite_icon_off));
                    TextView newNotificationView_tab2 = (TextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                        newNotificationView_tab2.setVisibility(View.VISIBLE);
                    } else {
                        newNotificationView_tab2.setVisibility(View.INVISIBLE);
                    }

                    ImageView icone3 = (ImageView) mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon_timeLine);
                    icone3.setImageDrawable(getDrawable(R.drawable.contacts_icon_off));
                } else if (activeTab == 1) {
                    ImageView icone1 = (ImageView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon_timeLine);
                    icone1.setImageDrawable(getDrawable(R.drawable.timeline_icon_off));
                    TextView newNotificationView = (TextView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                        newNotificationView.setVisibility(View.VISIBLE);
                    } else {
                        newNotificationView.setVisibility(View.INVISIBLE);
                    }

                    ImageView icone2 = (ImageView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon_timeLine);
                    icone2.setImageDrawable(getDrawable(R.drawable.favorite_icon_on));
                    TextView newNotificationView_tab2 = (TextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                        newNotificationView_tab2.setVisibility(View.VISIBLE);
                        newNotificationView_tab2.setText("" + ConversationHelper.getInstance().getUnreadFavoriteCount());
                    } else {
                        newNotificationView_tab2.setVisibility(View.INVISIBLE);
                    }
                    ImageView icone3 = (ImageView) mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon_timeLine);
                    icone3.setImageDrawable(getDrawable(R.drawable.contacts_icon_off));

                } else if (activeTab == 2) {
                    ImageView icone1 = (ImageView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon_timeLine);
                    icone1.setImageDrawable(getDrawable(R.drawable.timeline_icon_off));
                    TextView newNotificationView = (TextView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                        newNotificationView.setVisibility(View.VISIBLE);
                        newNotificationView.setText("" + ConversationHelper.getInstance().getUnreadTimeLineCount());
                    } else {
                        newNotificationView.setVisibility(View.INVISIBLE);
                    }

                    ImageView icone2 = (ImageView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon_timeLine);
                    icone2.setImageDrawable(getDrawable(R.drawable.favorite_icon_off));
                    TextView newNotificationView_tab2 = (TextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                        newNotificationView_tab2.setVisibility(View.VISIBLE);
                        newNotificationView_tab2.setText("" + ConversationHelper.getInstance().getUnreadFavoriteCount());
                    } else {
                        newNotificationView_tab2.setVisibility(View.INVISIBLE);
                    }


                    ImageView icone3 = (ImageView) mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon_timeLine);
                    icone3.setImageDrawable(getDrawable(R.drawable.contacts_icon_on));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Re-evaluated on each resume so a preference change made while paused takes effect,
        // adding or clearing the flag.
        if (PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Refreshes icons and unread badges for the page now shown, using the unread counts read
        // from ConversationHelper at this moment.
        rebuildTabIcons(mViewPager.getCurrentItem());

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without calling super so the menu is displayed; item visibility is set in
        // onCreateOptionsMenu and onPageSelected, not here.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptions menu");
        super.onCreateOptionsMenu(menu);
        // Stored so the page-change listener can toggle items later.
        this.menu = menu;

        getMenuInflater().inflate(R.menu.bbt_menu, menu);

        // Starting state: chat visible and both contact items hidden until a page selection shows
        // them.
        this.menu.findItem(R.id.chat).setVisible(true);
        this.menu.findItem(R.id.menu_all_contact).setVisible(false);
        this.menu.findItem(R.id.menu_company_contact).setVisible(false);

        mViewPager.setCurrentItem(mViewPager.getCurrentItem());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected menu");

        // Every menu item counts as a wrong click: no item runs its own action, and returning true
        // marks the selection as handled.
        launchArrowAnimation();

        return true;
    }

    //region Utility Functions

    public String getString(String name) {
        // Looks the string up by resource name; getIdentifier returns 0 for an unknown name, which
        // is logged and answered with the literal "Not found" instead of throwing. This overloads
        // Context.getString(int) with a String parameter.
        int i = getResources().getIdentifier(name, "string", getPackageName());
        if (i == 0) {
            // We found nothing, return a placeholder String
            Log.e(TAG, "Cannot find resource " + "String: " + name);
            return "Not found";
        } else   // Found the string
        {
            return getResources().getString(i);
        }
    }

    //region Getters & Setters

    public int getID(String type, String name) {
        // Resolves a resource id from its type and name in this app's package, returning 0 when
        // none exists; callers get no exception for a missing name.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public Menu getMenu() {
        return menu;
    }
    //endregion

    // This method is used to set the navigation bar correctly
    private void buildNavigationDrawer() {
        // Looks up the contact card views by name through getID; these three fields are assigned
        // only here.
        mContactPhoto = (CircleImageView) findViewById(getID("id", "contactPhoto"));
        mContactExtension = (TextView) findViewById(getID("id", "contactExtension"));
        mContactCardView = (CardView) findViewById(getID("id", "contact_cardView"));
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    private class MainTabFragmentPageAdapter extends FragmentPagerAdapter {

        /**
         * Built once in the constructor and indexed by page position; getItem hands back these
         * same instances, and FragmentPagerAdapter only asks for one when its fragment manager has
         * none for that position.
         */
        private final ArrayList<Fragment> mFragmentList = new ArrayList<>();

        public MainTabFragmentPageAdapter(FragmentManager fm) {
            super(fm);
            // Three identical fragments, each given this activity, form the pages; getCount
            // follows this list's size, which sets the tab count that createTabIcons and
            // rebuildTabIcons index up to 2.
            mFragmentList.add(new OnBoardingSelectHubListFragment(OnboardingSelectHubActivity.this));
            mFragmentList.add(new OnBoardingSelectHubListFragment(OnboardingSelectHubActivity.this));
            mFragmentList.add(new OnBoardingSelectHubListFragment(OnboardingSelectHubActivity.this));
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 and 1 both fall through to DIALPAD and return its enum name "DIALPAD";
            // position 2 and any other position match no case, leave li null and get an empty
            // title.
            HostTagTab li = null;
            switch (position) {
                case 0:
                case 1:
                    li = HostTagTab.DIALPAD;
                    break;
            }

            return li != null ? li.toString() : "";
        }

        @Override
        public Fragment getItem(int position) {
            // return the Fragment
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

    }
    //endregion
}
