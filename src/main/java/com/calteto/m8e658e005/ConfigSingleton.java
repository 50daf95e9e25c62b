/*
 * Keeps one process-wide object that holds the Context used to read resources, the current
 * MediaPlayer, the sleep CountDownTimer and one slot for each of four listeners. startMedia sets
 * isPlaying and calls reconnectMedia. reconnectMedia releases any old player, builds a new one,
 * routes its prepared, error and completion callbacks to the listener slots, and prepares the
 * stream URL asynchronously. stopMedia clears the flag, resets the player and tells the stop
 * listener. setParentContext must run before any method that reads resources or reconnects, or
 * parentContext is null. Setting a listener replaces the previous one in that slot.
 */
package com.calteto.m8e658e005;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * Holds the station settings, the stream's media player and the sleep timer for the whole app.
 * isPlaying is what the user asked for; getMediaPlayerPlaying() is what the player is doing.
 */
public class ConfigSingleton {
    /**
     * Created lazily by getInstance; resetInstance drops it, so the next getInstance builds a
     * fresh object with no context, player, timer or listeners.
     */
    private static ConfigSingleton instance;

    /**
     * Only startMedia sets this to true and only stopMedia sets it to false; forceStop and player
     * errors leave it unchanged. onPrepared reads it, so a stop that arrives while the stream is
     * preparing keeps the prepared player silent.
     */
    public boolean isPlaying = false;
    /**
     * Package-private so APIManager can read the API URL resource through the same context.
     */
    Context parentContext;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * Holds the full length when the timer starts, is refreshed on each tick and is zero after it
     * finishes; cancelCountDownTimer leaves the last value in place.
     */
    private long countDownRemains;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * synchronized so two threads calling this at once cannot each create an instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        parentContext = context;
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image);
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    public void startMedia() {
        isPlaying = true;
        reconnectMedia();
    }

    /**
     * Prepares the stream on a new player; it starts once prepared, unless playback was stopped
     * in the meantime.
     */
    public void reconnectMedia() {
        // Releasing first means at most one player exists; a reconnect during playback drops the
        // old stream before the new one is prepared.
        forceStop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (isPlaying) {
                    mp.start();
                    if (onPlayMediaListener != null) {
                        onPlayMediaListener.onPlay();
                    }
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (onConnectionErrorListener != null) {
                    onConnectionErrorListener.onError();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for the same failure.
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onAudioCutListener != null) {
                    onAudioCutListener.onCompletion();
                }
            }
        });

        try {
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            // prepareAsync returns at once and onPrepared fires later on the player's callback
            // thread. If setDataSource throws IOException, nothing is prepared and no listener is
            // called.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopMedia() {
        isPlaying = false;
        if (mediaPlayer != null) {
            // reset returns the player to its idle state but keeps the object; playing again needs
            // a new data source, which only reconnectMedia supplies.
            mediaPlayer.reset();
        }
        // The stop listener fires even when no player has been created yet.
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    public void forceStop() {
        if (mediaPlayer != null) {
            // Nulling the field after release makes getMediaPlayerPlaying report false and stops a
            // second release of the same player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Starts the sleep timer; when it ends, playback is paused through PlayerService.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Cancelling first keeps a single timer; for example, starting 60000 and then 30000 leaves
        // only the 30-second timer running.
        cancelCountDownTimer();
        countDownRemains = millis;
        // Ticks every 1000 ms; for a 5,400,000 ms timer, countDownRemains drops from 5,400,000 by
        // about a second on each tick.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // The field is cleared before the pause is sent, so getCountDownTimer already
                // returns null while the pause is being handled.
                countDownTimer = null;
                countDownRemains = 0;
                // The pause goes through the service's INTENT_PAUSE action, not straight to
                // stopMedia, so the context passed in must be able to start services.
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
