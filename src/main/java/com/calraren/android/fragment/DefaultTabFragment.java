/*
 * A tab page with a fixed layout and no behaviour of its own; it inherits SearchFragment's empty
 * search and refresh hooks.
 */
package com.calraren.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calraren.android.R;

public class DefaultTabFragment extends SearchFragment {

    // INHERITED METHODS
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate (fill) a view
        return layoutInflater.inflate(R.layout.maintab_fragment_default, container, false);
    }
}
