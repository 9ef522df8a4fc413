/*
 * Adds the conversation options menu to AChatGroupDialogActivity and carries out each menu action
 * for the conversation named by mConversationID. Menu state is read again from ChatModelHelper's
 * conversation and ConversationHelper's favorites each time the menu is prepared. Actions that
 * change server state build one text command, hand it to ExecuteCommandsFragment, then call
 * invalidateOptionsMenu so onPrepareOptionsMenu runs again. The call action needs RECORD_AUDIO;
 * without it a request with code 1 is made, and onRequestPermissionsResult places the call once
 * the permission is granted.
 */
package net.cysadex.android.softphone.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.ChatHelper;
import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.ContactInfosActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.opn.ChooseOPNCallDialog;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

public class BubbleChatDialogActivity extends AChatGroupDialogActivity implements IChatDialogActivity
{
    private static final String TAG = "ChatActivity";

    protected Menu mMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        this.mMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Item 0 is the star action; on every pass it starts with the chat_menu_star_on drawable
        // and is switched to chat_menu_star_off only when the normalized number below is a
        // favorite.
        menu.getItem(0).setIcon(R.drawable.chat_menu_star_on);
        if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null)
        {
            // Visibilite des actions mute/unmute selon l'etat de la conversation
            menu.findItem(R.id.action_chat_muted).setVisible(ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
            // When the conversation is muted, action_chat_muted and action_chat_unmute are visible
            // and action_chat_mute is hidden; when it is not muted, only action_chat_mute of the
            // three is visible.
            menu.findItem(R.id.action_chat_mute).setVisible(!ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
            menu.findItem(R.id.action_chat_unmute).setVisible(ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
            //Cas particulier pour actions star
            String chatNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
            // This normalization must match the one in the action_chat_star case, because the
            // favorite found here sets the icon and the number built there decides which favorite
            // command is sent.
            chatNumber = PhoneHelper.getInstance().getCleanNumber(chatNumber);
            //Sauf si *99 ou *98
            if(!chatNumber.equals("*99")&&!chatNumber.equals("*98"))
            {
                // With company number 5145550000 and a centrex login, "123" becomes
                // "5145550000,123"; without a centrex login, short numbers stay as they are.
                if(RESTFulHelper.getInstance().isCentrexLogin())
                {
                    // Ajout du centrex si besoin
                    if (chatNumber.length() <= 5)
                        chatNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + chatNumber;
                }
            }
            if(chatNumber.startsWith("+")) chatNumber=chatNumber.substring(1);
            // A bare ten-digit number gets a leading 1, so "+5145551234" ends as "15145551234";
            // the comma form built above is longer and is left unchanged.
            if (chatNumber.length() == 10 && !chatNumber.startsWith("1"))
            {
                chatNumber = "1" + chatNumber;
            }
            if (chatNumber != null && ConversationHelper.getInstance().getFavoriteEntryByNumber(chatNumber) != null)
            {
                menu.getItem(0).setIcon(R.drawable.chat_menu_star_off);
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        List<String> commands;
        // Each handled case breaks out to return true, marking the item consumed; ids not listed
        // are passed to the superclass.
        switch (id)
        {
            case android.R.id.home:
                // The Up button acts as a back press.
                onBackPressed();
                break;

            case R.id.action_chat_call:
            {
                if (!ConnectionHelper.getInstance().isConnected())
                {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                }
                else if (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                {

                    // Nothing is dialed when there is no conversation id or ChatModelHelper has no
                    // conversation for it.
                    if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null)
                    {
                        String chatNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
                        String cleanNumber = ChatHelper.getInstance().getCleanNumber(chatNumber);
                        // isCompanyID on the cleaned number decides whether the centrex extension
                        // lookup applies; any other number is dialed as the raw chat number.
                        boolean isCentrex = PushAppHelper.getInstance().isCompanyID(cleanNumber);
                        // The call source is recorded before any of the branches below start a
                        // call.
                        SIPHelper.getInstance().setLastCallInitFrom("conversation");

                        if (isCentrex)
                        {
                            // Extension : numero court tel quel, sinon la partie apres la virgule si c'est notre centrex
                            String extension = null;
                            // A cleaned number under six characters is itself the extension. A
                            // longer one yields an extension only in the form "company,ext" with
                            // this login's company number first, so "5145550000,204" gives "204".
                            if (cleanNumber.length() < 6)
                                extension = cleanNumber;
                            else if (cleanNumber.contains(",")
                                    && cleanNumber.split(",")[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber()))
                                extension = cleanNumber.split(",")[1];

                            // Centrex contacts are looked up by the extension with an "x" prefix,
                            // so extension 204 is looked up as "x204".
                            ContactEntry k = RESTFulHelper.getInstance().getCentrexContactByID("x" + extension);
                            if (k != null)
                            {

                                // A non-empty preference stored under the contact's id is a number
                                // to dial directly, and it takes priority over the contact's own
                                // list of numbers.
                                if (!PreferenceHelper.getInstance().getStringPreference(k.getId(), "").isEmpty())
                                {
                                    PhoneHelper.getInstance().preCallIntent(PreferenceHelper.getInstance().getStringPreference(k.getId(), ""), this);
                                }
                                else
                                {
                                    // With more than one number and no stored choice,
                                    // ChooseOPNCallDialog is shown with this activity and the
                                    // contact, and placing the call is left to that dialog.
                                    if (k.getPhoneNumbers() != null && k.getPhoneNumbers().size() > 1)
                                    {
                                        ChooseOPNCallDialog dialog = new ChooseOPNCallDialog();
                                        dialog.setParentActivity(this, k);
                                        dialog.show(getSupportFragmentManager(), "CALLOPN");
                                    }
                                    else
                                    {
                                        // Appel direct du numero de la conversation
                                        PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                                    }
                                }
                            }
                            else
                            {
                                // Appel direct du numero de la conversation
                                PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                            }
                        }
                        else
                        {
                            // Appel direct du numero de la conversation
                            PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                        }
                        // Runs after whichever branch was taken, including the dialog branch where
                        // no call has started yet, and sets the conversation's new-message count
                        // to 1.
                        ChatModelHelper.getInstance().getAUIConversation(mConversationID).setNewMessagesCount(1);
                    }
                }
                else
                {
                    // Request code 1 is the code that onRequestPermissionsResult checks before
                    // placing the call.
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 1);
                }
            }
            break;

            case R.id.action_chat_infos:
            {
                String contactNumber = null;
                // Contact details open only when the conversation and its chat number both exist;
                // the raw chat number is passed under the "contactNumber" extra.
                if (ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null)
                {
                    contactNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
                }
                if (contactNumber != null)
                {
                    Intent contactInfos = new Intent(this, ContactInfosActivity.class);
                    contactInfos.putExtra("contactNumber", contactNumber);
                    startActivity(contactInfos);
                }

            }
            break;

            case R.id.action_chat_star:
                if (!ConnectionHelper.getInstance().isConnected())
                {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                }
                else
                {
                    // Toggles the favorite: a number already among the favorites is removed, any
                    // other is added, using the same normalization as onPrepareOptionsMenu.
                    AUIConversation conversation = ChatModelHelper.getInstance().getAUIConversation(mConversationID);
                    if (conversation != null)
                    {
                        String convNumber = conversation.getChatNumber();
                        String numberBeforeCast = PhoneHelper.getInstance().getCleanNumber(convNumber);
                        if(!numberBeforeCast.equals("*99")&&!numberBeforeCast.equals("*98"))
                        {
                            if(RESTFulHelper.getInstance().isCentrexLogin())
                            {
                                // Ajout du centrex si besoin
                                if (numberBeforeCast.length() <= 5)
                                    numberBeforeCast = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + numberBeforeCast;
                            }
                        }
                        if(numberBeforeCast.startsWith("+")) numberBeforeCast=numberBeforeCast.substring(1);
                        if (numberBeforeCast.length() == 10 && !numberBeforeCast.startsWith("1"))
                        {
                            numberBeforeCast = "1" + numberBeforeCast;
                        }
                        // The display name is looked up on the normalized number, so a centrex
                        // entry is looked up in its "company,ext" form.
                        String name = PhoneHelper.lookUpDisplayNameByNumber(numberBeforeCast);
                        if (numberBeforeCast != null && ConversationHelper.getInstance().getFavoriteEntryByNumber(numberBeforeCast) != null)
                        {
                            try
                            {
                                commands = new ArrayList<>();
                                // The command reads "contacts removefavorite <device id> <vmid>
                                // <number>"; string concatenation turns a missing vmid preference
                                // into the word null.
                                commands.add("contacts removefavorite " + PhoneHelper.getInstance().getDeviceId() + " "
                                                 + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + numberBeforeCast);
                                ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_REMOVE_FAVORITES",
                                        commands.toArray(new String[0]));
                                // invalidateOptionsMenu re-runs onPrepareOptionsMenu, so the star
                                // icon follows whatever the favorites list in ConversationHelper
                                // reports at that point.
                                invalidateOptionsMenu();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // This stat sits outside the try, so it is sent even if building or
                            // handing off the command threw; adding a favorite sends no stat.
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "favoritedconv "
                                                                                                                 + PreferenceHelper.getInstance()
                                                                                                                         .getStringPreference(
                                                                                                                         "vmid", null)
                                                                                                                 + " conversation" + " false  "
                                                                                                                 + numberBeforeCast);
                        }
                        else
                        {
                            try
                            {
                                commands = new ArrayList<>();
                                // Adding sends "number|name|0" as the last field, with the number
                                // used as the name when lookUpDisplayNameByNumber finds none.
                                commands.add("contacts setfavorite " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper
                                                                                                                           .getInstance()
                                                                                                                           .getStringPreference(
                                                                                                                                   "vmid", null) + " "
                                             + numberBeforeCast + "|" + (name != null?name:numberBeforeCast) +"|0" );
                                ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ADD_FAVORITES",
                                        commands.toArray(new String[0]));
                                invalidateOptionsMenu();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

            case R.id.action_chat_leave:
            {
                if (!ConnectionHelper.getInstance().isConnected())
                {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                }
                else
                {
                    try
                    {
                        commands = new ArrayList<>();
                        // Leaving hides the conversation on the server, with the flag set to true.
                        commands.add("conversation hide " + PhoneHelper.getInstance().getDeviceId() + " "
                                         + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " true");
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_LEAVE",
                                commands.toArray(new String[0]));
                        // finish() is inside the try, so if handing off the command throws, the
                        // activity stays open.
                        finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            break;

            case R.id.action_chat_mute:
                if (!ConnectionHelper.getInstance().isConnected())
                {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                }
                else
                {
                    try
                    {
                        commands = new ArrayList<>();
                        // Mute sends the flag true; unmute and the muted item send the same
                        // command with false, and all three use the COMMAND_KEY_MUTE_CONV key.
                        commands.add("conversation mute " + PhoneHelper.getInstance().getDeviceId() + " "
                                         + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " true");
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV",
                                commands.toArray(new String[0]));
                        invalidateOptionsMenu();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.action_chat_unmute:
                if (!ConnectionHelper.getInstance().isConnected())
                {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                }
                else
                {
                    try
                    {
                        commands = new ArrayList<>();
                        commands.add("conversation mute " + PhoneHelper.getInstance().getDeviceId() + " "
                                         + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " false");
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV",
                                commands.toArray(new String[0]));
                        invalidateOptionsMenu();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            // Same as action_chat_unmute; this item is visible only while the conversation is
            // muted, so tapping it unmutes the conversation.
            case R.id.action_chat_muted:
                if (!ConnectionHelper.getInstance().isConnected())
                {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                }
                else
                {
                    try
                    {
                        commands = new ArrayList<>();
                        commands.add("conversation mute " + PhoneHelper.getInstance().getDeviceId() + " "
                                         + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " false");
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV",
                                commands.toArray(new String[0]));
                        invalidateOptionsMenu();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Adds no setup of its own; creation work is done in the superclass.
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            // Code 1 comes from the call action's permission request. The grant is checked again
            // on the application context instead of being read from grantResults. This path does
            // no preferred-number lookup and shows no ChooseOPNCallDialog.
            case 1:
            {
                if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null)
                    {
                        String chatNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
                        SIPHelper.getInstance().setLastCallInitFrom("conversation");
                        if (RESTFulHelper.getInstance().isCentrexLogin())
                        {
                            // Under a centrex login, a chat number that starts with the company
                            // number is split on commas when mConversationID contains a comma:
                            // "5145550000,204" dials "204", and a number with no comma dials its
                            // only piece.
                            if (chatNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && mConversationID.contains(","))
                            {
                                String[] splitted = chatNumber.split(",");
                                if (splitted.length > 1)
                                {
                                    PhoneHelper.getInstance().preCallIntent(splitted[1], this);
                                }
                                else
                                {
                                    PhoneHelper.getInstance().preCallIntent(splitted[0], this);
                                }
                            }
                            else
                            {
                                PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                            }
                        }
                        else
                            PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                        // As in the menu path, the new-message count is set to 1 after the call is
                        // requested.
                        ChatModelHelper.getInstance().getAUIConversation(mConversationID).setNewMessagesCount(1);
                    }
                }
                break;
            }
        }
    }

}
