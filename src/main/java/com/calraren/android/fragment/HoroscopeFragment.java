/*
 * Builds a tab listing twelve horoscope entries, each with a name, a drawable and a page address,
 * and hands a tapped entry to the Main activity. The adapter wraps the same horoscopes list that
 * is filled afterwards, so refilling that list and then calling notifyDataSetChanged is what makes
 * the rows appear.
 */
package com.calraren.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.list.adapter.Horoscope;
import app.list.adapter.HoroscopeListAdapter;

import com.calraren.android.R;
import com.calraren.android.activity.Main;

import java.util.ArrayList;
import java.util.List;

public class HoroscopeFragment extends SearchFragment
{
    /**
     * Shared by reference with the adapter, so the items added here are the items the list shows.
     * It lives as long as the fragment instance, across view recreations, which is why it is
     * emptied before each refill.
     */
    private List<Horoscope> horoscopes = new ArrayList<>();

    //OnCreateView
    //OnCreateView metodu
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();

        View rootView = inflater.inflate(R.layout.maintab_fragment_horoscope, container, false);

        // Without an activity there is no context for the adapter and no Main to call, so the
        // inflated view is returned with no adapter attached.
        if (activity != null)
        {
            final HoroscopeListAdapter horoscopeListAdapter = new HoroscopeListAdapter(activity, horoscopes);
            ListView horoscopeList = rootView.findViewById(R.id.horoscopeList);
            horoscopeList.setAdapter(horoscopeListAdapter);
            // The cast requires the host activity to be Main, or the first tap throws
            // ClassCastException. Position indexes the adapter, which reads this same list, so
            // position 0 is the first entry added below.
            horoscopeList.setOnItemClickListener((parent, view, position, id) ->
                    ((Main) activity).showHoroscopeWithAd(horoscopeListAdapter.getItem(position)));

            //Burç listesi
            horoscopes.clear();
            // The list is cleared just above, so a recreated view on a reused fragment shows
            // twelve rows, not twenty-four. The order of these calls is the display order.
            horoscopes.add(new Horoscope("Koç", R.drawable.koc, "https://www.gunlukburc.net/gunluk-burc-yorumlari/koc.html"));
            horoscopes.add(new Horoscope("Boğa", R.drawable.boga, "https://www.gunlukburc.net/gunluk-burc-yorumlari/boga.html"));
            horoscopes.add(new Horoscope("İkizler", R.drawable.ikizler, "https://www.gunlukburc.net/gunluk-burc-yorumlari/ikizler.html"));
            horoscopes.add(new Horoscope("Yengeç", R.drawable.yengec, "https://www.gunlukburc.net/gunluk-burc-yorumlari/yengec.html"));
            horoscopes.add(new Horoscope("Aslan", R.drawable.aslan, "https://www.gunlukburc.net/gunluk-burc-yorumlari/aslan.html"));
            horoscopes.add(new Horoscope("Başak", R.drawable.basak, "https://www.gunlukburc.net/gunluk-burc-yorumlari/basak.html"));
            horoscopes.add(new Horoscope("Terazi", R.drawable.terazi, "https://www.gunlukburc.net/gunluk-burc-yorumlari/terazi.html"));
            horoscopes.add(new Horoscope("Akrep", R.drawable.akrep, "https://www.gunlukburc.net/gunluk-burc-yorumlari/akrep.html"));
            horoscopes.add(new Horoscope("Yay", R.drawable.yay, "https://www.gunlukburc.net/gunluk-burc-yorumlari/yay.html"));
            horoscopes.add(new Horoscope("Oğlak", R.drawable.oglak, "https://www.gunlukburc.net/gunluk-burc-yorumlari/oglak.html"));
            horoscopes.add(new Horoscope("Kova", R.drawable.kova, "https://www.gunlukburc.net/gunluk-burc-yorumlari/kova.html"));
            horoscopes.add(new Horoscope("Balık", R.drawable.balik, "https://www.gunlukburc.net/gunluk-burc-yorumlari/balik.html"));

            // The adapter was built while the list was still empty, so it is told here that the
            // contents changed.
            horoscopeListAdapter.notifyDataSetChanged();
        }

        return rootView;
    }
}
