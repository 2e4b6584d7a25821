/*
 * Shows the shared Main.mediaList as a grid or a card list in a RecyclerView and opens a tapped
 * item through Main. The layout is chosen from the "UseGridView" flag in the "DB" preferences
 * file. Search callbacks from SearchFragment re-filter the adapter: typing stores the text in
 * searchQuery and applies the search filter, while submitting empties searchQuery and applies the
 * favourites filter instead. Since onCreateView reapplies searchQuery, a rebuilt view keeps the
 * last typed search. In grid mode the column count follows the screen orientation, both at
 * creation and on configuration change.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.list.adapter.MediaRecyclerAdapter;

import com.calraren.android.R;
import com.calraren.android.activity.Main;

public class MediaFragment extends SearchFragment
{
    private RecyclerView recyclerView;
    private MediaRecyclerAdapter mediaAdapter;
    private TextView emptyView;
    /**
     * Last typed search text, reapplied in onCreateView. A submit sets it back to empty.
     */
    private String searchQuery = "";
    /**
     * True until the preference is read. onConfigurationChanged checks it to decide whether a grid
     * needs a new column count.
     */
    private boolean useGridView = true;

    //OnCreateView
    //OnCreateView metodu
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();

        View rootView = inflater.inflate(R.layout.maintab_fragment_media, container, false);

        if (activity != null)
        {
            SharedPreferences sharedPref = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
            // A missing key means grid view, which matches the field default.
            useGridView = sharedPref.getBoolean("UseGridView", true);
            //Kolon sayısını belirliyoruz
            int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 3;
            //TextView
            emptyView = rootView.findViewById(R.id.mediaRecyclerEmpty);
            // The row layout follows the same flag as the layout manager below, so grid rows
            // always pair with the grid and card rows with the linear list.
            int rowLayout = useGridView ? R.layout.medialistgridviewrow : R.layout.medialistcardviewrow;
            //Adapter başlatılması
            mediaAdapter = new MediaRecyclerAdapter(activity, rowLayout, Main.mediaList, sharedPref.getBoolean("UseDarkTheme", false));
            // The method reference is bound to the activity cast to Main, so any other host type
            // throws here.
            mediaAdapter.setClickListener(((Main) activity)::showMediaWithAd);
            mediaAdapter.setEmptyView(emptyView);
            mediaAdapter.setFavorites(Main.favorites);
            // Reapplies whatever was last typed. On first creation the query is the empty string.
            mediaAdapter.getSearchFilter().filter(searchQuery);
            //Liste
            recyclerView = rootView.findViewById(R.id.mediaRecyclerView);
            //Listeye Adapter bağlama
            recyclerView.setAdapter(mediaAdapter);

            // Landscape gives 6 columns and any other orientation 3, so turning a phone to
            // landscape doubles the items per row.
            if (useGridView)
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns));
            else
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        return rootView;
    }

    //onSearchSubmit
    //onSearchSubmit metodu
    @Override
    public void onSearchSubmit(String searchText)
    {
        super.onSearchSubmit(searchText);

        // Submitting drops the stored query, so a later view recreation does not reapply the typed
        // search.
        searchQuery = "";

        //Listeyi yenileme işlemi
        if (mediaAdapter != null)
        {
            // resetFilter runs before each filter call, so the new filter starts from the state
            // that resetFilter restores rather than from the result of the previous filter.
            mediaAdapter.resetFilter();
            mediaAdapter.getFavoritesFilter().filter(searchText);
        }
    }

    //onSearchTextChange
    //onSearchTextChange metodu
    @Override
    public void onSearchTextChange(String searchText)
    {
        super.onSearchTextChange(searchText);

        Log.i("exportMedia", searchText);

        searchQuery = searchText;

        //Listeyi yenileme işlemi
        if (mediaAdapter != null)
        {
            mediaAdapter.resetFilter();
            mediaAdapter.getSearchFilter().filter(searchText);
        }
    }

    //Refresh
    //Refresh metodu
    @Override
    public void refresh()
    {
        super.refresh();

        // emptyView is only set once a view has been created with an activity. Until then refresh
        // does nothing here beyond the superclass call.
        if (emptyView != null)
        {
            emptyView.setVisibility(View.GONE);
            // Restores the default message, which the adapter may otherwise leave changed.
            emptyView.setText(R.string.main_MediaRecyclerEmpty);
        }
    }

    //onConfigurationChanged
    //onConfigurationChanged metodu
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The orientation is read from the current resources, with the same 6-or-3 rule as in
        // onCreateView. The new manager replaces the old one, so the grid is re-laid out with the
        // new column count.
        if (useGridView)
        {
            //Dikey modta 3 yatay modta 6 kolon olarak göster
            int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 3;
            //Grid
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        }
    }
}
