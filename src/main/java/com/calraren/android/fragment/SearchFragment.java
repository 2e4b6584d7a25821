/*
 * Base fragment whose search-submit, search-text and refresh hooks do nothing, so subclasses
 * override only the ones they need.
 */
package com.calraren.android.fragment;

import androidx.fragment.app.Fragment;

public class SearchFragment extends Fragment {

    // === PUBLIC METHODS ===
    public void onSearchSubmit(String keyword) { }

    public void onSearchTextChange(String keyword) { }

    public void refresh() { }
}
