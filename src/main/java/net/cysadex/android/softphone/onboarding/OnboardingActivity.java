/*
 * Runs a three-page onboarding pager and reports, through PushAppHelper with the device id, how
 * many seconds the user spends on each page. onCreate sets up the pager and listener, then starts
 * the timer for page 0. onPageSelected closes one timer and opens the next as pages 1 and 2
 * appear. onPageScrolled leaves for WelcomeActivity after a further resting scroll on the last
 * page, reporting that page's time first. The timestamps and scroll counter are shared state
 * between the two callbacks.
 */
package net.cysadex.android.softphone.onboarding;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.WelcomeActivity;
import net.cysadex.android.util.CustomViewPager;

public class OnboardingActivity extends FragmentActivity {
    protected MainTabFragmentPageAdapter mMainTabFragmentPageAdapter;
    protected CustomViewPager mViewPager;
    /**
     * Counts consecutive onPageScrolled calls resting on page 2, and is reset to 0 by any other
     * scroll state.
     */
    private int counterPageScroll;
    /**
     * Set once the welcome screen is launched, so later callbacks cannot launch it again.
     */
    private boolean isLastPageSwiped;
    /**
     * Start time of page 0; the value 0 means its time has already been reported.
     */
    private long mTimeStampCreationTTT;
    private long mTimeStampCreationSC;
    private long mTimeStampCreationQC;

    public OnboardingActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getID("layout", "onboarding_firststeps"));

        mMainTabFragmentPageAdapter = new MainTabFragmentPageAdapter(
                getSupportFragmentManager());
        mViewPager = (CustomViewPager) super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mMainTabFragmentPageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    if (mTimeStampCreationTTT != 0) {
                        // The long difference is cast to int before dividing, so the value is
                        // whole seconds despite the name: 4500 ms gives 4.
                        int millisecondsTalkToText = (int) (System.currentTimeMillis() - mTimeStampCreationTTT) / 1000;
                        PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "onboarding splash talkTextTrans " + millisecondsTalkToText);
                        // Page 0 is reported only the first time page 1 appears.
                        mTimeStampCreationTTT = 0;
                    }
                    // Page 1's timer restarts every time it is selected, including on a return
                    // from page 2.
                    mTimeStampCreationSC = System.currentTimeMillis();
                } else if (position == 2) {
                    // Reported on each selection of page 2, measured from the latest selection of
                    // page 1.
                    int millisecondsStayConnected = (int) (System.currentTimeMillis() - mTimeStampCreationSC) / 1000;
                    PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "onboarding splash stayConnected " + millisecondsStayConnected);
                    mTimeStampCreationQC = System.currentTimeMillis();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A second settled scroll on the last page moves on to the welcome screen
                if (position == 2 && positionOffset == 0 && !isLastPageSwiped) {
                    // The first resting call only raises the counter to 1. The next one, finding
                    // it nonzero, reports the time since page 2 was selected, opens
                    // WelcomeActivity and finishes this activity.
                    if (counterPageScroll != 0) {
                        int mSecondsQuickCall = (int) (System.currentTimeMillis() - mTimeStampCreationQC) / 1000;
                        PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "onboarding splash quickCall " + mSecondsQuickCall);
                        isLastPageSwiped = true;
                        Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
                        startActivity(i);
                        finish();
                    }
                    counterPageScroll++;
                } else {
                    // Leaving page 2 or any partial offset restarts the count, so the exit needs
                    // two resting calls in a row.
                    counterPageScroll = 0;
                }
            }
        });
        // Set after the listener is attached, so page 0's timer starts when the activity is
        // created.
        mTimeStampCreationTTT = System.currentTimeMillis();
    }

    /**
     * Resource id for the given type and name in this app's package, or 0 when not found.
     */
    public int getID(String pResType, String pId) {
        return getResources().getIdentifier(pId, pResType,
                getPackageName());
    }

    /**
     * Holds one instance of each page fragment, created with the adapter. getItem hands back those
     * same instances, in the order first, hub, work network.
     */
    private class MainTabFragmentPageAdapter extends FragmentPagerAdapter {
        private final ArrayList<Fragment> mFragmentList = new ArrayList<>();

        public MainTabFragmentPageAdapter(FragmentManager fm) {
            super(fm);
            mFragmentList.add(new OnboardingFirst());
            mFragmentList.add(new OnboardingHub());
            mFragmentList.add(new OnboardingWorkNetwork());
        }

        /**
         * Delegates to the default, which keeps every page at its current position.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Pages have no titles.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
