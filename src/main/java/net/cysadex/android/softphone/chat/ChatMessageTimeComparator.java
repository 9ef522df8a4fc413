/*
 * Orders ChatMessages newest first by getTimestampMSec, comparing the long difference by its sign
 * instead of casting it to int.
 */
package net.cysadex.android.softphone.chat;

import java.util.Comparator;

public class ChatMessageTimeComparator implements Comparator<ChatMessage> {

    public int compare(ChatMessage o1, ChatMessage o2) throws ClassCastException {

        long temp = o2.getTimestampMSec() - o1.getTimestampMSec();

        if (temp < 0)
            return -1;
        else if (temp > 0)
            return 1;
        else
            return 0;
    }
}
