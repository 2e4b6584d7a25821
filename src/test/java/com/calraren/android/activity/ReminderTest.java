/*
 * Drives the Reminder screen under Robolectric and checks what it schedules with the alarm
 * manager. The add helper fills the static Main.mediaList, builds the activity, picks a channel in
 * the spinner, types a message and presses add. The first test replays each scheduled alarm into
 * ReminderService and compares the notifications it posts. The second checks that an empty message
 * keeps the screen open and schedules nothing.
 */
package com.calraren.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.calraren.android.R;
import com.calraren.android.service.ReminderService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.list.adapter.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the alarm manager, so scheduled alarms can be listed and checked without waiting
     * for them to go off.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private Reminder add(int channel, String message) {
        // Main.mediaList is static, so it is cleared first to keep entries from other tests out of
        // the spinner; the two entries added give the count of 2 checked below.
        Main.mediaList.clear();
        Main.mediaList.add(new MediaItem("1", "Radyo 1", "", "", "", "", "", "", ""));
        Main.mediaList.add(new MediaItem("2", "Radyo 2", "", "", "", "", "", "", ""));
        var reminder = Robolectric.buildActivity(Reminder.class).setup().get();
        Spinner spinner = reminder.findViewById(R.id.reminderChannel);
        assertEquals(2, spinner.getCount());
        spinner.setSelection(channel);
        // Idling the main looper lets any callback posted by setSelection run before the click
        // reads the chosen channel.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) reminder.findViewById(R.id.reminderTitle)).setText(message);
        reminder.findViewById(R.id.reminderAdd).performClick();
        return reminder;
    }

    @Test
    public void eachReminderFiresWithItsOwnChannelAndMessage() {
        long now = System.currentTimeMillis();
        assertTrue(add(1, "Haberler").isFinishing());
        assertEquals("Hatırlatıcı eklendi", ShadowToast.getTextOfLatestToast());
        add(0, "Maç");

        List<String> shown = new ArrayList<>();
        for (var alarm : alarms.getScheduledAlarms()) {
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
            // Each alarm must be exact and fall after the start time and within the minute after
            // it.
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 60_000);
            // The alarm's saved intent is sent to ReminderService, which posts the notification
            // read in the next loop.
            Robolectric.buildService(ReminderService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        }
        for (var notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // The order of the alarms is not relied on, so the lines are sorted; channel 0 is "Radyo
        // 1", so "Radyo 1: Maç" comes first.
        shown.sort(null);
        assertEquals(List.of("Radyo 1: Maç", "Radyo 2: Haberler"), shown);
    }

    @Test
    public void anEmptyMessageSetsNoAlarm() {
        assertFalse(add(0, "").isFinishing());
        assertEquals("Lütfen bir not yazın", ShadowToast.getTextOfLatestToast());
        // No alarm at all may be pending after the rejected message.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
