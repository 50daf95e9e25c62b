// Stand-in for the station's web API, which can't be had here: a JDK-only HTTP server that plays a
// playlist file of "Artist - Song" lines in order, one track every SECONDS seconds, looping.
// GET /NowPlaying, /History (played so far, newest first), /art/N.png, /art/large/N.png, /logo.png.
// Run: java stubs/station/Station.java PORT PLAYLIST SECONDS
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class Station {
    private static final int HISTORY_LENGTH = 10;

    public static void main(String[] args) throws IOException {
        List<String> playlist = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            if (!line.trim().isEmpty()) {
                playlist.add(line.trim());
            }
        }
        start(Integer.parseInt(args[0]), playlist, Long.parseLong(args[2]), System.currentTimeMillis());
        System.out.println("Station on http://localhost:" + args[0] + "/ with " + playlist.size() + " tracks");
    }

    /** Serves the playlist as if its first track began at startMillis. */
    public static HttpServer start(int port, final List<String> playlist, final long secondsPerTrack, final long startMillis) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                long current = (System.currentTimeMillis() - startMillis) / (secondsPerTrack * 1000);

                if (path.equals("/NowPlaying")) {
                    send(exchange, "application/json", ("{\"current_track\":" + track(playlist, current, base) + "}").getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/History")) {
                    StringBuilder tracks = new StringBuilder();
                    for (long played = current; played >= 0 && played > current - HISTORY_LENGTH; played--) {
                        tracks.append(tracks.length() == 0 ? "" : ",").append(track(playlist, played, base));
                    }
                    send(exchange, "application/json", ("{\"tracks\":[" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/logo.png")) {
                    send(exchange, "image/png", image(Color.DARK_GRAY, 128));
                } else if (path.matches("/art/(large/)?\\d+\\.png")) {
                    float hue = Integer.parseInt(path.replaceAll("\\D", "")) * 0.17f;
                    send(exchange, "image/png", image(Color.getHSBColor(hue, 0.6f, 0.9f), path.contains("large") ? 256 : 64));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    private static String track(List<String> playlist, long played, String base) {
        int index = (int) (played % playlist.size());
        String title = playlist.get(index).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\":\"" + title + "\",\"artwork_url\":\"" + base + "/art/" + index + ".png\","
                + "\"artwork_url_large\":\"" + base + "/art/large/" + index + ".png\"}";
    }

    private static byte[] image(Color color, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
