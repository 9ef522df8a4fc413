/*
 * Bridges ItemTouchHelper to a list: long-press drags up or down reach an ItemTouchHelperAdapter
 * as position moves, and each view holder, cast to ItemTouchHelperViewHolder, is told when a
 * gesture begins and when it is cleared.
 */
package net.cysadex.android.util;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Drag up and down
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Swipe towards start or end
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Touch swipes never start while this returns false, whatever swipe flags getMovementFlags
        // gives.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Either position may be RecyclerView.NO_POSITION during pending updates; it goes to the
        // adapter unchecked.
        mAdapter.onItemMove(source.getAdapterPosition(),
                target.getAdapterPosition());
        // Returning true reports the move as done, so onItemMove should already have reordered the
        // data.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Idle calls pass a null holder, which the check above skips; any other holder must
            // implement ItemTouchHelperViewHolder or this cast throws.
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
        itemViewHolder.onItemClear();
    }
}
