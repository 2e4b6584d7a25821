/*
 * Plays a media stream with ExoPlayer inside a foreground service, set up from the extras of each
 * start intent. It reports its state through broadcasts on the package's
 * ".receiver.backgroundPlayerStatus" action with the statuses "started", "playing" and "stopped".
 * Each start posts notification id 1, builds a new player, passes it to
 * NotificationHelper.startPlayback, polls the stream title every ten seconds on a Timer, and
 * registers two receivers: one stops the service when the notification is tapped, the other pauses
 * and resumes on phone calls. onDestroy undoes these steps and sends the final "stopped" status.
 * mediaName and fullTitle are public statics, readable elsewhere in the process.
 */
package com.calraren.android.playertype;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.list.util.NotificationHelper;
import app.tvguide.common.util.StreamTitleReader;

import com.calraren.android.R;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundPlayer extends Service
{
    /**
     * Written on each start, so it holds the name of the latest started item. It is not cleared
     * when the service stops.
     */
    public static String mediaName = "";
    /**
     * Set to the app name on each start, then to the latest polled title or the "playing" string.
     * It is written from the fetch thread.
     */
    public static String fullTitle = "";
    /**
     * Last phone state handled by phoneStateReceiver. It is static, and onDestroy empties it so
     * that the first state of a later run is not taken as a repeat.
     */
    private static String phoneState;
    private SimpleExoPlayer player;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * These start extras are kept in fields so the end-of-stream listener can restart the same
     * stream with the same type, headers and user agent.
     */
    private String mediaNo;
    private String mediaUrl;
    private String mediaType;
    private String headers;
    private String userAgent;

    //BroadcastReceiver BackgroundPlayerStop
    //BroadcastReceiver BackgroundPlayerStop metodu
    BroadcastReceiver stopReceiver = new BroadcastReceiver()
    {
        // This fires from the notification's content intent. stopService leads to onDestroy, which
        // tears everything down and broadcasts "stopped".
        @Override
        public void onReceive(Context context, Intent intent)
        {
            context.stopService(new Intent(context, BackgroundPlayer.class));
        }
    };

    /**
     * A cancelled Timer cannot schedule again, so each start makes a new one. It is set to null
     * after cancel on failure or destroy.
     */
    private Timer timer;
    /**
     * Set by the Timer thread before a fetch thread starts and cleared by that thread when it
     * ends. A tick that finds it set is skipped, so slow fetches do not pile up.
     */
    private boolean fetching = false;
    /**
     * Set by onDestroy, so a fetch that is still running posts nothing after the "stopped" status.
     */
    private volatile boolean destroyed = false;

    //ScheduleTitleRefresh
    //ScheduleTitleRefresh metodu
    private void scheduleTitleRefresh()
    {
        //Medya linki kontrolü yapılıyor
        if (URLUtil.isValidUrl(mediaUrl) && URLUtil.isHttpUrl(mediaUrl) && Patterns.WEB_URL.matcher(mediaUrl).matches())
        {
            // A title poller is created only for a URL that passes all three checks. Otherwise no
            // Timer starts and the notification keeps its initial text.
            final StreamTitleReader source = new StreamTitleReader(mediaUrl);

            // A new start polls only its own stream, on a new Timer after a failure or a previous start.
            if (timer != null)
                timer.cancel();
            timer = new Timer();

            // The first run is immediate (delay 0), then one run every 10000 ms, which is ten
            // seconds.
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (!fetching)
                    {
                        fetching = true;

                        // The network fetch runs on its own thread, which keeps the Timer thread
                        // free. fetching is set before the thread starts, so the next tick already
                        // sees it.
                        new Thread(() ->
                        {
                            try
                            {
                                source.fetch();
                                fullTitle = source.getTitle();

                                // An empty title falls back to the "playing" string resource.
                                if (!fullTitle.equals(""))
                                {
                                    // The title's characters are turned back into bytes as
                                    // ISO-8859-1 and decoded two ways. If UTF-8 decoding gives a
                                    // shorter string, multi-byte sequences were present: a title
                                    // with one accented letter that arrived as two Latin-1
                                    // characters shrinks by one, and the UTF-8 form is kept.
                                    // Otherwise the same bytes are read as ISO-8859-9, which maps
                                    // single bytes to its own letters.
                                    String utf8Title = new String(fullTitle.getBytes("ISO-8859-1"), "UTF-8");

                                    String turkishTitle = new String(fullTitle.getBytes("ISO-8859-1"), "ISO-8859-9");

                                    if (utf8Title.length() < fullTitle.length())
                                        fullTitle = utf8Title;
                                    else
                                        fullTitle = turkishTitle;
                                }
                                else
                                    fullTitle = getString(R.string.playerservice_Playing);

                                Intent broadcastReceiverIntent = new Intent();
                                broadcastReceiverIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
                                broadcastReceiverIntent.putExtra("MediaNo", mediaNo);
                                broadcastReceiverIntent.putExtra("MediaName", mediaName);
                                broadcastReceiverIntent.putExtra("FullTitle", fullTitle);
                                broadcastReceiverIntent.putExtra("Status", "playing");
                                if (!destroyed)
                                    sendBroadcast(broadcastReceiverIntent);
                            }
                            catch (Exception | OutOfMemoryError e)
                            {
                                // Any failure, including OutOfMemoryError, stops title polling until
                                // the next start.
                                if (timer != null)
                                {
                                    timer.cancel();
                                    timer = null;
                                }
                            }
                            finally
                            {
                                // Runs after success or failure. The notification is rebuilt with
                                // the title and posted again under the same id 1, which replaces it
                                // rather than adding one. Clearing fetching last lets the next tick start.
                                if (!destroyed)
                                {
                                    notificationBuilder.setContentText(fullTitle);
                                    notification = notificationBuilder.build();
                                    notification.flags |= Notification.FLAG_NO_CLEAR;
                                    startForeground(1, notification);
                                }

                                fetching = false;
                            }
                        }).start();
                    }
                }
            }, 0, 10000);
        }
    }

    //getPhoneState
    //getPhoneState metodu
    static String getPhoneState()
    {
        // Used by phoneStateReceiver to skip a state that equals the last one.
        return phoneState;
    }

    //BroadcastReceiver Phone State
    //BroadcastReceiver Phone State metodu
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle bundle = intent.getExtras();

                if (bundle != null)
                {
                    // EXTRA_STATE holds the ringing, off-hook or idle value. Only a change from
                    // the stored state acts, so a repeated broadcast of the same state does
                    // nothing.
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);

                    if (state != null && !state.equals(getPhoneState()))
                    {
                        //Telefonda değişiklik var
                        phoneState = state;

                        // The new state is recorded even when no player exists, so the comparison
                        // stays current.
                        if (player != null)
                        {
                            //Gelen arama ise durdur
                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                            {
                                //Izleme sırasında gelen arama ise pause et
                                if (player.getPlayWhenReady())
                                {
                                    // Ringing pauses only a player that is playing and shows a
                                    // toast. Off-hook always pauses, and idle sets playWhenReady
                                    // to true whatever it was before the call.
                                    player.setPlayWhenReady(false);
                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            }
                            //Aramaya gelen veya çeviren için durdur
                            else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                            {
                                player.setPlayWhenReady(false);
                            }
                            //Aramadan sonra çalmaya devam et
                            else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                                player.setPlayWhenReady(true);
                        }

                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so null refuses binding.
        return null;
    }

    //OnCreate
    //OnCreate metodu
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    //OnDestroy
    //OnDestroy metodu
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // This is set before the player and timer are torn down, so a fetch thread that finishes
        // during teardown skips its broadcast and notification update.
        destroyed = true;

        // stop and then release frees the player's resources.
        if (player != null)
        {
            player.stop();
            player.release();
        }

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        // Emptied so that a later start reacts to the first phone state it receives.
        if (phoneState != null && !phoneState.equals(""))
            phoneState = "";

        try
        {
            // Each unregister has its own try, because unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered, for example when no
            // start intent ever arrived. A failure on one does not skip the other.
            unregisterReceiver(stopReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            unregisterReceiver(phoneStateReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Passing true also removes the notification, not just the foreground status.
        stopForeground(true);

        Intent broadcastReceiverIntent = new Intent();
        broadcastReceiverIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
        broadcastReceiverIntent.putExtra("MediaNo", mediaNo);
        broadcastReceiverIntent.putExtra("MediaName", mediaName);
        broadcastReceiverIntent.putExtra("FullTitle", "");
        broadcastReceiverIntent.putExtra("Status", "stopped");
        // Always sent, with an empty title, as the last status of the run.
        sendBroadcast(broadcastReceiverIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent skips all setup: no notification, player or receivers are created.
        if (intent != null)
        {
            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            mediaType = intent.getStringExtra("MediaType");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            String autoStart = intent.getStringExtra("AutoStart");

            // A missing extra defaults to the text "false", which is passed to startPlayback as
            // is.
            if (autoStart == null)
                autoStart = "false";

            // Reset on each start so that the "started" status carries the app name rather than
            // the previous stream's title.
            fullTitle = getString(R.string.app_name);

            Intent broadcastReceiverIntent = new Intent();
            broadcastReceiverIntent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
            broadcastReceiverIntent.putExtra("MediaNo", mediaNo);
            broadcastReceiverIntent.putExtra("MediaName", mediaName);
            broadcastReceiverIntent.putExtra("FullTitle", fullTitle);
            broadcastReceiverIntent.putExtra("Status", "started");
            sendBroadcast(broadcastReceiverIntent);

            Intent backgroundPlayerStop = new Intent(getPackageName() + ".receiver.BackgroundPlayerStop");

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts.
            // Tapping the notification broadcasts the stop action that stopReceiver listens for.
            PendingIntent backgroundPlayerStopIntent = PendingIntent.getBroadcast(this, 0, backgroundPlayerStop, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id "BackgroundPlayer" matches the channel created below on API 26 and
            // later.
            notificationBuilder = new NotificationCompat.Builder(this, "BackgroundPlayer");
            notificationBuilder.setTicker(getString(R.string.playerservice_Ticker));
            notificationBuilder.setContentTitle(mediaName);
            notificationBuilder.setContentText(getString(R.string.playerservice_ContentText));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_backgroudplayer);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(backgroundPlayerStopIntent);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            // This runs on every start. Creating a channel whose id already exists does not add a
            // second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                if (notificationManager != null)
                {
                    NotificationChannel notificationChannel = new NotificationChannel("BackgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR, together with setOngoing, keeps the user's "clear all" from removing
            // the notification.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 1 is reused by the title refresh, which replaces this notification instead of
            // adding another one.
            startForeground(1, notification);

            // A new start replaces the stream that is playing.
            if (player != null)
                player.release();

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

            // Adaptive track selection, fed by the bandwidth meter, lets the player choose among
            // tracks by measured bandwidth.
            player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this, trackSelectionFactory)).setBandwidthMeter(bandwidthMeter).build();

            player.addListener(new Player.EventListener()
            {
                @Override
                public void onPlayerError(ExoPlaybackException error)
                {
                    // Any playback error stops the service, which then runs onDestroy and
                    // broadcasts "stopped".
                    stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                }

                @Override
                public void onLoadingChanged(boolean isLoading)
                {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
                {
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
                {
                    //oynatma bitti
                    if (playbackState == Player.STATE_ENDED)
                    {
                        // guessFileName takes the last path segment, so a URL ending in "/live.ts"
                        // gives "live.ts" and playback restarts with auto start "true". A path
                        // with no extension gets ".bin" appended and is restarted too, while
                        // "song.mp3" stops the service.
                        String fileName = URLUtil.guessFileName(mediaUrl, null, null);

                        //.bin yada .ts dosyası çalarken tekrar başlat
                        if (fileName.endsWith(".bin") || fileName.endsWith(".ts"))
                            NotificationHelper.startPlayback(BackgroundPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                        else
                            stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                    }
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
                {
                }

                @Override
                public void onPositionDiscontinuity(int reason)
                {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
                {
                }

                @Override
                public void onSeekProcessed()
                {
                }

                @Override
                public void onRepeatModeChanged(int repeatMode)
                {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
                {
                }
            });

            // The listener is attached before playback starts, so errors from the first load
            // already reach it.
            NotificationHelper.startPlayback(this, player, mediaUrl, mediaType, headers, userAgent, autoStart);

            //Medyadan tam başlık bilgisini al
            scheduleTitleRefresh();

            //Bildirim panelindeki durdurma mesajını alma
            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getPackageName() + ".receiver.BackgroundPlayerStop");
            // This listens for the same action that the notification's PendingIntent sends.
            registerReceiver(stopReceiver, stopFilter);

            //Telefon durumu mesajını alma
            IntentFilter phoneStateFilter = new IntentFilter();
            phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // These broadcasts carry the EXTRA_STATE value that phoneStateReceiver compares with
            // the stored state.
            registerReceiver(phoneStateReceiver, phoneStateFilter);
        }

        // After the system kills the service, it is not recreated, so no null-intent restart
        // reaches onStartCommand.
        return START_NOT_STICKY;
    }
}
