/*
 * Feeds a RecyclerView of media rows, each with a favourite heart, a logo, an id and a name, and
 * keeps two lists: allItems is the source and items is what is shown. Each filter reads allItems
 * on a worker thread and publishes a fresh list into items on the UI thread. resetFilter points
 * items back at allItems. Drag moves arrive through onItemMoved, which reorders items, allItems
 * and Main.favorites together. Both a move and a heart tap write Main.favorites to the "DB"
 * preferences, while each row's heart icon is read from the separate favorites list given by
 * setFavorites.
 */
package app.list.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.calraren.android.R;
import com.calraren.android.activity.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * As a SwipeCallback.SwipeListener it receives drag events, but only onItemMoved acts on them.
 */
public class MediaRecyclerAdapter extends RecyclerView.Adapter<MediaRecyclerAdapter.MediaViewHolder> implements SwipeCallback.SwipeListener {
	public interface OnMediaClickListener {
        void onMediaClick(MediaItem item);
    }

	private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private int layoutId;
    /**
     * These are the rows shown and indexed by adapter position; the list is the same object as
     * allItems until a filter publishes a list of its own.
     */
    private List<MediaItem> items;
    private TextView emptyView = null;
    private OnMediaClickListener clickListener;
    /**
     * Every filter searches this unfiltered source; setItems replaces it without changing what is
     * shown.
     */
    private List<MediaItem> allItems;
    private Filter filter;
    private boolean darkTheme;
    /**
     * Holds the ids that get a filled heart and that FavoriteFilter keeps; it stays an empty list
     * until setFavorites supplies one.
     */
    private List<String> favorites = new ArrayList<String>();
    private SharedPreferences prefs;

    public MediaRecyclerAdapter(Activity activity, int layoutId, List<MediaItem> items, boolean darkTheme) {
		DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
		imageBuilder.cacheInMemory(true);
		imageBuilder.cacheOnDisk(false);
		imageBuilder.considerExifParams(false);
		imageOptions = imageBuilder.build();
        inflater = LayoutInflater.from(activity);
        this.layoutId = layoutId;
        this.items = items;
        this.allItems = items;
        this.darkTheme = darkTheme;
        // saveFavorites writes into this private "DB" preferences file.
        prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(layoutId, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
    	// Any exception while binding is printed and swallowed, so the row keeps whatever the
    	// recycled view last showed.
    	try{
    		MediaItem item = items.get(position);
	    	// The dark theme uses the white heart icons and the light one the red ones.
	    	// Filled means the id is in "favorites", and a border means it is not.
	    	if (darkTheme) {
	    		if (favorites.contains(item.getId())) {
	    			holder.favoriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
	    		} else {
	    			holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);
	    		}
			} else {
	    		if (favorites.contains(item.getId())) {
	    			holder.favoriteButton.setImageResource(R.drawable.ic_favorite_red_24dp);
	    		} else {
	    			holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_red_24dp);
	    		}
			}

			// The launcher icon goes in first so a recycled row never shows the previous item's
			// logo while the new one loads; it also stays when the logo URL is empty.
			holder.logoView.setImageResource(R.drawable.ic_launcher);
			holder.logoView.setTag(R.drawable.ic_launcher);
			if (!item.getLogoUrl().equals("")) {
				ImageLoader.getInstance().displayImage(item.getLogoUrl(), holder.logoView, imageOptions);
			}

			// The id string is what the number column shows.
			holder.numberView.setText(item.getId());
			holder.nameView.setText(item.getName());
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // The filter source and Main.favorites can hold items that are not shown. There the moved
        // item takes the target's place too, so the hidden ones keep theirs.
        MediaItem moved = items.get(fromPosition);
        // Both target indexes are read before the swaps, while toPosition still holds the target
        // item.
        int sourceIndex = allItems.indexOf(items.get(toPosition));
        // indexOf gives -1 when the target's id is not a favourite, and the check below then
        // leaves Main.favorites as it was.
        int favoriteIndex = Main.favorites.indexOf(items.get(toPosition).getId());

        // Adjacent swaps shift each row between the two positions by one; for example [A,B,C]
        // moved from 0 to 2 becomes [B,A,C] and then [B,C,A].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }

        // The copy keeps the remove and add from touching items, which may be the same list
        // object. With one shared list [A,B,C] moved from 0 to 2, sourceIndex is 2 and the swaps
        // already give [B,C,A]; removing A leaves [B,C], and adding A at 2 restores [B,C,A].
        allItems = new ArrayList<MediaItem>(allItems);
        allItems.remove(moved);
        allItems.add(sourceIndex, moved);
        // An item that is not a favourite moves nowhere in Main.favorites.
        if (favoriteIndex >= 0 && Main.favorites.remove(moved.getId())) {
            Main.favorites.add(favoriteIndex, moved.getId());
        }

        // The favourites are saved on every move, whether or not Main.favorites changed.
        saveFavorites();
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Stores Main.favorites as a JSON array string under "Favorites" in the "DB" preferences.
     */
    private void saveFavorites() {
        JSONArray jFavorites = new JSONArray(Main.favorites);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("Favorites", jFavorites.toString());

        // apply writes to disk in the background and reports no failure, unlike commit.
        e.apply();
    }

    /**
     * Selecting or releasing a dragged row changes nothing here.
     */
    @Override
    public void onItemSelected(MediaViewHolder viewHolder) {

    }

    @Override
    public void onItemCleared(MediaViewHolder viewHolder) {

    }

    public void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
    }

