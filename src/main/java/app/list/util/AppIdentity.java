/*
 * Static helpers that read identifiers: the stored push token, the secure Android id and the
 * default time zone. A further helper checks whether a given service class is running.
 */
package app.list.util;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

import java.util.TimeZone;

/**
 * The identifiers the app sends to its servers, and a running-service check.
 */
public class AppIdentity {

    public static String getToken(Context context) {
        // Returns "" until something has stored a token under firebaseToken in the DB preferences.
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", "");
    }

    public static String getUserId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure may return null, which becomes "" so callers never receive null.
        return id == null ? "" : id;
    }

    public static String getTimeZone() {
        // Returns the zone id string, such as "UTC", not an offset.
        return TimeZone.getDefault().getID();
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name, so a service with the same simple name in
            // another package does not count.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
