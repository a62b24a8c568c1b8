package com.renromex.buyuangstudio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small local stand-in for the SHOUTcast server of the live stream and for the remote files and
 * remote playlist of the sample track list. Listens on localhost, port from the system property
 * standin.port (default 8765), and serves the Ogg tones of stubs/standin-tracks (relative to the
 * working directory; system property standin.tracks overrides it):
 * <ul>
 * <li>/stream: an endless stream repeating one tone in real time (after a first burst of one
 * whole tone), with icy-name and icy-br headers; refused with 503 past MAX_LISTENERS.</li>
 * <li>/7.html: the SHOUTcast status line CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE, counted from the real /stream connections (unique = distinct
 * client addresses among them).</li>
 * <li>/playlist.m3u: an M3U listing /tracks/remote_1.ogg and remote_2.ogg with their titles.</li>
 * <li>/tracks/NAME.ogg: a tone file (byte ranges honoured); 404 for unknown names.</li>
 * <li>/page.html: a plain HTML page, for refusing non-audio downloads.</li>
 * </ul>
 */
public final class StandInServer {
    public static final int MAX_LISTENERS = 32;
    static final String STREAM_TONE = "remote_1.ogg";
    static final String[] PLAYLIST_TONES = {"remote_1.ogg", "remote_2.ogg"};
    private static final Pattern TRACK = Pattern.compile("/tracks/([A-Za-z0-9_-]+\\.ogg)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /**
     * Each Robolectric sandbox loads its own copy of this class. The copy that runs keeps its stop
     * under this key of the JVM's properties, so that another copy can take the port over.
     */
    private static final String RUNNING_COPY = "standin.server.stop";
    private static final Runnable STOP = StandInServer::stop;
    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile boolean running;
    private static int currentListeners;
    private static int peakListeners;
    /** Open stream connections per client address. */
    private static final Map<String, Integer> listeners = new HashMap<>();

    private StandInServer() {
    }

    public static int port() {
        return Integer.getInteger("standin.port", 8765);
    }

    /** Starts the server unless it already runs; listener figures start at zero. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Object otherCopy = System.getProperties().get(RUNNING_COPY);
        if (otherCopy instanceof Runnable) {
            ((Runnable) otherCopy).run();
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in server cannot listen on port " + port(), e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        synchronized (listeners) {
            listeners.clear();
            currentListeners = 0;
            peakListeners = 0;
        }
        server.setExecutor(executor);
        server.createContext("/", StandInServer::handle);
        running = true;
        server.start();
        System.getProperties().put(RUNNING_COPY, STOP);
    }

    /** Stops the server, ending every open stream; does nothing when it is not running. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        running = false;
        System.getProperties().remove(RUNNING_COPY, STOP);
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher track = TRACK.matcher(path);
            Tone file = track.matches() ? Tone.load(track.group(1)) : null;
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                status(exchange);
            } else if (path.equals("/playlist.m3u")) {
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (String name : PLAYLIST_TONES) {
                    Tone tone = Tone.load(name);
                    m3u.append("#EXTINF:-1,").append(tone != null ? tone.title : name).append('\n')
                            .append("http://localhost:").append(port()).append("/tracks/").append(name).append('\n');
                }
                send(exchange, 200, "audio/x-mpegurl", text(m3u.toString()));
            } else if (file != null) {
                file(exchange, file.bytes);
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html; charset=utf-8",
                        text("<html><head><title>Stand-in</title></head><body><p>A plain page, not audio.</p></body></html>"));
            } else {
                send(exchange, 404, "text/plain", text("Not found"));
            }
        } finally {
            exchange.close();
        }
    }

    /** The status line of the stream, with the listener figures of this moment. */
    private static void status(HttpExchange exchange) throws IOException {
        Tone tone = Tone.load(STREAM_TONE);
        if (tone == null) {
            send(exchange, 404, "text/plain", text("Not found"));
        } else {
            String line;
            synchronized (listeners) {
                line = currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                        + listeners.size() + "," + tone.kbps() + "," + escape(tone.title);
            }
            send(exchange, 200, "text/html; charset=utf-8", text("<html><body>" + line + "</body></html>"));
        }
    }

    /** Streams the tone over and over until the client goes away or the server stops. */
    private static void stream(HttpExchange exchange) throws IOException {
        Tone tone = Tone.load(STREAM_TONE);
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (tone == null) {
            send(exchange, 404, "text/plain", text("Not found"));
            return;
        }
        synchronized (listeners) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", text("Server full"));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listeners.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(tone.kbps()));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long started = System.currentTimeMillis();
            long sent = 0;
            int chunk = Math.max(256, tone.bytesPerSecond() / 4);
            while (running) {
                for (int offset = 0; offset < tone.bytes.length && running; offset += chunk) {
                    int length = Math.min(chunk, tone.bytes.length - offset);
                    out.write(tone.bytes, offset, length);
                    out.flush();
                    sent += length;
                    // The first pass is a burst; after it, bytes go out at the tone's own rate.
                    long due = started + (sent - tone.bytes.length) * 1000 / tone.bytesPerSecond();
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, or the server is stopping.
        } finally {
            synchronized (listeners) {
                currentListeners--;
                listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
            }
        }
    }

    /** Sends a whole file, or the byte range asked for (206). */
    private static void file(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
        if (m == null || !m.matches()) {
            send(exchange, 200, "audio/ogg", bytes);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
        if (from >= bytes.length || from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(bytes, from, part, 0, part.length);
        send(exchange, 206, "audio/ogg", part);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One Ogg Vorbis tone: its bytes, title tag (else file name), sample rate and length. */
    static final class Tone {
        final byte[] bytes;
        final String title;
        final long rate;
        final long samples;

        private Tone(byte[] bytes, String name) {
            this.bytes = bytes;
            int id = indexOf(bytes, "\u0001vorbis", false);
            rate = id >= 0 ? le(bytes, id + 12, 4) : 0;
            int last = indexOf(bytes, "OggS", true);
            samples = last >= 0 ? le(bytes, last + 6, 8) : 0;
            title = readTitle(bytes, name.replaceFirst("\\.ogg$", ""));
        }

        /** The tone of that name in the tracks folder, or null when there is none. */
        static Tone load(String name) {
            File file = new File(System.getProperty("standin.tracks", "stubs/standin-tracks"), name);
            try {
                return file.isFile() ? new Tone(Files.readAllBytes(file.toPath()), name) : null;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        /** Average bytes per second of audio; the file length per second as a fallback. */
        int bytesPerSecond() {
            return rate > 0 && samples > 0 ? (int) Math.max(1, bytes.length * rate / samples) : Math.max(1, bytes.length);
        }

        int kbps() {
            return Math.round(bytesPerSecond() * 8 / 1000f);
        }

        /** The TITLE entry of the Vorbis comment header, or fallback. */
        private static String readTitle(byte[] b, String fallback) {
            try {
                int p = indexOf(b, "\u0003vorbis", false);
                if (p < 0) {
                    return fallback;
                }
                p += 7;
                p += 4 + (int) le(b, p, 4);
                long count = le(b, p, 4);
                p += 4;
                for (long i = 0; i < count; i++) {
                    int length = (int) le(b, p, 4);
                    String entry = new String(b, p + 4, length, StandardCharsets.UTF_8);
                    p += 4 + length;
                    if (entry.regionMatches(true, 0, "TITLE=", 0, 6)) {
                        return entry.substring(6);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // A truncated header: fall back to the name.
            }
            return fallback;
        }

        private static long le(byte[] b, int at, int size) {
            long v = 0;
            for (int i = size - 1; i >= 0; i--) {
                v = (v << 8) | (b[at + i] & 0xff);
            }
            return v;
        }

        private static int indexOf(byte[] b, String ascii, boolean last) {
            byte[] p = ascii.getBytes(StandardCharsets.ISO_8859_1);
            int found = -1;
            for (int i = 0; i + p.length <= b.length; i++) {
                int j = 0;
                while (j < p.length && b[i + j] == p[j]) {
                    j++;
                }
                if (j == p.length) {
                    found = i;
                    if (!last) {
                        break;
                    }
                }
            }
            return found;
        }
    }
}
