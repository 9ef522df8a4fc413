/*
 * Row hooks that SimpleItemTouchHelperCallback calls when a drag or swipe starts and when it ends.
 */
package net.cysadex.android.util;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
