/*
 * Tests the sleep timer screen. setUp replaces Host's 60-second stream with a three-hour one so
 * the stream cannot finish first, starts playback and opens SleepFragment through the
 * notification's Alarm action. The tests set the hour and minute pickers and press the timer
 * button, then check the dialog, picker visibility, the countdown text, and that playback stops
 * only when the timer ends or keeps going if it is cancelled.
 */
package com.calteto.m8e658e005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    private Host host;

    /** Playing a stream that lasts longer than the timer, the sleep timer opened from the notification. */
    @Before
    public void setUp() throws Exception {
        host = new Host();
        // 3 * 3600 * 1000 = 10,800,000 ms, longer than any timer these tests set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app.getString(R.string.stream_url)), new ShadowMediaPlayer.MediaInfo(3 * 3600 * 1000, 500));
        host.launch();
        host.click(R.id.playButton);
        host.pass(1000);
        // Alarm reopens MainActivity with INTENT_ALARM, which shows SleepFragment.
        host.tap("Alarm");
    }

    private View view(int id) {
        return host.activity.get().findViewById(id);
    }

    /** Shown as HH:MM:SS; the screen's frames move the clock a few milliseconds further. */
    private String countdown() {
        return ((TextView) view(R.id.sleepTimerView)).getText().toString();
    }

    private void start(int hours, int minutes) {
        ((NumberPicker) view(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) view(R.id.minutePicker)).setValue(minutes);
        host.click(R.id.sleepTimerBtn);
    }

    @Test
    public void timerCountsDownAndPausesPlaybackAtItsEnd() throws Exception {
        start(1, 30);
        assertEquals("Sleep Timer Set", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.INVISIBLE, view(R.id.hourPicker).getVisibility());
        host.pass(1000);
        // After 1000 of 5,400,000 ms, 5,399,000 remain, which is 01:29:59; the prefix check allows
        // the few extra milliseconds that frames add.
        assertTrue(countdown().startsWith("01:29:5"));

        // Reopening the screen keeps the running timer, since it lives in ConfigSingleton.
        host.tap("Alarm");
        assertEquals(View.INVISIBLE, view(R.id.hourPicker).getVisibility());
        assertTrue(countdown().startsWith("01:29:5"));

        // 1000 + 5,397,000 = 5,398,000 ms have passed, two seconds short of the end, so playback
        // continues; the next 3000 ms pass the 5,400,000 mark.
        host.pass(5397000);
        assertEquals("Now Playing", host.info());
        host.pass(3000);
        assertEquals("Stopped", host.info());
        assertFalse(host.players.get(0).isReallyPlaying());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    @Test
    public void stopCancelsTimer() throws Exception {
        start(0, 1);
        // A second press while the timer runs stops it.
        host.click(R.id.sleepTimerBtn);

        assertEquals(View.VISIBLE, view(R.id.hourPicker).getVisibility());
        assertEquals("Start", ((TextView) view(R.id.sleepTimerBtn)).getText().toString());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        // 61 s is past the one-minute timer; the player still playing shows the timer was
        // cancelled.
        host.pass(61000);
        assertTrue(host.players.get(0).isReallyPlaying());
    }
}
