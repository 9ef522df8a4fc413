/*
 * Presents a one-item onboarding timeline as a list fragment. The view setup in onCreateView runs
 * first: it inflates the layout looked up by name, finds the child views, and creates the entity
 * list that it shares with an OnboardingTimeLineAdapter. It then calls refreshActivity to fill
 * that list. Calling refreshActivity before the view exists is a no-op, because the list is still
 * null. Taps on the dial-pad button reach the host only when it is an OnboardingMain.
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

public class OnBoardingTLActivity extends ListFragment {

    /**
     * Host passed to the adapter and the button handler. It comes from the one-argument
     * constructor, or from getActivity() when that constructor was not used.
     */
    private AppCompatActivity mParentActivity;

    /**
     * Used by the framework when it recreates the fragment; mParentActivity stays null here and is
     * resolved later in onCreateView.
     */
    public OnBoardingTLActivity() {
    }

    public OnBoardingTLActivity(AppCompatActivity parentActivity) {
        mParentActivity = parentActivity;
    }

    protected List<TimeLineEntity> mTimeLinesEntities;

    protected OnboardingTimeLineAdapter mTimeLineAdapter;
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
     * Clears the list shared with the adapter and adds one ONBOARDING entry timed at now, then
     * sorts, makes the list layout visible and notifies the adapter. Failures such as a null view
     * reference are swallowed after printing the stack trace.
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
                        // The arguments are reversed, so larger timestamps come first: 3 and 7
                        // order as 7, 3. With one entry the sort leaves the list as it is.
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
        // Without a container the fragment returns no view, and none of the fields below get set.
        if (container == null) {
            return null;
        }

        // The layout is resolved by name through getID, and the cast requires its root to be a
        // RelativeLayout.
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

        // This fallback covers the no-argument constructor. If the host is not an
        // AppCompatActivity, the field stays null and null goes to the adapter.
        if (mParentActivity == null && getActivity() instanceof AppCompatActivity) {
            mParentActivity = (AppCompatActivity) getActivity();
        }

        mTimeLineAdapter = new OnboardingTimeLineAdapter(mParentActivity,
                mTimeLinesEntities);

        setListAdapter(mTimeLineAdapter);

        refreshActivity();

        return thisView;

    }

    /**
     * Resolves a string resource by name from the host's package, returning "Not found" with an
     * error log when the lookup yields 0. It needs an attached fragment, because getActivity()
     * supplies the package name.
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
     * Gives the id of the named resource of the given type, or 0 when it does not exist.
     */
    public int getID(String pResType, String pId) {
        return getResources().getIdentifier(pId, pResType,
                getActivity().getPackageName());
    }

    /**
     * An empty body, so no context menu entries are added from this fragment.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo m) {

    }

}
