/*
 * Runs a three-page onboarding tutorial that mimics the main tabbed screen: a ViewPager holding
 * three tutorial fragments of the same class, a TabLayout whose custom tab views are built once in
 * onCreate and re-coloured on every resume, and an arrow that can be set bouncing. Tab taps and
 * toolbar menu picks don't switch pages; they start the arrow and report a "wrongclick" device
 * statistic. The skip button is the way out: it marks onboarding as shown, opens the main tab
 * activity and reports how many seconds passed since the last resume. Preference flags, the device
 * id and unread counts all come from shared singleton helpers.
 */
package net.cysadex.android.softphone.onboarding;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.NGMainTabActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.util.CustomViewPager;
import net.cysadex.android.util.RBBConstants;

public class OnboardingMain extends AppCompatActivity {
    private final static String TAG = "OnboardingMain";
    /**
     * Set in onResume, not onCreate, so elapsed seconds in the statistics count from the most
     * recent resume; it stays 0 until the first onResume.
     */
    private long mTimeStampCreation;
    /**
     * Holds the menu given to onCreateOptionsMenu; null until the system first builds the options
     * menu, and returned as-is by getMenu.
     */
    private Menu _menu;
    protected MainTabFragmentPageAdapter mMainTabFragmentPageAdapter;
    protected CustomViewPager mViewPager;
    protected TabLayout mTabLayout;
    protected TextView mSkipOnboarding;
    protected ImageView mArrow;
    protected CircleImageView mContactPhoto;
    protected TextView mContactExtension;
    protected CardView mContactCardView;

    /**
     * Created on the first launchArrowAnimation call and reused afterwards; null until the first
     * tab tap or menu pick, and cancelled in onDestroy.
     */
    ObjectAnimator animation;

