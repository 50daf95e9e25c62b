/*
 * Retries a dropped stream on its own looper thread: every 5 seconds it calls reconnectMedia on
 * the shared ConfigSingleton, at most five times, and stops retrying once the player reports
 * playing or, after the fifth failed try, calls stopMedia and forceStop.
 */
package com.calteto.m8e658e005;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }
    @Override
    public void run() {
        Looper.prepare();
        final int[] timesTried = {0};
        final Handler h = new Handler();

        h.postDelayed(new Runnable() {
            public void run() {

                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();

                    Thread.currentThread().interrupt();
                }

                // The handler runs on this thread, so an interrupt above makes this check fail and
                // the looper quits.
                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }
            }
        }, 5000);

        Looper.loop();
    }
}
