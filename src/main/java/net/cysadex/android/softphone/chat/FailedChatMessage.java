/*
 * Bundles a ChatMessage with its conversation id, a base file name and id marked for deletion,
 * and, depending on the kind, the sent text or a recording's base file name and length. The kind
 * is set by whichever constructor is used and cannot be changed afterwards. Because the class is
 * Serializable, it can travel inside an Intent or Bundle along with its ChatMessage.
 */
package net.cysadex.android.softphone.chat;

import java.io.Serializable;

public class FailedChatMessage implements Serializable {

    /**
     * The kind tag is set once by the constructor and exposed through getChatMessageType; it has
     * no setter.
     */
    public enum EChatMessageType {
        TEXT,
        AUDIO,
        FILE
    }
    protected EChatMessageType mChatMessageType;
    protected String mRecorderBaseFileName;
    protected long mRecorderDurationSec;
    protected ChatMessage mChatMessage;
    protected String mTextSent;
    protected String mConversationID;
    protected String mBaseFileNameToDelete;
    protected int mIDToDelete;

    /*
     * Text constructor
     */
    public FailedChatMessage(String textSent, String conversationID, String baseFileNameToDelete, int idToDelete, ChatMessage chatMessage) {
        mTextSent = textSent;
        mConversationID = conversationID;
        mBaseFileNameToDelete = baseFileNameToDelete;
        mIDToDelete = idToDelete;
        mChatMessage = chatMessage;
        mChatMessageType = EChatMessageType.TEXT;
    }

    /*
     * File constructor
     */
    public FailedChatMessage( String conversationID, String baseFileNameToDelete, int idToDelete, ChatMessage chatMessage) {
        mTextSent = mTextSent;
        mConversationID = conversationID;
        mBaseFileNameToDelete = baseFileNameToDelete;
        mIDToDelete = idToDelete;
        mChatMessage = chatMessage;
        mChatMessageType = EChatMessageType.FILE;
    }

    /*
     * Audio constructor
     */
    public FailedChatMessage(String recorderBaseFileName, long recorderDurationSec, String conversationID, String baseFileNameToDelete, int idToDelete, ChatMessage chatMessage) {
        mRecorderBaseFileName = recorderBaseFileName;
        mRecorderDurationSec = recorderDurationSec;
        mConversationID = conversationID;
        mBaseFileNameToDelete = baseFileNameToDelete;
        mIDToDelete = idToDelete;
        mChatMessage = chatMessage;
        mChatMessageType = EChatMessageType.AUDIO;
    }

    public EChatMessageType getChatMessageType() {
        return mChatMessageType;
    }

    /**
     * The recorder values have getters but no setters, so they are fixed at construction.
     */
    public String getRecorderBaseFileName() {
        return mRecorderBaseFileName;
    }

    public long getRecorderDurationSec() {
        return mRecorderDurationSec;
    }

    public int getIDToDelete() {
        return mIDToDelete;
    }
    public void setIDToDelete(int IDToDelete) {
        mIDToDelete = IDToDelete;
    }

    public ChatMessage getChatMessage() {
        return mChatMessage;
    }
    public void setChatMessage(ChatMessage chatMessage) {
        mChatMessage = chatMessage;
    }

    public String getTextSent() {
        return mTextSent;
    }

    public void setTextSent(String textSent) {
        mTextSent = textSent;
    }

    public String getConversationID() {
        return mConversationID;
    }

    public void setConversationID(String conversationID) {
        mConversationID = conversationID;
    }

    public String getBaseFileNameToDelete() {
        return mBaseFileNameToDelete;
    }

    public void setBaseFileNameToDelete(String baseFileNameToDelete) {
        mBaseFileNameToDelete = baseFileNameToDelete;
    }
}
