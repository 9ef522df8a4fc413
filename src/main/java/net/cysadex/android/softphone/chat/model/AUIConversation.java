/*
 * Base UI model shared by direct chats, groups and channels. It holds a conversation's ID, its
 * display name, the mute, star, online and loaded flags, an unread counter and the list of UI
 * messages. The constructor derives a per-conversation storage folder from the ID. Three setters
 * keep the newest downloaded message, the newest uploaded message and the oldest message by
 * comparing timestamps. Subclasses supply getChatNumber and override the is-type checks, which all
 * answer false here.
 */
package net.cysadex.android.softphone.chat.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.cysadex.android.helpers.LifeCycleHelper;

abstract public class AUIConversation
{
    private static final String CONVERSATIONS_FOLDER = "conversations";

    protected String mConversationName, mConversationID;
    protected int mNewMessagesCount;
    //The messages of this conversation in the UI model, accessed by multiple threads
    protected volatile List<UIChatMessage> mUIChatMessages;
    protected boolean mOnline;
    protected boolean mLoaded;
    protected Boolean mMuted = false, mStarred = false;
    protected UIChatMessage mLastDownloadedMessage;
    protected UIChatMessage mLastUploadedMessage;
    protected UIChatMessage mOldestMessage;

    /**
     * Absolute path ending in a separator, built once in the constructor from the ID as it was
     * then; setChatID does not change it.
     */
    protected String mFolder;

    public AUIConversation(String aConversationName, String aConversationID, boolean aMuted, boolean aStarred )
    {
        mConversationID = aConversationID;
        // A null name falls back to the ID, so a conversation built without a name shows its ID.
        if( aConversationName != null )
        {
            mConversationName = aConversationName;
        }
        else
        {
            mConversationName = aConversationID;
        }
        mMuted = aMuted;
        mStarred = aStarred;
        mUIChatMessages = new ArrayList<UIChatMessage>();
        mOnline = false;
        // LifeCycleHelper must already hold an app context when any conversation is constructed.
        // For example, ID abc gives <filesDir>/conversations/abc/.
        mFolder = LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + CONVERSATIONS_FOLDER + File.separator + mConversationID + File.separator;
    }

    abstract public String getChatNumber();

    public boolean isMuted() {
        return mMuted;
    }

    public void setMuted(boolean aMuted) {
        this.mMuted = aMuted;
    }

    public boolean isStarred() {
        return mStarred;
    }

    public void setStarred(boolean aStarred)
    {
        mStarred = aStarred;
    }

    public String getConversationName()
    {
        return mConversationName;
    }

    public void setConversationName( String aConversationName )
    {
        mConversationName = aConversationName;
    }

    public String getConversationID()
    {
        return mConversationID;
    }

    public void setChatID( String aConversationID )
    {
        mConversationID = aConversationID;
    }

    public List<UIChatMessage> getUIChatMessages()
    {
        return mUIChatMessages;
    }

    public List<UIChatMessage> getSortedUIChatMessages()
    {
        // Sorts the shared list in place, oldest timestamp first, so later getUIChatMessages calls
        // see the same order. The sort is stable, so messages with equal timestamps keep their
        // relative order.
        Collections.sort(mUIChatMessages, new Comparator<UIChatMessage>() {
            @Override
            public int compare(final UIChatMessage e1, final UIChatMessage e2) {
                return new Long(e1.getChatMessage().getTimestampMSec()).compareTo(new Long(e2.getChatMessage().getTimestampMSec()));
            }
        });
        return mUIChatMessages;
    }

    public void setUIChatMessages(List<UIChatMessage> mUIChatMessages)
    {
        this.mUIChatMessages = mUIChatMessages;
    }

    public boolean isChatGroup()
    {
        return false;
    }

    public boolean isChatDirect()
    {
        return false;
    }

    public boolean isChannel()
    {
        return false;
    }

    public void addNewMessage()
    {
    }

    public void setNewMessagesCount(int aNewMessagesCount)
    {
        mNewMessagesCount = aNewMessagesCount;
    }

    public boolean isOnline()
    {
        return mOnline;
    }

    public void setOnline(boolean aOnline)
    {
        mOnline = aOnline;
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    public void setLoaded(boolean aLoaded)
    {
        mLoaded = aLoaded;
    }

    public int getNewMessagesCount()
    {
        return mNewMessagesCount;
    }

    public String getFolder()
    {
        return mFolder;
    }

    public UIChatMessage getLastDownloadedMessage() {
        return mLastDownloadedMessage;
    }

    public void setLastDownloadedMessage(UIChatMessage aLastDownloadedMessage) {

        // Keeps the newest message seen: a candidate replaces the current one only if its
        // timestamp is equal or later. For example, with the current at 1000 ms a candidate at 900
        // is ignored, while one at 1000 or 1200 replaces it.
        if((mLastDownloadedMessage == null) ||
                (mLastDownloadedMessage.getChatMessage().getTimestampMSec() <= aLastDownloadedMessage.getChatMessage().getTimestampMSec()))
        {
            mLastDownloadedMessage = aLastDownloadedMessage;
        }
    }

    public UIChatMessage getLastUploadedMessage() {
        return mLastUploadedMessage;
    }

    public void setLastUploadedMessage(UIChatMessage aLastUploadedMessage) {

        // Same newest-wins rule as for downloads, applied to sent messages.
        if((mLastUploadedMessage == null) ||
                (mLastUploadedMessage.getChatMessage().getTimestampMSec() <= aLastUploadedMessage.getChatMessage().getTimestampMSec()))
        {
            mLastUploadedMessage = aLastUploadedMessage;
        }
    }

    public UIChatMessage getOldestMessage() {
        return mOldestMessage;
    }

    public void setOldestMessage(UIChatMessage aOldestMessage) {

        // The reversed comparison keeps the earliest message: with the current at 1000 ms, a
        // candidate at 900 or 1000 replaces it and one at 1200 is ignored.
        if((mOldestMessage == null) ||
                (mOldestMessage.getChatMessage().getTimestampMSec() >= aOldestMessage.getChatMessage().getTimestampMSec()))
        {
            mOldestMessage = aOldestMessage;
        }
    }
}
