package net.cysadex.android.softphone.chat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import java.text.CharacterIterator;
import java.text.DateFormatSymbols;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {
    private List<ChatMessage> chatMessageList = new ArrayList<>();
    private int[] mRowStates;
    private boolean mIsGetMessageFile = false;
    private AppCompatActivity mContext;
    private PlayerAdapter mCurrentPlayerAdapter = null;
    private ImageView mCurrentPlayButton = null;
    private ImageView mCurrentPauseButton = null;

    public ChatDialogArrayAdapter(AppCompatActivity context) {
        super(context, getID("layout","chat_message_peer"));
        // Changes do not refresh the view by themselves; callers must call notifyDataSetChanged().
        this.setNotifyOnChange(false);
        mContext = context;
    }

    public boolean isGetMessageFile() {
        return mIsGetMessageFile;
    }

    public void setIsGetMessageFile(boolean isGetMessageFile) {
        mIsGetMessageFile = isGetMessageFile;
    }

    public PlayerAdapter getCurrentPlayerAdapter() {
        return mCurrentPlayerAdapter;
    }

    public void pauseCurrentAdapter() {
        mCurrentPlayButton.setVisibility(View.VISIBLE);
        mCurrentPauseButton.setVisibility(View.INVISIBLE);
        mCurrentPlayerAdapter.pause();
    }

    @Override
    public void addAll(ChatMessage... messages) {
        chatMessageList.addAll(Arrays.asList(messages));
        super.addAll(messages);
    }

    /**
     * Merges the given messages into the current list. Returns false if the list was empty
     * or a message had to be appended at the end.
     */
    public boolean computeList(ArrayList<ChatMessage> chatMessagesList) {
        boolean result = false;
        // When the list is empty, only the local list is filled. getCount() still reports these
        // messages.
        if (chatMessageList.size() == 0) {
            chatMessageList.addAll(chatMessagesList);
        } else {
            result = true;
            for (int i=0; i < chatMessagesList.size(); i++) {
                ChatMessage object = chatMessagesList.get(i);
                if (chatMessageList.size() > i) {
                    if (!object.equals(chatMessageList.get(i))) {
                        // Inserting keeps the incoming order at position i. Appending at the end
                        // makes the method return false.
                        if (i != getCount()) {
                            insert(object, i);
                            chatMessageList.add(i, object);
                        } else {
                            add(object);
                            result = false;
                        }
                    }
                } else {
                    if (i != getCount()) {
                        insert(object, i);
                        chatMessageList.add(i, object);
                    } else {
                        add(object);
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void add(ChatMessage object) {
        chatMessageList.add(object);
        super.add(object);
    }

    @Override
    public void clear() {
        chatMessageList.clear();
        mRowStates = null;
        super.clear();
    }

    @Override
    public int getCount() {
        // Count and items come from chatMessageList, not the superclass storage, so every change
        // must update both lists.
        return this.chatMessageList.size();
    }

    @Override
    public ChatMessage getItem(int index) {
        return this.chatMessageList.get(index);
    }

    private String computeDateString(long timestamp) {
        String dateString;
        Date now = new Date();
        // A timestamp in the future also has a difference below a minute, so it shows as "now".
        if (now.getTime() - timestamp < 60000) {
            dateString = getString("now");
        } else if (now.getTime() - timestamp < 60 * 60 * 1000) {
            dateString = DateUtils.getRelativeTimeSpanString(timestamp, now.getTime(), 60000, DateUtils.FORMAT_ABBREV_ALL).toString();
        } else {
            Calendar messageCalendar = Calendar.getInstance();
            messageCalendar.setTimeInMillis(timestamp);
            DateFormatSymbols dfs = new DateFormatSymbols();

            // DAY_OF_WEEK starts at 1, which matches getWeekdays(). MONTH starts at 0, which
            // matches getMonths().
            dateString = dfs.getWeekdays()[messageCalendar.get(Calendar.DAY_OF_WEEK)] + ", " +
                    messageCalendar.get(Calendar.DAY_OF_MONTH) + " " +
                    dfs.getMonths()[messageCalendar.get(Calendar.MONTH)] + " \u2022 " + // Dot Character
                    messageCalendar.get(Calendar.HOUR) + ":" + String.format("%02d", messageCalendar.get(Calendar.MINUTE)) + " " +
                    dfs.getAmPmStrings()[messageCalendar.get(Calendar.AM_PM)];
        }
        return dateString;
    }

    private String computeHourString(long timestamp) {
        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTimeInMillis(timestamp);
        long currentTimestamp = System.currentTimeMillis();
        DateFormatSymbols dfs = new DateFormatSymbols();
        return DateUtils.formatDateTime(getContext(), timestamp, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        // Starts at 'k' because the final division by 1000.0 brings the value into the current
        // unit.
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // The cutoff is 999,950 rather than 1,000,000 so a value that would round up to "1000.0"
        // moves to the next unit. For example, 1,500,000 divides once to 1500 and prints "1.5 MB".
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }
}
