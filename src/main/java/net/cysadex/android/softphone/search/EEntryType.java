/*
 * Kinds of search rows. Each is paired with a view id resource that serves as the key under which
 * a row view stores its ViewHolder, so a recycled view is reused only for rows of the same kind.
 */
package net.cysadex.android.softphone.search;

import net.cysadex.android.softphone.R;

public enum EEntryType {
    CONTACT(R.id.CONTACT_ENTRY),
    CALL(R.id.CALL_LOG_ENTRY),
    CHAT(R.id.CHAT_LOG_ENTRY),
    EXPAND_CONTACTS(R.id.SEARCH_EXPAND_CONTACTS),
    EXPAND_CALLS(R.id.SEARCH_EXPAND_CALLS),
    EXPAND_CHAT(R.id.SEARCH_EXPAND_CHAT),
    REDUCE_CONTACTS(R.id.SEARCH_REDUCE_CONTACTS),
    REDUCE_CALLS(R.id.SEARCH_REDUCE_CALLS),
    REDUCE_CHAT(R.id.SEARCH_REDUCE_CHAT);


    int mTagKey;
    EEntryType(int pTagKey){
        mTagKey=pTagKey;
    }
    public int getTagKey(){return mTagKey;}

}
