/*
 * Starts Station's HTTP server on the port from the app's api_url, with three 3600-second tracks
 * and a start time set back so a chosen track is on air. The tests check the notification's title,
 * text and large icon while playing and after pausing. They also check the song history list, its
 * newest-first order and cover image, and that it keeps its rows when the station moves on or goes
 * down.
 */
package com.calteto.m8e658e005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class StationTest {
    private Host host;
    private HttpServer station;

    /** The station is half an hour into its third track. */
    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Five half hours is 9000 s ago; with 3600 s tracks, that is 1800 s into the third track,
        // "Gamma - Three".
        onAir(5);
    }

    private void onAir(int halfHours) throws Exception {
        // The start time is now minus halfHours * 1,800,000 ms.
        station = Station.start(Uri.parse(host.app.getString(R.string.api_url)).getPort(),
                Arrays.asList("Alpha - One", "Untitled Jam", "Gamma - Three"), 3600, System.currentTimeMillis() - halfHours * 1800 * 1000);
    }

    @After
    public void tearDown() {
        station.stop(0);
    }

    @Test
    public void nowPlayingShowsStationTrackWhilePlaying() throws Exception {
        final MainActivity main = host.launch();
        host.click(R.id.playButton);
        host.pass(5000);

        // The test expects "Gamma - Three" to show as title Three and text Gamma.
        assertEquals("Three", host.extra(Notification.EXTRA_TITLE));
        assertEquals("Gamma", host.extra(Notification.EXTRA_TEXT));
        assertEquals(256, host.notification().getLargeIcon().getBitmap().getWidth());
        // nowPlaying is filled by a background thread after the update broadcast, so the test
        // waits in real time.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) main.findViewById(R.id.nowPlaying)).length() > 0;
            }
        });
        assertEquals("Gamma - Three", ((TextView) main.findViewById(R.id.nowPlaying)).getText().toString());

        host.tap("Pause");
        host.pass(5000);
        assertEquals("", host.extra(Notification.EXTRA_TITLE));
        assertEquals("", host.extra(Notification.EXTRA_TEXT));
        // The large icon width differs between playing (256) and paused (128).
        assertEquals(128, host.notification().getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void historyListsPlayedTracksNewestFirstAndKeepsThemWhenStationIsDown() throws Exception {
        host.launch();
        host.tap("Song History");
        final ListView list = host.activity.get().findViewById(R.id.lvMain);
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        });
        // Newest first; "Untitled Jam" has no artist part, so its artist column is empty.
        assertEquals("Three / Gamma, Untitled Jam / , One / Alpha", rows(list));

        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // avatar is the placeholder; the test waits until ImageLoader replaces it with the
                // downloaded cover.
                return shadowOf(cover(list)).getCreatedFromResId() != R.drawable.avatar;
            }
        });
        assertNotEquals(R.drawable.avatar, shadowOf(cover(list)).getCreatedFromResId());

        station.stop(0);
        // Seven half hours is 12,600 s, 1800 s into a fourth slot, which the test expects to be
        // "One - Alpha" again.
        onAir(7);
        host.activity.pause().resume();
        Thread.sleep(500);
        // The refresh has not reached the main looper yet, so the list still has three rows until
        // time is passed.
        assertEquals(3, list.getAdapter().getCount());
        host.pass(1000);
        assertEquals("One / Alpha, Three / Gamma, Untitled Jam / , One / Alpha", rows(list));

        // With the station down, a resume keeps the four rows already shown.
        station.stop(0);
        host.activity.pause().resume();
        Thread.sleep(500);
        host.pass(1000);
        assertEquals("One / Alpha, Three / Gamma, Untitled Jam / , One / Alpha", rows(list));
    }

    private static android.graphics.drawable.Drawable cover(ListView list) {
        // A null convertView makes the adapter build a fresh row for position 0.
        return ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.songImage)).getDrawable();
    }

    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.songTitle)).getText())
                    .append(" / ").append(((TextView) row.findViewById(R.id.songArtist)).getText());
        }
        return rows.toString();
    }
}
