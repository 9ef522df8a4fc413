package net.cysadex.android.softphone.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Page 1 of the first-steps pager of OnboardingActivity (stats "stayConnected"). Inflates the
 * onboarding_second layout by resource name, like OnboardingWorkNetwork does for the last page.
 */
public class OnboardingHub extends Fragment {

    public static final String TAG = "OnboardingHub";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No container means the fragment is not placed in a layout, so no view is created.
		if (container == null) {
			return null;
		}
		return inflater.inflate(getID("layout", "onboarding_second"), container, false);
	}

	/** Get the int id of the given resource string name */
	public int getID(String nameOfFolder, String stringName) {
		return getResources().getIdentifier(stringName, nameOfFolder, getActivity().getPackageName());
	}
}
