/*
 * Holds one chat entry as mostly public fields that callers fill in after construction. The first
 * constructor sets an id and conversation; the second sets a call-log type. Both start the entry
 * as a non-channel TEXT message with empty attachment lists, and both normalise the timestamp to
 * milliseconds. Equality between messages depends only on id.
 */
package net.cysadex.android.softphone.chat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.PushAppHelper;

public class ChatMessage implements Serializable {

    public int id;
    public String conversationID;
    public ChatMessageType _type;
    public boolean isChannel;
    public String channelName;
    public String channelInfo;
    public String message;
    public String audioFilename;
    public List<String> attachedFilenameList;
    public List<Integer> attachedFileSizeList;
    public String attachedFilename;
    public String callLogType;
    public int durationSec = 0; // sec.
    public String fromName = null;
    public String fromNumber = null;
    public boolean isFromPeer = true;
    public boolean isV2T = false;
    public boolean isFromVoicemail = false;
    public String fax;
    public int nbrPages = 0;
    public String senderror = null;
    private boolean failedToSent = false;
    private Long timestampMsec;
    public String msgfile = null;
    public boolean isDeleted = false;
    public Long deletedTimeStamp = Long.valueOf(0);

    public String fromOrig = null;
    public String toOrig = null;
    public String baseFilesname;
    public boolean isOld = false;

    public boolean isGetFile = false;

    public ChatMessage(int id, String conv_id, Long timestamp, String baseFilesname) {
        this.attachedFilenameList = new ArrayList<String>();
        this.attachedFileSizeList = new ArrayList<Integer>();
        callLogType = null;

        this._type = ChatMessageType.TEXT;
        this.isChannel = false;

        // Timestamps given in seconds are converted to milliseconds
        long tomorrowMSec = (System.currentTimeMillis() + 86400000L) / 1000L;
        if (timestamp < tomorrowMSec) {
            this.timestampMsec = timestamp * 1000L;
        } else {
            this.timestampMsec = timestamp;
        }

        this.id = id;
        this.conversationID = conv_id;
        this.baseFilesname = baseFilesname;
    }

    /**
     * A non-null calltype makes getTimestampMSec return the stored time unchanged; id keeps its
     * default of 0.
     */
    public ChatMessage(Long time_msec, String calltype) {
        this.attachedFilenameList = new ArrayList<String>();
        this.attachedFileSizeList = new ArrayList<Integer>();
        this._type = ChatMessageType.TEXT;
        this.isChannel = false;
        // Timestamps given in seconds are converted to milliseconds
        long tomorrowMSec = (System.currentTimeMillis() + 86400000L) / 1000L;
        if (time_msec < tomorrowMSec) {
            this.timestampMsec = time_msec * 1000L;
        } else {
            this.timestampMsec = time_msec;
        }
        this.callLogType = calltype;
    }

    public boolean isFailedToSent() {
        return failedToSent;
    }


    public void setFailedToSent(boolean failedToSent) {
        this.failedToSent = failedToSent;
    }

    public long getTimestampMSec() {

        // Call-log entries return the stored milliseconds; every other entry is passed through
        // PushAppHelper's conversion.
        if (this.callLogType != null) {
            return this.timestampMsec;
        } else {
            return PushAppHelper.getInstance().getServerEpochTimeUTCFromLocaleTimeMsec(this.timestampMsec);
        }
    }

    @Override
    public String toString() {
        String message = this.message;
        if (this.message == null) {
            message = "null";
        }

        // Example: id 5, a null message, duration 0 and no audio file give "[5] <ms> null
        // [0]null", with no space before the audio file name.
        return "[" + this.id + "] " + this.timestampMsec + " " + message + " [" + this.durationSec + "]" + this.audioFilename;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChatMessage) {
            ChatMessage other = (ChatMessage) o;
            // Messages with the same id are equal whatever their other fields; any other object is
            // compared by identity through Object.equals.
            return this.id == other.id;
        } else {
            return super.equals(o);
        }
    }
}
