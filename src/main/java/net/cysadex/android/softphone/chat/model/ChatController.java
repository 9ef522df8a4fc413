package net.cysadex.android.softphone.chat.model;

import net.cysadex.android.helpers.ChatModelHelper;

/**
 * Holds the chat model helper and the current conversation. This constructor leaves the current
 * conversation null.
 */
public class ChatController
{
    /**A reference to the helper class, which will encapsulate the logic of the CHAT framework.*/
    protected ChatModelHelper mChatModel;
    /**The conversation currently handled by this controller.*/
    protected AUIConversation mCurrentUIChat;

    public ChatController( ChatModelHelper aChatModel )
    {
        mChatModel = aChatModel;
    }
}
