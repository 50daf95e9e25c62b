package com.calteto.m8e658e005;

import android.app.Notification;
import android.net.Uri;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.Station;

/**
 * Starts the app as a user would, with Robolectric as the device (README: "Start"); not one of the
 * tests. Starts the station stand-in, launches MainActivity from the launcher, runs the service it
 * starts, lets three seconds pass and prints what the main screen and the notification show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        int port = Uri.parse(host.app.getString(R.string.api_url)).getPort();
        // The playlist path is relative to the working directory, so this runs from the project
        // root.
        HttpServer station = Station.start(port, Files.readAllLines(Paths.get("stubs/station/playlist.txt")), 30, System.currentTimeMillis());
        try {
            MainActivity main = host.launch();
            host.pass(3000);

            System.out.println("Main screen: now playing \"" + ((TextView) main.findViewById(R.id.nowPlaying)).getText()
                    + "\", button \"" + ((TextView) main.findViewById(R.id.playButton)).getText() + "\"");
            System.out.println("Notification: \"" + host.extra(Notification.EXTRA_TITLE) + "\" / \""
                    + host.extra(Notification.EXTRA_TEXT) + "\", " + host.info() + ", actions " + host.actions());
        } finally {
            // Stopped with no delay, even when the launch fails, so the port is free for the next
            // run.
            station.stop(0);
        }
    }
}
