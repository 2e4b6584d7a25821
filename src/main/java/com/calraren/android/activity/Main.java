/*
 * Main screen. It loads favorites from preferences, then fetches the channel list and now-playing
 * data on a background thread. On the UI thread it publishes them into the static fields and
 * builds the tabs. The tab set depends on the DeviceStatus preference and exists only after
 * loading, so the pager adapter, and with it getCurrentFragment, is null until then. Toolbar
 * search text goes to whichever SearchFragment is on screen, and the show and open methods start
 * the player service or the horoscope and schedule screens.
 */
package com.calraren.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.calraren.android.R;
import com.calraren.android.fragment.SearchFragment;
import com.calraren.android.playertype.BackgroundPlayer;

import app.list.adapter.MediaItem;
import app.list.adapter.ScheduleItem;
import app.list.adapter.TabPagerAdapter;

import app.list.util.HttpClient;
import app.list.util.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends AppCompatActivity {
    /**
     * Static so the data outlives this activity and other classes can read it; it is replaced only
     * on the UI thread once loading finishes.
     */
    public static List<MediaItem> mediaList = new ArrayList<>();
    /**
     * Refilled from the Favorites JSON array in preferences on each onCreate.
     */
    public static List<String> favorites = new ArrayList<>();
    /**
     * Raw, unparsed text of the now-playing request, which is "error" when that request failed.
     */
    public static String scheduleData = "";

    private SharedPreferences prefs;
    private ViewPager viewPager;
    private TabPagerAdapter tabPagerAdapter;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tabs are restored only while the channels are still loaded, which a killed process loses.
        super.onCreate(mediaList.isEmpty() ? null : savedInstanceState);

        //Preferences
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        if (prefs.getBoolean("UseDarkTheme", false)) {
            // Must come before setContentView so the inflated views use the dark theme.
            setTheme(R.style.BlackTheme);
        }
        // When DeviceStatus is false, shift is true and the media and favorites tabs are left out,
        // giving two tabs instead of four.
        final boolean shift = !prefs.getBoolean("DeviceStatus", true);

        //View Settings
        setContentView(R.layout.activity_main);

        //Image Loader
        if (!ImageLoader.getInstance().isInited()) {
            // The loader is process-wide, so it is initialised once and not again when the
            // activity is recreated.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        //Toolbar Settings
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Init Views
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.pager);

        //Favorites
        favorites.clear();
        // The list is cleared first so a recreated activity does not add the same entries twice;
        // malformed JSON keeps whatever was added before the error.
        try {
            JSONArray jsonArray = new JSONArray(prefs.getString("Favorites", "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                favorites.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread(() -> {
            // Both requests below run on this thread one after the other, with the same device
            // headers.
            HashMap<String, String> headers = NotificationHelper.getRequestHeaders(this, prefs);

            //Media List
            String mediaResult = new HttpClient().request(prefs.getString("MediaServerUrl", ""), null, null, headers);
            List<MediaItem> items = new ArrayList<>();
            try {
                // A failed request returns "error", which is not a JSON array, so the list stays
                // empty; an entry missing id, name or url stops parsing there and keeps the
                // entries before it.
                JSONArray jsonArray = new JSONArray(mediaResult);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject media = jsonArray.getJSONObject(i);
                    items.add(new MediaItem(media.getString("id"), media.getString("name"), media.optString("logo", ""),
                            media.optString("description", ""), media.optString("categories", ""), media.getString("url"),
                            media.optString("type", ""), media.optString("headers", ""), media.optString("userAgent", "")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Now Playing
            String scheduleResult = new HttpClient().request("https://www." + getString(R.string.app_host) + "/epg/api.php", null, null, headers);

            runOnUiThread(() -> {
                // The activity may have closed while the requests ran, and then nothing is
                // published or built.
                if (!isFinishing()) {
                    // The list is refilled in place rather than reassigned, so code holding a
                    // reference to it sees the new content.
                    mediaList.clear();
                    mediaList.addAll(items);
                    scheduleData = scheduleResult;
                    progressBar.setVisibility(View.GONE);

                    //Tabs
                    if (!shift) {
                        tabLayout.addTab(tabLayout.newTab().setText(R.string.main_TabMedia));
                        tabLayout.addTab(tabLayout.newTab().setText(R.string.main_TabFavorites));
                    }
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.main_TabSchedule));
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.main_TabHoroscope));

                    // The adapter gets the same tab count and shift flag, so tab positions and
                    // pages line up.
                    tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), shift);
                    viewPager.setAdapter(tabPagerAdapter);
                    // Together with the tab listener below, this keeps swipes and tab taps in sync
                    // in both directions.
                    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                    tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            super.onTabSelected(tab);
                            SearchFragment fragment = getCurrentFragment();
                            // The new page is refreshed and given the current query so it shows
                            // the same filter as the page before.
                            fragment.refresh();
                            fragment.onSearchTextChange(searchView == null ? "" : searchView.getQuery().toString());
                        }
                    });
                }
            });
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        //Search
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The view is kept in the field so the tab listener can read the query; that listener also
        // copes with it being null if loading finishes before the menu exists.
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    SearchFragment fragment = getCurrentFragment();
                    if (fragment != null) fragment.onSearchSubmit(query);
                    // Returning false also leaves the event to the SearchView's own handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    SearchFragment fragment = getCurrentFragment();
                    if (fragment != null) fragment.onSearchTextChange(newText);
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_reminder) {
            startActivity(new Intent(this, Reminder.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, Settings.class));
        } else if (id == R.id.action_contact) {
            startActivity(new Intent(this, Contact.class));
        } else if (id == R.id.action_dmca) {
            startActivity(new Intent(this, DMCA.class));
        } else {
            // Unhandled ids go to the superclass, whose result is returned as is.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private SearchFragment getCurrentFragment() {
        // Null until loading has built the adapter, which the search callbacks check for.
        if (tabPagerAdapter == null || viewPager == null) return null;
        // The page on screen, which after a restore is not the one the adapter made.
        return (SearchFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
    }

    public void showMediaWithAd(MediaItem item) {
        Intent intent = new Intent(this, BackgroundPlayer.class);
        intent.putExtra("MediaNo", item.getId());
        intent.putExtra("MediaName", item.getName());
        intent.putExtra("MediaUrl", item.getUrl());
        intent.putExtra("MediaType", item.getType());
        intent.putExtra("Headers", item.getHeaders());
        intent.putExtra("UserAgent", item.getUserAgent());
        // Passed as the text "true", not as a boolean.
        intent.putExtra("AutoStart", "true");
        // Stops any running player first, so the service starts again with only this channel's
        // extras.
        stopService(new Intent(this, BackgroundPlayer.class));
        startService(intent);
    }

    public void showHoroscopeWithAd(app.list.adapter.Horoscope horoscope) {
        // Horoscope here is the activity in this package; the parameter's type is written in full
        // because it shares that name.
        Intent intent = new Intent(this, Horoscope.class);
        intent.putExtra("HoroscopeName", horoscope.getName());
        intent.putExtra("HoroscopeLogo", horoscope.getImageResId());
        intent.putExtra("HoroscopeUrl", horoscope.getUrl());
        startActivity(intent);
    }

    public void openSchedule(ScheduleItem item) {
        Intent intent = new Intent(this, Schedule.class);
        // Only the channel number and name are passed.
        intent.putExtra("MediaNo", item.getNumber());
        intent.putExtra("MediaName", item.getName());
        startActivity(intent);
    }
}
