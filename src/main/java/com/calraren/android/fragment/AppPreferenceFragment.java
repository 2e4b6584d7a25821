/*
 * Settings screen backed by the app's "DB" preferences file instead of the default one, so the
 * values it saves are the ones the activities read. The grid and dark-theme switches show a short
 * toast when changed. The master notification switch enables or disables the five topic switches
 * under it. The fragment registers itself as a preference-change listener only while resumed,
 * though its callback does nothing.
 */
package com.calraren.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.SwitchPreferenceCompat;

import com.calraren.android.R;

public class AppPreferenceFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    // SYSTEM OVERRIDE METHODS
    @Override
    public void onPause() {
        super.onPause();

        // Unregistering in onPause pairs with registering in onResume, so the preferences never
        // hold this listener for a paused fragment.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    // IMPLEMENTED METHODS
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Add the ability to load and save the values from the preference file
        getPreferenceManager().setSharedPreferencesName("DB");

        // Load the preferences from the XML resource
        setPreferencesFromResource(R.xml.fragment_preference, rootKey);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Listeners are attached here, after onCreatePreferences has built the hierarchy from XML,
        // so findPreference can locate the keys.
        super.onActivityCreated(savedInstanceState);

        // App settings
        SwitchPreferenceCompat vUseGridView = findPreference("UseGridView");
        // findPreference returns null for a key missing from the XML, so each switch is wired only
        // if present.
        if (vUseGridView != null) {
            vUseGridView.setOnPreferenceChangeListener((preference, newValue) -> {

                Toast.makeText(getActivity(), getString(R.string.preferences_AppSettings_UseGridView_Message), Toast.LENGTH_SHORT).show();
                // Returning true lets the new value be saved; the toast only informs the user.
                return true;
            });
        }

        SwitchPreferenceCompat vUseDarkTheme = findPreference("UseDarkTheme");
        if (vUseDarkTheme != null) {
            vUseDarkTheme.setOnPreferenceChangeListener((preference, newValue) -> {

                Toast.makeText(getActivity(), getString(R.string.preferences_AppSettings_UseDarkTheme_Message), Toast.LENGTH_SHORT).show();
                return true;
            });
        }

        // Notifications screen
        SwitchPreferenceCompat vNotificationStatus = findPreference("NOTIFICATION_STATUS");
        SwitchPreferenceCompat vNotificationFootball = findPreference("NOTIFICATION_FOOTBALL");
        SwitchPreferenceCompat vNotificationNews = findPreference("NOTIFICATION_NEWS");
        SwitchPreferenceCompat vNotificationMedia = findPreference("NOTIFICATION_MEDIA");
        SwitchPreferenceCompat vNotificationEntertainment = findPreference("NOTIFICATION_ENTERTAINMENT");
        SwitchPreferenceCompat vNotificationUpdates = findPreference("NOTIFICATION_UPDATES");

        // All six switches must exist; if any one is missing, the master switch gets no listener
        // at all.
        if (vNotificationStatus != null && vNotificationFootball != null && vNotificationNews != null && vNotificationMedia != null && vNotificationEntertainment != null && vNotificationUpdates != null) {

            vNotificationStatus.setOnPreferenceChangeListener((preference, newValue) -> {

                // The change listener runs before the new value is stored, so isChecked() still
                // reports the old state and negating it gives the new one. Example: the master
                // switch is on and the user turns it off; isChecked() is true, so the five topic
                // switches are disabled.
                boolean isChecked = !vNotificationStatus.isChecked();
                vNotificationFootball.setEnabled(isChecked);
                vNotificationNews.setEnabled(isChecked);
                vNotificationMedia.setEnabled(isChecked);
                vNotificationEntertainment.setEnabled(isChecked);
                vNotificationUpdates.setEnabled(isChecked);

                return true;
            });
        }
    }

    /**
     * Required by the listener interface; the per-switch listeners above handle changes instead.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    }
}
