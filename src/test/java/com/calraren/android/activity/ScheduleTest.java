/*
 * Checks the Schedule activity, which fetches a program guide for the MediaNo in its intent and
 * shows one tab and pager page per day. The start helper serves a canned answer, launches the
 * activity and waits until the progress bar is gone, which marks the end of loading. The day and
 * program helpers build the JSON shape the answer is expected to have. The main test walks the
 * tabs and pager in both directions, then checks that the pages survive a configuration change, a
 * recreate, and a restore from saved state after the static Schedule.days has been emptied.
 */
package com.calraren.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calraren.android.R;
import com.calraren.android.TestServer;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * A new server is built for every test instance and closed in stop; the constructor only
     * passes on the checked exception that building it can throw.
     */
    private final TestServer server = new TestServer();
    private ActivityController<Schedule> controller;

    public ScheduleTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * For example, day("x", true, "") gives {"name":"x","active":true,"program":[]}; the programs
     * argument is pasted between the brackets as it is.
     */
    private static String day(String name, boolean active, String programs) {
        return "{\"name\":\"" + name + "\",\"active\":" + active + ",\"program\":[" + programs + "]}";
    }

    private static String program(String start, String name, boolean active) {
        return "{\"start\":\"" + start + "\",\"name\":\"" + name + "\",\"active\":" + active + "}";
    }

    private Schedule start(String answer) throws Exception {
        server.answer("/epg/api.php", answer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Schedule.class).putExtra("MediaNo", "7").putExtra("MediaName", "TRT 1");
        controller = Robolectric.buildActivity(Schedule.class, intent).setup();
        Schedule schedule = controller.get();
        TestServer.waitFor(() -> schedule.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return schedule;
    }

    private static TextView row(Schedule schedule, int page, int row, int id) {
        // Pages are found through the tag that FragmentPagerAdapter gives them, built from the
        // pager id and page index; row counts from the list's first child view.
        ListView list = schedule.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(R.id.scheduleList);
        return list.getChildAt(row).findViewById(id);
    }

    @Test
    public void showsTheDaysWithTheActiveOneSelectedAndTheLiveProgramGreen() throws Exception {
        // The placeholders {yesterday}, {today} and {tomorrow} are expected to show as Dün, Bugün
        // and Yarın, with the rest of the name kept. The active day becomes the selected tab, and
        // its active program (09:00, row 1) is the one painted green.
        Schedule schedule = start("{\"schedule\":[" + day("{yesterday}", false, program("06:00", "Haberler", false))
                + "," + day("{today}", true, program("06:00", "Sabah", false) + "," + program("09:00", "Dizi", true) + "," + program("12:00", "Film", false))
                + "," + day("{tomorrow} Cuma", false, program("07:00", "Belgesel", false)) + "]}");
        TabLayout tabs = schedule.findViewById(R.id.tab_layout);
        ViewPager pager = schedule.findViewById(R.id.pager);

        // The request must carry the intent's MediaNo as the mediaNo query parameter; the trailing
        // space requires the recorded URL to end right after the number.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith("https://www.calraren.com/epg/api.php?mediaNo=7 "));
        assertEquals("TRT 1", schedule.getTitle().toString());
        assertEquals(3, tabs.getTabCount());
        assertEquals("Dün", tabs.getTabAt(0).getText().toString());
        assertEquals("Bugün", tabs.getTabAt(1).getText().toString());
        assertEquals("Yarın Cuma", tabs.getTabAt(2).getText().toString());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("09:00", row(schedule, 1, 1, R.id.ProgramHour).getText().toString());
        assertEquals("Dizi", row(schedule, 1, 1, R.id.ProgramName).getText().toString());
        assertEquals(schedule.getColor(R.color.colorGreen), ((ColorDrawable) row(schedule, 1, 1, R.id.ProgramHour).getBackground()).getColor());
        // Rows that are not live have no background at all, not merely a different colour.
        assertNull(row(schedule, 1, 2, R.id.ProgramHour).getBackground());

        // Tabs and pager are linked both ways: selecting a tab moves the pager, and moving the
        // pager selects the tab.
        tabs.getTabAt(2).select();
        TestServer.waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals("Belgesel", row(schedule, 2, 0, R.id.ProgramName).getText().toString());
        pager.setCurrentItem(0);
        TestServer.waitFor(() -> tabs.getSelectedTabPosition() == 0);

        // The activity must handle the landscape change itself: assertSame shows the instance is
        // kept, and its tabs and first page stay filled.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(schedule, controller.get());
        assertEquals(3, tabs.getTabCount());
        assertEquals("Haberler", row(schedule, 0, 0, R.id.ProgramName).getText().toString());

        // recreate builds a new instance, which loads again before its rows are read.
        controller.recreate();
        Schedule recreated = controller.get();
        TestServer.waitFor(() -> recreated.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Dizi", row(recreated, 1, 1, R.id.ProgramName).getText().toString());

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // With the static days emptied, the restored activity cannot reuse them and must fill its
        // pages from the saved bundle or from a new fetch.
        Schedule.days.clear();
        Schedule restored = Robolectric.buildActivity(Schedule.class, recreated.getIntent()).setup(saved).get();
        TestServer.waitFor(() -> restored.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Dizi", row(restored, 1, 1, R.id.ProgramName).getText().toString());
    }

    @Test
    public void anUnreadableScheduleLeavesNoTabs() throws Exception {
        // An answer that is not JSON leaves no tabs, and the activity stays open.
        Schedule schedule = start("<html>");
        assertEquals(0, ((TabLayout) schedule.findViewById(R.id.tab_layout)).getTabCount());
        assertFalse(schedule.isFinishing());
    }
}
