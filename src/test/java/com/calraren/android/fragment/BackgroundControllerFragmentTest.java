/*
 * Checks the background player bar in Main, which follows status broadcasts from BackgroundPlayer.
 * The status helper sends one broadcast and delivers it, and shown turns the bar into "hidden" or
 * its name and description. The test also checks that the play button stops the service, and that
 * on resume the bar is filled from BackgroundPlayer's static fields while the service is listed as
 * running.
 */
package com.calraren.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calraren.android.R;
import com.calraren.android.TestServer;
import com.calraren.android.activity.Main;
import com.calraren.android.playertype.BackgroundPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BackgroundControllerFragmentTest {
    /**
     * The media list is answered with an empty array, so Main finishes loading with nothing in it.
     */
    private final TestServer server = new TestServer().answer("/media.php", "[]");
    private final Context app = RuntimeEnvironment.getApplication();

    public BackgroundControllerFragmentTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    private void status(String status) {
        // The action, Status, MediaName and FullTitle extras make up the broadcast the bar listens
        // for; idling the looper delivers it before the bar is read.
        app.sendBroadcast(new Intent("com.calraren.android.receiver.backgroundPlayerStatus")
                .putExtra("Status", status).putExtra("MediaName", "Radyo 1").putExtra("FullTitle", "Şarkı"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(Main main) {
        View bar = main.findViewById(R.id.BackgroundControllerRelativeLayout);
        return bar.getVisibility() != View.VISIBLE ? "hidden"
                : ((TextView) main.findViewById(R.id.MediaName)).getText() + " " + ((TextView) main.findViewById(R.id.Description)).getText();
    }

    @Test
    public void followsThePlayerAndStopsIt() throws Exception {
        // Main loads its media list from the MediaServerUrl stored in the "DB" preferences, which
        // points it at the test server.
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putString("MediaServerUrl", "http://apps.calraren.com/media.php").apply();
        var controller = Robolectric.buildActivity(Main.class).setup();
        var main = controller.get();
        TestServer.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("hidden", shown(main));

        // "started" and "playing" show the bar; "stopped" hides it.
        status("started");
        assertEquals("Radyo 1 Şarkı", shown(main));
        status("stopped");
        assertEquals("hidden", shown(main));
        status("playing");
        assertEquals("Radyo 1 Şarkı", shown(main));

        // The play button must hide the bar and stop BackgroundPlayer.
        main.findViewById(R.id.playButton).performClick();
        assertEquals("hidden", shown(main));
        assertEquals(BackgroundPlayer.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());

        // No broadcast is sent here. Listing BackgroundPlayer as a running service makes pause and
        // resume rebuild the bar from the static mediaName and fullTitle.
        var running = new ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, BackgroundPlayer.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.List.of(running));
        BackgroundPlayer.mediaName = "Radyo 2";
        BackgroundPlayer.fullTitle = "Haber";
        controller.pause().resume();
        assertEquals("Radyo 2 Haber", shown(main));
    }
}
