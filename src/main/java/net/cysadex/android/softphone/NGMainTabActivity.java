package net.cysadex.android.softphone;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import net.cysadex.android.helpers.UserHelper;
import net.cysadex.android.softphone.chat.ChatDialogActivity;
import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.android.softphone.chat.StartNewChatActivity;
import net.cysadex.android.util.CustomViewPager;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.CommandsCallback;
import net.cysadex.android.util.network.LoadContactsCallback;

/**
 * Main screen: three tabs in a pager (0 timeline, 1 favorite contacts, 2 contacts) under a toolbar
 * with the user's picture and the bbt_menu. It registers itself with LifeCycleHelper, so helpers,
 * services and fragments reach it through getMainActivity(). It is also the host that receives the
 * results of the commands the timeline adapter starts and of the contacts discovery.
 */
public class NGMainTabActivity extends AppCompatActivity implements CommandsCallback<ArrayList<String>>, LoadContactsCallback<Boolean> {
    private static final String TAG = "NGMainTabActivity";

    protected MainTabFragmentPageAdapter mMainTabFragmentPageAdapter;
    public Toolbar mToolbar;
    protected CustomViewPager mViewPager;
    protected TabLayout mTabLayout;

    protected TimeLineActivity mTimeLineFragment;
    protected FavoriteContactsActivity mFavoriteContactsFragment;
    protected ContactsActivity mContactsFragment;

