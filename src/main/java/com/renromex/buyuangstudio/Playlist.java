package com.renromex.buyuangstudio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screen's track list with its play cursor (trackIndex), shuffle order and repeat mode. The
 * playback service moves the cursor with next and previous; the playlist manager service builds
 * one with an expander and keeps it as JSON in a private file (PlaylistFile).
 */
public class Playlist {
    public enum ShuffleMode { SHUFFLE, SEQUENTIAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a next/previous request; AUTOMATIC is the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum OrderType { AUTOMATIC }

    private static final Random RANDOM = new Random();

    /**
     * Counts playlists finished on any thread. The manager builds playlists on its worker thread
     * and hands them to the screen through a plain static field; incrementing this after building
     * and reading it in prepareCompare orders those writes before the screen's reads.
     */
    private static final AtomicInteger PUBLISHED = new AtomicInteger();

    /** id and folder are both the asset root path; isSameAs compares name and folder. */
    public String id, name, title, sourceType, folder;
    public List<AudioItem> items = new ArrayList<>();
    public int trackIndex = -1;
    /** Positions in play order when shuffling: shuffleOrder.get(k) is the k-th track to play. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpanderState expandState = PlaylistExpander.ExpanderState.NOT_EXPANDED;
    public AudioService.State playerState = AudioService.State.Stopped;
    public JSONObject options, metadata, properties, extras;

    Playlist() {
    }

    /** Builds the playlist a PlaylistFile has read; the file holds everything, the context adds nothing. */
    Playlist(PlaylistFile file, Context context) {
        JSONObject o = file.json != null ? file.json : new JSONObject();
        id = str(o, "id");
        name = str(o, "name");
        title = str(o, "title");
        sourceType = str(o, "sourceType");
        folder = str(o, "folder");
        JSONArray list = o.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject j = list.optJSONObject(i);
            if (j != null) {
                AudioItem item = new AudioItem(str(j, "url"), str(j, "title"), str(j, "description"),
                        j.isNull("trackType") ? AudioItem.TrackType.ASSET : AudioItem.TrackType.fromName(j.optString("trackType")));
                item.artist = str(j, "artist");
                item.album = str(j, "album");
                item.year = str(j, "year");
                items.add(item);
            }
        }
        trackIndex = o.optInt("trackIndex", -1);
        JSONArray order = o.optJSONArray("shuffleOrder");
        for (int i = 0; order != null && i < order.length(); i++) {
            shuffleOrder.add(order.optInt(i));
        }
        shuffleMode = enumOf(ShuffleMode.class, str(o, "shuffleMode"), shuffleMode);
        repeatMode = enumOf(RepeatMode.class, str(o, "repeatMode"), repeatMode);
        expandState = enumOf(PlaylistExpander.ExpanderState.class, str(o, "expandState"), expandState);
        playerState = enumOf(AudioService.State.class, str(o, "playerState"), playerState);
        options = o.optJSONObject("options");
        metadata = o.optJSONObject("metadata");
        properties = o.optJSONObject("properties");
        extras = o.optJSONObject("extras");
        PUBLISHED.incrementAndGet();
    }

    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String value, E fallback) {
        try {
            return Enum.valueOf(type, value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The JSON form PlaylistFile writes; null values are left out. */
    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id).put("name", name).put("title", title).put("sourceType", sourceType).put("folder", folder);
        JSONArray list = new JSONArray();
        for (AudioItem item : new ArrayList<>(items != null ? items : Collections.<AudioItem>emptyList())) {
            list.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("url", item.url).put("description", item.description)
                    .put("trackType", item.trackType != null ? item.trackType.name() : null));
        }
        o.put("items", list).put("trackIndex", trackIndex);
        o.put("shuffleOrder", new JSONArray(shuffleOrder != null ? new ArrayList<>(shuffleOrder) : new ArrayList<Integer>()));
        o.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        o.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        o.put("expandState", expandState != null ? expandState.name() : null);
        o.put("playerState", playerState != null ? playerState.name() : null);
        return o.put("options", options).put("metadata", metadata).put("properties", properties).put("extras", extras);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** The cursor, or -1 when the playlist is empty or the cursor points nowhere. */
    public int getCurrentIndex() {
        return isValidIndex(trackIndex) ? trackIndex : -1;
    }

    /** Moves the cursor; an invalid index leaves it where it is. */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            trackIndex = i;
        }
    }

    public boolean isCurrentIndex(int i) {
        return i != -1 && i == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Advances the cursor in play order (the shuffle order when shuffling). At the end of a track
     * (AUTOMATIC) ONE_TRACK stays on the track; past the last, ALL_TRACKS wraps to the first and
     * OFF stays and returns false. MANUAL always wraps. Returns true when there is a track to play.
     */
    public boolean next(AdvanceType type) {
        int n = size();
        if (n == 0) {
            return false;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return true;
        }
        int pos = positionOf(getCurrentIndex());
        if (pos + 1 < n) {
            trackIndex = trackAt(pos + 1);
            return true;
        }
        if (type == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            trackIndex = trackAt(0);
            return true;
        }
        return false;
    }

    /** Moves the cursor one back in play order, wrapping to the last; false when empty. */
    public boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        int pos = positionOf(getCurrentIndex());
        trackIndex = trackAt(pos <= 0 ? n - 1 : pos - 1);
        return true;
    }

    /** A new random order over every track; the current track goes first so none is skipped. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, RANDOM);
        int current = getCurrentIndex();
        if (current != -1) {
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
        shuffleOrder = order;
    }

    /** Position of track i in play order, -1 for none; rebuilds a shuffle order that does not fit. */
    private int positionOf(int i) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return i;
        }
        if (!isPermutation(shuffleOrder, size())) {
            shuffle();
        }
        return i == -1 ? -1 : shuffleOrder.indexOf(i);
    }

    private int trackAt(int pos) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(pos) : pos;
    }

    private static boolean isPermutation(List<Integer> order, int n) {
        if (order == null || order.size() != n) {
            return false;
        }
        boolean[] seen = new boolean[n];
        for (Integer i : order) {
            if (i == null || i < 0 || i >= n || seen[i]) {
                return false;
            }
            seen[i] = true;
        }
        return true;
    }

    /** The same list (name and folder), whatever its items or cursor. */
    public boolean isSameAs(Playlist other) {
        return other != null && Objects.equals(name, other.name) && Objects.equals(folder, other.folder);
    }

    /** The key the cache service files item i under: its url; null for an invalid index. */
    public String getCacheEntry(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.url;
    }

    /**
     * Called before the screen compares its playlist field by field with the service's. The
     * playlist being compared was built on the manager's worker thread; reading the counter that
     * every build increments afterwards makes all of that build's field writes visible here.
     */
    public static void prepareCompare() {
        PUBLISHED.get();
    }

    /** Whether this screen's track types hold an entry that expanding turns into tracks. */
    public static boolean isExpandable(Context c) {
        for (String type : c.getResources().getStringArray(R.array.Audio275916_track_types)) {
            if (type != null && AudioItem.TrackType.fromName(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A playlist as JSON with the time it was taken. The manager sets state to CANCELLED from
     * another thread; read checks for it between steps.
     */
    static class PlaylistFile {
        enum State { PENDING, WRITING, WRITTEN, FAILED, CANCELLED }

        long timestamp;
        volatile State state = State.PENDING;
        private JSONObject json;

        PlaylistFile() {
        }

        /** Takes a snapshot of the playlist now; write fails if it could not be turned into JSON. */
        PlaylistFile(Playlist p) {
            timestamp = System.currentTimeMillis();
            try {
                json = p.toJson().put("timestamp", timestamp);
            } catch (JSONException e) {
                json = null;
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named private file. A missing file throws FileNotFoundException; malformed JSON
         * sets FAILED; a cancel leaves CANCELLED; a good read ends WRITTEN (file and memory agree).
         */
        void read(Context c, String name) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.optLong("timestamp", 0L);
            } catch (JSONException e) {
                state = State.FAILED;
                return;
            }
            if (!isCancelled()) {
                state = State.WRITTEN;
            }
        }

        void write(DataOutputStream out) throws IOException {
            if (json == null) {
                throw new IOException("The playlist could not be turned into JSON");
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds a Playlist from the screen's four track arrays. setTracks takes the entries as they
     * are; expand fetches each remote M3U playlist entry and puts its entries in its place.
     */
    static class PlaylistExpander {
        enum ExpanderState { NOT_EXPANDED, EXPANDED, NOT_EXPANDABLE }

        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        String rootPath, playlistName;
        OrderType orderType = OrderType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        ExpanderState expanderState = ExpanderState.NOT_EXPANDED;
        JSONObject options, metadata, properties, extras;
        volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile HttpURLConnection connection;

        /** The screen's expander; the context is not kept, so the activity is not held. */
        PlaylistExpander(Context context) {
            this(null, null);
        }

        PlaylistExpander(String rootPath, String playlistName) {
            this.rootPath = rootPath;
            this.playlistName = playlistName;
        }

        /** Files are urls or asset names relative to rootPath; types "asset", "file", "stream", "playlist". */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; files != null && i < files.length; i++) {
                items.add(entry(files, titles, descriptions, types, i));
            }
        }

        private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            String url = files[i].trim(), type = at(types, i);
            AudioItem item = new AudioItem(url, at(titles, i), at(descriptions, i), AudioItem.TrackType.FILE);
            item.trackType = type != null ? AudioItem.TrackType.fromName(type)
                    : item.isRemote() ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET;
            return item;
        }

        private static String at(String[] a, int i) {
            return a != null && i < a.length ? a[i] : null;
        }

        /**
         * Like setTracks, but each "playlist" entry is fetched and its entries become FILE tracks.
         * A failed fetch leaves FAILED; a cancel leaves CANCELLED. Runs on a worker thread.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            items.clear();
            for (int i = 0; files != null && i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem item = entry(files, titles, descriptions, types, i);
                if (!item.trackType.isExpandable()) {
                    items.add(item);
                    continue;
                }
                try {
                    items.addAll(fetch(item));
                } catch (IOException | RuntimeException e) {
                    // A cancel's disconnect from another thread can also end the fetch this way.
                    finish(State.FAILED);
                    return this;
                }
            }
            expanderState = ExpanderState.EXPANDED;
            finish(State.DONE);
            return this;
        }

        /** Reads an M3U playlist: "#EXTINF:-1,Title" names the next url; other # lines are skipped. */
        private List<AudioItem> fetch(AudioItem playlistItem) throws IOException {
            URL base = new URL(playlistItem.url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            List<AudioItem> found = new ArrayList<>();
            try {
                if (c.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + base);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String url = new URL(base, line).toString();
                        if (title == null || title.isEmpty()) {
                            title = url.substring(url.lastIndexOf('/') + 1);
                        }
                        found.add(new AudioItem(url, title, playlistItem.description, AudioItem.TrackType.FILE));
                        title = null;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
            return found;
        }

        /** Sets the final state unless a cancel came first. */
        private synchronized void finish(State s) {
            if (state != State.CANCELLED) {
                state = s;
            }
        }

        /** Called from another thread: stops the expansion and drops any fetch in progress. */
        synchronized void cancel() {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The playlist, cursor on the first track; null after a failure or a cancel. */
        Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = p.folder = rootPath;
            p.name = playlistName;
            p.items = new ArrayList<>(items);
            p.trackIndex = p.items.isEmpty() ? -1 : 0;
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.expandState = expanderState;
            p.options = options;
            p.metadata = metadata;
            p.properties = properties;
            p.extras = extras;
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            PUBLISHED.incrementAndGet();
            return p;
        }
    }

    /** The manager's expander: rootPath is the playlist id, with no screen context. */
    static class Expander extends PlaylistExpander {
        Expander(String id, String name) {
            super(id, name);
        }
    }
}
