/*
 * Adds group-chat menu actions to the chat screen built by AChatGroupDialogActivity, using the
 * mConversationID it supplies. The group menu is inflated on top of the superclass menu. Each time
 * the menu is prepared, the mute, unmute and muted items are shown or hidden from the
 * conversation's muted flag in ChatModelHelper. Mute, unmute and leave each build one text command
 * from the device id, the stored vmid preference and the conversation id, and hand it to
 * ExecuteCommandsFragment; the info item opens ConversationInfosActivity. Every network action
 * first checks ConnectionHelper and, when offline, only shows a no-connection toast.
 */
package net.cysadex.android.softphone.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.softphone.ConversationInfosActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

public class ChatGroupDialogActivity extends AChatGroupDialogActivity {

    private final static String TAG = ChatGroupDialogActivity.class.getSimpleName();

    public ChatGroupDialogActivity(){
        super();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass menu is built first so the group items are added to it rather than
        // replacing it; returning true lets the menu be displayed.
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.chat_group_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // With no conversation id, or no conversation found in ChatModelHelper, the three items
        // keep the visibility given by the menu resource. When the conversation is found and
        // muted, the muted and unmute items show and mute is hidden; when it is unmuted, only mute
        // shows.
        if (mConversationID != null){
            if (ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null ){
                menu.findItem(R.id.action_chat_muted).setVisible(ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
                menu.findItem(R.id.action_chat_mute).setVisible(!ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
                menu.findItem(R.id.action_chat_unmute).setVisible(ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true to consume the click; any other id falls through to the
        // superclass.
        switch(item.getItemId()) {
            case R.id.action_chat_infos:
                // When offline, only the toast is shown and the click is still consumed.
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                }else{
                    Intent intent1 = new Intent(ChatGroupDialogActivity.this, ConversationInfosActivity.class);
                    intent1.putExtra("TAG_INTENT_CONVID", mConversationID);
                    // The conversation id travels as the TAG_INTENT_CONVID extra, and the activity
                    // is started for a result under request code 47.
                    startActivityForResult(intent1, 47);
                }
                return true;
            case R.id.action_chat_mute:
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                }else{
                    try {
                        // Builds a single space-separated command: conversation mute, device id,
                        // vmid, conversation id, true. If the vmid preference is missing, its null
                        // default is appended as the text null, because StringBuilder writes null
                        // references that way.
                        List<String> cmd = new ArrayList<String>();
                        StringBuilder commandStringBuilder = new StringBuilder();
                        commandStringBuilder.append("conversation mute");
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append(PhoneHelper.getInstance().getDeviceId());
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append( PreferenceHelper.getInstance().getStringPreference("vmid", null));
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append(mConversationID);
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append(true);
                        String str = new String(commandStringBuilder);
                        cmd.add(str);
                        // The command runs under the key COMMAND_KEY_MUTE_CONV, the same key the
                        // unmute case uses. If building or dispatching throws, the exception is
                        // printed and invalidateOptionsMenu is not reached.
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(),
                                "COMMAND_KEY_MUTE_CONV",
                                cmd.toArray(new String[0])); // List of commands to execute
                        // Asks the framework to call onPrepareOptionsMenu again, so the mute items
                        // follow whatever muted flag ChatModelHelper reports at that point.
                        invalidateOptionsMenu();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case R.id.action_chat_unmute:
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                }else{
                    try {
                        List<String> cmd = new ArrayList<String>();
                        StringBuilder commandStringBuilder = new StringBuilder();
                        commandStringBuilder.append("conversation mute");
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append(PhoneHelper.getInstance().getDeviceId());
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append( PreferenceHelper.getInstance().getStringPreference("vmid", null));
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append(mConversationID);
                        commandStringBuilder.append(" ");
                        // Same command as in the mute case, differing only in the trailing false.
                        commandStringBuilder.append(false);
                        String str = new String(commandStringBuilder);
                        cmd.add(str);
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(),
                                "COMMAND_KEY_MUTE_CONV",
                                cmd.toArray(new String[0])); // List of commands to execute
                        invalidateOptionsMenu();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case R.id.action_chat_leave:
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                }else{
                    try {
                        List<String> cmd = new ArrayList<String>();
                        StringBuilder commandStringBuilder = new StringBuilder();
                        // Leave uses the channel leave verb with the same argument order, ending
                        // in false, and runs under the key COMMAND_KEY_LEAVE.
                        commandStringBuilder.append("channel leave");
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append(PhoneHelper.getInstance().getDeviceId());
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append( PreferenceHelper.getInstance().getStringPreference("vmid", null));
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append(mConversationID);
                        commandStringBuilder.append(" ");
                        commandStringBuilder.append(false);
                        String str = new String(commandStringBuilder);
                        cmd.add(str);
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(),
                                "COMMAND_KEY_LEAVE",
                                cmd.toArray(new String[0])); // List of commands to execute
                        // The activity closes right after the command is handed off, without
                        // waiting for its result; if building the command throws, the activity
                        // stays open.
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case android.R.id.home:
                // The toolbar home button behaves like the back button.
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
