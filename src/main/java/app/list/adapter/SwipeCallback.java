package app.list.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes drag moves and selection changes of MediaViewHolder rows to the listener. The swipe flags
 * are zero.
 */
public class SwipeCallback extends androidx.recyclerview.widget.i_2.f_2 {
	private final SwipeListener listener;

	public SwipeCallback(SwipeListener l) {
		super();
        listener = l;
    }

	@Override
	public boolean b() {
		return false;
	}

	@Override
	public boolean c() {
		return true;
	}

	@Override
	public int c(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
		// drag flags only, no swipe
		final int dragFlags = 51;
		final int swipeFlags = 0;
		return androidx.recyclerview.widget.i_2.f_2.d(dragFlags, swipeFlags);
	}

	@Override
	public boolean b(RecyclerView recyclerView, RecyclerView.d0 source, RecyclerView.d0 target) {
        // Always returns true after reporting the two positions, so the listener must reorder its
        // data to match.
        listener.onItemMoved(source.f(), target.f());
		return true;
	}

	@Override
    public void a(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
		// The super call runs first. Holders of any other type are ignored without notice.
		super.a(recyclerView, viewHolder);
        if (viewHolder instanceof MediaRecyclerAdapter.MediaViewHolder) {
            MediaRecyclerAdapter.MediaViewHolder holder = (MediaRecyclerAdapter.MediaViewHolder) viewHolder;
            listener.onItemCleared(holder);
        }
    }

	@Override
	public void a(RecyclerView.d0 viewHolder, int actionState) {
		// A state of 0 is skipped, so onItemSelected fires only for non-zero states, and before
		// the super call.
		if (actionState != 0 &&
                viewHolder instanceof MediaRecyclerAdapter.MediaViewHolder) {
			MediaRecyclerAdapter.MediaViewHolder holder =
                    (MediaRecyclerAdapter.MediaViewHolder) viewHolder;
			listener.onItemSelected(holder);
		}
		super.a(viewHolder, actionState);
	}

	@Override
	public void b(RecyclerView.d0 viewHolder, int direction) { }
	
	public interface SwipeListener {
		void onItemMoved(int from, int to);
        void onItemCleared(MediaRecyclerAdapter.MediaViewHolder holder);
        void onItemSelected(MediaRecyclerAdapter.MediaViewHolder holder);
	}
}
