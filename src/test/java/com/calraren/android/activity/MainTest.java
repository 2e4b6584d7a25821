/*
 * Runs Main against TestServer, which serves a three-channel list and a now-playing schedule as
 * JSON. The start helper seeds the "DB" preferences with the media URL, the saved favourites and
 * DeviceStatus, builds the activity, and waits until tabs exist. The other helpers select pages,
 * type into the toolbar search, and read rows, names and heart icons from the lists. The tests
 * cover the tab layout, the channels, favourites and schedule tabs, playback intents, search,
 * rotation and restore, and the layout without DeviceStatus.
 */
package com.calraren.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calraren.android.R;
import com.calraren.android.TestServer;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.list.adapter.MediaRecyclerAdapter;
import app.list.adapter.SwipeCallback;
import app.list.adapter.TabPagerAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Defines channels 1 to 3. Descriptions matter, because searching "futbol" finds channel 3
     * only through its description.
     */
    private static final String MEDIA = "[" + media(1, "İstanbul FM", "Haber radyosu") + "," + media(2, "Kısa Dalga", "Müzik")
            + "," + media(3, "Spor TV", "Futbol maçları") + "]";
    /**
     * Holds entries for channels 1 and 5. Channel 5 is absent from MEDIA, so schedule rows need
     * not match a known channel.
     */
    private static final String EPG = "[" + now(1, "İstanbul FM", "Sabah Şarkıları", "08:00 - 10:00") + ","
            + now(5, "Kanal D", "Ana Haber", "19:00 - 20:00") + "]";
    private final TestServer server = new TestServer();
    private ActivityController<Main> controller;
    private Main main;
    private ViewPager pager;
    /**
     * Tests that need other favourites replace this value before calling start.
     */
    private String savedFavorites = "[\"3\",\"1\"]";

    public MainTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    private static String media(int id, String name, String description) {
        // Values are pasted in without escaping, so names must not contain quotes or backslashes.
        // Every channel gets the category "Haber" and a stream URL ending in its id.
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"logo\":\"\",\"description\":\"" + description
                + "\",\"categories\":\"Haber\",\"url\":\"http://s.example/" + id + "\",\"type\":\"mp3\",\"headers\":\"\",\"userAgent\":\"UA\"}";
    }

    private static String now(int id, String name, String programme, String time) {
        // Splits "08:00 - 10:00" into start "08:00" and end "10:00"; every entry gets the same
        // duration.
        String[] t = time.split(" - ");
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"logo\":\"\",\"now\":{\"name\":\"" + programme
                + "\",\"start\":\"" + t[0] + "\",\"end\":\"" + t[1] + "\",\"duration\":\"60 dk\"}}";
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE);
    }

    private TabLayout start(boolean deviceStatus, String epg) throws Exception {
        // The preferences are written first, so they are in place when the activity is built.
        prefs().edit().putString("MediaServerUrl", "http://apps.calraren.com/media.php").putString("Favorites", savedFavorites)
                .putBoolean("DeviceStatus", deviceStatus).apply();
        server.answer("/media.php", MEDIA).answer("/epg/api.php", epg);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        pager = main.findViewById(R.id.pager);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Waiting for at least one tab lets Main finish its asynchronous setup before the test
        // inspects it.
        TestServer.waitFor(() -> tabs.getTabCount() > 0);
        return tabs;
    }

    private View page(int index) {
        pager.setCurrentItem(index);
        idle();
        // Reads the view of the fragment that the adapter returns for that index, after the
        // selection has settled.
        return ((TabPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static void idle() {
        // Advances the looper clock by a full second, so tasks posted with a delay run too, not
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void search(String text, boolean submit) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, submit);
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder,
        // and the call here would then throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String names(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row becomes "id name;", so the list reads like "1 İstanbul FM;2 Kısa Dalga;".
            out.append(text(row(list, i), R.id.MediaNo)).append(' ').append(text(row(list, i), R.id.MediaName)).append(';');
        }
        return out.toString();
    }

    private static int heart(RecyclerView list, int position) {
        return shadowOf(((ImageView) row(list, position).findViewById(R.id.FavoriteButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loadsChannelsFavoritesAndScheduleIntoTabs() throws Exception {
        TabLayout tabs = start(true, EPG);

        assertEquals(3, Main.mediaList.size());
        assertEquals("Kısa Dalga", Main.mediaList.get(1).getName());
        assertEquals("Futbol maçları", Main.mediaList.get(2).getDescription());
        // Favourites keep their saved order, not channel order.
        assertEquals(Arrays.asList("3", "1"), Main.favorites);
        assertEquals(EPG, Main.scheduleData);
        // The schedule request goes through the HTTPS tunnel, so it is recorded with its host.
        assertTrue(server.requests.toString().contains("https://www.calraren.com/epg/api.php "));
        assertEquals(4, tabs.getTabCount());
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void channelsTabShowsRowsHeartsAndPlaysOnTap() throws Exception {
        start(true, EPG);
        RecyclerView list = page(0).findViewById(R.id.mediaRecyclerView);

        // The grid has three columns in portrait; the rotation test expects six in landscape.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("1 İstanbul FM;2 Kısa Dalga;3 Spor TV;", names(list));
        // The saved favourites are 3 and 1, so rows 0 and 2 show filled hearts and row 1 shows the
        // border.
        assertEquals(R.drawable.ic_favorite_red_24dp, heart(list, 0));
        assertEquals(R.drawable.ic_favorite_border_red_24dp, heart(list, 1));
        assertEquals(R.drawable.ic_favorite_red_24dp, heart(list, 2));

        row(list, 1).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.calraren.android.playertype.BackgroundPlayer", play.getComponent().getClassName());
        assertEquals("2", play.getStringExtra("MediaNo"));
        assertEquals("Kısa Dalga", play.getStringExtra("MediaName"));
        assertEquals("http://s.example/2", play.getStringExtra("MediaUrl"));
        assertEquals("true", play.getStringExtra("AutoStart"));

        View first = row(list, 0);
        // After notifyDataSetChanged and before the next layout, the old row has no adapter
        // position, and a click on it must start nothing.
        list.getAdapter().notifyDataSetChanged();
        first.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aSecondChannelReplacesTheOnePlaying() throws Exception {
        start(true, EPG);
        RecyclerView list = page(0).findViewById(R.id.mediaRecyclerView);
        var app = shadowOf(RuntimeEnvironment.getApplication());
        List<String> playing = new ArrayList<>();

        // as the system does: a stop ends the running player, a start adds one to the running service
        for (int position : new int[]{0, 2}) {
            row(list, position).performClick();
            // The expected ["3"] shows that the second tap stopped channel 1 before starting
            // channel 3; without that stop the list would be ["1", "3"].
            if (app.getNextStoppedService() != null) playing.clear();
            playing.add(app.getNextStartedService().getStringExtra("MediaNo"));
        }
        assertEquals(Arrays.asList("3"), playing);
    }

    @Test
    public void heartsAddAndRemoveFavoritesAndTheFavoritesTabFollows() throws Exception {
        savedFavorites = "[]";
        TabLayout tabs = start(true, EPG);
        RecyclerView list = page(0).findViewById(R.id.mediaRecyclerView);

        row(list, 1).findViewById(R.id.FavoriteButton).performClick();
        row(list, 0).findViewById(R.id.FavoriteButton).performClick();
        idle();
        assertEquals(R.drawable.ic_favorite_red_24dp, heart(list, 0));
        assertEquals(R.drawable.ic_favorite_red_24dp, heart(list, 1));
        assertEquals(R.drawable.ic_favorite_border_red_24dp, heart(list, 2));
        // Favourites are saved in the order the hearts were tapped, channel 2 before channel 1.
        assertEquals("[\"2\",\"1\"]", prefs().getString("Favorites", ""));
        // A heart tap must not also trigger the row's play action.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        tabs.getTabAt(1).select();
        idle();
        RecyclerView favorites = ((TabPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.favoriteRecyclerView);
        assertEquals("2 Kısa Dalga;1 İstanbul FM;", names(favorites));
        row(favorites, 0).findViewById(R.id.FavoriteButton).performClick();
        // The tab is left and selected again before the list is checked, so the removal of channel
        // 2 is seen after that switch.
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        idle();
        assertEquals("1 İstanbul FM;", names(favorites));
        assertEquals("[\"1\"]", prefs().getString("Favorites", ""));
    }

    @Test
    public void turningThePhoneAndRestoringMainKeepTheListsAndSearch() throws Exception {
        start(true, EPG);
        page(2);
        RecyclerView list = page(0).findViewById(R.id.mediaRecyclerView);

        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange keeps the same activity instance, as the assertSame checks, so only
        // the grid's span changes on rotation.
        controller.configurationChange();
        idle();
        assertSame(main, controller.get());
        assertEquals(6, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        search("spor", false);
        assertEquals("3 Spor TV;", names(list));

        for (int restart = 0; restart < 2; restart++) {
            Bundle saved = new Bundle();
            controller.saveInstanceState(saved);
            // The second round clears the static channel list, so the new activity has to fill it
            // again before the wait can end.
            if (restart == 1) Main.mediaList.clear();
            // Round 0 uses recreate; round 1 builds a fresh activity from the saved bundle.
            controller = restart == 0 ? controller.recreate() : Robolectric.buildActivity(Main.class).setup(saved);
            main = controller.get();
            TestServer.waitFor(() -> Main.mediaList.size() == 3);
            idle();
            list = main.findViewById(R.id.mediaRecyclerView);
            // After each restart the list shows all three channels again, and search still filters
            // it.
            assertEquals("1 İstanbul FM;2 Kısa Dalga;3 Spor TV;", names(list));
            search("spor", false);
            assertEquals("3 Spor TV;", names(list));
        }
    }

    @Test
    public void searchFiltersEachTab() throws Exception {
        start(true, EPG);
        View view = page(0);
        RecyclerView list = view.findViewById(R.id.mediaRecyclerView);

        search("ISTANBUL", false);
        assertEquals("1 İstanbul FM;", names(list));
        search("kisa", false);
        assertEquals("2 Kısa Dalga;", names(list));
        search("futbol", false);
        assertEquals("3 Spor TV;", names(list));
        // When nothing matches, the empty view appears.
        search("zzz", false);
        assertEquals("", names(list));
        assertEquals(View.VISIBLE, view.findViewById(R.id.mediaRecyclerEmpty).getVisibility());
        // Submitting "a" leaves channels 1 and 3 and hides the empty view again.
        search("a", true);
        assertEquals("1 İstanbul FM;3 Spor TV;", names(list));
        assertEquals(View.GONE, view.findViewById(R.id.mediaRecyclerEmpty).getVisibility());

        ListView schedule = page(2).findViewById(R.id.scheduleList);
        // Schedule search matches the programme: "HABER" finds channel 5's "Ana Haber", while
        // channel 1 appears only when its own name is searched.
        search("HABER", false);
        assertEquals(1, schedule.getChildCount());
        assertEquals("Kanal D", text(schedule.getChildAt(0), R.id.MediaName));
        search("istanbul", false);
        assertEquals(1, schedule.getChildCount());
        assertEquals("İstanbul FM", text(schedule.getChildAt(0), R.id.MediaName));
    }

    @Test
    public void favoritesTabKeepsTheSavedOrderAndDraggingSavesIt() throws Exception {
        savedFavorites = "[\"3\",\"9\",\"1\"]";
        start(true, EPG);
        RecyclerView list = page(1).findViewById(R.id.favoriteRecyclerView);

        // Channel 9 is unknown and gets no row, but it stays in the saved list.
        assertEquals("3 Spor TV;1 İstanbul FM;", names(list));
        assertEquals(1, list.getItemDecorationCount());
        // Swaps rows 0 and 1 as a drag would. Going from [3, 9, 1] to the expected [9, 1, 3]
        // matches removing 3 and reinserting it right after 1, with the unknown 9 kept in place.
        new SwipeCallback((MediaRecyclerAdapter) list.getAdapter()).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        idle();
        assertEquals("1 İstanbul FM;3 Spor TV;", names(list));
        assertEquals(Arrays.asList("9", "1", "3"), Main.favorites);
        assertEquals("[\"9\",\"1\",\"3\"]", prefs().getString("Favorites", ""));

        search("spor", false);
        assertEquals("3 Spor TV;", names(list));
        // The decoration is removed while a search filters the list, and clearing the search
        // restores it.
        assertEquals(0, list.getItemDecorationCount());
        search("", false);
        assertEquals("1 İstanbul FM;3 Spor TV;", names(list));
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void scheduleTabListsNowPlayingAndOpensTheChannelSchedule() throws Exception {
        start(true, EPG);
        View view = page(2);
        ListView list = view.findViewById(R.id.scheduleList);
        View row = list.getChildAt(1);

        // A ListView's children are its laid-out rows; here that is both entries.
        assertEquals(2, list.getChildCount());
        assertEquals("5 Kanal D", text(row, R.id.MediaNo) + " " + text(row, R.id.MediaName));
        assertEquals("Ana Haber 19:00 - 20:00 60 dk", text(row, R.id.ContentName) + " " + text(row, R.id.ContentTime) + " " + text(row, R.id.Duration));
        assertEquals(View.GONE, view.findViewById(R.id.scheduleListEmpty).getVisibility());

        // Clicking channel 5's row opens Schedule with that channel's id and name.
        list.performItemClick(row, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Schedule.class.getName(), open.getComponent().getClassName());
        assertEquals("5", open.getStringExtra("MediaNo"));
        assertEquals("Kanal D", open.getStringExtra("MediaName"));
    }

    @Test
    public void withoutDeviceStatusTheScheduleTabComesFirst_emptyOnBadData() throws Exception {
        // With DeviceStatus false there are two tabs, with the schedule first. "[{bad" is
        // malformed JSON and must leave an empty list with a visible empty view.
        TabLayout tabs = start(false, "[{bad");

        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.main_TabSchedule), tabs.getTabAt(0).getText().toString());
        View view = page(0);
        assertEquals(0, ((ListView) view.findViewById(R.id.scheduleList)).getChildCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.scheduleListEmpty).getVisibility());
    }
}
