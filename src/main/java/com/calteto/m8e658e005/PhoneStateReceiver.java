/*
 * On a ringing or off-hook phone state, it calls stopMedia if playback was requested, which clears
 * the flag and resets the player. An idle or missing state does nothing, and nothing here restarts
 * playback after the call.
 */
package com.calteto.m8e658e005;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when a call rings or is taken while playing.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();

        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) && config.isPlaying) {
            config.stopMedia();
        }
    }
}
