/*
 * Checks three small screens under Robolectric. DMCA must show the app's mail address and send a
 * notice mail through a chooser. Settings must store each switch in the "DB" preferences and
 * enable the notification topics only while notifications are on, both after a click and when the
 * screen is opened again. SleepMode must finish by itself after three seconds.
 */
package com.calraren.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.calraren.android.R;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void dmcaMailsTheNoticeThroughAChooser() {
        DMCA dmca = Robolectric.buildActivity(DMCA.class).setup().get();
        String mail = dmca.getString(R.string.app_mail);
        assertTrue(((TextView) dmca.findViewById(R.id.description)).getText().toString().contains(mail));

        dmca.findViewById(R.id.sendMail).performClick();
        // The click starts a chooser, so the mail intent is unwrapped from its EXTRA_INTENT before
        // being checked.
        Intent chooser = shadowOf(dmca).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        // The address is rebuilt from the scheme and the scheme-specific part, so the check does
        // not depend on how the Uri is written.
        assertEquals("mailto:" + mail, send.getScheme() + ":" + send.getData().getSchemeSpecificPart());
        assertEquals(dmca.getString(R.string.dmca_Notice), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void settingsStoreSwitchesAndToggleTopics() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        SharedPreferences db = settings.getSharedPreferences("DB", 0);
        // NOTIFICATION_STATUS is listed twice so that it is clicked twice. With value = i % 2 ==
        // 1, the expected values are false, true, false, true: UseGridView and the status switch
        // must start on, and UseDarkTheme must start off.
        String[] keys = {"UseGridView", "UseDarkTheme", "NOTIFICATION_STATUS", "NOTIFICATION_STATUS"};
        int[] toasts = {R.string.preferences_AppSettings_UseGridView_Message, R.string.preferences_AppSettings_UseDarkTheme_Message};
        for (int i = 0; i < 4; i++) {
            boolean value = i % 2 == 1;
            fragment.findPreference(keys[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The default !value means a key that was never written fails the check, so each click
            // must store its value.
            assertEquals(value, db.getBoolean(keys[i], !value));
            // Each of the first two switches shows its own toast; for the status switch, every
            // topic must be enabled exactly when notifications are on.
            if (i < 2) assertEquals(settings.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            else for (String topic : new String[]{"FOOTBALL", "NEWS", "MEDIA", "ENTERTAINMENT", "UPDATES"}) {
                assertEquals(topic, value, fragment.findPreference("NOTIFICATION_" + topic).isEnabled());
            }
        }
    }

    @Test
    public void settingsReopenWithTheTopicsOffWhileNotificationsAreOff() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference("NOTIFICATION_STATUS").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.finish();

        settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        for (String topic : new String[]{"FOOTBALL", "NEWS", "MEDIA", "ENTERTAINMENT", "UPDATES"}) {
            assertFalse(topic, fragment.findPreference("NOTIFICATION_" + topic).isEnabled());
        }
    }

    @Test
    public void sleepModeClosesAfterThreeSeconds() {
        SleepMode sleepMode = Robolectric.buildActivity(SleepMode.class).setup().get();
        // 2900 ms must not be enough; the next 100 ms reach 3000 ms, by which time the activity
        // must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(sleepMode.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(sleepMode.isFinishing());
    }
}
