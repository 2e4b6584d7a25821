/*
 * Runs BackgroundPlayer against local streams and checks its foreground notification, the status
 * broadcasts it sends and how it reacts to phone calls. The icy helper serves audio frames with an
 * ICY title block in between, and logs each request that carries the intent's user agent. The play
 * helper starts the service with a full intent, status waits for a matching broadcast, and run
 * advances both real time and the main looper until a condition holds. The tests cover title
 * changes, a failed title fetch, a stream that ends, a missing stream and pausing during calls.
 */
package com.calraren.android.playertype;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.calraren.android.TestServer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayerTest {
    private final TestServer server = new TestServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server threads add to this list while the test thread reads it, which is why a copy-on-write
     * list is used.
     */
    private final List<String> players = new CopyOnWriteArrayList<>();

    public BackgroundPlayerTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    // silent MP3 frames, the ICY block, more frames
    private void icy(String path, String title, String charset) {
        server.handle(path, exchange -> {
            if ("UA".equals(exchange.getRequestHeaders().getFirst("User-Agent"))) players.add(path + exchange.getRequestHeaders().getFirst("X-Key"));
            // icy-metaint tells the client that a metadata block follows every 3336 audio bytes,
            // so the block written after the first frames is read as a title.
            exchange.getResponseHeaders().add("icy-metaint", "3336");
            exchange.sendResponseHeaders(200, 0);
            byte[] frames = new byte[3336];
            // Copies the four-byte header to offsets 0, 417, ... 2919: eight copies in 3336 bytes.
            for (int i = 0; i < 3336; i += 417) System.arraycopy(new byte[]{-1, -5, -112, 4}, 0, frames, i, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(frames);
                // Under the ICY format the length byte counts 16-byte units, so 4 announces the 64
                // bytes written next.
                out.write(4);
                // The title is encoded in the given charset and padded with zeros to exactly 64
                // bytes.
                out.write(Arrays.copyOf(("StreamTitle='" + title + "';").getBytes(charset), 64));
                out.write(frames);
            } catch (Exception ignored) {
            }
        });
    }

    private Intent intent(String path) {
        // Headers is a JSON object of extra request headers; X-Key and UserAgent are what the icy
        // handler looks for when it logs a request.
        return new Intent(app, BackgroundPlayer.class).putExtra("MediaNo", path).putExtra("MediaName", "Radyo 1")
                .putExtra("MediaUrl", "http://stream.calraren.com" + path)
                .putExtra("Headers", "{\"X-Key\":\"k1\"}").putExtra("UserAgent", "UA").putExtra("AutoStart", "true");
    }

    private ServiceController<BackgroundPlayer> play(String path) {
        return Robolectric.buildService(BackgroundPlayer.class, intent(path)).create().startCommand(0, 1);
    }

    private static String text(ServiceController<BackgroundPlayer> service) {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private Intent status(String mediaNo, String status) throws InterruptedException {
        Intent[] found = new Intent[1];
        // The assignment inside the predicate saves the matching broadcast; the != null part is
        // always true and only lets the assignment sit in the condition.
        TestServer.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> mediaNo.equals(i.getStringExtra("MediaNo"))
                && status.equals(i.getStringExtra("Status")) && (found[0] = i) != null));
        return found[0];
    }

    // lets the player's clock run
    private static void run(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds, each sleeping 50 ms so background threads can run and advancing the
        // looper by 200 ms: about 5 s of real time and 20 s of looper time before fail.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        fail();
    }

    @Test
    public void playsWithTheStreamTitleUntilTheNotificationIsTapped() throws Exception {
        icy("/stream/1.mp3", "Şarkı Gülü", "UTF-8");
        var service = play("/stream/1.mp3");

        var notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Radyo 1", notification.extras.getString(Notification.EXTRA_TITLE));
        // "started" carries the default title; the stream title only arrives with "playing".
        assertEquals("Calraren", status("/stream/1.mp3", "started").getStringExtra("FullTitle"));
        assertEquals("Şarkı Gülü", status("/stream/1.mp3", "playing").getStringExtra("FullTitle"));
        // The stream must be requested with the intent's user agent and its X-Key header value k1.
        TestServer.waitFor(() -> players.contains("/stream/1.mp3k1"));

        assertNull(shadowOf(app).getNextStoppedService());
        // Tapping the notification must stop the service.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        status("/stream/1.mp3", "stopped");
    }

    @Test
    public void aStartAfterAFailedTitleShowsTheNewTitleAndAStopEndsTheFetch() throws Exception {
        // This handler answers after 500 ms with headers only and no body, so the title fetch
        // fails.
        server.handle("/cut.mp3", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseHeaders().add("icy-metaint", "3336");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        icy("/stream/3.mp3", "Gece", "UTF-8");
        var service = play("/cut.mp3");
        // The text starts as the background-playing message and turns into the default title once
        // the fetch has failed.
        assertEquals("Arka planda oynatılıyor", text(service));
        run(() -> "Calraren".equals(text(service)));

        // A new start command on the same service switches the stream, and the new title must
        // reach both the broadcast and the notification.
        service.withIntent(intent("/stream/3.mp3")).startCommand(0, 2);
        assertEquals("Gece", status("/stream/3.mp3", "playing").getStringExtra("FullTitle"));
        run(() -> "Gece".equals(text(service)));

        // A start command back to the failing stream is followed at once by destroy; one second
        // later no foreground notification may remain.
        service.withIntent(intent("/cut.mp3")).startCommand(0, 3).destroy();
        Thread.sleep(1000);
        assertNull(text(service));
    }

    @Test
    public void latin5AndEmptyTitlesAndTheEndsOfStreams() throws Exception {
        // The ISO-8859-9 bytes must still come out as the same Turkish title.
        icy("/live.ts", "Şarkı Gülü", "ISO-8859-9");
        icy("/song.mp3", "", "UTF-8");
        var ts = play("/live.ts");
        assertEquals("Şarkı Gülü", status("/live.ts", "playing").getStringExtra("FullTitle"));
        // Two requests with the intent's user agent must reach the server, and the service must
        // still be running.
        run(() -> players.size() == 2);
        assertNull(shadowOf(app).getNextStoppedService());
        ts.destroy();

        var mp3 = play("/song.mp3");
        // An empty title is shown as "Oynatılıyor". The served body is finite, so the stream ends
        // and the service must stop itself.
        assertEquals("Oynatılıyor", status("/song.mp3", "playing").getStringExtra("FullTitle"));
        run(() -> shadowOf(app).getNextStoppedService() != null);
        mp3.destroy();

        // An unserved path must also stop the service.
        var missing = play("/missing.mp3");
        run(() -> shadowOf(app).getNextStoppedService() != null);
        missing.destroy();
    }

    @Test
    public void callsPauseAndResumePlayback() throws Exception {
        icy("/stream/2.mp3", "", "UTF-8");
        var service = play("/stream/2.mp3");
        // The private player field is read by reflection so that its playWhenReady flag can be
        // checked.
        var field = BackgroundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        var player = (SimpleExoPlayer) field.get(service.get());

        // RINGING pauses playback and shows a toast. A second RINGING after playback has been
        // resumed by hand leaves it playing, OFFHOOK pauses it and IDLE resumes it.
        phone("RINGING");
        assertFalse(player.getPlayWhenReady());
        assertEquals("Arama nedeniyle oynatma durduruldu", ShadowToast.getTextOfLatestToast());
        player.setPlayWhenReady(true);
        phone("RINGING");
        assertTrue(player.getPlayWhenReady());
        phone("OFFHOOK");
        assertFalse(player.getPlayWhenReady());
        phone("IDLE");
        assertTrue(player.getPlayWhenReady());
        service.destroy();
    }

    private void phone(String state) {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
