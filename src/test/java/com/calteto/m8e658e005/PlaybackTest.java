/*
 * Drives the app through Host: launching, clicking the button, tapping notification actions,
 * sending system broadcasts and letting time pass. Each test checks the notification's info text
 * and action titles, the button label and the shadow players. Host supplies a 60-second stream
 * that is ready 500 ms after it is asked for. Each test builds a new Host, which resets
 * ConfigSingleton.
 */
package com.calteto.m8e658e005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.Button;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private String button() {
        return ((Button) host.activity.get().findViewById(R.id.playButton)).getText().toString();
    }

    @Test
    public void launchStartsServiceInForegroundStopped() throws Exception {
        host.launch();

        // The launcher intent makes MainActivity send INTENT_START, so that is the intent the
        // service was built with.
        assertEquals(PlayerService.INTENT_START, host.service.getIntent().getAction());
        assertTrue(shadowOf(host.service.get()).getLastForegroundNotification() != null);
        assertEquals("Stopped", host.info());
        assertEquals("Alarm, Play, Song History", host.actions());
        assertEquals("Play", button());
    }

    @Test
    public void playBuffersThenPlays() throws Exception {
        host.launch();
        host.click(R.id.playButton);

        // Right after the click, the player is still inside its 500 ms preparation, so both the
        // notification and the button show buffering.
        assertEquals("Buffering...", host.info());
        assertEquals("Buffering...", button());

        // One second is past the 500 ms preparation, so onPrepared has started the player.
        host.pass(1000);
        assertEquals("Now Playing", host.info());
        assertEquals("Alarm, Pause, Song History", host.actions());
        assertEquals("Pause", button());
        assertTrue(host.players.get(0).isReallyPlaying());
    }

    private void play() throws Exception {
        host.click(R.id.playButton);
        host.pass(1000);
        assertEquals("Now Playing", host.info());
    }

    @Test
    public void pauseStopsPlaybackAndQuitStopsService() throws Exception {
        host.launch();
        play();
        host.tap("Pause");

        assertEquals("Stopped", host.info());
        assertEquals("Alarm, Play, Song History", host.actions());
        assertEquals("Play", button());
        assertFalse(host.players.get(0).isReallyPlaying());

        // Playing again creates players[1], because reconnectMedia releases the old player and
        // builds a new one.
        play();
        PlayerService service = host.service.get();
        // The deleteIntent is what the notification sends when it is dismissed; the test expects
        // the service to stop playback and stop itself.
        host.send(host.notification().deleteIntent);
        assertFalse(host.players.get(1).isReallyPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Zero registered receivers means every receiver the app registered at runtime was
        // unregistered on quit.
        assertEquals(0, shadowOf(host.app).getRegisteredReceivers().size());
        // Passing time lets runServices see stopSelf and destroy the service, after which the
        // notification is gone.
        host.pass(10000);
        assertEquals(null, host.notification());
    }

    @Test
    public void droppedStreamRetriesUntilPlaybackReturns() throws Exception {
        host.launch();
        play();
        // After 60000 ms the 60-second stream completes, and the test expects a reconnect that
        // shows buffering.
        host.pass(60000);
        assertEquals("Buffering...", button());

        // Within six more seconds a retry builds players[1], which plays.
        host.pass(6000);
        assertEquals("Pause", button());
        assertTrue(host.players.get(1).isReallyPlaying());

        host.pass(10000);
        // Still two players ten seconds later, so no further reconnects happen once playback has
        // returned.
        assertEquals(2, host.players.size());
    }

    @Test
    public void droppedStreamStopsAfterFiveFailedRetries() throws Exception {
        host.launch();
        play();
        // From now on, setDataSource throws for the stream URL, so every retry player fails to
        // prepare; the first player is already playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app.getString(R.string.stream_url)), new IOException("gone"));
        host.pass(85000);
        // 85 s covers the 60 s stream plus the retries: six players are the original plus five
        // retries.
        assertEquals(6, host.players.size());
        assertEquals("Buffering...", button());

        // Five seconds later the test expects the app to give up, showing Stopped without a
        // seventh player.
        host.pass(5000);
        assertEquals("Stopped", host.info());
        assertEquals("Play", button());
        assertEquals(6, host.players.size());
    }

    @Test
    public void connectionErrorLeavesForegroundWithPlay() throws Exception {
        host.launch();
        play();
        // Simulates a server-died error, which reaches the connection-error listener set on
        // ConfigSingleton.
        host.players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);

        assertEquals("Alarm, Play, Song History", host.actions());
        // The service leaves the foreground, but the notification stays and offers Play.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    private void callState(String state) {
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private void networkLost(boolean lost) {
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
    }

    @Test
    public void callOrNetworkLossStopsPlayback() throws Exception {
        host.launch();
        play();
        // Idle and connected are the negative cases: playback must go on.
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        networkLost(false);
        host.pass(1000);
        assertEquals("Now Playing", host.info());

        callState(TelephonyManager.EXTRA_STATE_RINGING);
        host.pass(1000);
        assertEquals("Stopped", host.info());

        // Play again before each case, because stopMedia cleared isPlaying and the receivers act
        // only while it is true.
        play();
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        host.pass(1000);
        assertEquals("Stopped", host.info());

        play();
        networkLost(true);
        host.pass(1000);
        assertEquals("Stopped", host.info());
    }

    @Test
    public void swipeAwayStopsPlaybackAndCancelsNotification() throws Exception {
        host.launch();
        play();
        // Called directly with a null intent, as when the app is swiped from the recent tasks.
        host.service.get().onTaskRemoved(null);

        assertFalse(host.players.get(0).isReallyPlaying());
        assertEquals(null, host.notification());
        assertEquals(0, shadowOf(host.app).getRegisteredReceivers().size());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }
}
