/*
 * Favorites tab listing every media item from Main, with the user's favorites first in their saved
 * order, shown as a grid or a list according to the UseGridView preference. onCreateView builds
 * the sorted list, the MediaRecyclerAdapter and a swipe helper. Search text from the host filters
 * the adapter, and swiping is enabled only while no filter is active. refresh() re-sorts from
 * Main's current lists, and a configuration change rebuilds the grid with a new column count.
 */
package com.calraren.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calraren.android.R;
import com.calraren.android.activity.Main;

import app.list.adapter.MediaItem;
import app.list.adapter.MediaRecyclerAdapter;
import app.list.adapter.SwipeCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteFragment extends SearchFragment {

    // Variables
    private String filterText = "";
    private RecyclerView recyclerView;
    private MediaRecyclerAdapter adapter;
    private ItemTouchHelper touchHelper;
    /**
     * Read once in onCreateView; onConfigurationChanged uses it to decide whether the layout
     * manager has to change.
     */
    private boolean useGridView = true;


    // === INHERITED METHODS ===
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // Convert the context to activity
        final Activity activity = getActivity();

        // Inflate (fill)
        View view = layoutInflater.inflate(R.layout.maintab_fragment_favorite, container, false);

        // With no activity, the bare view is returned, and adapter, recyclerView and touchHelper
        // stay null.
        if (activity != null) {

            // Read the last process status
            SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
            useGridView = prefs.getBoolean("UseGridView", true);
            // Grid columns: 6 in landscape, 3 otherwise.
            int spanCount = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 3);

            // Find the views
            TextView emptyList = view.findViewById(R.id.favoriteRecyclerEmpty);

            // Sort according to the user's preference
            List<MediaItem> mediaList = new ArrayList<>(Main.mediaList);
            for (MediaItem item : mediaList) {

                // If the item is a favorite or not
                int favoriteNo = Main.favorites.indexOf(item.getId());
                // Favorites get their index in Main.favorites and everything else gets 1000000.
                // Example: favorites [42, 7] gives item 42 order 0, item 7 order 1 and the rest
                // 1000000. Collections.sort is stable, so non-favorites keep Main.mediaList order.
                // Only the list is copied, so sort orders are set on the shared MediaItem objects.
                item.setSortOrder(favoriteNo >= 0 ? favoriteNo : 1000000);
            }
            Collections.sort(mediaList, (lhs, rhs) -> Integer.compare(lhs.getSortOrder(), rhs.getSortOrder()));

            // Create the adapter
            int resource = (useGridView ? R.layout.medialistgridviewrow : R.layout.medialistcardviewrow);
            // The row layout follows the view mode, and the stored dark-theme flag is passed to
            // the adapter.
            adapter = new MediaRecyclerAdapter(activity, resource, mediaList, prefs.getBoolean("UseDarkTheme", false));

            // Send the click event to showMediaWithAd()
            adapter.setClickListener(((Main) activity)::showMediaWithAd);

            // Set the items list
            adapter.setEmptyView(emptyList);
            // The adapter receives Main's favorites list itself; the click listener set above
            // requires the host activity to be a Main.
            adapter.setFavorites(Main.favorites);

            // Set the filter if necessary
            adapter.getFavoritesFilter().filter(filterText);

            // Create a swipe class
            SwipeCallback swipeCallback = new SwipeCallback(adapter);
            touchHelper = new ItemTouchHelper(swipeCallback);

            // Find the recycler view
            recyclerView = view.findViewById(R.id.favoriteRecyclerView);
            recyclerView.setAdapter(adapter);

            // Set the layout manager based on the useGridView option
            if (useGridView) {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }

            // Enable swiping only when no filter is set
            if (filterText.equals("")) {
                // filterText survives view recreation, so a filter set earlier is applied above
                // and swiping stays off until it is cleared.
                touchHelper.attachToRecyclerView(recyclerView);
            }
        }
        return view;
    }

    // === IMPLEMENTED METHODS ===
    @Override
    public void onSearchSubmit(String keyword) {
        // After the superclass handles the submit, the filter is cleared through
        // onSearchTextChange(""), which also turns swiping back on.
        super.onSearchSubmit(keyword);

        // Reset the non-committed search texts
        onSearchTextChange("");
    }

    @Override
    public void onSearchTextChange(String keyword) {
        super.onSearchTextChange(keyword);

        // Log the filter text
        Log.i("exportFavorite", keyword);

        // Set the filter and refresh the items
        filterText = keyword;
        // Before onCreateView has built the adapter, only filterText is stored, and onCreateView
        // applies it later.
        if (adapter != null) {

            // Filter the adapter
            adapter.getFavoritesFilter().filter(keyword);
        }

        // Disable the touch helper if the filter text is not empty
        if (touchHelper != null) {
            // Attaching to null detaches the helper, so swipes are ignored while any filter text
            // such as "ab" is set; an empty keyword reattaches it.
            touchHelper.attachToRecyclerView(keyword.equals("") ? recyclerView : null);
        }
    }

    @Override
    public void refresh() {
        // Repeats the favorites-first sort from onCreateView on a fresh copy of Main.mediaList and
        // replaces the adapter's items; does nothing before the adapter exists.
        super.refresh();

        // Only refresh once the adapter exists
        if (adapter != null) {

            // Sort according to the user's preference
            List<MediaItem> mediaList = new ArrayList<>(Main.mediaList);
            for (MediaItem item : mediaList) {

                // If the item is a favorite or not
                int favoriteNo = Main.favorites.indexOf(item.getId());
                item.setSortOrder(favoriteNo >= 0 ? favoriteNo : 1000000);
            }
            Collections.sort(mediaList, (lhs, rhs) -> Integer.compare(lhs.getSortOrder(), rhs.getSortOrder()));
            adapter.setItems(mediaList);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the grid depends on orientation: the span count is recomputed (6 in landscape, 3
        // otherwise) and a new GridLayoutManager is installed, while list mode is left untouched.
        super.onConfigurationChanged(newConfig);

        // If we are using a grid view
        if (useGridView) {

            // Get the new span count
            int spanCount = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 3);

            // Refresh the layout manager
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        }
    }
}
