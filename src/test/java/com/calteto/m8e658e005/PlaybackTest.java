package com.calteto.m8e658e005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    private String button() {
        return ((Button) host.activity.get().findViewById(R.id.playButton)).getText().toString();
    }

    @Test
    public void launchStartsServiceInForegroundStopped() {
        host.launch();

        assertEquals(PlayerService.INTENT_START, host.service.getIntent().getAction());
        assertTrue(shadowOf(host.service.get()).getLastForegroundNotification() != null);
        assertEquals("Stopped", host.info());
        assertEquals("Alarm, Play, Song History", host.actions());
        assertEquals("Play", button());
    }

    @Test
    public void playBuffersThenPlays() {
        host.launch();
        host.click(R.id.playButton);

        assertEquals("Buffering...", host.info());
        assertEquals("Buffering...", button());

        host.pass(1000);
        assertEquals("Now Playing", host.info());
        assertEquals("Alarm, Pause, Song History", host.actions());
        assertEquals("Pause", button());
        assertTrue(host.players.get(0).isReallyPlaying());
    }
}
