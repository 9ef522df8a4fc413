/*
 * Holds one timeline row: conversation identity, the time and sender of the last event, up to
 * three icon numbers, the entry kind, star and mute flags, the unread count and the kind of the
 * last payload. Conversation rows can be filled through the full constructor. The activity builds
 * rating and onboarding cards with the empty constructor, setting only the timestamp and entry
 * type. Instances are Serializable, so every field must stay serializable. The data type never
 * reads back as null, because it starts as UNKNOWN and its getter maps null to UNKNOWN.
 */
package net.cysadex.android.softphone;

import java.io.Serializable;

public class TimeLineEntity implements Serializable {

    /**
     * RATING and ONBOARDING mark the synthetic cards that TimeLineActivity inserts. The other
     * values come from conversation data.
     */
    public enum EEntityType {
        PRIVATE,
        PUBLIC,
        DIRECT,
        RATING,
        OPN,
        ONBOARDING
    }

    public enum EDataType {
        AUDIO,
        AUDIO_TEXT,
        IMAGE,
        TEXT,
        FILE,
        VOICEMAIL,
        VOICEMAIL_TEXT,
        FAX,
        UNKNOWN,
        CALL,
        CHANNEL_INFO,
        CONVERSATION_INFO,
        DELETED
    }

	// -- variables
    private String mConversationID;
    private String mConversationName;
    private String mConversationNumber;
    /**
     * Milliseconds since the epoch, as written by the activity, and the only key the timeline
     * sorts on, newest first. Cards built with the empty constructor keep 0 unless set.
     */
    private long mLastEventTimeStamp;
    private String mLastEventOwnerName;
    private String mLastEventOwnerNumber;
    private String mFirstIconeNumber;
    private String mSecondIconeNumber;
    private String mThirdIconeNumber;
    private EEntityType mEEntityType;
    private boolean mStarred;
    private boolean mMuted;
    private int mUnreadCount;
    /**
     * Starts as UNKNOWN so that entries built with the empty constructor still report a data type.
     */
    private EDataType mEDataType = EDataType.UNKNOWN;
    private String mDataDesc;

    // -- constructor
    public TimeLineEntity() {

    }

    /**
     * The parameter order differs from the field order: the three icon numbers come before the
     * last event owner's name and number, so callers must follow this signature. A null data type
     * is accepted and read back as UNKNOWN.
     */
    public TimeLineEntity(String zConversationID, String zConversationName, String zConversationNumber,
     long zLastEventTimeStamp, String zFirstIconeNumber, String zSecondIconeNumber, String zThirdeIconeNumber, String zLastEventOwnerName,
      String zLastEventOwnerNumber, EEntityType zEEntityType, boolean zStarred, boolean zMuted, int zUnreadCount, EDataType zEDataType, String zDataDesc) {
        this.mConversationID = zConversationID;
        this.mConversationName = zConversationName;
        this.mConversationNumber = zConversationNumber;
        this.mLastEventTimeStamp = zLastEventTimeStamp;
        this.mLastEventOwnerName = zLastEventOwnerName;
        this.mLastEventOwnerNumber = zLastEventOwnerNumber;
        this.mFirstIconeNumber = zFirstIconeNumber;
        this.mSecondIconeNumber = zSecondIconeNumber;
        this.mThirdIconeNumber = zThirdeIconeNumber;
        this.mEEntityType = zEEntityType;
        this.mStarred = zStarred;
        this.mMuted = zMuted;
        this.mUnreadCount = zUnreadCount;
        this.mEDataType = zEDataType;
        this.mDataDesc = zDataDesc;
    }

    // -- getter setter

    public String getConversationID() {
        return mConversationID;
    }

    public void setConversationID(String mConversationID) {
        this.mConversationID = mConversationID;
    }

    public String getConversationName() {
        return mConversationName;
    }

    public void setConversationName(String mConversationName) {
        this.mConversationName = mConversationName;
    }

    public String getConversationNumber() {
        return mConversationNumber;
    }

    public void setConversationNumber(String mConversationNumber) {
        this.mConversationNumber = mConversationNumber;
    }

    public long getLastEventTimeStamp() {
        return mLastEventTimeStamp;
    }

    public void setLastEventTimeStamp(long mLastEventTimeStamp) {
        this.mLastEventTimeStamp = mLastEventTimeStamp;
    }

    public String getLastEventOwnerName() {
        return mLastEventOwnerName;
    }

    public void setLastEventOwnerName(String mLastEventOwnerName) {
        this.mLastEventOwnerName = mLastEventOwnerName;
    }

    public String getLastEventOwnerNumber() {
        return mLastEventOwnerNumber;
    }

    public void setLastEventOwnerNumber(String mLastEventOwnerNumber) {
        this.mLastEventOwnerNumber = mLastEventOwnerNumber;
    }

    public String getSecondIconeNumber() {
        return mSecondIconeNumber;
    }

    public void setSecondIconeNumber(String mSecondIconeNumber) {
        this.mSecondIconeNumber = mSecondIconeNumber;
    }

    public String getThirdIconeNumber() {
        return mThirdIconeNumber;
    }

    public void setThirdIconeNumber(String mThirdIconeNumber) {
        this.mThirdIconeNumber = mThirdIconeNumber;
    }

    public String getFirstIconeNumber() {
        return mFirstIconeNumber;
    }

    public void setFirstIconeNumber(String mFirstIconeNumber) {
        this.mFirstIconeNumber = mFirstIconeNumber;
    }

    public EEntityType getEEntityType() {
        return mEEntityType;
    }

    public void setEEntityType(EEntityType mEEntityType) {
        this.mEEntityType = mEEntityType;
    }

    public boolean isStarred() {
        return mStarred;
    }

    public void setStarred(boolean mStarred) {
        this.mStarred = mStarred;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setMuted(boolean mMuted) {
        this.mMuted = mMuted;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int mUnreadCount) {
        this.mUnreadCount = mUnreadCount;
    }

    public EDataType getEDataType() {
        // The full constructor or the setter can store null, so this keeps callers from ever
        // receiving null.
        if (mEDataType == null) {
            return EDataType.UNKNOWN;
        }
        return mEDataType;
    }

    public void setEDataType(EDataType mEDataType) {
        this.mEDataType = mEDataType;
    }

    public String getDataDesc() {
        return mDataDesc;
    }

    public void setDataDesc(String mDataDesc) {
        this.mDataDesc = mDataDesc;
    }
}
