/*
 * Runs stream playback as a started service and keeps one media-style notification, a media
 * session and the app's UI in step with the shared ConfigSingleton. onCreate registers the network
 * and phone-state receivers and builds the pending intents, the channel, the media session and one
 * shared notification builder. onStartCommand then dispatches on the action string, and
 * INTENT_START is the one that goes foreground, starts the now-playing updater thread and binds
 * the playback listeners that later swap the notification's buttons. The updater thread polls the
 * "NowPlaying" endpoint every 5 seconds to refresh title, artist and artwork. Play, stop,
 * buffering and update events reach the UI as local broadcasts.
 */
package com.calteto.m8e658e005;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * Actions that onStartCommand handles (PLAY, PAUSE, QUIT, START) or that the notification's
     * buttons deliver to MainActivity (ALARM, HISTORY).
     */
    public static final String INTENT_PLAY = "com.calteto.m8e658e005.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.m8e658e005.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.m8e658e005.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.m8e658e005.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.m8e658e005.player.intent.history";

    public static final String INTENT_START = "com.calteto.m8e658e005.player.intent.start";

    public static final String ACTION_MAIN = "com.calteto.m8e658e005.player.action.main";

    /**
     * Local broadcasts for the UI: UPDATE after each now-playing refresh, and the AUDIO ones as
     * playback starts, stops or buffers.
     */
    public static final String BROADCAST_UPDATE = "com.calteto.m8e658e005.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m8e658e005.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m8e658e005.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m8e658e005.player.broadcast.audio.buffering";

    /**
     * The same id is used by startForeground and by every notify call, so each update replaces the
     * one notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    private static final String CHANNEL_ID = "media_playback_channel";
    private NotificationManager notificationManager;
    /**
     * Shared and mutated by every get*Notification method: actions are rebuilt on each state
     * change, while the title, text and artwork set by getUpdatedNotification carry over between
     * states.
     */
    private NotificationCompat.Builder builder;
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private ConfigSingleton configSingleton;
    /**
     * Artwork bitmaps keyed by their URL, filled by getBitmapFromURL so the logo is not downloaded
     * again on every 5-second tick.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * The now-playing updater thread; null until INTENT_START, and updateNowPlaying reads its
     * interrupt flag.
     */
    private Thread thread = null;
    private MediaSessionCompat mSession;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        if (thread != null) {
            thread.interrupt();
        }

        // unregisterReceiver throws if a receiver is not registered, so the exception is caught
        // here to let the rest of the teardown run.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.stopForeground(true);
        this.stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Ending the process also ends any ReconnectThread or updater thread still running and
        // discards all static state.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started through intents, never bound.
        return null;
    }

    /**
     * Quitting stops the service; the updater thread ends and the receivers are unregistered.
     */
    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.interrupt();
        }
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Both receivers are unregistered in onDestroy and onTaskRemoved, so any new receiver
        // added here needs the matching call in both.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        // Build the pending intent for the first notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Build the pending intent for stopping the audio
        Intent stopIntent = new Intent(this, PlayerService.class);
        stopIntent.setAction(INTENT_QUIT);
        // Used as the MediaStyle cancel button; it sends INTENT_QUIT back to this service.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the pending intent for opening the alarm clock activity
        Intent alarmNotificationIntent = new Intent(this, MainActivity.class);
        alarmNotificationIntent.setAction(INTENT_ALARM);
        alarmNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The content, alarm and history intents all target MainActivity with request code 0; they
        // stay separate PendingIntents only because their actions differ, since the action takes
        // part in PendingIntent matching.
        alarmIntent = PendingIntent.getActivity(this, 0, alarmNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the pending intent for opening the song history activity
        Intent historyNotificationIntent = new Intent(this, MainActivity.class);
        historyNotificationIntent.setAction(INTENT_HISTORY);
        historyNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, historyNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Register the channel on the notification manager for Android Oreo and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    "Playback Notification",
                    NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);

            chan.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(chan);
        }

        // The session's token is handed to the MediaStyle below, and its playback state is set as
        // play, stop and buffering happen.
        mSession = new MediaSessionCompat(this, "MusicService");

        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // The compact-view indexes 0, 1 and 2 refer to the three actions that each
        // get*Notification method adds, in order: alarm, play or pause, history.
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(stopPendingIntent)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Builds the stopped state: Alarm, Play (sending INTENT_PLAY to this service) and Song
     * History, with "Stopped" as content info.
     */
    private NotificationCompat.Builder getPlayNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        // Clearing first keeps exactly three actions on the shared builder; without it every state
        // change would append three more and the compact-view indexes would point at the old ones.
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Same buttons as the stopped state, so Play stays tappable while the stream connects; only
     * the content info changes to a bold "Buffering...".
     */
    private NotificationCompat.Builder getBufferingNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Builds the playing state: the middle button becomes Pause, which sends INTENT_PAUSE to this
     * service.
     */
    private NotificationCompat.Builder getPauseNotification() {
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingPauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Changes only text and artwork, so the buttons stay as the last state method left them.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String subTitle, Bitmap artwork) {
        return builder
                .setContentTitle(title)
                .setContentText(subTitle)
                .setLargeIcon(artwork);
    }

    private void updateNowPlaying(String title, String subTitle, Bitmap artwork) {
        // Once the updater thread is interrupted, a tick still running does not post the
        // notification again; this needs thread to be set, which INTENT_START does before any tick
        // runs.
        if (!thread.isInterrupted()) {
            notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, subTitle, artwork).build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates the sticky service after killing it;
        // nothing is started then.
        if (intent == null || intent.getAction() == null) {
            return Service.START_STICKY;
        }

        // Set the instance variable to the calling context
        configSingleton.setParentContext(getBaseContext());

        // The foreground notification is posted before the updater thread starts, so the first
        // tick 5 seconds later updates an existing notification.
        if (intent.getAction().equals(INTENT_START)) {
            startForeground(NOTIFICATION_ID, getPlayNotification().build());
            startUpdaterThread();
            bindAudioEvents();
        }

        // Buffering is announced to the UI and the session before startMedia; the notification
        // then shows "Buffering..." until the play listener switches it to the Pause state.
        if (intent.getAction().equals(INTENT_PLAY)) {
            PlaybackState.Builder playbackstateBuilder = new PlaybackState.Builder();

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
            // Position 0 and speed 0 are passed because a live stream has no seek position here.
            mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackstateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
            configSingleton.startMedia();

            notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
        }

        if (intent.getAction().equals(INTENT_PAUSE)) {
            // Only stops playback; the notification and broadcasts change through the stop
            // listener bound in bindAudioEvents.
            configSingleton.stopMedia();
        }

        // Sent by the notification's cancel button; stopForeground(true) removes the notification
        // and stopSelf leads to onDestroy.
        if (intent.getAction().equals(INTENT_QUIT)) {
            configSingleton.stopMedia();
            stopForeground(true);
            stopSelf();
        }

        // Sticky, so a service killed by the system is recreated and then receives the null intent
        // handled at the top.
        return Service.START_STICKY;
    }

    /**
     * Registers the four ConfigSingleton callbacks that drive the notification, broadcasts and
     * session state; one PlaybackState builder is reused by all of them.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder playbackstateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // Leaves foreground while keeping the notification on screen in its stopped state.
                stopForeground(false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackstateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackstateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));

            }
        });

        // On a connection error the notification returns to the stopped state and foreground ends,
        // but unlike onStop no broadcast is sent and the session state is left as it was.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        // When audio cuts out, the UI is shown buffering and a ReconnectThread retries the stream
        // every 5 seconds.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    // this starts a thread that checks now playing every 5 seconds
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                // Gives this thread a message queue so the Handler below can re-post each tick
                // onto it; Looper.loop then blocks until the tick quits the looper.
                Looper.prepare();

                final Handler h = new Handler();

                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // While stopped, no request is made; the else branch clears the text and
                        // shows the logo.
                        if (configSingleton.isPlaying) {
                            JSONObject result = APIManager.getDataFromServer("NowPlaying");
                            if (result != null) {
                                try {
                                    JSONObject currentTrack = result.getJSONObject("current_track");

                                    String artist = "";
                                    String songName;
                                    // Titles are split on " - " as artist then song: "Artist -
                                    // Song" gives artist "Artist" and song "Song"; "A - B - C"
                                    // gives artist "A" and song "B" and drops "C"; "Song - " gives
                                    // song "Song"; a title that is exactly " - " splits into no
                                    // parts and gives an empty song.
                                    if (!currentTrack.getString("title").contains(" - ")) {
                                        songName = currentTrack.getString("title");
                                    } else {
                                        String[] splitTitle = currentTrack.getString("title").split(" - ");
                                        if (splitTitle.length == 0) {
                                            songName = "";
                                        } else if (splitTitle.length == 1) {
                                            songName = splitTitle[0];
                                        } else {
                                            songName = splitTitle[1];
                                            artist = splitTitle[0];
                                        }
                                    }

                                    // Track artwork is shown only in live mode with an artwork
                                    // setting other than null or "none"; otherwise the station
                                    // logo is used.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(songName, artist, getBitmapFromURL(currentTrack.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(songName, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    // Use an intent to notify the main activity that it should update its UI
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // The loop ends when onDestroy interrupts the thread; its looper then quits.
                        if (!thread.isInterrupted()) {
                            // Each tick is scheduled 5 seconds after the previous one finishes, so
                            // the network time adds to the interval.
                            h.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                Looper.loop();
            }
        };

        thread.start();
    }

    /**
     * Returns the cached bitmap for the URL if present, otherwise downloads and decodes it on the
     * calling thread and caches the result. A malformed URL or any I/O failure is an IOException
     * and yields null, as does a stream BitmapFactory cannot decode.
     */
    private Bitmap getBitmapFromURL(String imageUrl) {
        try {
            Bitmap bitmap = cache.get(imageUrl);
            if (bitmap != null) {
                return bitmap;
            }

            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            cache.put(imageUrl, bitmap);

            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