    public void setClickListener(OnMediaClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Only the source changes; the new list shows once a filter publishes or resetFilter is
     * called.
     */
    public void setItems(List<MediaItem> items) {
        this.allItems = items;
    }

    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
    }

    /**
     * All three getters share the single cached filter field, so whichever kind was created first
     * is returned by each of them until resetFilter clears it; resetFilter must therefore come
     * before switching kinds.
     */
    public Filter getCategoryFilter() {
        if (filter == null) {
            filter = new CategoryFilter();
        }

        return filter;
    }

    public Filter getFavoritesFilter() {
        if (filter == null) {
            filter = new FavoriteFilter();
        }

        return filter;
    }

    public Filter getSearchFilter() {
        if (filter == null) {
            filter = new SearchFilter();
        }

        return filter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The RecyclerView is not notified here, so the shown rows update only on the next notify or
     * filter publish.
     */
    public void resetFilter() {
        filter = null;
        items = allItems;
    }

    /**
     * Looks up the four row views once and sends clicks on both the whole row and the heart to
     * onClick.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView favoriteButton;
        ImageView logoView;
        TextView numberView;
        TextView nameView;

        MediaViewHolder(View view) {
            super(view);
            favoriteButton = view.findViewById(R.id.FavoriteButton);
            logoView = view.findViewById(R.id.MediaLogo);
            numberView = view.findViewById(R.id.MediaNo);
            nameView = view.findViewById(R.id.MediaName);

            view.setOnClickListener(this);
            favoriteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row that is being removed or laid out again has no position yet.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (v == favoriteButton) {
                // The heart adds the id to Main.favorites or removes it.
                String id = items.get(getAdapterPosition()).getId();
                // remove returns true only if the id was present, so one tap toggles the
                // favourite: a present id is dropped and an absent one is appended at the end.
                if (!Main.favorites.remove(id)) {
                    Main.favorites.add(id);
                }
                saveFavorites();
                // Rebinds this row so onBindViewHolder picks its heart icon again.
                notifyItemChanged(getAdapterPosition());
            } else if (clickListener != null) {
                // The click reports the item at the position from getAdapterPosition() within the currently
                // displayed list.
                clickListener.onMediaClick(items.get(getAdapterPosition()));
            }
        }
    }

    /**
     * Keeps items whose name or description contains the typed text, ignoring case by Turkish
     * rules.
     */
    private class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // A null constraint keeps the whole source, and an empty one also keeps every item
            // because every string contains the empty string.
            if (constraint == null) {
                filterResults.values = allItems;
                filterResults.count = allItems.size();
            } else {
                List<MediaItem> filtered = new ArrayList<MediaItem>();
                // Lower-casing with the Turkish locale and then replacing both i and ı with *
                // makes dotted and dotless i match; for example "KIRMIZI" and "kirmizi" both
                // become "k*rm*z*".
                String str = constraint.toString().toLowerCase(new Locale("tr", "TR")).replace("i","*").replace("ı", "*");

                for (MediaItem item : allItems) {
                    if (item.getName().toLowerCase(new Locale("tr", "TR")).replace("i","*").replace("ı", "*").contains(str) ||
                            item.getDescription().toLowerCase(new Locale("tr", "TR")).replace("i","*").replace("ı", "*").contains(str)) {
                        filtered.add(item);
                    }
                }

                filterResults.values = filtered;
                filterResults.count = filtered.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only MediaItem elements are copied into a new list, so after publishing, items is
            // never the same object as allItems.
            List<MediaItem> filtered = new ArrayList<MediaItem>();

            if (results.values instanceof List) {
                for (Object o : (List)results.values) {
                    if (o instanceof MediaItem) {
                        filtered.add((MediaItem)o);
                    }
                }
            }

            items = filtered;

            // When an empty view is set, it is visible only while no row matched.
            if (emptyView != null) {
                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Works like SearchFilter, except that a non-null constraint also requires the item's id to be
     * in favorites; a null constraint still returns the whole source.
     */
    private class FavoriteFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            if (constraint == null) {
                filterResults.values = allItems;
                filterResults.count = allItems.size();
            } else {
                List<MediaItem> filtered = new ArrayList<MediaItem>();
                String str = constraint.toString().toLowerCase(new Locale("tr", "TR")).replace("i","*").replace("ı", "*");

                for (MediaItem item : allItems) {
                    // Because && binds tighter than ||, this reads as (favourite and name matches)
                    // or (favourite and description matches).
                    if (favorites.contains(item.getId()) && item.getName().toLowerCase(new Locale("tr", "TR")).replace("i","*").replace("ı", "*").contains(str) ||
                        favorites.contains(item.getId()) && item.getDescription().toLowerCase(new Locale("tr", "TR")).replace("i","*").replace("ı", "*").contains(str)) {
                        filtered.add(item);
                    }
                }

                filterResults.values = filtered;
                filterResults.count = filtered.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<MediaItem> filtered = new ArrayList<MediaItem>();

            if (results.values instanceof List) {
                for (Object o : (List)results.values) {
                    if (o instanceof MediaItem) {
                        filtered.add((MediaItem)o);
                    }
                }
            }

            items = filtered;

            if (emptyView != null) {
                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Keeps items whose pipe-separated category string has an entry exactly equal to the
     * constraint; a null or empty constraint keeps everything.
     */
    private class CategoryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            if (constraint == null || constraint.length() == 0) {
                filterResults.values = allItems;
                filterResults.count = allItems.size();
            } else {
                List<MediaItem> filtered = new ArrayList<MediaItem>();
                String str = constraint.toString();

                for (MediaItem item : allItems) {
                    // split takes a regex, hence the escaped pipe; for example "news|sport"
                    // matches "sport" but not "spo" or "Sport".
                    if (Arrays.asList(item.getCategories().split("\\|")).contains(str)) {
                        filtered.add(item);
                    }
                }

                filterResults.values = filtered;
                filterResults.count = filtered.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<MediaItem> filtered = new ArrayList<MediaItem>();

            if (results.values instanceof List) {
                for (Object o : (List) results.values) {
                    if (o instanceof MediaItem) {
                        filtered.add((MediaItem) o);
                    }
                }
            }

            items = filtered;
            // Unlike the other two filters, this one leaves the empty view untouched.
            notifyDataSetChanged();
        }
    }
}
