/*
 * Displays MediaItem rows that show a logo, an id, a name and a favorite heart, and narrows them
 * with one of three Filters: an exact category tag, a text search over name and description, or
 * the same search limited to favorite ids. allItems is the full source and displayedItems is what
 * the list shows. Each filter reads allItems in performFiltering, which Filter runs off the UI
 * thread, then publishResults swaps in a new displayedItems and calls notifyDataSetChanged. All
 * three accessors share one cached filter field, so the first accessor called after construction
 * or reset decides which filter type is used until reset runs again. The row whose id equals the
 * query gets a highlight.
 */
package app.list.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calraren.android.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Backs getCount, getItem and getView. publishResults replaces it with a new list, and reset
     * or setItems points it back at allItems.
     */
    private List<MediaItem> displayedItems;
    /**
     * The unfiltered source that every filter searches.
     */
    private List<MediaItem> allItems;
    /**
     * One slot shared by tagFilter, favoritesFilter and searchFilter.
     */
    private Filter filter;
    /**
     * Holds an item id, not search text. It starts empty and must not be null, because getView
     * calls equals on it.
     */
    private String query = "";
    /**
     * Ids of favorite items. It starts empty so contains works before setFavorites is called.
     */
    private List<String> favorites = new ArrayList<String>();
    private boolean darkTheme;

    private DisplayImageOptions imageOptions;

    private static class MediaHolder {
        ImageView logoView;
        TextView numberText;
        TextView nameText;
        ImageView favoriteView;
    }

    public MediaListAdapter(Activity activity, List<MediaItem> items, boolean darkTheme) {
        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(false);
        imageOptionsBuilder.considerExifParams(false);
        imageOptions = imageOptionsBuilder.build();

        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both fields start as the same list, so the full list is shown until a filter publishes.
        this.displayedItems = items;
        this.allItems = items;
        this.darkTheme = darkTheme;
    }

    /**
     * Shows the full new list without running a filter. It keeps any cached filter and does not
     * notify, so the caller refreshes the view.
     */
    public void setItems(List<MediaItem> items) {
        this.displayedItems = items;
        this.allItems = items;
    }

    public Filter tagFilter() {
        // Returns whatever filter is already cached, even one of another type. For example, after
        // searchFilter() has run, tagFilter() still returns the SearchFilter until reset() is
        // called.
        if (filter == null) {
            filter = new TagFilter();
        }
        return filter;
    }

    public void setQuery(String name) {
        // The id set here drives both the row highlight and indexOfQuery.
        this.query = name;
    }

    public void setFavorites(List<String> favoriteList) {
        this.favorites = favoriteList;
    }

    public Filter favoritesFilter() {
        if (filter == null) {
            filter = new FavoritesSearchFilter();
        }
        return filter;
    }

    public Filter searchFilter() {
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }

    /**
     * Scans displayedItems in order and returns the first position whose id equals query, or -1.
     * Example: displayed ids ["7","12"] with query "12" returns 1.
     */
    public int indexOfQuery() {
        for(int i = 0; i < displayedItems.size(); i++) {
            if (displayedItems.get(i).getId().equals(query)) {
                return i;
            }
        }
        return -1;
    }

    public void reset() {
        // Dropping the cached filter lets the next accessor build its own type. The displayed list
        // goes back to allItems, and notifying the view is left to the caller.
        filter = null;
        displayedItems = allItems;
    }

    @Override
    public int getCount() {
        return displayedItems.size();
    }

    @Override
    public MediaItem getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.medialistlistviewrow, parent, false);
            holder = new MediaHolder();
            holder.logoView = convertView.findViewById(R.id.MediaLogo);
			holder.numberText = convertView.findViewById(R.id.MediaNo);
			holder.nameText = convertView.findViewById(R.id.MediaName);
            holder.favoriteView = convertView.findViewById(R.id.FavoriteButton);
            convertView.setTag(holder);
        } else {
            holder = (MediaHolder) convertView.getTag();
        }

        MediaItem item = displayedItems.get(position);
        if (item != null) {
            // The row for the query id gets a grey background. Other rows clear it, because a
            // recycled view may carry the highlight from an earlier row.
            if (query.equals(item.getId())) {
                holder.logoView.setBackgroundResource(R.color.grey_400);
            } else {
                holder.logoView.setBackground(null);
            }
            // The launcher icon is reset before each asynchronous load so that a recycled row does
            // not show a stale logo. An empty logo URL keeps this icon.
            holder.logoView.setImageResource(R.drawable.ic_launcher);
            holder.logoView.setTag(R.drawable.ic_launcher);
            if (!item.getLogoUrl().equals("")) {
                ImageLoader.getInstance().displayImage(item.getLogoUrl(), holder.logoView, imageOptions);
            }
            holder.numberText.setText(item.getId());
            holder.nameText.setText(item.getName());

            // The heart is filled when the id is in favorites and outlined otherwise. Dark themes
            // use white drawables and light themes use red ones.
            if (darkTheme) {
                if (favorites.contains(item.getId())) {
                    holder.favoriteView.setImageResource(R.drawable.ic_favorite_white_24dp);
                } else {
                    holder.favoriteView.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                }
            } else {
                if (favorites.contains(item.getId())) {
                    holder.favoriteView.setImageResource(R.drawable.ic_favorite_red_24dp);
                } else {
                    holder.favoriteView.setImageResource(R.drawable.ic_favorite_border_red_24dp);
                }
            }
        }
        return convertView;
    }

    private class TagFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty tag returns allItems itself, meaning no filtering.
            if (constraint == null || constraint.length() == 0) {
                results.values = allItems;
                results.count = allItems.size();
            } else {
                List<MediaItem> filtered = new ArrayList<MediaItem>();
                String filter = constraint.toString();
                for (MediaItem item : allItems) {
                    // Categories are split on a literal "|" (the regex escapes it) and compared
                    // exactly. For example, "news|sport" matches the tag "sport" but not "spo".
                    List<String> list = Arrays.asList(item.getCategories().split("\\|"));
                    if (list.contains(filter)) {
                        filtered.add(item);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only MediaItem elements are copied into a new list, so displayedItems never aliases
            // allItems after a filter runs, even when the results hold allItems. Filter calls this
            // on the UI thread, where notifyDataSetChanged must run.
            List<MediaItem> items = new ArrayList<MediaItem>();
            if (results.values instanceof List<?>) {
                for (Object item: (List<?>) results.values) {
                    if (item instanceof MediaItem) {
                        items.add((MediaItem) item);
                    }
                }
            }
            displayedItems = items;
            MediaListAdapter.this.notifyDataSetChanged();
        }
    }

    private class FavoritesSearchFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Only a null constraint returns everything. An empty string falls into the else
            // branch, and because every string contains "", it yields every favorite item.
            if (constraint == null) {
                results.values = allItems;
                results.count = allItems.size();
            } else {
                List<MediaItem> filtered = new ArrayList<MediaItem>();
                // Text is lowercased with the Turkish locale, then both "i" and "ı" become "*" so
                // that dotted and dotless i match each other. For example, "KIRMIZI" becomes
                // "kırmızı" and then "k*rm*z*", the same result as "kirmizi".
                String filter = constraint.toString().toLowerCase(new Locale("tr", "TR"))
                        .replace("i", "*")
                        .replace("ı", "*");
                for (MediaItem item : allItems) {
                    // Non-favorite items are dropped first. A favorite matches when either its
                    // normalized name or its normalized description contains the normalized query.
                    if (favorites.contains(item.getId())) {
                        if (item.getName().toLowerCase(new Locale("tr", "TR"))
                                .replace("i", "*")
                                .replace("ı", "*")
                                .contains(filter)
                                || item.getDescription().toLowerCase(new Locale("tr", "TR"))
                                .replace("i", "*")
                                .replace("ı", "*")
                                .contains(filter)) {
                            filtered.add(item);
                        }
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            }
            return results;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<MediaItem> items = new ArrayList<MediaItem>();
            if (results.values instanceof List<?>) {
                for (Object item : (List<?>) results.values) {
                    if (item instanceof MediaItem) {
                        items.add((MediaItem) item);
                    }
                }
            }
            displayedItems = items;
            MediaListAdapter.this.notifyDataSetChanged();
        }
    }

    private class SearchFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Like the favorites search but over all items, so an empty constraint matches every
            // item and only null skips the search.
            if (constraint == null) {
                results.values = allItems;
                results.count = allItems.size();
            } else {
                List<MediaItem> filtered = new ArrayList<MediaItem>();
                // Uses the same Turkish normalization, applied to both the query and the item
                // fields.
                String filter = constraint.toString().toLowerCase(new Locale("tr", "TR"))
                        .replace("i", "*")
                        .replace("ı", "*");
                for (MediaItem item : allItems) {
                    if (item.getName().toLowerCase(new Locale("tr", "TR"))
                            .replace("i", "*")
                            .replace("ı", "*")
                            .contains(filter)
                            || item.getDescription().toLowerCase(new Locale("tr", "TR"))
                            .replace("i", "*")
                            .replace("ı", "*")
                            .contains(filter)) {
                        filtered.add(item);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            }
            return results;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Same publishing step as the other filters: a new list of MediaItems, then a view
            // refresh.
            List<MediaItem> items = new ArrayList<MediaItem>();
            if (results.values instanceof List<?>) {
                for (Object item : (List<?>) results.values) {
                    if (item instanceof MediaItem) {
                        items.add((MediaItem) item);
                    }
                }
            }
            displayedItems = items;
            MediaListAdapter.this.notifyDataSetChanged();
        }
    }
}
