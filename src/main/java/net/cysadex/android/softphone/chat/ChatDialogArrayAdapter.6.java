package net.cysadex.android.softphone.chat;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.RESTFulHelper;

public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {
    private int[] mRowStates;

    static class ViewHolderCallPeer extends ViewHolderPeer {
        ImageView callTypeIcon;
        TextView infoText;
        TextView lengthText;
    }

    static class ViewHolderCallMe extends ViewHolder {
        ImageView callTypeIcon;
        TextView infoText;
        TextView lengthText;
    }

    static class ViewHolder {
        ChatMessage chatMessage;
        TextView dateSeparator;
        TextView messageDetails;
    }

    private void manageCallMessage(ViewHolder holder, ChatMessage message, int position) {
        // text starts as the raw call log type. An unknown type, or a connected call with
        // durationSec of 0, therefore shows that raw string, and no icon is set for an unknown
        // type.
        String text = message.callLogType;
        if(message.isFromPeer) {
            // Peer rows must have been inflated with a ViewHolderCallPeer, and own rows with a
            // ViewHolderCallMe, otherwise the cast throws.
            ViewHolderCallPeer peerHolder = (ViewHolderCallPeer) holder;
            peerHolder.contact_cardView.setVisibility(View.VISIBLE);
            switch (message.callLogType) {
                case "outgoing_connected":
                    if(message.durationSec > 0) {
                        // Durations are formatted as minutes and seconds: 125 becomes "2m5s", 45
                        // becomes "45s".
                        int min = message.durationSec / 60;
                        int secs = message.durationSec % 60;
                        if (min > 0) text = min + "m" + secs + "s";
                        else text = secs + "s";
                    }
                    break;
                case "incoming_missed": text = getString("incomplete_call"); break;
                case "incoming_connected":
                    if(message.durationSec > 0) {
                        int min = message.durationSec / 60;
                        int secs = message.durationSec % 60;
                        if (min > 0) text = min + "m" + secs + "s";
                        else text = secs + "s";
                    }
                    break;
                case "outgoing_notconnected": text = getString("timeline_calls_outgoing_notconnected"); break;
                case "incoming_declined": text = getString("timeline_calls_incoming_declined"); break;
            }
            peerHolder.lengthText.setText(text);
            if(message.callLogType.equalsIgnoreCase("incoming_connected")){
                peerHolder.callTypeIcon.setImageResource(getID("drawable", "ico_inc_call_blue"));
            } else if(message.callLogType.equalsIgnoreCase("outgoing_connected")) {
                peerHolder.callTypeIcon.setImageResource(getID("drawable", "ico_out_call_blue"));
            } else if(message.callLogType.equalsIgnoreCase("incoming_missed")) {
                peerHolder.callTypeIcon.setImageResource(getID("drawable", "ico_miss_call_red"));
            } else if(message.callLogType.equalsIgnoreCase("outgoing_notconnected")) {
                peerHolder.callTypeIcon.setImageResource(getID("drawable","ico_out_call_red_nc"));
            } else if(message.callLogType.equalsIgnoreCase("incoming_declined")) {
                peerHolder.callTypeIcon.setImageResource(getID("drawable", "ico_miss_call_red"));
            }

            manageDateSeparator(message, position, peerHolder.dateSeparator, null, peerHolder.contact_cardView, peerHolder.callTypeIcon, peerHolder.contactExtension);

            String missedCallFullName = message.fromName;
            // fromNumber must be non-null here. The first word of the caller name is used, so
            // "Jane Doe" shows as "Jane".
            if(message.fromNumber.equals("anonymous")) {
                text = getString("timeline_desc_they_called") + ", " + computeHourString(message.getTimestampMSec());
                peerHolder.messageDetails.setText(text);
            } else if(missedCallFullName != null && !missedCallFullName.isEmpty()) {
                text = missedCallFullName.split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(message.getTimestampMSec());
                peerHolder.messageDetails.setText(text);
            } else if(message.conversationID != null) {
                // newfunction is true, so the name is always looked up from the conversation ID
                // rather than taken from fullName.
                text = computeStringUserName(message.conversationID, null, null, null, true).split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(message.getTimestampMSec());
                peerHolder.messageDetails.setText(text);
            }
        } else {
            ViewHolderCallMe meHolder = (ViewHolderCallMe) holder;

            switch (message.callLogType) {
                case "outgoing_connected":
                    if(message.durationSec > 0) {
                        int min = message.durationSec / 60;
                        int secs = message.durationSec % 60;
                        if (min > 0) text = min + "m" + secs + "s";
                        else text = secs + "s";
                    }
                    break;
                case "incoming_missed": text = getString("incomplete_call"); break;
                case "incoming_connected":
                    if(message.durationSec > 0) {
                        int min = message.durationSec / 60;
                        int secs = message.durationSec % 60;
                        if (min > 0) text = min + "m" + secs + "s";
                        else text = secs + "s";
                    }
                    break;
                case "outgoing_notconnected": text = getString("timeline_calls_outgoing_notconnected"); break;
                case "incoming_declined": text = getString("timeline_calls_incoming_declined"); break;
            }

            meHolder.lengthText.setText(text);
            if(message.callLogType.equalsIgnoreCase("incoming_connected")){
                meHolder.callTypeIcon.setImageResource(getID("drawable", "ico_inc_call_blue"));
            } else if(message.callLogType.equalsIgnoreCase("outgoing_connected")) {
                meHolder.callTypeIcon.setImageResource(getID("drawable", "ico_out_call_blue"));
            } else if(message.callLogType.equalsIgnoreCase("incoming_missed")) {
                meHolder.callTypeIcon.setImageResource(getID("drawable", "ico_miss_call_red"));
            } else if(message.callLogType.equalsIgnoreCase("outgoing_notconnected")) {
                meHolder.callTypeIcon.setImageResource(getID("drawable","ico_out_call_red_nc"));
            } else if(message.callLogType.equalsIgnoreCase("incoming_declined")) {
                meHolder.callTypeIcon.setImageResource(getID("drawable", "ico_miss_call_red"));
            }

            text = getString("timeline_desc_you_called") + ", " + computeHourString(message.getTimestampMSec());
            meHolder.messageDetails.setText(text);

            // Own rows pass no card, icon or extension view, so the separator logic can never hide
            // parts of them.
            manageDateSeparator(message, position, meHolder.dateSeparator, null, null, null, null);

            if(meHolder.callTypeIcon != null) meHolder.callTypeIcon.refreshDrawableState();

        }
    }

    public void openIntentFAX(Context context, String filename, String subdir) {
        Uri uri;
        Intent intent;

        try {
            File path = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + subdir);
            File filename_ = new File(path + File.separator + filename);
            // The authority is the package name plus ".fileprovider". It has to match a
            // FileProvider declared for the app, and the file has to lie under one of that
            // provider's paths, otherwise getUriForFile throws and the catch below only logs it.
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", filename_);
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The type is chosen by ".pdf" appearing anywhere in the lower-cased URI; every other
            // file is opened as TIFF.
            if (uri.toString().toLowerCase().contains(".pdf"))
                intent.setDataAndType(uri, "application/pdf");
            else intent.setDataAndType(uri, "image/tiff"); //or other type of your choice

            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Each app that can handle the intent gets read and write access to the content URI
            // before the activity starts.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            context.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public Bitmap decodeToBitmap(byte[] decodedByte) {
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    public String getString(String id) {
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(id, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        // Resources are looked up by name at runtime, so a missing name yields the literal "Not
        // found" instead of throwing.
        if (resId == 0) return "Not found";
        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
    }

    public static int getID(String resourceLocation, String identifier) {
        // getIdentifier returns 0 when no resource has this name.
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(identifier, resourceLocation, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    private String computeStringUserName(String user, String fullName, String extensionName, String channelInfo, boolean newfunction) {
        String number;

        // "anonymous" returns before any number parsing or contact lookup.
        if(user.equals("anonymous")) {
            return getString("unknown_caller");
        }

        // CENTREX numbers have the form COMPANY_NUMBER,USER_NUMBER: keep the user part
        if(user.contains(",") && RESTFulHelper.getInstance().isCentrexLogin() && user.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
            // "company,user" keeps the user part, so "1234,56" gives "56". This number is only
            // used for the -1/-2 check below.
            String[] usersArr = user.split(",");
            if (usersArr.length > 1) {
                number = usersArr[1];
            } else {
                number = usersArr[0];
            }
        } else number = PhoneNumberUtils.formatNumber(user);

        // lookup display name
        String number2 = PhoneHelper.getInstance().getCleanNumber(user);

        if (number2.equals("")) number2 = user;
        if (fullName == null || newfunction) {
            if(user.equalsIgnoreCase("-1") || user.equalsIgnoreCase("-2")) {
                fullName = getString("unknown");
            } else {
                // Fallback order: contact display name, then the formatted number, then the raw
                // user string.
                String tmp = PhoneHelper.getInstance().lookUpDisplayNameByNumber(number2);
                if (tmp == null) {
                    tmp = PhoneHelper.getInstance().formatPhoneNumber(user);
                    if (tmp.equals("")) {
                        if(user.equals("anonymous")) user = getString("anonymous_chat");
                    }
                    else if (user.equals("anonymous")) user = getString("anonymous_chat");
                    else user = tmp;
                } else user = tmp;
                fullName = user;
            }
        }

        // Accounts -1 and -2 always yield "unknown", whatever name was found above.
        if(number.equalsIgnoreCase("-1") || number.equalsIgnoreCase("-2"))
            return getString("unknown");

        return fullName;
    }

    private void manageDateSeparator(ChatMessage message, int position, TextView dateSeparator, TextView lastText, CardView cardview, ImageView image, TextView contact_extension) {
        try {
            if(lastText != null) {
                if(message.isChannel) {
                    lastText.setVisibility(View.VISIBLE);
                }
            }
            // mRowStates caches one decision per position: 1 shows the separator, 2 hides it, any
            // other value means it is not decided yet. The array must hold at least as many
            // entries as the adapter has items. An index past its end throws and is swallowed by
            // the catch below, which leaves the row's views as they were.
            int currentState = mRowStates[position];
            boolean decision = false;
            switch (currentState) {
                case 1:
                    decision = true;
                    break;
                case 2:
                    decision = false;
                    break;
                default:
                    // state not cached yet: show the separator after a 10 minute gap or a day change
                    if(position == 0) decision = true;
                    else {
                        final long previousTimestamp = getItem(position-1).getTimestampMSec();
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(previousTimestamp);
                        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
                        int year = cal.get(Calendar.YEAR);

                        final long now = getItem(position).getTimestampMSec();
                        cal = Calendar.getInstance();
                        cal.setTimeInMillis(now);
                        int today = cal.get(Calendar.DAY_OF_YEAR);
                        int thisYear = cal.get(Calendar.YEAR);

                        // 10 * 60 * 1000 = 600,000 ms, so a 10 minute gap is enough on its own.
                        // The day check compares DAY_OF_YEAR and YEAR together, so 31 Dec followed
                        // by 1 Jan still counts as a change even though the day numbers differ.
                        if ((now - previousTimestamp) > (10 * 60 * 1000) || today != dayOfYear || thisYear != year) {
                            decision = true;
                        }
                    }
                    // The decision is stored so later rebinds of this row reuse it instead of
                    // recomputing from the neighbouring items.
                    mRowStates[position] = decision ? 1:2;
                    break;
            }

            if(decision == true) {
                Long thisTimeStampMS = getItem(position).getTimestampMSec();
                Calendar thisCal = Calendar.getInstance();
                thisCal.setTimeInMillis(thisTimeStampMS);

                // 6 * 24 * 60 * 60 * 1000 = 518,400,000 ms, which still fits in an int. Separators
                // newer than six days show only the weekday; older ones also show the day of the
                // month and the month name.
                long timeDiff = (new Date()).getTime() - 6 * 24 * 60 * 60 * 1000;

                DateFormatSymbols dfs = new DateFormatSymbols();
                // getWeekdays() is indexed 1..7 like Calendar.DAY_OF_WEEK, and getMonths() is
                // 0-based like Calendar.MONTH, so both values index the arrays directly.
                String dayOfTheWeek = dfs.getWeekdays()[thisCal.get(Calendar.DAY_OF_WEEK)];

                if (thisTimeStampMS > timeDiff)
                    dateSeparator.setText(dayOfTheWeek + " " + "\u2022" + " " + DateUtils.formatDateTime(getContext(), message.getTimestampMSec(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME));
                else
                    dateSeparator.setText(dayOfTheWeek + ", " + thisCal.get(Calendar.DAY_OF_MONTH) + " " + dfs.getMonths()[thisCal.get(Calendar.MONTH)] + " " + "\u2022" + " " + DateUtils.formatDateTime(getContext(), message.getTimestampMSec(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME));

                dateSeparator.setVisibility(View.VISIBLE);
            } else {
                ChatMessage currentChatMessage = getItem(position);
                boolean canShow = true;
                if(position != 0) {
                    ChatMessage previousMessage = getItem(position - 1);
                    String currentNumber = currentChatMessage.fromOrig != null ? currentChatMessage.fromOrig : currentChatMessage.fromNumber;
                    String previousNumber = previousMessage.fromOrig != null ? previousMessage.fromOrig : previousMessage.fromNumber;
                    // Numbers shorter than 6 characters get the company prefix, for example "201"
                    // becomes "<company>,201". This lets a short extension match the full
                    // "company,extension" form of the same sender.
                    previousNumber = previousNumber.length() < 6 ? RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + previousNumber : previousNumber;

                    currentNumber = currentNumber.length() < 6 ? RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + currentNumber : currentNumber;
                    // For the same sender as the previous row, the contact card, extension and
                    // lastText are hidden. The only exception is when every earlier message is a
                    // peer channel-info entry.
                    if (previousNumber.equals(currentNumber)) {
                        // keep the header only if every earlier message is a channel info from a peer
                        for(int i = 0; i < position; i++) {
                            if(!(getItem(i).isFromPeer && getItem(i).channelInfo != null)) { canShow = false; break; }
                        }
                    } else canShow = true;
                }
                if(canShow == false) {
                    if(lastText != null) lastText.setVisibility(View.GONE);
                    if(cardview != null) cardview.setVisibility(View.GONE);
                    if(contact_extension != null) contact_extension.setVisibility(View.GONE);
                }

                if(image != null) {
                    image.refreshDrawableState();
                }

                dateSeparator.setVisibility(View.GONE);
            }
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    public String getTextAboutChannelInfo(ChatMessage message) {
        String text = "";

        String _fullName = message.fromName;
        // A message with no fromName is attributed to the user's own display name.
        if(_fullName == null) _fullName = RESTFulHelper.getInstance().getDisplayName();

        String participants = null, realNumber = null, tmp_participants = null;
        // channelInfo is expected as "<command> <numbers>" with numbers joined by "&". For
        // example, "addParticipant 111&222" gives "Alice, 222" when only 111 matches a contact.
        if(message.channelInfo.split("\\s+").length == 2) {
            realNumber = message.channelInfo.split("\\s+")[1];
            String[] numbers = realNumber.split("&");
            for(String number : numbers) {
                if(participants == null) participants = "";
                if(PhoneHelper.getInstance().lookUpDisplayNameByNumber(number) != null)
                    participants += PhoneHelper.getInstance().lookUpDisplayNameByNumber(number) + ", ";
                else
                    participants += number + ", ";
            }

            if(participants == null) participants = message.channelInfo.split("\\s+")[1];
            else participants = participants.substring(0, participants.length() - 2);

            tmp_participants = realNumber;
        }

        // Every result starts with the actor's name. A "newmsg" entry or an unmatched command
        // returns only the name and a space.
        text += _fullName + " ";

        // Only the first matching keyword applies, and contains() is used, so these checks are
        // order-sensitive.
        if(message.channelInfo.contains("removeParticipant")) {
            // When the actor matches either the raw number string or the resolved names, the
            // change is reported as the actor's own leave or join.
            if( (participants != null && _fullName != null && (_fullName.equals(tmp_participants) || participants.equals(_fullName))) )
                text += getString("channelLeaved");
            else
                text += getString("channelRemoved1") + " " + participants + " " + getString("channelRemoved2");
        }
        else if(message.channelInfo.contains("addParticipant")) {
            if( (participants != null && _fullName != null && (_fullName.equals(tmp_participants) || participants.equals(_fullName))) )
                text += getString("channelJoinedFromHimSelf");
            else if(participants != null) {
                if(tmp_participants.contains("&"))
                    text += getString("channelInvitedParticipantsToJoined") + ": " + participants;
                else
                    text += getString("channelInvitedParticipantToJoined") + ": " + participants;
            }
            else if(tmp_participants != null)
                text += getString("channelInvitedParticipantToJoined") + ": " + tmp_participants;
            else
                text += getString("channelInvitedParticipantToJoined") + ": " + _fullName;
        }
        else if(message.channelInfo.contains("newmsg")) {
            // nothing to add for new messages
        }
        else if(message.channelInfo.contains("create")) {
            text += getString("channelCreated");
        }
        else if(message.channelInfo.contains("setName ")) {
            // The limit of 2 keeps everything after the first "setName " as the new name,
            // including further spaces.
            text += getString("channelSetName") + " " + message.channelInfo.split("setName ", 2)[1].trim();
        }
        else if(message.channelInfo.contains("setType ")) {
            text += getString("channelSetPrivacy") + " " + message.channelInfo.split("setType ", 2)[1].trim();
        }
        else if (message.channelInfo.contains("setOnlyCreatorCanAddParticipant")) {
            // Any occurrence of "true" in channelInfo selects the enabled message.
            if (message.channelInfo.contains("true"))
                text += getString("channelSetOnlyCreatorTrue");
            else
                text += getString("channelSetOnlyCreatorFalse");
        }

        return text;
    }
}
