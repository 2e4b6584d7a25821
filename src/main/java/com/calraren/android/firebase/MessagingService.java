/*
 * Firebase messaging service that turns incoming pushes into local notifications through
 * NotificationHelper and stores refreshed tokens. A data payload is shown with the fields it
 * carries, optionally only when a named package's installed state matches the payload's
 * expectation. A notification payload is shown with fixed sound, vibration and start-app settings.
 * A message carrying both payloads produces two notification calls.
 */
package com.calraren.android.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.list.util.NotificationHelper;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    // === FIREBASE OVERRIDE METHODS ===
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Any exception from reading or displaying the message is printed and dropped, so one bad
        // message does not crash the service.
        try {

            // Data message
            if (remoteMessage.getData().size() > 0) {

                // Parse the data
                Map<String, String> data = remoteMessage.getData();

                // If a package name is set, display only when its presence matches "packageExists"
                boolean display = true;
                String packageName = data.get("package");
                // A missing or empty package field leaves display true, so the notification is
                // always shown.
                if (packageName != null && !packageName.equals("")) {

                    // Check whether or not the package exists
                    boolean packageFound;
                    PackageManager packageManager = getPackageManager();
                    try {
                        // getPackageInfo throws when the package is not installed; any exception
                        // here counts as not found.
                        packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                        packageFound = true;
                    } catch (Exception ignored) {
                        packageFound = false;
                    }
                    // parseBoolean treats anything but "true" (ignoring case), including a missing
                    // field, as false. Example: packageExists "true" with the package installed
                    // gives true == true, so it is shown; the field missing with the package
                    // installed gives false == true, so it is hidden.
                    display = (Boolean.parseBoolean(data.get("packageExists")) == packageFound);
                }

                // Check whether the notification should be displayed or not
                if (display) {

                    // Display the notification
                    NotificationHelper.showNotification(this,
                            data.get("setNotificationID"),
                            data.get("setTicker"),
                            data.get("setContentIcon"),
                            data.get("setContentTitle"),
                            data.get("setContentText"),
                            Boolean.parseBoolean(data.get("NoClearEnabled")),
                            Boolean.parseBoolean(data.get("SoundEnabled")),
                            Boolean.parseBoolean(data.get("VibrationEnabled")),
                            Boolean.parseBoolean(data.get("openedReport")),
                            Boolean.parseBoolean(data.get("receivedReport")),
                            data.get("setUri"));
                }
            }

            // Notification message
            if (remoteMessage.getNotification() != null) {

                // The title doubles as ticker text; the empty ID and icon strings and the
                // "startApp" target are passed straight to NotificationHelper.
                NotificationHelper.showNotification(this,
                        "",
                        remoteMessage.getNotification().getTitle(),
                        "",
                        remoteMessage.getNotification().getTitle(),
                        remoteMessage.getNotification().getBody(),
                        false,
                        true,
                        true,
                        false,
                        false,
                        "startApp");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {

        // Save the token to the preferences DB file
        SharedPreferences.Editor prefsEditor = getSharedPreferences("DB", Context.MODE_PRIVATE).edit();
        // Saved under firebaseToken in the same private "DB" preferences file the activities use.
        prefsEditor.putString("firebaseToken", token);
        prefsEditor.apply();
    }
}
