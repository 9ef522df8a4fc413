/*
 * Runs the onboarding chat tutorial screen: on creation it seeds the inherited chat adapter with
 * one peer message holding the onboarding text and records the start time. Its options menu adds
 * the onboarding chat menu with a starred first icon. The home button opens the main tab screen
 * only once the inherited second-page flag is set, and reports how long the tutorial took.
 */
package net.cysadex.android.softphone.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.softphone.NGMainTabActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.chat.ChatMessage;

public class OnboardingTSTimelineActivity extends AOnboardingTimeLineActivity {

    private static final String TAG = "OnboardingTimelineActivity";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.chat_menu_onboarding, menu);
        // Keeps a reference to the inflated menu.
        mMenu = menu;
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.getItem(0).setIcon( R.drawable.chat_menu_star_on );
        return super.onPrepareOptionsMenu(menu);
    }
    protected Menu mMenu;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is always consumed here, so before the second page it does nothing.
                if (isSecondPage) {
                    // The cast applies to the millisecond difference before the division, so
                    // 45,300 ms is reported as 45.
                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial 3Dots nextStep " + (int) (System.currentTimeMillis() - mTimeStampCreation) / 1000);
                    Intent generalIntent = new Intent(this, NGMainTabActivity.class);
                    generalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(generalIntent);
                    finish();
                }


                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ChatMessage firstMessage = new ChatMessage(0, "", System.currentTimeMillis(), "");
        firstMessage.message = getString("onboarding_message");
        firstMessage.isFromPeer = true;

        chatArrayAdapter.add(firstMessage);
        // Timing starts after the seed message is added and feeds the elapsed seconds sent from
        // the home button.
        mTimeStampCreation = System.currentTimeMillis();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
