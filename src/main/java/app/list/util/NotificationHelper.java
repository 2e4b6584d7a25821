/*
 * Static helpers for push messages and playback. showNotification posts a message on one shared
 * channel and routes its tap either straight to the target or through OpenedReceiver. It may also
 * post a "received" report; both report kinds go through sendReport, which posts a form through
 * HttpClient. The DB preferences act as shared state: they hold the notification counter, the
 * report URL, and the device number and hash that getRequestHeaders also sends. startPlayback
 * configures a given player from a URL, stream type, JSON header text and user agent.
 */
package app.list.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calraren.android.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Push notifications with their delivery reports, request headers, tab selection and stream
 * playback setup.
 */
public class NotificationHelper {
    /**
     * Every push message uses this channel id; on Android O and later showNotification creates the
     * channel before each post.
     */
    private static final String CHANNEL_ID = "Notifications";
    // Messages without a numeric id count up from here; id 1 belongs to the player notification
    private static final int DEFAULT_NOTIFICATION_ID = 100;

    public static HashMap<String, String> getRequestHeaders(Context context, SharedPreferences prefs) {
        HashMap<String, String> headers = new HashMap<>();
        // A device that has not stored these values yet sends "0" and an empty hash.
        headers.put("DeviceNo", String.valueOf(prefs.getLong("DeviceNo", 0)));
        headers.put("DeviceHash", prefs.getString("DeviceHash", ""));
        headers.put("PackageName", context.getPackageName());
        headers.put("VersionName", "1.1.1");
        return headers;
    }

    public static void selectTab(TabLayout tabLayout, int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        // An index with no tab gives null and is ignored.
        if (tab != null) {
            tab.select();
        }
    }

    // === NOTIFICATIONS ===
    public static void showNotification(Context context, String notificationId, String ticker, String iconUrl, String title, String text,
                                        boolean noClear, boolean sound, boolean vibration, boolean openedReport, boolean receivedReport, String uri) {
        SharedPreferences prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // Candidate id for messages without a numeric id: with no stored count the first gets 101,
        // then 102, and so on.
        int id = prefs.getInt("NotificationCount", DEFAULT_NOTIFICATION_ID) + 1;
        try {
            // A numeric notificationId is used as is and leaves the counter untouched; a null or
            // non-numeric one throws here and stores the advanced counter.
            id = Integer.parseInt(notificationId);
        } catch (Exception e) {
            prefs.edit().putInt("NotificationCount", id).apply();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists makes no duplicate, so repeating this for
            // every message does no harm.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_backgroudplayer)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        // Blocks on the network, as does the received report below, so the calling thread waits
        // for both; a missing or failing icon just leaves the large icon unset.
        Bitmap largeIcon = downloadBitmap(iconUrl);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // Starts from no defaults, so with both flags false the notification makes no sound and
        // does not vibrate.
        int defaults = 0;
        if (sound) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibration) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);

