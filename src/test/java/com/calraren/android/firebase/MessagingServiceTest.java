/*
 * Feeds Firebase messages straight into MessagingService and checks the notifications it posts and
 * the reports it sends. The data helper builds a data message whose package and packageExists
 * fields decide whether it is shown. The second test builds notification messages from raw keys.
 * The last checks that a token received by the service is sent on the next Splash start.
 */
package com.calraren.android.firebase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calraren.android.TestServer;
import com.calraren.android.activity.Splash;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * Only the report path is answered, so every recorded request is a report or a failed start
     * call.
     */
    private final TestServer server = new TestServer().answer("/report.php", "ok");
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The service is created once per test instance, and every message in a test goes to that same
     * instance.
     */
    private final MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    public MessagingServiceTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The id doubles as the notification id and the title suffix; receivedReport "true" asks for a
     * report.
     */
    private void data(String id, String pkg, String packageExists) {
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("setNotificationID", id).addData("setContentTitle", "Başlık " + id)
                .addData("setContentText", "Metin").addData("receivedReport", "true").addData("setUri", "http://www.calraren.com/" + id)
                .addData("package", pkg).addData("packageExists", packageExists).build());
    }

    @Test
    public void dataMessagesFollowTheirPackageRule() {
        // Reports go to the ReportServerUrl stored in the "DB" preferences.
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putString("ReportServerUrl", "http://apps.calraren.com/report.php").apply();
        // An empty package is always shown. Package "com.not.installed" with packageExists "true"
        // is shown only if the package is installed, so 8 is dropped; with "false" it is shown
        // only while the package is missing, so 9 is shown.
        data("7", "", "");
        data("8", "com.not.installed", "true");
        data("9", "com.not.installed", "false");

        var seven = notifications.getNotification(7);
        assertEquals("Başlık 7", seven.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Metin", seven.extras.getString(Notification.EXTRA_TEXT));
        var target = shadowOf(seven.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("http://www.calraren.com/7", target.getDataString());
        assertNull(notifications.getNotification(8));
        assertNotNull(notifications.getNotification(9));
        // Two reports, one each for 7 and 9: a message that is not shown sends no received report.
        assertEquals(2, server.requests.size());
        assertTrue(server.requests.get(0).contains("Type=received") && server.requests.get(0).contains("NotificationID=7"));
    }

    @Test
    public void notificationMessagesOpenTheAppAndKeepEachOther() {
        for (String title : new String[]{"Duyuru", "İkinci duyuru"}) {
            Bundle bundle = new Bundle();
            // The gcm.n keys make RemoteMessage carry a notification part, so these arrive as
            // notification messages rather than data messages.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", "Yeni yayın");
            service.onMessageReceived(new RemoteMessage(bundle));
        }

        // Two messages give two notifications, so the second must not replace the first.
        assertEquals(2, notifications.size());
        var notification = notifications.getAllNotifications().stream().filter(n -> "Duyuru".equals(n.extras.getString(Notification.EXTRA_TITLE))).findAny().get();
        assertEquals("Yeni yayın", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Splash.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNewTokenIsSentAtTheNextStart() throws Exception {
        // No start answer is registered, so the wait ends on the error dialog; by then the stored
        // token must already be in the request.
        service.onNewToken("t1");
        Robolectric.buildActivity(Splash.class).setup();
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(server.requests.get(0).contains("Token=t1"));
    }
}
