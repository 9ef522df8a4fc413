/*
 * Sorts ContactEntry objects by display name, ignoring case; any other object type throws
 * ClassCastException.
 */
package net.cysadex.android.softphone.contacts;

import java.util.Comparator;

public class ContactNameComparator implements Comparator<Object>
{
 
    @Override
    public int compare(Object c1, Object c2) 
    		throws ClassCastException
    {
        return ((ContactEntry) c1).getDisplayName().compareToIgnoreCase(
                ((ContactEntry) c2).getDisplayName());
    }
 
}
