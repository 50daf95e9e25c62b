/*
 * Main screen that turns PlayerService's local broadcasts into Play, Pause or Buffering labels,
 * and its update broadcast into a fetch of the current track title. The button sends pause or play
 * to the service based on the isPlaying flag in ConfigSingleton. A launch from the launcher sends
 * the start action. Intents carrying the alarm or history action swap SleepFragment or
 * SongHistoryContentFragment into the container, both at creation and when the activity is
 * reopened.
 */
package com.calteto.m8e658e005;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the current track, a Play/Pause button, and the sleep timer or the song history
 * when the notification's actions open it.
 */
public class MainActivity extends FragmentActivity {
    private TextView nowPlaying;
    private Button playButton;

    /**
     * LocalBroadcastManager delivers on the main thread, so this receiver can change views
     * directly; actions outside the filter never arrive.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(action)) {
                playButton.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(action)) {
                playButton.setText("Play");
            } else if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(action)) {
                playButton.setText("Buffering...");
            } else if (PlayerService.BROADCAST_UPDATE.equals(action)) {
                showNowPlaying();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The settings are read through the singleton, also before the service has started.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());

        nowPlaying = findViewById(R.id.nowPlaying);
        playButton = findViewById(R.id.playButton);
        // The label follows the requested state, not the player. While the stream is still
        // buffering, isPlaying is already true, so a recreated screen shows Pause.
        playButton.setText(ConfigSingleton.getInstance().isPlaying ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the requested state, so a tap while buffering sends a pause.
                sendToService(ConfigSingleton.getInstance().isPlaying ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        // Registered here and unregistered in onDestroy, so the pair matches the activity's
        // lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The launcher starts the service; the notification's actions reopen this screen while it runs.
        if (savedInstanceState == null && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            sendToService(PlayerService.INTENT_START);
        }

        showFragment(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the intent that reopened the screen.
        setIntent(intent);
        showFragment(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void sendToService(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    private void showFragment(Intent intent) {
        Fragment fragment = null;

        // Any other action leaves the fragment that is already showing.
        if (PlayerService.INTENT_ALARM.equals(intent.getAction())) {
            fragment = new SleepFragment();
        } else if (PlayerService.INTENT_HISTORY.equals(intent.getAction())) {
            fragment = new SongHistoryContentFragment();
        }

        if (fragment != null) {
            // replace removes whatever fragment the container holds; commit runs the transaction
            // later on the main thread.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    // The update broadcast carries no data, so the current track is read from the station.
    private void showNowPlaying() {
        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread because it does network I/O; a null result (any
                // failure) leaves the text unchanged.
                JSONObject result = APIManager.getDataFromServer("NowPlaying");
                if (result != null) {
                    try {
                        // Expects {"current_track":{"title":...}}; a missing key throws
                        // JSONException, which is logged, and the text stays as it was.
                        final String title = result.getJSONObject("current_track").getString("title");

                        // The TextView may only be changed on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nowPlaying.setText(title);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
