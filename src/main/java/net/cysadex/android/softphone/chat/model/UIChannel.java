/*
 * Channel conversation whose metadata is parsed from a newline-separated key=value text fetched by
 * channel ID through ChannelHelper. Each lazy getter calls loadChannelProperties while its field
 * is still unset. One load fills every field it finds, including the conversation name, so later
 * getters usually return cached values. Setters let callers overwrite the creator, the invite rule
 * and the privacy without reloading. getChannelPrivacy never loads by itself. The channel's chat
 * number is its ID.
 */
package net.cysadex.android.softphone.chat.model;

import java.util.ArrayList;

import net.cysadex.android.helpers.ChannelHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.RESTFulHelper;

/**
 * A channel conversation. Its properties (participants, creator, name, creation date,
 * privacy, ...) are loaded lazily from the channel properties string.
 */
public class UIChannel extends AUIConversation
{
    private static final String channelDirectory = "channel";

    protected ArrayList<UIChatContact> mUiChatContactList;
    protected String mCreatorID;
    protected String mNameBy;
    protected long mCreationTimeStamp;
    protected Boolean mOnlyCreatorCanInvite;
    protected EChannelPrivacy mChannelPrivacy;
    private String mLastEventOwnerNumber;
    private String mSecondLastEventOwnerNumber;
    private String mThirdLastEventOwnerNumber;

    protected String mLastChatMessage;

    public UIChannel( String aConversationName, String aConversationID, boolean aMuted, boolean aStarred )
    {
        super( aConversationName, aConversationID, aMuted, aStarred );
    }

	@Override
    public String getConversationName()
    {
        return mConversationName;
    }

    public void loadChannelProperties()
    {
        try
        {
            // Any exception from here on is caught below, such as a null properties string, a
            // non-numeric date or an unknown privacy name. Lines parsed before the failure keep
            // their values, and the remaining lines are skipped.
            String channelPropertiesString =  ChannelHelper.getInstance().getChannelProperties(mConversationID);

            //One key=value property per line
            for (String line : channelPropertiesString.split("\n"))
            {
                // A line is used only if splitting on = gives exactly two parts. So an empty value
                // like name= (one part) is ignored, and so is a value that itself contains =.
                if( line.startsWith( IChannelConstants.CHANNEL_PROPERTY_PARTICIPANTS ) && line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR ).length == 2 )
                {
                    // Reusing and clearing the list means a reload replaces the participants
                    // rather than appending duplicates.
                    if( mUiChatContactList == null )
                    {
                        mUiChatContactList = new ArrayList<UIChatContact>();
                    } else {
                        mUiChatContactList.clear();
                    }
                    String contacts[] = line.split(IChannelConstants.CHANNEL_PROPERTY_SEPARATOR)[1].split("&");
                    for( String contact : contacts ) {
                        String cleanNumber = PhoneHelper.getInstance().getCleanNumber( contact );
                        // Cleaned numbers shorter than six characters get the company number and a
                        // comma in front. For example, 1234 becomes <company>,1234.
                        if( cleanNumber.length() < 6 )
                            cleanNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + cleanNumber;
                        UIChatContact uiChatContact = new UIChatContact( null, cleanNumber );
                        mUiChatContactList.add(uiChatContact);
                    }
                } else if( line.startsWith( IChannelConstants.CHANNEL_PROPERTY_CREATOR ) && line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR ).length == 2 )
                {
                    mCreatorID = line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR )[1];
                } else if( line.startsWith( IChannelConstants.CHANNEL_PROPERTY_NAMEBY ) && line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR ).length == 2 )
                {
                    mNameBy = line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR )[1];
                } else if( line.startsWith( IChannelConstants.CHANNEL_PROPERTY_NAME ) && line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR ).length == 2 )
                {
                    // Reached only for lines not already taken by the nameby branch above, which
                    // also starts with name. That earlier branch keeps nameby lines from
                    // overwriting the conversation name.
                    mConversationName = line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR )[1];
                } else if( line.startsWith( IChannelConstants.CHANNEL_PROPERTY_DATE ) && line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR ).length == 2 )
                {
                    // A missing or zero date leaves this at 0, which getCreationTimeStamp treats
                    // as not loaded.
                    mCreationTimeStamp = Long.parseLong( line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR )[1] );
                } else if( line.startsWith( IChannelConstants.CHANNEL_PROPERTY_ONLY_CREATOR_CAN_ADD ) && line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR ).length == 2 )
                {
                    mOnlyCreatorCanInvite = Boolean.parseBoolean( line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR )[1] );
                } else if( line.startsWith( IChannelConstants.CHANNEL_PROPERTY_PRIVACY_TYPE ) && line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR ).length == 2 )
                {
                    // valueOf needs the exact constant name, PUBLIC or PRIVATE. Anything else
                    // throws and ends parsing of the remaining lines.
                    mChannelPrivacy = EChannelPrivacy.valueOf( line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR )[1] );
                } else if( line.startsWith( IChannelConstants.CHANNEL_PROPERTY_LAST_CHAT_MESSAGE ) && line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR ).length == 2 )
                {
                    mLastChatMessage = line.split( IChannelConstants.CHANNEL_PROPERTY_SEPARATOR )[1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getChatNumber()
    {
        return mConversationID;
    }

    public ArrayList<UIChatContact> getUiChatContactList()
    {
        // When the properties text has no usable line for a field, that field stays unset. Every
        // call to its getter then repeats the whole load; the same holds for the getters below.
        if (mUiChatContactList == null)
        {
            loadChannelProperties();
        }

        return mUiChatContactList;
    }

    public String getCreatorID()
    {
        if ( mCreatorID == null )
        {
            loadChannelProperties();
        }

        return mCreatorID;
    }

    public String getNameBy()
    {
        if ( mNameBy == null )
        {
            loadChannelProperties();
        }

        return mNameBy;
    }

    public long getCreationTimeStamp()
    {
        // Zero doubles as not loaded, so a channel whose date is missing or 0 reloads on each
        // call.
        if ( mCreationTimeStamp == 0 )
        {
            loadChannelProperties();
        }

        return mCreationTimeStamp;
    }

    public boolean isOnlyCreatorCanInvite()
    {
        if ( mOnlyCreatorCanInvite == null )
        {
            loadChannelProperties();
        }

        // A value still null after a load, because no such line exists, reads as false.
        // parseBoolean already maps any value other than true (ignoring case) to false.
        return Boolean.TRUE.equals( mOnlyCreatorCanInvite );
    }

    public EChannelPrivacy getChannelPrivacy()
    {
        // Unlike the other getters this does not load. It stays null until loadChannelProperties
        // or setChannelPrivacy has run.
        return mChannelPrivacy;
    }

    public void setCreatorID(String aCreatorID)
    {
        mCreatorID = aCreatorID;
    }

    public void setOnlyCreatorCanInvite(boolean aOnlyCreatorCanInvite)
    {
        mOnlyCreatorCanInvite = aOnlyCreatorCanInvite;
    }

    public void setChannelPrivacy(EChannelPrivacy aChannelPrivacy)
    {
        mChannelPrivacy = aChannelPrivacy;
    }

    @Override
    public boolean isChannel()
    {
        return true;
    }
}
