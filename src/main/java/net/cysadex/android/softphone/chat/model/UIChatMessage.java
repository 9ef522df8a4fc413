/*
 * Wraps a ChatMessage for display. The constructor fixes an HTML-ready text and a message type
 * once. The getters expose those values and a short time string. Equality and hashing delegate to
 * the wrapped ChatMessage.
 */
package net.cysadex.android.softphone.chat.model;

import java.text.SimpleDateFormat;
import java.util.Objects;

import net.cysadex.android.softphone.chat.ChatMessage;

/**
 * UIModel addon class to easily draw a chat message
 */

public class UIChatMessage
{

    protected ChatMessage mChatMessage;
    protected EChatMessageType mChatMessageType;
    protected String mFormatedText;
    public UIChatMessage( ChatMessage aChatMessage )
    {
        mChatMessage = aChatMessage;
        String formatedText = aChatMessage.message;

        // Newlines become <br> so the text can be shown as HTML. A null message text stays null.
        if(mChatMessage.message != null && mChatMessage.message.contains("\n"))
        {
            mFormatedText = mChatMessage.message.replace("\n","<br>");
        }else{
            mFormatedText = formatedText;
        }

        // The type is chosen by the first field set, in this order: attached file, audio file,
        // call log type, channel info. With none of them set the message is TEXT.
        if(mChatMessage.attachedFilename != null)
        {
            if (mChatMessage.isFromPeer)
            {
                mFormatedText= "CHAT RECEIVED TODO";
            }
            else
            {
                mFormatedText= "CHAT SENT TODO";
            }
            mChatMessageType = EChatMessageType.FILE;
        } else if (mChatMessage.audioFilename != null) {

            mChatMessageType = EChatMessageType.AUDIO;
        } else if (mChatMessage.callLogType != null) {

            mChatMessageType = EChatMessageType.CALL;
        } else if (mChatMessage.channelInfo != null) {

            mChatMessageType = EChatMessageType.INFO;
        } else {

            mChatMessageType = EChatMessageType.TEXT;
        }
    }

    public ChatMessage getChatMessage()
    {
        return mChatMessage;
    }

    public String getFormatedDate()
    {
        // Gives a 12-hour time without the date, such as 3:07 PM, in the default locale and time
        // zone. A formatter is built per call, so none is shared between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");
        return simpleDateFormat.format(mChatMessage.getTimestampMSec());
    }

    public String getFormatedText()
    {
        return mFormatedText;
    }

    public EChatMessageType getChatMessageType()
    {
        return mChatMessageType;
    }

    @Override
    public boolean equals(Object uiChatMessage)
    {
        if (uiChatMessage instanceof UIChatMessage) {
            // Two wrappers are equal exactly when their ChatMessages are equal, so list lookups
            // and removals go by the underlying message.
            return this.getChatMessage().equals(((UIChatMessage) uiChatMessage).getChatMessage());
        }

        return super.equals(uiChatMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mChatMessage);
    }
}
