/*
 * Stand-in for the radio stations' servers (Shoutcast-style), run on this machine. Each station
 * listens on its own port, from the base port on, and serves:
 *   /stream      its stream: silent MP3 frames at the station's bitrate, endless until the client goes
 *   /7.html      its status page: <html><body>current,status,peak,max,unique,bitrate,title</body></html>
 *                computed from the connections really open
 *   /listen.pls  a .pls list naming its stream address
 *   /listen.m3u  an .m3u list naming its stream address
 * A station switched off (setOn) answers every request with 503.
 * Start: java stubs/StationServer.java [BASE_PORT]   (18620 by default, as the app's res names)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {

    /** The stations' own settings: name, song title, bitrate in kbps, most listeners allowed. */
    static final Object[][] STATIONS = {
            {"City Radio", "Morning News", 128, 100},
            {"Hill Radio", "Songs of the Hills, Part 2", 64, 50},
    };

    /** MPEG-1 Layer III bitrates in kbps, by the header's bitrate index. */
    private static final int[] MP3_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final int basePort;
    private final List<Station> stations = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "station");
        thread.setDaemon(true);
        return thread;
    });

    public StationServer(int basePort) {
        this.basePort = basePort;
        for (int i = 0; i < STATIONS.length; i++) {
            stations.add(new Station(basePort + i, (String) STATIONS[i][0], (String) STATIONS[i][1], (Integer) STATIONS[i][2], (Integer) STATIONS[i][3]));
        }
    }

    public StationServer start() throws IOException {
        for (Station station : stations) station.start();
        return this;
    }

    public void stop() {
        for (Station station : stations) station.server.stop(0);
        executor.shutdownNow();
    }

    /** Switches a station on or off; an off station answers every request with 503. */
    public void setOn(int station, boolean on) {
        stations.get(station).on = on;
    }

    public int port(int station) {
        return basePort + station;
    }

    /** How many requests a station has answered on a path, e.g. "/listen.pls". */
    public int requests(int station, String path) {
        Station s = stations.get(station);
        synchronized (s) {
            return s.requests.getOrDefault(path, 0);
        }
    }

    private final class Station {
        final int port;
        final String name;
        final String songTitle;
        final int bitrate;
        final int maxListeners;
        volatile boolean on = true;
        HttpServer server;
        final Map<String, Integer> openByAddress = new HashMap<>();
        final Map<String, Integer> requests = new HashMap<>();
        int current;
        int peak;

        Station(int port, String name, String songTitle, int bitrate, int maxListeners) {
            this.port = port;
            this.name = name;
            this.songTitle = songTitle;
            this.bitrate = bitrate;
            this.maxListeners = maxListeners;
        }

        void start() throws IOException {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.setExecutor(executor);
            server.createContext("/", this::handle);
            server.start();
        }

        String streamAddress() {
            return "http://localhost:" + port + "/stream";
        }

        void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                requests.merge(path, 1, Integer::sum);
            }
            try {
                if (!on) {
                    send(exchange, 503, "text/html", "<html><body>Service Unavailable</body></html>");
                } else if (path.equals("/stream")) {
                    stream(exchange);
                } else if (path.equals("/7.html")) {
                    send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
                } else if (path.equals("/listen.pls")) {
                    send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamAddress() + "\nTitle1=" + name + "\nLength1=-1\nVersion=2\n");
                } else if (path.equals("/listen.m3u")) {
                    send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + name + "\n" + streamAddress() + "\n");
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
            } finally {
                exchange.close();
            }
        }

        synchronized String status() {
            return current + ",1," + peak + "," + maxListeners + "," + openByAddress.size() + "," + bitrate + "," + songTitle;
        }

        void stream(HttpExchange exchange) throws IOException {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            synchronized (this) {
                current++;
                peak = Math.max(peak, current);
                openByAddress.merge(address, 1, Integer::sum);
            }
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.getResponseHeaders().set("icy-name", name);
                exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
                exchange.sendResponseHeaders(200, 0);
                byte[] frame = silentFrame(bitrate);
                // frames of 1152 samples at 44.1 kHz: about 38 a second
                long frameNanos = 1152L * 1_000_000_000L / 44100;
                long next = System.nanoTime();
                OutputStream out = exchange.getResponseBody();
                while (on) {
                    out.write(frame);
                    out.flush();
                    next += frameNanos;
                    long wait = (next - System.nanoTime()) / 1_000_000;
                    if (wait > 0) Thread.sleep(wait);
                }
            } catch (IOException | InterruptedException e) {
                // the listener went away
            } finally {
                synchronized (this) {
                    current--;
                    if (openByAddress.merge(address, -1, Integer::sum) <= 0) openByAddress.remove(address);
                }
            }
        }
    }

    /** One MPEG-1 Layer III frame at 44.1 kHz whose audio data is all zero: silence. */
    static byte[] silentFrame(int bitrate) {
        int index = 9;
        for (int i = 1; i < MP3_BITRATES.length; i++) {
            if (MP3_BITRATES[i] == bitrate) index = i;
        }
        byte[] frame = new byte[144 * MP3_BITRATES[index] * 1000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC0;
        return frame;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        int basePort = args.length > 0 ? Integer.parseInt(args[0]) : 18620;
        StationServer server = new StationServer(basePort).start();
        for (int i = 0; i < STATIONS.length; i++) {
            System.out.println(STATIONS[i][0] + ": http://localhost:" + server.port(i) + "/stream, /7.html, /listen.pls, /listen.m3u");
        }
        Thread.currentThread().join();
    }
}
