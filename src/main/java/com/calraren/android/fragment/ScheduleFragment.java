/*
 * Parses the JSON text in Main.scheduleData into one ScheduleItem per channel with its current
 * programme, shows the items in a filterable ListView, and opens a tapped item through Main. Each
 * array element needs "id", "name" and "logo" strings and a "now" object with "name", "start",
 * "end" and "duration" strings. Typed search text is kept in searchQuery and reapplied after each
 * parse, so a rebuilt view keeps the same filter.
 */
package com.calraren.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.list.adapter.ScheduleItem;
import app.list.adapter.ScheduleListAdapter;

import com.calraren.android.R;
import com.calraren.android.activity.Main;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleFragment extends SearchFragment
{
    /**
     * Backing list shared with the adapter and filled only after the adapter is built.
     */
    private List<ScheduleItem> schedules = new ArrayList<>();
    private ScheduleListAdapter scheduleAdapter;
    /**
     * Last typed search text, reapplied after parsing in onCreateView.
     */
    private String searchQuery = "";

    /**
     * Used by the framework on recreation, and it relies on the restored arguments. Without any
     * arguments, requireArguments in onCreateView throws.
     */
    public ScheduleFragment()
    {
    }

    /**
     * The flag is only handed on to ScheduleListAdapter.
     */
    public ScheduleFragment(boolean skipImages)
    {
        Bundle arguments = new Bundle();
        arguments.putBoolean("skipImages", skipImages);
        setArguments(arguments);
    }

    //OnCreateView
    //OnCreateView metodu
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();

        View rootView = inflater.inflate(R.layout.maintab_fragment_schedule, container, false);

        if (activity != null)
        {
            TextView scheduleListEmpty = rootView.findViewById(R.id.scheduleListEmpty);
            // The flag defaults to false if the arguments hold no "skipImages" key.
            scheduleAdapter = new ScheduleListAdapter(activity, schedules, requireArguments().getBoolean("skipImages"));
            ListView scheduleList = rootView.findViewById(R.id.scheduleList);
            scheduleList.setAdapter(scheduleAdapter);
            // The empty view shows whenever the adapter has no rows, for example when the schedule
            // data is empty, "error", or fails to parse.
            scheduleList.setEmptyView(scheduleListEmpty);
            // The cast requires a Main host. The item is taken from the adapter at the tapped
            // position.
            scheduleList.setOnItemClickListener((parent, view, position, id) -> {
                ScheduleItem scheduleItem = scheduleAdapter.getItem(position);
                ((Main) activity).openSchedule(scheduleItem);
            });

            try
            {
                // Empty text and the marker "error" skip parsing entirely, so the list keeps
                // whatever it held, which is nothing on first creation.
                if (!Main.scheduleData.equals("") && !Main.scheduleData.equals("error"))
                {
                    JSONArray jsonArray = new JSONArray(Main.scheduleData);

                    // Cleared only after the whole text has parsed as a JSON array. If a later
                    // element lacks a key, an exception leaves the loop and the items added so far
                    // remain.
                    schedules.clear();

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject scheduleObject = jsonArray.getJSONObject(i);
                        JSONObject nowObject = scheduleObject.getJSONObject("now");

                        ScheduleItem scheduleItem = new ScheduleItem(
                                scheduleObject.getString("id"),
                                scheduleObject.getString("name"),
                                scheduleObject.getString("logo"),
                                nowObject.getString("name"),
                                nowObject.getString("start"),
                                nowObject.getString("end"),
                                nowObject.getString("duration"));

                        schedules.add(scheduleItem);
                    }

                    // Runs the saved query over the new items. No notifyDataSetChanged is called
                    // here, so the filter run is the adapter's only cue after the refill.
                    scheduleAdapter.getFilter().filter(searchQuery);
                }
            }
            catch (Exception ex)
            {
                // A parse error is only printed. The view is still returned, and the empty view
                // covers the case of no rows.
                ex.printStackTrace();
            }
        }

        return rootView;
    }

    //onSearchTextChange
    //onSearchTextChange metodu
    @Override
    public void onSearchTextChange(String searchText)
    {
        super.onSearchTextChange(searchText);

        Log.i("exportSchedule", searchText);

        // Stored so the next onCreateView reapplies it after parsing.
        searchQuery = searchText;

        //Listeyi yenileme işlemi
        if (scheduleAdapter != null)
            scheduleAdapter.getFilter().filter(searchText);
    }
}
