package net.cysadex.android.softphone.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.cysadex.android.softphone.R;

/**
 * Base of the onboarding conversation screens (layout chat_menu_onboarding): a toolbar with an up
 * arrow and a title that gives the tutorial step, over the messages of
 * OnboardingTSChatDialogArrayAdapter. Tapping the peer's message (changeTitlesText) moves to the
 * second step, where the up arrow leaves the tutorial.
 */
public abstract class AOnboardingTimeLineActivity extends AppCompatActivity {
    private static final String TAG = "AOnboardingTimeLine";

    protected OnboardingTSChatDialogArrayAdapter chatArrayAdapter;
    protected boolean isSecondPage = false;
    protected long mTimeStampCreation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass may set its layout before calling this; otherwise the default one is used.
        if (((ViewGroup) findViewById(android.R.id.content)).getChildCount() == 0) {
            setContentView(getID("layout", "chat_menu_onboarding"));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString("onboarding_ts_title_1"));

        chatArrayAdapter = new OnboardingTSChatDialogArrayAdapter(this);
        ((ListView) findViewById(getID("id", "chat_list"))).setAdapter(chatArrayAdapter);

        mTimeStampCreation = System.currentTimeMillis();
    }

    /**
     * Called by the adapter when the peer's message is tapped: second step of the tutorial.
     */
    public void changeTitlesText() {
        isSecondPage = true;
        getSupportActionBar().setTitle(getString("onboarding_ts_title_2"));
    }

    public String getString(String name) {
        int i = getResources().getIdentifier(name, "string", getPackageName());
        if (i == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        }
        return getResources().getString(i);
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
