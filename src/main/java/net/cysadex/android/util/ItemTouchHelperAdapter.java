/*
 * Receives adapter positions from SimpleItemTouchHelperCallback when a row is dragged or swiped
 * away.
 */
package net.cysadex.android.util;

public interface ItemTouchHelperAdapter {

    void onItemDismiss(int position);

    void onItemMove(int fromPosition, int toPosition);
}
