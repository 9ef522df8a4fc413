/*
 * Group chat whose conversation name is an &-separated list of participant numbers.
 * getConversationName turns that list into a comma-separated title of display names, leaving out
 * empty entries and the user's own number. getChatNumber rebuilds a canonical &-joined number from
 * the same list.
 */
package net.cysadex.android.softphone.chat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.RESTFulHelper;

/**
 * This chat actually describes a list of chat numbers, also known as Chat "Group".
 *
 */

public class UIChatGroup extends UIChat
{
    public UIChatGroup( String aConversationName, String aConversationID, boolean aMuted, boolean aStarred )
    {
        super( aConversationName, aConversationID, aMuted, aStarred );
    }

    public String getConversationName()
    {
        // For example, with own number 100 the name &100&200&300 shows the display names of 200
        // and 300, or the numbers themselves, joined by a comma and space.
        String[] arrayOfownerContatcs = mConversationName.split("&");

        String ownerContatcsIE = "";

        for( String ownerContatc : arrayOfownerContatcs )
        {
            if(!ownerContatc.equals("") && !ownerContatc.equals(RESTFulHelper.getInstance().getMyPhoneNumber()))
            {
                if( PhoneHelper.getInstance().lookUpDisplayNameByNumber( ownerContatc ) != null )
                    ownerContatcsIE +=  PhoneHelper.getInstance().lookUpDisplayNameByNumber( ownerContatc ) + ", ";
                else
                    ownerContatcsIE +=  ownerContatc + ", ";
            }
        }

        if(!ownerContatcsIE.isEmpty())
        {
            // Drops the trailing comma and space left after the last entry.
            return ownerContatcsIE.substring(0, ownerContatcsIE.length() - 2);
        }

        // Reached when only the own number or empty entries remain. UIChat then tries a lookup on
        // the whole raw string.
        return super.getConversationName(); //get the raw conversation name
    }

    @Override
    public String getChatNumber()
    {
        List groupParticipants = new ArrayList();
        String[] arrayOfownerContatcs = mConversationName.split("&");

        for( String ownerContatc : arrayOfownerContatcs )
        {
            if(!ownerContatc.equals(""))
            {
                groupParticipants.add(ownerContatc);
            }
        }

        // Sorting lexicographically makes the result independent of participant order, so 300&12
        // and 12&300 give the same chat number.
        Collections.sort(groupParticipants);

        String ownerContatcsIE = null;

        for( Object ownerContatc : groupParticipants)
        {
            if(!ownerContatc.equals(""))
            {
                String participantAsNumber = (String)ownerContatc;

                //Short extension number on a Centrex login...prepend company number
                if(!participantAsNumber.startsWith("#")
                        && !participantAsNumber.startsWith("*")
                        && RESTFulHelper.getInstance().isCentrexLogin()
                        && participantAsNumber.length() <= 5
                        && !participantAsNumber.contains(","))
                {
                    // This applies only on a Centrex login. It covers entries of at most five
                    // characters that don't start with # or * and have no comma yet. For example,
                    // company C and entry 12 give C,12.
                    participantAsNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + participantAsNumber;
                    // With an empty company number the added comma is stripped again, leaving the
                    // entry unchanged. The entry had no comma before, so no other comma is lost.
                    if("".equals(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
                        participantAsNumber = participantAsNumber.replace(",", "");
                    }
                }

                if(ownerContatcsIE == null)
                {
                    ownerContatcsIE = participantAsNumber;
                }
                else{
                    ownerContatcsIE += "&" + participantAsNumber;
                }
            }
        }

        // Null when the name holds no non-empty entries.
        return ownerContatcsIE;
    }

    @Override
    public boolean isChatGroup()
    {
        return true;
    }
}
