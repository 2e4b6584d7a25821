/*
 * Sets up ItemTouchHelper for long-press drag reordering in all four directions, with swiping
 * turned off, and passes drag events to a SwipeListener. A drag reports in this order:
 * onItemSelected when a MediaViewHolder is picked up, onItemMoved for each position step, which
 * may happen many times, and onItemCleared when it is released. Holders of any other type are
 * reported only through onItemMoved.
 */
package app.list.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.Callback {
	private final SwipeListener listener;

	public SwipeCallback(SwipeListener l) {
		super();
        listener = l;
    }

	@Override
	public boolean isItemViewSwipeEnabled() {
		// Together with zero swipe flags, this leaves onSwiped with nothing to handle.
		return false;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		// A long press on any row starts a drag.
		return true;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// drag flags only, no swipe
		final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
		final int swipeFlags = 0;
		return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper that the move was accepted, so the listener has to
        // move the item in the adapter's data for the list to stay consistent.
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// The super call resets the view's drag state before the listener is told the drag has
		// ended.
		super.clearView(recyclerView, viewHolder);
        // Only MediaViewHolder rows reach the listener. Other holders are cleared silently.
        if (viewHolder instanceof MediaRecyclerAdapter.MediaViewHolder) {
            MediaRecyclerAdapter.MediaViewHolder holder = (MediaRecyclerAdapter.MediaViewHolder) viewHolder;
            listener.onItemCleared(holder);
        }
    }

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// The idle state is skipped, so onItemSelected fires only for a drag or swipe, and before
		// the super call.
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE &&
                viewHolder instanceof MediaRecyclerAdapter.MediaViewHolder) {
			MediaRecyclerAdapter.MediaViewHolder holder =
                    (MediaRecyclerAdapter.MediaViewHolder) viewHolder;
			listener.onItemSelected(holder);
		}
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }
	
	/**
	 * Implemented by whatever owns the reorderable list, so it can update its data and row
	 * appearance during a drag.
	 */
	public interface SwipeListener {
		void onItemMoved(int from, int to);
        void onItemCleared(MediaRecyclerAdapter.MediaViewHolder holder);
        void onItemSelected(MediaRecyclerAdapter.MediaViewHolder holder);
	}
}
