/*
 * Shows the onboarding_third layout, resolved by name, as one onboarding page. The lifecycle
 * callbacks only defer to the superclass, and onResume also writes a debug log. The getString and
 * getID helpers look resources up by name in the host activity's package.
 */
package net.cysadex.android.softphone.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class OnboardingWorkNetwork extends Fragment {

	private View thisView;

    public static final String TAG = "OnboardingWorkNetwork";

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is created.
		if (container == null) {
			return null;
		}

		// The layout root must be a RelativeLayout or this cast throws.
		RelativeLayout dialerLayout = (RelativeLayout) inflater.inflate(getID("layout", "onboarding_third"), container, false);
		thisView = dialerLayout;

		return dialerLayout;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }

	@Override
	public void onResume() {
		Log.d(TAG, "CallLog onResume");
		super.onResume();
	}



	/** String Resource getter */
	public String getString(String stringName) {
        
        // Needs the fragment attached to an activity; an unknown name is logged as an error and
        // yields "Not found".
        int resId = getResources().getIdentifier(stringName, "string", getActivity().getPackageName());
        if (resId == 0) {
            //Error, cannot find translated word
            Log.e(TAG, "Cannot find resource String: " + stringName);
            return "Not found";
        } else {
            //Success
            return getResources().getString(resId);
        }
    }


	/** Get the int id of the given resource string name */
	public int getID(String nameOfFolder, String stringName) {
		// Returns 0 when no resource of that type and name exists.
		return getResources().getIdentifier(stringName, nameOfFolder, getActivity().getPackageName());
	}
}