    protected CardView mContactCardView;
    protected CircleImageView mContactPhoto;
    protected TextView mContactExtension;

    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Replaces (and finishes) any earlier main screen.
        LifeCycleHelper.getInstance().setMainActivity(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // onResume re-applies or clears this flag.
        if (PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(getID("layout", "main_tab"));
        //Clear notifications
        NotificationHelper.getInstance().clearMissedCall();

        mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);

        TextView mTitleToolbar = (TextView) findViewById(R.id.toolbar_title);
        mTitleToolbar.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        mMainTabFragmentPageAdapter = new MainTabFragmentPageAdapter(getSupportFragmentManager());

        mViewPager = (CustomViewPager) super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mMainTabFragmentPageAdapter);
        // With three pages, a limit of 2 keeps every page attached whichever one is current, so
        // refreshApp can reach all three fragments.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                manageMenuItems(position);
                rebuildTabIcons(position);
                if (position == 2) {
                    // Looks for app users among the contacts (at most hourly, see PushAppHelper).
                    mContactsFragment.getiTTContacts();
                }
            }
        });

        // Must run before the custom tab views are set: it creates the three tabs from the adapter.
        mTabLayout.setupWithViewPager(mViewPager);
        createTabIcons(0);

        buildNavigationDrawer();
        refreshContactPicture();
        synchronizeTimeLines();
        synchronizeFavorites();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        rebuildTabIcons(mViewPager.getCurrentItem());

        // A number or a conversation left by Splash, Login, a notification, a push or a voice
        // command is taken once, then cleared.
        String callNumber = LifeCycleHelper.getInstance().getIntentCallNumber();
        if (callNumber != null) {
            LifeCycleHelper.getInstance().setIntentCallNumber(null);
            PhoneHelper.getInstance().preCallIntent(callNumber, this);
        }
        String conversationID = LifeCycleHelper.getInstance().getIntentGotoChatNumber();
        if (conversationID != null) {
            LifeCycleHelper.getInstance().setIntentGotoChatNumber(null);
            openConversation(conversationID);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the registration if no newer main screen has replaced this one.
        if (LifeCycleHelper.getInstance().getMainActivity() == this) {
            LifeCycleHelper.getInstance().setMainActivity(null);
        }
    }

    /**
     * Opens a conversation the way a timeline row does: one-to-one screen for a DIRECT entry,
     * group screen otherwise.
     */
    private void openConversation(final String conversationID) {
        TimeLineEntity entity = ConversationHelper.getInstance().getTimeLineEntityByID(conversationID);
        Intent intent;
        // A channel not in the timeline yet (one the user was just added to) is told by the "@" of its id.
        if (entity == null ? !conversationID.contains("@") : entity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT))
            intent = new Intent(this, ChatDialogActivity.class);
        else
            intent = new Intent(this, ChatGroupDialogActivity.class);
        intent.putExtra("ConversationID", conversationID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationHelper.getInstance().openConversation(conversationID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        startActivity(intent);
    }

    /**
     * Inflates the custom tab views: the active tab of timeline and favorites gets its _on layout.
     * The contacts tab has one layout; rebuildTabIcons swaps its icon.
     */
    private void createTabIcons(int activeTab) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTabLayout.getTabAt(0).setCustomView(inflater.inflate(activeTab == 0 ? R.layout.timeline_on : R.layout.timeline_off, null));
        mTabLayout.getTabAt(1).setCustomView(inflater.inflate(activeTab == 1 ? R.layout.favorite_on : R.layout.favorite_off, null));
        mTabLayout.getTabAt(2).setCustomView(inflater.inflate(R.layout.contacts_on, null));
        rebuildTabIcons(activeTab);
    }

    /**
     * Swaps the _on/_off icons inside the custom tab views and updates the unread badges. Posted
     * to the UI thread so it may be called from any thread.
     */
    private void rebuildTabIcons(final int activeTab) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon_timeLine)).setImageDrawable(getDrawable(activeTab == 0 ? R.drawable.timeline_icon_on : R.drawable.timeline_icon_off));
                ((ImageView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon_timeLine)).setImageDrawable(getDrawable(activeTab == 1 ? R.drawable.favorite_icon_on : R.drawable.favorite_icon_off));
                ((ImageView) mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon_timeLine)).setImageDrawable(getDrawable(activeTab == 2 ? R.drawable.contacts_icon_on : R.drawable.contacts_icon_off));
                showUnreadCount(0, ConversationHelper.getInstance().getUnreadTimeLineCount());
                showUnreadCount(1, ConversationHelper.getInstance().getUnreadFavoriteCount());
            }
        });
    }

    /**
     * The badge is hidden as INVISIBLE, not GONE, so the tab keeps its size.
     */
    private void showUnreadCount(int tab, int count) {
        TextView newNotificationView = (TextView) mTabLayout.getTabAt(tab).getCustomView().findViewById(R.id.new_notifications);
        if (count > 0) {
            newNotificationView.setVisibility(View.VISIBLE);
            newNotificationView.setText("" + count);
        } else {
            newNotificationView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Page-dependent menu items, as in the onboarding hubs: read-all and settings on the timeline,
     * the contact filters (company only after a centrex login) on the contacts page.
     */
    private void manageMenuItems(int position) {
        // The menu is null until onCreateOptionsMenu runs.
        if (menu != null) {
            menu.findItem(R.id.menu_all_contact).setVisible(position == 2);
            menu.findItem(R.id.menu_company_contact).setVisible(position == 2 && RESTFulHelper.getInstance().isCentrexLogin());
            menu.findItem(R.id.setAllRead).setVisible(position == 0);
            menu.findItem(R.id.action_settings).setVisible(position == 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptions menu");
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        getMenuInflater().inflate(R.menu.bbt_menu, menu);
        this.menu.findItem(R.id.chat).setVisible(true);
        manageMenuItems(mViewPager.getCurrentItem());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected menu");
        if (item.getItemId() == R.id.chat) {
            startActivity(new Intent(this, StartNewChatActivity.class));
            return true;
        } else if (item.getItemId() == R.id.search) {
            startActivity(new Intent(this, SearchActivityTriplet.class));
            return true;
        } else if (item.getItemId() == R.id.setAllRead) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConversationHelper.getInstance().setAllRead();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    resynchronizeTimeLines();
                }
            }).start();
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            showSettingsChoices();
            return true;
        }
        // The contact filter items are handled by ContactsActivity, which the fragment manager
        // calls when this returns false.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The settings item lists the screens nothing else starts: profile, application settings,
     * help, about, clear data and account settings.
     */
    private void showSettingsChoices() {
        final Class<?>[] screens = {ProfileActivity.class, PreferencesApplication.class, HelpActivity.class, AboutActivity.class, ClearDataActivity.class, PreferenceAccount.class};
        String[] labels = {getString("main_menu_profile"), getString("main_menu_settings"), getString("main_menu_help"), getString("main_menu_about"), getString("main_menu_clear_data"), getString("main_menu_account")};
        new AlertDialog.Builder(this).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(NGMainTabActivity.this, screens[which]));
            }
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // ContactsActivity asks for READ_CONTACTS through this activity (PhoneHelper asks for
        // RECORD_AUDIO with the same request code); the contacts page then reloads.
        if (permissions.length > 0 && permissions[0].equals(Manifest.permission.READ_CONTACTS)) {
            mContactsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            mContactsFragment.populateContactList();
        }
    }

    //region Called by helpers, services and fragments

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Refreshes the badges and the three pages. May be called from any thread.
     */
    public void refreshApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rebuildTabIcons(mViewPager.getCurrentItem());
                mTimeLineFragment.refreshActivity();
                mFavoriteContactsFragment.refreshActivity();
                mContactsFragment.populateContactList();
            }
        });
    }

    /**
     * After a silent re-login: the account (name, centrex or not) may have changed.
     */
    public void reloadApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshContactPicture();
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Fetches the timeline feed off the calling thread, stores it (ConversationHelper notifies
     * the timeline page) and refreshes the badges.
     */
    public void synchronizeTimeLines() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationHelper.getInstance().synchronizeTimeLineFeed(ConversationHelper.getInstance().getTimeLineFeed());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshApp();
            }
        }).start();
    }

    public void resynchronizeTimeLines() {
        synchronizeTimeLines();
    }

    /**
     * Fetches the favorites list (same reply as setfavorite/removefavorite) off the calling thread.
     */
    public void synchronizeFavorites() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationHelper.getInstance().synchronizeFavorites(PushAppHelper.getInstance().sendToServer("contacts getfavorites " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshApp();
            }
        }).start();
    }

    /**
     * Ends the onboarding card that OnboardingMain asked for (pref ADD_ONBOARDING_CARD). Every
     * caller passes (true, false): the card goes at the next refresh of the timeline.
     */
    public void finishOnBoarding(boolean finished, boolean refreshNow) {
        if (finished && PreferenceHelper.getInstance().getBooleanPreference("ADD_ONBOARDING_CARD", false)) {
            PreferenceHelper.getInstance().setPref("ADD_ONBOARDING_CARD", false);
        }
        if (refreshNow) {
            refreshApp();
        }
    }

    /**
     * Locks (false) or unlocks (true) tabs and swiping while the timeline's action mode is shown.
     */
    public void manageTabState(boolean enabled) {
        mViewPager.setPagingEnabled(enabled);
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            mTabLayout.getTabAt(i).view.setEnabled(enabled);
        }
    }

    /**
     * Shows the user's picture in the toolbar, or the initials when there is none.
     */
    public void refreshContactPicture() {
        Drawable drawable = UserHelper.getInstance().getMyPictureDrawable(this);
        if (drawable != null) {
            mContactPhoto.setImageDrawable(drawable);
            mContactExtension.setVisibility(View.GONE);
        } else {
            RBBUtils.applyUserPicture(this, mContactPhoto, mContactCardView, mContactExtension, RESTFulHelper.getInstance().getMyPhoneNumber());
        }
    }

    //endregion

    //region CommandsCallback (TimeLineAdapter) and LoadContactsCallback (ContactsActivity, ConnectionWatcher)

    @Override
    public void updateFromCommands(String key, ArrayList<String> result) {
        if (result == null || result.size() == 0) {
            NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            return;
        }
        if (key.equals("COMMAND_KEY_TIMELINE")) {
            // The reply of "conversation gettimelinefeeds" is the feed itself.
            ConversationHelper.getInstance().synchronizeTimeLineFeed(result.get(0));
            refreshApp();
        } else if (key.equals("COMMAND_KEY_ALL_READ") || key.equals("COMMAND_KEY_LEAVE")) {
            resynchronizeTimeLines();
        }
    }

    @Override
    public void updateFromContacts(String key, Boolean result) {
        if (result != null) {
            refreshApp();
        }
    }

    @Override
    public void finishCommands() {
    }

    @Override
    public void finishContacts() {
    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    //endregion

    //region Utility Functions

    public String getString(String name) {
        int i = getResources().getIdentifier(name, "string", getPackageName());
        if (i == 0) {
            Log.e(TAG, "Cannot find resource " + "String: " + name);
            return "Not found";
        }
        return getResources().getString(i);
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public Menu getMenu() {
        return menu;
    }

    //endregion

    // The toolbar shows the user's picture; tapping it opens the profile.
    private void buildNavigationDrawer() {
        mContactPhoto = (CircleImageView) findViewById(getID("id", "contactPhoto"));
        mContactExtension = (TextView) findViewById(getID("id", "contactExtension"));
        mContactCardView = (CardView) findViewById(getID("id", "contact_cardView"));
        mContactCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NGMainTabActivity.this, ProfileActivity.class));
            }
        });
    }

    /**
     * Returns the three pages; pages restored by the fragment manager replace the new ones, so
     * refreshApp and the menu use the attached pages directly.
     */
    private class MainTabFragmentPageAdapter extends FragmentPagerAdapter {

        private final ArrayList<Fragment> mFragmentList = new ArrayList<>();

        public MainTabFragmentPageAdapter(FragmentManager fm) {
            super(fm);
            mTimeLineFragment = new TimeLineActivity();
            mFavoriteContactsFragment = new FavoriteContactsActivity();
            mContactsFragment = new ContactsActivity();
            mFragmentList.add(mTimeLineFragment);
            mFragmentList.add(mFavoriteContactsFragment);
            mFragmentList.add(mContactsFragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tabs show custom views, not titles.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            if (position == 0) {
                mTimeLineFragment = (TimeLineActivity) fragment;
            } else if (position == 1) {
                mFavoriteContactsFragment = (FavoriteContactsActivity) fragment;
            } else if (position == 2) {
                mContactsFragment = (ContactsActivity) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }
}
