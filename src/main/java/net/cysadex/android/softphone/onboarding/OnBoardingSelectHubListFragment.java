/*
 * Shows a single onboarding entry in a list during the onboarding flow. onCreateView inflates the
 * layout found by name, caches its views, creates the entity list and hands that same list to an
 * OnboardingSelectHubAdapter. It then calls refreshActivity, which refills the list and notifies
 * the adapter. Because fragment and adapter share one list, the order matters: refreshActivity
 * does nothing until onCreateView has created the list. The dial-pad button forwards taps to the
 * host when it is an OnboardingMain.
 */
package net.cysadex.android.softphone.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.TimeLineEntity;

public class OnBoardingSelectHubListFragment extends ListFragment {

    /**
     * Host used by the button callback and the adapter. It is set by the one-argument constructor
     * or, failing that, taken from getActivity() in onCreateView.
     */
    private AppCompatActivity mParentActivity;

    /**
     * Android recreates fragments through this no-argument constructor, which leaves
     * mParentActivity null until onCreateView fills it in.
     */
    public OnBoardingSelectHubListFragment() {
    }

    public OnBoardingSelectHubListFragment(AppCompatActivity parentActivity) {
        mParentActivity = parentActivity;
    }

    protected List<TimeLineEntity> mTimeLinesEntities;

    protected OnboardingSelectHubAdapter mTimeLineAdapter;
    protected RelativeLayout mTimeLineLinearLayout;
    protected RelativeLayout mLayoutEvent;
    private LinearLayout mEmptyLayout;
    public static final String TAG = "TimeLineActivity";
    protected ImageButton mGoDialPadButton;
    private View thisView;
    private LinearLayout mListLayout;
    protected TextView mFilterName, mEmptyText1, mEmptyText2;

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Rebuilds the shared list with one ONBOARDING entry stamped with the current time, sorts it,
     * shows the list layout and tells the adapter to redraw. Any exception, for instance from a
     * view field that is still null, is caught and only printed.
     */
    public void refreshActivity() {
        try {
            if (mTimeLinesEntities != null) {
                mTimeLinesEntities.clear();
                TimeLineEntity tle = new TimeLineEntity();
                tle.setLastEventTimeStamp(System.currentTimeMillis());
                tle.setEEntityType(TimeLineEntity.EEntityType.ONBOARDING);
                mTimeLinesEntities.add(tle);

                // Sort collection here, newest first
                Collections.sort(mTimeLinesEntities, new Comparator<TimeLineEntity>() {
                    @Override
                    public int compare(TimeLineEntity lhs, TimeLineEntity rhs) {
                        // Comparing rhs to lhs gives descending order, so timestamps 5 and 9 sort
                        // as 9 then 5. With only the single entry added above, the order cannot
                        // change.
                        return Long.valueOf(rhs.getLastEventTimeStamp()).compareTo(Long.valueOf(lhs.getLastEventTimeStamp()));
                    }
                });
                mListLayout.setVisibility(View.VISIBLE);
                mTimeLineAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "Timeline onCreateView");
        // With no parent container there is nothing to attach to, so no view is built and all the
        // setup below is skipped.
        if (container == null) {
            return null;
        }

        // The layout id is looked up by name, and its root must be a RelativeLayout or this cast
        // throws.
        thisView = (RelativeLayout) inflater.inflate(
                getID("layout", "onboarding_timeline"), container, false);

        mTimeLineLinearLayout = (RelativeLayout) thisView
                .findViewById(R.id.timeLineLayout);

        mLayoutEvent = (RelativeLayout) thisView.findViewById(R.id.layoutEvent);

        mEmptyLayout = (LinearLayout) thisView.findViewById(R.id.emptyLayout);
        mListLayout = (LinearLayout) thisView.findViewById(R.id.listLayout);
        mGoDialPadButton = (ImageButton) thisView.findViewById(R.id.goDialPadButton);
        mGoDialPadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParentActivity instanceof OnboardingMain) {
                    ((OnboardingMain) mParentActivity).launchArrowAnimation();
                }

            }
        });

        mTimeLinesEntities = new ArrayList<TimeLineEntity>();

        // This only applies when the no-argument constructor was used. A host that is not an
        // AppCompatActivity leaves the field null, and the adapter then receives null.
        if (mParentActivity == null && getActivity() instanceof AppCompatActivity) {
            mParentActivity = (AppCompatActivity) getActivity();
        }

        mTimeLineAdapter = new OnboardingSelectHubAdapter(mParentActivity,
                mTimeLinesEntities);

        setListAdapter(mTimeLineAdapter);

        refreshActivity();

        return thisView;
    }

    /**
     * Looks up a string resource by name in the host's package. An unknown name gives id 0, which
     * logs an error and returns the text "Not found". The fragment must be attached, since the
     * package name comes from getActivity().
     */
    public String getString(String pId) {
        int id = getResources().getIdentifier(pId, "string",
                getActivity().getPackageName());
        if (id == 0) {
            Log.e(TAG, "Cannot find resource String: " + pId);
            return "Not found";
        }
        return getResources().getString(id);
    }

    /**
     * Returns the id for a resource name and type such as "layout", or 0 when none exists.
     */
    public int getID(String pResType, String pId) {
        return getResources().getIdentifier(pId, pResType,
                getActivity().getPackageName());
    }

    /**
     * Left empty so this fragment adds no items when a context menu is built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo m) {

    }

}
