package app.list.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes drag moves and selection changes of MediaViewHolder rows to the listener. The swipe flags
 * are zero.
 */
public class SwipeCallback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {
	private final SwipeListener listener;

	public SwipeCallback(SwipeListener l) {
		super();
        listener = l;
    }

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return true;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// drag flags only, no swipe
		final int dragFlags = 51;
		final int swipeFlags = 0;
		return androidx.recyclerview.widget.ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Always returns true after reporting the two positions, so the listener must reorder its
        // data to match.
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// The super call runs first. Holders of any other type are ignored without notice.
		super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof MediaRecyclerAdapter.MediaViewHolder) {
            MediaRecyclerAdapter.MediaViewHolder holder = (MediaRecyclerAdapter.MediaViewHolder) viewHolder;
            listener.onItemCleared(holder);
        }
    }

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// A state of 0 is skipped, so onItemSelected fires only for non-zero states, and before
		// the super call.
		if (actionState != 0 &&
                viewHolder instanceof MediaRecyclerAdapter.MediaViewHolder) {
			MediaRecyclerAdapter.MediaViewHolder holder =
                    (MediaRecyclerAdapter.MediaViewHolder) viewHolder;
			listener.onItemSelected(holder);
		}
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }
	
	public interface SwipeListener {
		void onItemMoved(int from, int to);
        void onItemCleared(MediaRecyclerAdapter.MediaViewHolder holder);
        void onItemSelected(MediaRecyclerAdapter.MediaViewHolder holder);
	}
}
