/*
 * Shows one channel's program schedule as scrollable day tabs over a ViewPager. The channel number
 * and name come from the intent. The JSON schedule is fetched on a background thread and parsed on
 * the UI thread into tabs and into the static days list, one ProgramListHolder per tab in the same
 * order. The pager adapter is then built from the tab count, and the day flagged active is
 * selected at the end.
 */
package com.calraren.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.calraren.android.R;

import app.list.adapter.ProgramListHolder;
import app.list.adapter.ScheduleDayPagerAdapter;
import app.list.adapter.ProgramItem;

import app.list.util.HttpClient;
import app.list.util.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Schedule extends AppCompatActivity {
    private SharedPreferences prefs;
    private TabLayout tabLayout;
    /**
     * Index of the last day flagged active; it stays 0 when no day is flagged or the load fails.
     */
    private int activeTab = 0;
    /**
     * Static and shared; it is refilled on every successful load, so its indexes line up with the
     * tabs added in the same pass.
     */
    public static List<ProgramListHolder> days = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pages are restored only while their days are still loaded, which a killed process loses.
        super.onCreate(days.isEmpty() ? null : savedInstanceState);

        //Preferences
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        if (prefs.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }

        //View Settings
        setContentView(R.layout.activity_schedule);

        //Intent Values
        Intent intent = getIntent();
        final String mediaNo = intent.getStringExtra("MediaNo");
        final String mediaName = intent.getStringExtra("MediaName");

        //Toolbar Settings
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        setTitle(mediaName);
        toolbar.setNavigationOnClickListener(v -> finish());

        //Init Views
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        new Thread(() -> {
            // mediaNo is appended to the query as given, so a missing extra yields the text
            // "null".
            String result = new HttpClient().request("https://www." + getString(R.string.app_host) + "/epg/api.php?mediaNo=" + mediaNo, null, null, NotificationHelper.getRequestHeaders(this, prefs));

            runOnUiThread(() -> {
                if (!isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                    // An empty body or the "error" marker leaves the tabs empty and skips parsing.
                    if (!result.equals("") && !result.equals("error")) {
                        try {
                            // Cleared before parsing so entries from an earlier schedule never mix
                            // with this one.
                            days.clear();
                            JSONArray jsonArray = new JSONObject(result).getJSONArray("schedule");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject day = jsonArray.getJSONObject(i);
                                TabLayout.Tab tab = tabLayout.newTab();
                                // Day names may contain the {yesterday}, {today} and {tomorrow}
                                // placeholders, which are replaced with the localized words; e.g.
                                // "{today} 12" becomes the today string followed by " 12".
                                tab.setText(day.getString("name").replace("{yesterday}", getString(R.string.schedule_Yesterday)).replace("{today}", getString(R.string.schedule_Today)).replace("{tomorrow}", getString(R.string.schedule_Tomorrow)));
                                tabLayout.addTab(tab);

                                List<ProgramItem> subList = new ArrayList<>();
                                // If several days are flagged active, the last one wins.
                                if (day.getBoolean("active")) activeTab = i;
                                JSONArray subJsonArray = day.getJSONArray("program");
                                for (int j = 0; j < subJsonArray.length(); j++) {
                                    JSONObject epgItem = subJsonArray.getJSONObject(j);
                                    subList.add(new ProgramItem(epgItem.getString("start"), epgItem.getString("name"), epgItem.getBoolean("active")));
                                }
                                days.add(new ProgramListHolder(subList));
                            }

                            //Per Day
                            final ScheduleDayPagerAdapter tabPagerAdapter = new ScheduleDayPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
                            final ViewPager viewPager = findViewById(R.id.pager);
                            viewPager.setAdapter(tabPagerAdapter);
                            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                            tabLayout.addOnTabSelectedListener(new TabPagerSync(this, viewPager));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs after both a successful and a failed load.
                    NotificationHelper.selectTab(tabLayout, activeTab);
                }
            });
        }).start();
    }
}
