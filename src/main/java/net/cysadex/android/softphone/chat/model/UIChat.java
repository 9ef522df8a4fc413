package net.cysadex.android.softphone.chat.model;

import net.cysadex.android.helpers.PhoneHelper;

/**
 * A direct chat between 2 participants.
 * The conversation name is the display name found for the chat number, or the raw name otherwise.
 */

public class UIChat extends AUIConversation
{
    protected String mDisplayName;

    public UIChat( String aConversationName, String aConversationID, boolean aMuted, boolean aStarred )
    {
        super( aConversationName, aConversationID, aMuted, aStarred );
    }

    /**
     * Caches the first display name found. A failed lookup is retried on every call, and the raw
     * name is returned meanwhile.
     */
    public String getConversationName()
    {
        if(mDisplayName != null)
        {
            return mDisplayName;
        }

        String displayName = PhoneHelper.getInstance().lookUpDisplayNameByNumber(mConversationName);

        if(displayName != null)
        {
            mDisplayName = displayName;
            return mDisplayName;
        }

        return super.getConversationName(); //get the raw conversation name, probably phone number
    }

    public boolean isChatDirect()
    {
        return true;
    }

    @Override
    public String getChatNumber()
    {
        return mConversationName;
    }
}
