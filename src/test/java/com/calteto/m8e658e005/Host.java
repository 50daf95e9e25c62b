package com.calteto.m8e658e005;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part around the app under Robolectric: launches MainActivity, runs each
 * service start it asks for, destroys the service once it stops itself, delivers the
 * notification's actions and lets app time pass.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    ServiceController<PlayerService> service;
    ActivityController<MainActivity> activity;

    /** The station's stream: a minute of audio, ready half a second after it is asked for. */
    Host() {
        // A fresh singleton keeps isPlaying, the player and the timer from carrying over between
        // tests.
        ConfigSingleton.resetInstance();
        // Each test is a new process: the threads that earlier tests left behind end here.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
        // Tests that add media info again for this source replace it, as SleepTimerTest does.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), new ShadowMediaPlayer.MediaInfo(60000, 500));
        // Kept in creation order. Index 0 is the first Play, and each reconnect appends one
        // player.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
    }

    MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runServices();
        return activity.get();
    }

    void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Like the system, the host creates the service once and runs onStartCommand for every
            // queued start.
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
        }
        // The service is destroyed only after every queued start has run.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the notification's action of that title. */
    void tap(String title) {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                send(action.actionIntent);
                return;
            }
        }
        throw new AssertionError("no action " + title + " in " + actions());
    }

    void send(PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        if (shadowOf(pending).isActivityIntent()) {
            // This builds a new MainActivity rather than delivering onNewIntent to the current
            // one.
            launch(intent);
        } else {
            app.startService(intent);
            runServices();
        }
    }

    void click(int id) {
        activity.get().findViewById(id).performClick();
        runServices();
    }

    /** Lets app time pass a second at a time, on the main looper and on the app's own loopers. */
    void pass(long millis) throws InterruptedException {
        // Time moves in steps of at most one second. For example, pass(2500) idles 1000, 1000,
        // then 500 ms.
        for (long passed = 0; passed < millis; passed += 1000) {
            ShadowLooper.idleMainLooper(Math.min(1000, millis - passed), TimeUnit.MILLISECONDS);
            // Settling first gives a thread that was just started its looper before that looper is
            // idled.
            settle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // A looper that the app quits meanwhile has no more work; anything else fails the test.
                        if (!ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) {
                            throw e;
                        }
                    }
                }
            }
            runServices();
        }
    }

    /** Waits, up to two seconds, until the app's own threads wait, so that one just started has its looper before time moves on. */
    private static void settle() throws InterruptedException {
        // The 16 extra slots leave room for threads started between the count and the enumeration,
        // because enumerate() silently drops any that don't fit.
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        int count = Thread.enumerate(threads);
        int waited = 0;
        for (int i = 0; i < count; i++) {
            // Threads started with a plain new Thread() get "Thread-" names. The 2000 sleeps of 1
            // ms are shared by all threads, not given to each.
            while (threads[i].getName().startsWith("Thread-") && threads[i].getState() == Thread.State.RUNNABLE && waited++ < 2000) {
                Thread.sleep(1);
            }
        }
    }

    /** Waits up to five seconds of real time for work on other threads, such as the station's answers. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // 250 tries of 20 ms make five seconds. A timeout does not fail here; the caller's
        // assertion reports it.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    /** The notification's text of that extra, such as its title or content info. */
    String extra(String name) {
        // A missing extra reads as "null", because String.valueOf is given a null CharSequence.
        return String.valueOf(notification().extras.getCharSequence(name));
    }

    String info() {
        return extra(Notification.EXTRA_INFO_TEXT);
    }

    String actions() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            titles.append(titles.length() == 0 ? "" : ", ").append(action.title);
        }
        return titles.toString();
    }
}