    @Override
    protected void onCreate(Bundle icicle) {

        long st = System.currentTimeMillis();

        Log.d(TAG, "onCreate");
        super.onCreate(icicle);

        // Portrait is forced before the layout is set, so the tab and arrow layout is only ever
        // laid out upright.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // keep Screen on if option enabled
        if (PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false /*default*/))
        {
            // Only added here; onResume re-reads the preference and also clears the flag, so a
            // changed setting takes effect when the screen comes back.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Draw the system bar backgrounds
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The layout is found by resource name at runtime; getID returns 0 when no layout of that
        // name exists.
        setContentView(getID("layout", "main_onboarding"));

        NotificationHelper.getInstance().clearMissedCall();

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Get a reference to the getSupportActionBar() of this activity
        ActionBar supportActionBar = getSupportActionBar();

        // Removing the default title text
        supportActionBar.setDisplayShowTitleEnabled(false);

        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // The visible title is a separate TextView inside the toolbar, because the action bar's
        // own title is hidden just above.
        TextView tv = (TextView)findViewById(R.id.toolbar_title);
        tv.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        // The adapter builds its three fragments up front, so the pager and the tabs always have
        // exactly three pages.
        mMainTabFragmentPageAdapter =new MainTabFragmentPageAdapter(getSupportFragmentManager());

        mViewPager = super.findViewById(R.id.viewpager);

        mViewPager.setAdapter( mMainTabFragmentPageAdapter);
        // With three pages, a limit of 2 keeps every page alive whichever one is showing, so no
        // fragment view is torn down while paging.
        mViewPager.setOffscreenPageLimit(2);

        mSkipOnboarding = findViewById(R.id.hub_skiptips);
        mArrow = findViewById(R.id.hub_arrow);
        PreferenceHelper.getInstance().setPref("ADD_ONBOARDING_CARD", true);

        mSkipOnboarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SIPHelper.getInstance().updateNotificationModePushApp();

                Intent i = new Intent(OnboardingMain.this, NGMainTabActivity.class);
                // Onboarding is marked as shown only on this path; onCreate resets the flag to
                // false, so leaving any other way leaves it false.
                PreferenceHelper.getInstance().setPref("ONBOARDING_SHOWN", true);
                // NEW_TASK lets the main activity start as the root of a task, and finish() below
                // removes this screen so Back from the main screen doesn't return here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                // The (int) cast applies to the millisecond difference before the division, so
                // whole seconds are truncated; e.g. 12,750 ms since the last onResume sends
                // "tutorial hub skipTips 12".
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial hub skipTips "+(int)((System.currentTimeMillis()-mTimeStampCreation))/1000);
            }
        });

        // setupWithViewPager creates one tab per adapter page, so tabs 0 to 2 exist before
        // createTabIcons indexes them.
        mTabLayout.setupWithViewPager(mViewPager);

        // Builds the custom tab views with the first tab highlighted; rebuildTabIcons relies on
        // these custom views being in place.
        createTabIcons(0);

        // This listener is removed two statements later by clearOnTabSelectedListeners, so it
        // never receives an event.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                launchArrowAnimation();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Also removes the listener that setupWithViewPager registered, leaving only the one added
        // next.
        mTabLayout.clearOnTabSelectedListeners();
        // onTabSelected is overridden without calling super, so selecting a tab never moves the
        // ViewPager; it only starts the arrow and logs a wrong click, while unselect and reselect
        // keep the base behaviour.
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                launchArrowAnimation();
            }
        });
        buildNavigationDrawer();

        // Stores the current time in LifeCycleHelper each time this screen is created.
        LifeCycleHelper.getInstance().setTSFirstOnboarding(System.currentTimeMillis());

        // Reset to false on every creation; only the skip button sets it back to true.
        PreferenceHelper.getInstance().setPref("ONBOARDING_SHOWN",false);

    }
    /**
     * Public so other code can report the "nextStep" event; seconds are worked out like the skip
     * handler's, e.g. 4,999 ms since the last resume gives 4.
     */
    public void sendStatsClose(){
        PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial hub nextStep "+(int)((System.currentTimeMillis()-mTimeStampCreation))/1000);
    }
    /**
     * The animator is created only on the first call; later calls find it non-null and leave it
     * running, but the statistic is still sent on every call. The arrow goes from its current
     * translation to -50 pixels (upward) in 500 ms, then snaps back and repeats until onDestroy
     * cancels it.
     */
    public void launchArrowAnimation(){
        if(animation==null) {
            animation = ObjectAnimator.ofFloat(mArrow, "translationY", -50);
            animation.setDuration(500);
            animation.setRepeatCount(ValueAnimator.INFINITE);
            animation.setRepeatMode(ValueAnimator.RESTART);
            animation.start();
        }
        PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial hub wrongclick");
    }

    @Override
    protected void onDestroy() {
        // The animator repeats without end, so it has to be cancelled or it keeps running against
        // the arrow view after the activity is gone.
        if (animation != null) {
            animation.cancel();
        }
        super.onDestroy();
    }

    /**
     * Replaces each tab's content with an inflated layout, choosing the _on variant for the tab
     * given. Only 0, 1 or 2 change anything; any other value leaves the tabs as they are. Tabs 0
     * to 2 must exist, or getTabAt returns null and setCustomView throws.
     */
    private void createTabIcons(final int newTab) {
        LayoutInflater mInflater = (LayoutInflater) OnboardingMain.this.getSystemService(OnboardingMain.this.LAYOUT_INFLATER_SERVICE);

        // Within this class only 0 is ever passed, from onCreate.
        if(newTab == 0){
            View customViewTimeLine = mInflater.inflate(R.layout.timeline_on, null);
            mTabLayout.getTabAt(0).setCustomView(customViewTimeLine);

            // Each inflated layout must contain a new_notifications view; it shows the unread
            // count as a badge when the count is above zero, e.g. 3 unread timeline items shows
            // "3", and otherwise goes INVISIBLE, which keeps its space in the layout.
            TextView tv = (TextView)mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
            if(ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(""+ConversationHelper.getInstance().getUnreadTimeLineCount());
            }else{
                tv.setVisibility(View.INVISIBLE);
            }

            View customViewFavorite = mInflater.inflate(R.layout.favorite_off, null);
            mTabLayout.getTabAt(1).setCustomView(customViewFavorite);
            tv = (TextView)mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
            if(ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(""+ConversationHelper.getInstance().getUnreadFavoriteCount());
            }else{
                tv.setVisibility(View.INVISIBLE);
            }

            final View customViewContacts = mInflater.inflate(R.layout.contacts_on, null);
            mTabLayout.getTabAt(2).setCustomView(customViewContacts);
        }else if(newTab == 1){
            View customViewTimeLine = mInflater.inflate(R.layout.timeline_off, null);
            mTabLayout.getTabAt(0).setCustomView(customViewTimeLine);

            TextView tv = (TextView)mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
            if(ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(""+ConversationHelper.getInstance().getUnreadTimeLineCount());
            }else{
                tv.setVisibility(View.INVISIBLE);
            }

            View customViewFavorite = mInflater.inflate(R.layout.favorite_on, null);
            mTabLayout.getTabAt(1).setCustomView(customViewFavorite);
            tv = (TextView)mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
            if(ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                tv.setVisibility(View.VISIBLE);
            }else{
                tv.setVisibility(View.INVISIBLE);
            }

            final View customViewContacts = mInflater.inflate(R.layout.contacts_on, null);
            mTabLayout.getTabAt(2).setCustomView(customViewContacts);
        }else if(newTab == 2){
            View customViewTimeLine = mInflater.inflate(R.layout.timeline_off, null);
            mTabLayout.getTabAt(0).setCustomView(customViewTimeLine);

            TextView tv = (TextView)mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
            if(ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                tv.setVisibility(View.VISIBLE);
            }else{
                tv.setVisibility(View.INVISIBLE);
            }

            View customViewFavorite = mInflater.inflate(R.layout.favorite_off, null);
            mTabLayout.getTabAt(1).setCustomView(customViewFavorite);
            tv = (TextView)mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
            if(ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                tv.setVisibility(View.VISIBLE);
            }else{
                tv.setVisibility(View.INVISIBLE);
            }

            final View customViewContacts = mInflater.inflate(R.layout.contacts_on, null);
            mTabLayout.getTabAt(2).setCustomView(customViewContacts);
        }
    }

    /**
     * Unlike createTabIcons, this keeps the existing custom views and only swaps the drawable in
     * each tab's icon_timeLine ImageView, so every tab layout must use that id. It must run after
     * createTabIcons, because getCustomView is null before then. runOnUiThread runs the work at
     * once when called on the UI thread, as it is from onResume.
     */
    private void rebuildTabIcons(final int newTab) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LayoutInflater mInflater = (LayoutInflater) OnboardingMain.this.getSystemService(OnboardingMain.this.LAYOUT_INFLATER_SERVICE);

                // swap the tab icons between their _on/_off variants

                if(newTab == 0){
                    // Index 0 is the timeline tab, 1 favorites and 2 contacts; the index passed in
                    // gets its _on drawable and the other two get _off.
                    ImageView img = (ImageView)mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon_timeLine);
                    img.setImageDrawable(getDrawable(R.drawable.timeline_icon_on));
                    TextView tv = (TextView)mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
                    // Badge visibility is worked out again from the current unread counts, so
                    // counts that changed while the screen was paused show on resume.
                    if(ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                    }else{
                        tv.setVisibility(View.INVISIBLE);
                    }

                    img = (ImageView)mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon_timeLine);
                    img.setImageDrawable(getDrawable(R.drawable.favorite_icon_off));
                    tv = (TextView)mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
                    if(ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                    }else{
                        tv.setVisibility(View.INVISIBLE);
                    }

                    img = (ImageView)mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon_timeLine);
                    img.setImageDrawable(getDrawable(R.drawable.contacts_icon_off));

                }else if(newTab == 1){
                    ImageView img = (ImageView)mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon_timeLine);
                    img.setImageDrawable(getDrawable(R.drawable.timeline_icon_off));
                    TextView tv = (TextView)mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
                    if(ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                    }else{
                        tv.setVisibility(View.INVISIBLE);
                    }

                    img = (ImageView)mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon_timeLine);
                    img.setImageDrawable(getDrawable(R.drawable.favorite_icon_on));
                    tv = (TextView)mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
                    if(ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(""+ConversationHelper.getInstance().getUnreadFavoriteCount());
                    }else{
                        tv.setVisibility(View.INVISIBLE);
                    }

                    img = (ImageView)mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon_timeLine);
                    img.setImageDrawable(getDrawable(R.drawable.contacts_icon_off));

                }else if(newTab == 2){
                    ImageView img = (ImageView)mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon_timeLine);
                    img.setImageDrawable(getDrawable(R.drawable.timeline_icon_off));
                    TextView tv = (TextView)mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
                    if(ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(""+ConversationHelper.getInstance().getUnreadTimeLineCount());
                    }else{
                        tv.setVisibility(View.INVISIBLE);
                    }

                    img = (ImageView)mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon_timeLine);
                    img.setImageDrawable(getDrawable(R.drawable.favorite_icon_off));
                    tv = (TextView)mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
                    if(ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(""+ConversationHelper.getInstance().getUnreadFavoriteCount());
                    }else{
                        tv.setVisibility(View.INVISIBLE);
                    }

                    img = (ImageView)mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon_timeLine);
                    img.setImageDrawable(getDrawable(R.drawable.contacts_icon_on));

                }


            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // keep Screen on if option enabled
        if (PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false /*default*/))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Refreshes the icons for the page now showing, e.g. coming back while on page 1 gives
        // favorites its _on drawable and timeline and contacts their _off drawables.
        rebuildTabIcons(mViewPager.getCurrentItem());

        // Restarting the timer here means time before the most recent resume isn't counted in the
        // skip and nextStep statistics.
        mTimeStampCreation = System.currentTimeMillis();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptions menu");

        super.onCreateOptionsMenu(menu);
        // Kept so getMenu can hand the live menu to other code.
        this._menu = menu;
        MenuInflater m = getMenuInflater();
        m.inflate(R.menu.bbt_menu, _menu);

        // Chat stays visible while both contact-filter items are hidden.
        _menu.findItem(R.id.chat).setVisible(true);
        _menu.findItem(R.id.menu_all_contact).setVisible(false);
        _menu.findItem(R.id.menu_company_contact).setVisible(false);

        mViewPager.setCurrentItem(mViewPager.getCurrentItem());

        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG, "onOptionsItemSelected menu");

        // Whatever item is picked, it only triggers the arrow and the wrongclick statistic;
        // returning true consumes the pick, so no default handling runs.
        launchArrowAnimation();
        return true;

    }

    /**
     * Looks up a string resource by its name.
     * @param id the name of the string resource
     * @return the string, or "Not found" if no such resource exists.
     */
    public String getString(String id) {
        // getIdentifier resolves the name at runtime against this package and returns 0 when
        // nothing matches.
        int rid = getResources().getIdentifier(id, "string", getPackageName());

        if (rid == 0) {
            Log.e(TAG, "Cannot find resource String: " + id);
            return "Not found";
        }

        return getResources().getString(rid);
    }

    /**
     * get resources id.
     * @param sType the resource type
     * @param sValue the resource name
     * @return the resource id, or 0 if not found
     */
    public int getID(String sType, String sValue) {
        return getResources().getIdentifier(sValue, sType, getPackageName());

    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public Menu getMenu() {
        return _menu;
    }


    /*******************************/
    /*****PRIVATE*******************/
    /*******************************/

    /**
     * Adapter class use for the tab Bar.
     */
    private class MainTabFragmentPageAdapter extends FragmentPagerAdapter {
        /**
         * Fragments are made once in the constructor and getItem hands out these same instances,
         * so the list size fixes the page count at three.
         */
        private final ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();

        public MainTabFragmentPageAdapter(FragmentManager fm) {
            super(fm);

            // All three pages are the same fragment class, and each is given this activity.
            mFragmentList.add(new OnBoardingTLActivity(OnboardingMain.this));
            mFragmentList.add(new OnBoardingTLActivity(OnboardingMain.this));
            mFragmentList.add(new OnBoardingTLActivity(OnboardingMain.this));

        }

        /**
         * Delegates to the default, which reports pages as unchanged, so notifyDataSetChanged
         * doesn't recreate them.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are the enum constant names: 0 gives "CHATLOG", 1 "DIALPAD", 2 "CONTACTS",
            // and any other position an empty string.
            switch (position){
                case 0:
                    return HostTagTab.CHATLOG.toString();
                case 1:
                    return HostTagTab.DIALPAD.toString();
                case 2:
                    return HostTagTab.CONTACTS.toString();
                default:
                    return            "";
            }
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }

    /**
     * use for the fragment Page Adapter instead of use String.
     */
    private enum HostTagTab {
        /**
         * Only DIALPAD, CONTACTS and CHATLOG are used, by getPageTitle.
         */
        DIALPAD,
        RECENT,
        CONTACTS,
        CONTACTS_CIE,
        CONTACTS_FAVORITES,
        CONTACTS_iTT,
        CHATLOG,
        DIALPADNG
    }

    /**
     * Looks up the contact photo, extension and card views by resource name through getID and
     * stores them in the fields above.
     */
    private void buildNavigationDrawer() {
        mContactPhoto = (CircleImageView) findViewById(getID("id", "contactPhoto"));
        mContactExtension = (TextView) findViewById(getID("id", "contactExtension"));

        mContactCardView = findViewById(getID("id", "contact_cardView"));

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }


    /**
     * Returns true without calling super, so the menu is always shown and no extra preparation
     * happens before each display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return true;
    }


}
