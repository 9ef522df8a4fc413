/*
 * UI contact identified by its number. The name comes from the caller if given, else from a
 * display-name lookup, else the number itself. A number containing & marks a group contact.
 * Equality and hashing use only the number.
 */
package net.cysadex.android.softphone.chat.model;

import java.util.Objects;

import net.cysadex.android.helpers.PhoneHelper;

/**
 * This is an UI model of a chat contact which is useful when creating/drawing UI components.
 *
 */
public class UIChatContact
{
    protected String mContactName;
    protected String mContactNumber;
    protected boolean mGroupContact = false;

    /**
     * The single-argument form uses the same string as both name and number, with no lookup.
     */
    public UIChatContact( String aContactName)
    {
        mContactName = aContactName;
        mContactNumber = aContactName;

        if(aContactName.contains("&"))
        {
            mGroupContact = true;
        }
    }

    public UIChatContact( String aContactName, String aContactNumber )
    {
        // Both null and empty names trigger the lookup by number.
        if( aContactName != null && !aContactName.isEmpty() )
        {
            mContactName = aContactName;
        } else {
            if( PhoneHelper.lookUpDisplayNameByNumber( aContactNumber ) != null ) {

                mContactName = PhoneHelper.lookUpDisplayNameByNumber( aContactNumber );

            } else {
                mContactName = aContactNumber;
            }
        }

        mContactNumber = aContactNumber;

        if(aContactNumber.contains("&"))
        {
            mGroupContact = true;
        }
    }

    public String getContactName()
    {
        return mContactName;
    }

    public String getContactNumber()
    {
        return mContactNumber;
    }

    @Override
    public boolean equals(Object uiChatContact)
    {
        // Two contacts with the same number are equal whatever their names, which matches hashCode
        // below. Other objects fall back to identity.
        if(uiChatContact instanceof UIChatContact) {
            return this.getContactNumber().equals(((UIChatContact) uiChatContact).getContactNumber());
        }

        return super.equals(uiChatContact);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getContactNumber());
    }

    public boolean isGroupContact()
    {
        return mGroupContact;
    }
}
