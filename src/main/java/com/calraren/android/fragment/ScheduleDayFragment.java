/*
 * Shows the programmes of one schedule day in a ListView. The day index is read from the fragment
 * arguments each time the view is built and passed, as that day's programme list, to a
 * ProgramListAdapter.
 */
package com.calraren.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.list.adapter.ProgramListAdapter;

import com.calraren.android.R;
import com.calraren.android.activity.Schedule;

/**
 * Shows the programmes of one entry in Schedule.days. The "dayIndex" argument must be a valid index
 * when the view is created, or get throws.
 */
public class ScheduleDayFragment extends Fragment
{
    /**
     * The framework recreates fragments through this constructor and then restores the arguments
     * that were set before.
     */
    public ScheduleDayFragment()
    {
    }

    /**
     * The index is stored in the arguments rather than in a field, so it survives recreation
     * through the no-argument constructor.
     */
    public ScheduleDayFragment(int dayIndex)
    {
        Bundle arguments = new Bundle();
        arguments.putInt("dayIndex", dayIndex);
        setArguments(arguments);
    }

    //OnCreateView
    //OnCreateView metodu
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final FragmentActivity activity = getActivity();

        View rootView = inflater.inflate(R.layout.maintab_fragment_schedule, container, false);

        if (activity != null)
        {
            // requireArguments throws if no arguments were ever set, as when the empty constructor
            // is used directly. An index of 0 picks the first day.
            ProgramListAdapter programListAdapter = new ProgramListAdapter(activity, Schedule.days.get(requireArguments().getInt("dayIndex")).getPrograms());
            ListView scheduleList = rootView.findViewById(R.id.scheduleList);
            scheduleList.setAdapter(programListAdapter);
            programListAdapter.notifyDataSetChanged();
        }

        return rootView;
    }
}