        // Null, "" or "startApp" opens the app's launcher activity; any other value is opened as a
        // URI with ACTION_VIEW.
        Intent target = (uri == null || uri.equals("") || uri.equals("startApp"))
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // getLaunchIntentForPackage can return null, and then the notification has no tap action.
        if (target != null) {
            PendingIntent contentIntent;
            if (openedReport) {
                // The tap goes through OpenedReceiver, which opens the target and reports it
                Intent receiverIntent = new Intent(context, OpenedReceiver.class);
                receiverIntent.putExtra("Target", target);
                receiverIntent.putExtra("NotificationID", notificationId == null ? "" : notificationId);
                // The notification id doubles as the request code, so each message keeps its own
                // PendingIntent; with a shared code, FLAG_UPDATE_CURRENT would overwrite an
                // earlier message's extras.
                contentIntent = PendingIntent.getBroadcast(context, id, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                contentIntent = PendingIntent.getActivity(context, id, target, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            builder.setContentIntent(contentIntent);
        }

        Notification notification = builder.build();
        if (noClear) {
            // Clear-all will not remove this message, but a tap still does because of auto-cancel.
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        // Posting under a numeric id that is already shown replaces that message.
        notificationManager.notify(id, notification);

        if (receivedReport) {
            sendReport(context, "received", notificationId);
        }
    }

    /**
     * Returns null for an empty URL, a connection or read failure, an HTTP error status
     * (getInputStream throws) or data BitmapFactory cannot decode.
     */
    private static Bitmap downloadBitmap(String iconUrl) {
        if (iconUrl == null || iconUrl.equals("")) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(iconUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Blocking; call off the main thread
    private static void sendReport(Context context, String type, String notificationId) {
        SharedPreferences prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        String reportUrl = prefs.getString("ReportServerUrl", "");
        // No report is sent until a report server URL has been stored.
        if (reportUrl == null || reportUrl.equals("")) {
            return;
        }
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("Type", type);
        parameters.put("NotificationID", notificationId == null ? "" : notificationId);
        parameters.put("DeviceNo", String.valueOf(prefs.getLong("DeviceNo", 0)));
        parameters.put("DeviceHash", prefs.getString("DeviceHash", ""));
        // The result is discarded, so a failed report is neither retried nor surfaced.
        new HttpClient().request(reportUrl, parameters, null, null);
    }

    /**
     * Receives the tap on a notification that asked for an "opened" report: starts the target
     * activity, then sends the report in the background.
     */
    public static class OpenedReceiver extends BroadcastReceiver {
        @Override
        @SuppressWarnings("deprecation")
        public void onReceive(Context context, Intent intent) {
            Intent target = intent.getParcelableExtra("Target");
            if (target != null) {
                // Needed because the activity is started from a receiver's context, not from an
                // activity.
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(target);
                } catch (Exception e) {
                    // A target that no activity can handle is logged and skipped; the report is
                    // still sent below.
                    e.printStackTrace();
                }
            }

            final String notificationId = intent.getStringExtra("NotificationID");
            final Context appContext = context.getApplicationContext();
            // goAsync keeps the broadcast open after onReceive returns, so the network report can
            // run on its own thread.
            final PendingResult result = goAsync();
            new Thread(() -> {
                try {
                    sendReport(appContext, "opened", notificationId);
                } finally {
                    // Placed in finally so the broadcast is finished even if the report throws.
                    result.finish();
                }
            }).start();
        }
    }

    // === PLAYBACK ===
    public static void startPlayback(Context context, SimpleExoPlayer player, String url, String type, String headers, String userAgent, String autoStart) {
        // A null URL becomes "" so the parsing below never receives null.
        if (url == null) {
            url = "";
        }

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // Lets a stream redirect between http and https.
        dataSourceFactory.setAllowCrossProtocolRedirects(true);
        if (userAgent != null && !userAgent.equals("")) {
            dataSourceFactory.setUserAgent(userAgent);
        }
        // Malformed JSON is ignored, so the request goes out without extra headers and playback is
        // not aborted.
        if (headers != null && !headers.equals("")) {
            try {
                JSONObject json = new JSONObject(headers);
                Map<String, String> properties = new HashMap<>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, json.getString(key));
                }
                dataSourceFactory.setDefaultRequestProperties(properties);
            } catch (Exception ignored) {
            }
        }

        MediaItem mediaItem = MediaItem.fromUri(url);
        // getPath drops the query, so a URL ending in /live/index.M3U8?token=a gives
        // /live/index.M3U8, which after lower-casing ends in .m3u8 and takes the HLS branch.
        String path = Uri.parse(url).getPath();
        MediaSource source;
        if ("hls".equalsIgnoreCase(type) || (path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8"))) {
            source = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        } else {
            // Every other URL is treated as a single progressive file or stream.
            source = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }

        player.setMediaSource(source);
        player.prepare();
        // Only the exact string "true" starts playback at once; null or "TRUE" leaves the player
        // prepared and paused.
        player.setPlayWhenReady("true".equals(autoStart));
    }
}
