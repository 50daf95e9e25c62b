/*
 * Reads the no-connectivity extra, which counts as false when absent, and calls stopMedia only
 * when it is true and playback was requested. A broadcast saying the connection is back does
 * nothing.
 */
package com.calteto.m8e658e005;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops playback when the network is lost while playing.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigSingleton config = ConfigSingleton.getInstance();

        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && config.isPlaying) {
            config.stopMedia();
        }
    }
}
