/*
 * Shows the onboarding chat screen, using its own layout and menu, and puts one incoming message
 * read from a string resource into the inherited chat adapter. The rest of its behaviour comes
 * from the parent timeline activity.
 */
package net.cysadex.android.softphone.onboarding;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.chat.ChatMessage;

public class OnboardingMenuTimelineActivity extends AOnboardingTimeLineActivity {
    private final static String TAG = "OnboardingTimelineActivity";
    protected Menu mMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater m = getMenuInflater();
        m.inflate(R.menu.chat_menu_onboarding, menu);
        mMenu = menu;
        return true;
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sets the first menu item's star icon to its on state every time the menu is prepared;
        // the menu needs at least one item.
        menu.getItem(0).setIcon(R.drawable.chat_menu_star_on);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the view hierarchy already exists when the
        // parent's onCreate runs.
        setContentView(net.cysadex.android.softphone.R.layout.chat_menu_onboarding);
        super.onCreate(savedInstanceState);


        ChatMessage msgAddCard = new ChatMessage(0, "", System.currentTimeMillis(), "");
        msgAddCard.message = this.getString("onboarding_message");
        msgAddCard.isFromPeer = true;
        chatArrayAdapter.add(msgAddCard);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode,permissions, grantResults);
    }

}
