package com.renromex.buyuangstudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status of a live stream from its SHOUTcast server: the 7.html page on the stream's
 * scheme, host and port. Any failure (bad URL, unreachable server, error status, malformed page)
 * gives ShoutcastInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** SHOUTcast answers 7.html to browsers only; other clients get the stream itself. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_BYTES = 8192;

    private final StreamInfoCallback callback;

    public StreamInfoTask(StreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        return fetch(urls[0]);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.done(info);
    }

    /** Reads and parses the status page of the server behind streamUrl. */
    static ShoutcastInfo fetch(String streamUrl) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            // The page is one short line; the cap guards against a server that streams instead.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try (InputStream in = connection.getInputStream()) {
                for (int n; body.size() < MAX_BYTES && (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return ShoutcastInfo.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
