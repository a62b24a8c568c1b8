/*
 * Exercises the playlist manager service as the screen drives it, and also on its own through
 * intents this test sends. Each answer is a broadcast whose action starts with PM and whose STATUS
 * extra gives the outcome; the helpers read these from the application's recorded broadcasts and
 * wait on them with AndroidPart.settle. The saved playlist is a JSON file in the files directory,
 * which tests read to check saves and rewrite to set up fresh, stale, changed or broken input. A
 * new AndroidPart stands for a new start of the app, and stopping StandInServer makes remote
 * fetches fail.
 */
package com.renromex.buyuangstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;

import com.renromex.buyuangstudio.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

/** The playlist manager's jobs as the screen runs them: load, expand, save, refresh, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions carry this prefix; answer() strips it to give names such as "ERROR" or
     * "PLAYLIST_NOT_LOADED".
     */
    private static final String PM = "com.example.musicapp.Audio275916.PlaylistManager.broadcast.";
    /**
     * Prefix for the FILENAME, STATUS and MAX_AGE_MILLISECS extras.
     */
    private static final String EXTRA = "com.example.musicapp.PlaylistManager.extra.";
    private static final String SAVED = "PLAYLIST_SAVED";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). The load test shows that files up to this age
     * load as FRESH when no max age is sent.
     */
    private static final long DAY = 86400000L;
    /**
     * Titles in the order the expanded playlist shows them; the first three are local or stream
     * entries, the rest come from the remote playlist.
     */
    private static final List<String> TRACKS = Arrays.asList(
            "Tone A", "Tone B", "Live Stream", "Remote Tone 1", "Remote Tone 2", "Remote Tone");
    private AndroidPart android;
    private File file;

    @Before
    public void setUp() throws Exception {
        android = new AndroidPart();
        // The file the manager reads and writes for this screen, under the app's files directory.
        file = new File(android.app.getFilesDir(), "Audio275916_playlist.json");
    }

    @Test
    public void firstStartExpandsTheRemotePlaylistAndSavesItWithItsTime() throws Exception {
        long before = System.currentTimeMillis();
        assertEquals(TRACKS, titles(open()));
        // A first start finds no file, so the load answers NOT_FOUND and the list is expanded and
        // then saved.
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        assertEquals(TRACKS, titles(json()));
        assertTrue(json().getLong("timestamp") >= before);
    }

    @Test
    public void nextStartLoadsAFreshFileWithoutFetchingAndExpandsAStaleOne() throws Exception {
        // Pausing and stopping the screen makes it save; after a new start with the server
        // stopped, the list still loads, from the file alone, with one PLAYLIST_LOADED answer.
        saved(open().pause().stop(), null).destroy();
        android = new AndroidPart();
        StandInServer.stop();
        var next = open();
        assertEquals(TRACKS, titles(next));
        assertEquals(1, sent("PLAYLIST_LOADED").size());
        saved(next.pause().stop(), null).destroy();

        // A timestamp two days old is past the one-day limit. The load answers STALE, and the
        // expansion replaces the "Old" title with the full track list.
        var old = json().put("timestamp", System.currentTimeMillis() - 2 * DAY);
        old.getJSONArray("items").getJSONObject(0).put("title", "Old");
        write(old);
        android = new AndroidPart();
        assertEquals(TRACKS, titles(open()));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertEquals(TRACKS, titles(json()));
    }

    @Test
    public void leavingSavesTheCurrentTrackAndComingBackReloadsOrReExpands() throws Exception {
        var c = open();
        shadowOf(c.get()).clickMenuItem(R.id.repeat_mode_all);
        ((RecyclerView) c.get().findViewById(R.id.recycler)).getChildAt(3).performClick();
        saved(c.pause().stop(), null);
        assertEquals(3, json().getInt("trackIndex"));
        assertEquals("ALL_TRACKS", json().getString("repeatMode"));

        // Last status SAVED: the file is read again, and the saved preferences win over its modes.
        var changed = json().put("repeatMode", "OFF").put("shuffleMode", "SHUFFLE");
        changed.getJSONArray("items").getJSONObject(0).put("title", "Changed");
        write(changed);
        // Waits for both the "Changed" title to head the rows and a new save; the saved file then
        // keeps the edited title but takes the modes from preferences.
        saved(c.restart().resume(), "Changed");
        assertEquals("Changed", titles(c).get(0));
        assertEquals("ALL_TRACKS", json().getString("repeatMode"));
        assertEquals("SEQUENTIAL", json().getString("shuffleMode"));
        assertEquals(3, json().getInt("trackIndex"));

        // Last status EXPANDED: the list is expanded again from the track arrays.
        saved(c.pause().stop(), null);
        // Setting the manager's stored STATUS to EXPANDED makes the next resume expand the list
        // again, which brings back "Tone A" in place of "Changed".
        android.app.getSharedPreferences("com.example.soundapp.Audio275916.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDED").commit();
        saved(c.restart().resume(), "Tone A");
        assertEquals(TRACKS, titles(c));
        // Two expansions: one from the first start and one from this resume.
        assertEquals(2, sent("PLAYLIST_EXPANDED").size());
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpandedOrErrorExpanding() throws Exception {
        var c = open();
        var refresh = shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh);
        // The first refresh runs with the server up and ends in PLAYLIST_EXPANDED. The server is
        // then stopped, so the second refresh ends in ERROR. In both cases the spinner stays until
        // the answer arrives.
        for (String answer : new String[] {"PLAYLIST_EXPANDED", "ERROR"}) {
            int n = sent(answer).size();
            shadowOf(c.get()).clickMenuItem(R.id.refresh);
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            assertTrue(android.settle(() -> refresh.getActionView() == null, 10000));
            assertEquals(n + 1, sent(answer).size());
            StandInServer.stop();
        }
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        // A failed refresh leaves the rows that were shown before.
        assertEquals(TRACKS, titles(c));
    }

    @Test
    public void cancelStopsALoadOrAnExpandUnderWay() throws Exception {
        // A load held open: the saved file is a pipe that yields nothing until written.
        file.getParentFile().mkdirs();
        // This needs a mkfifo command on the host, and opening the pipe for reading blocks until a
        // writer opens it, which keeps the load in progress.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        var c = start();
        android.settle(() -> status() == PlaylistState.LOADING, 5000);
        int n = cancel();
        // Writing unblocks the reader so the cancelled load can finish and answer; the pipe is
        // deleted afterwards so the second half starts with no file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json(0).toString().getBytes("UTF-8"));
        }
        android.settle(() -> sent("ERROR").size() > n, 5000);
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        c.pause().stop().destroy();
        assertTrue(file.delete());

        // An expand held in its fetch: the stand-in takes the request and never answers.
        android = new AndroidPart();
        StandInServer.stop();
        try (ServerSocket silent = new ServerSocket(StandInServer.port(), 5, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(5000);
            c = start();
            android.settle(() -> status() == PlaylistState.EXPANDING, 5000);
            try (Socket fetch = silent.accept()) {
                // Reading part of the request makes sure the fetch is under way before the cancel
                // is sent.
                fetch.getInputStream().read(new byte[64]);
                int m = cancel();
                // Well under the fetch's 5 s read timeout: the cancel drops the fetch itself.
                assertTrue(android.settle(() -> sent("ERROR").size() > m, 3000));
            }
        }
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        // Both counts are non-negative, so a zero sum means no expansion was announced and no rows
        // are shown.
        assertEquals(0, sent("PLAYLIST_EXPANDED").size() + AppStart.rows(c.get()));
        assertTrue(!file.exists());
    }

    @Test
    public void loadIsFreshWithinTheMaxAgeAndStaleOutsideIt() throws Exception {
        long now = System.currentTimeMillis();
        // Ages of 1 s and one day less a minute load FRESH; one day plus a minute is STALE, and so
        // is a timestamp a minute in the future. A 30 s old file with a 10 s max age is STALE,
        // while a max age of 0 lets a 30-day-old file through as FRESH.
        assertEquals("FRESH", load(now - 1000, null));
        assertEquals("FRESH", load(now - DAY + 60000, null));
        assertEquals("STALE", load(now - DAY - 60000, null));
        assertEquals("STALE", load(now + 60000, null));
        assertEquals("STALE", load(now - 30000, 10000L));
        assertEquals("FRESH", load(now - 30 * DAY, 0L));
        // The last load was fresh, so the one-item "Old" file became the current playlist.
        assertEquals("Old", Audio275916_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void failuresAnswerErrorWithTheirStatus() throws Exception {
        Audio275916_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, a LOAD with an empty file name, an EXPAND and a SAVE each
        // answer ERROR, and each carries its own status.
        assertEquals("ERROR:ERROR_LOADING", answer(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
        assertEquals("ERROR:ERROR_EXPANDING", answer(intent("EXPAND")));
        assertEquals("ERROR:ERROR_SAVING", answer(intent("SAVE")));
        Audio275916_PlaylistManager.setCurrentPlaylist(new Playlist());
        // A directory in the file's place makes the save fail even with a playlist to save.
        assertTrue(file.mkdirs());
        assertEquals("ERROR:ERROR_SAVING", answer(intent("SAVE")));
        assertTrue(file.delete());
        // Truncated JSON fails to parse; that answers PLAYLIST_NOT_LOADED with ERROR_LOADING, and
        // afterwards the manager no longer reports that it is loading.
        Files.write(file.toPath(), "{\"items\":[".getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", answer(intent("LOAD")));
        assertTrue(!Audio275916_PlaylistManager.isLoading(android.app));
    }

    private ActivityController<Audio275916> start() {
        return Robolectric.buildActivity(Audio275916.class,
                android.app.getPackageManager().getLaunchIntentForPackage(android.app.getPackageName())).setup();
    }

    private ActivityController<Audio275916> open() throws Exception {
        // Waits for the first save with "Tone A" at the top, which is how every fresh start in
        // these tests ends.
        return saved(start(), "Tone A");
    }

    /** Waits until the list is saved once more and, unless null, first heads the rows. */
    private ActivityController<Audio275916> saved(ActivityController<Audio275916> c, String first) throws Exception {
        int n = sent(SAVED).size();
        // The count is taken before waiting, so only a save after this call counts. The result of
        // settle is not checked; the test's later assertions catch a timeout.
        android.settle(() -> (first == null || titles(c).indexOf(first) == 0) && sent(SAVED).size() > n, 10000);
        return c;
    }

    /** Sends CANCEL to the manager; returns how many errors it had answered before. */
    private int cancel() throws Exception {
        int n = sent("ERROR").size();
        // Returns the ERROR count taken before the cancel, so callers can wait for the one error
        // the cancel causes.
        android.app.startService(intent("CANCEL"));
        android.settle(() -> true, 0);
        return n;
    }

    private Intent intent(String action) {
        // The intent names the manager class directly and passes only the file's name, not its
        // path.
        return new Intent("com.example.musicapp.Audio275916.PlaylistManager.action." + action, null,
                android.app, Audio275916_PlaylistManager.class).putExtra(EXTRA + "FILENAME", file.getName());
    }

    /** Loads a file of that time and returns the status that came of it. */
    private String load(long timestamp, Long maxAge) throws Exception {
        write(json(timestamp));
        Intent load = intent("LOAD");
        // Sends MAX_AGE_MILLISECS only when one is given, so a null maxAge tests the manager's
        // default. The result is the manager's stored state, not the broadcast.
        answer(maxAge != null ? load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue()) : load);
        return status().name();
    }

    /** Sends the intent to the manager; returns its answer's action and STATUS extra. */
    private String answer(Intent intent) throws Exception {
        int n = shadowOf(android.app).getBroadcastIntents().size();
        android.app.startService(intent);
        android.settle(() -> shadowOf(android.app).getBroadcastIntents().size() > n, 5000);
        // Index n is the first broadcast after the send, so an earlier answer can't be mistaken
        // for this one; for example, "PLAYLIST_NOT_LOADED:ERROR_LOADING".
        Intent answer = shadowOf(android.app).getBroadcastIntents().get(n);
        return answer.getAction().replace(PM, "") + ":" + answer.getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistState status() {
        return Audio275916_PlaylistManager.getStatus(android.app);
    }

    /** The STATUS extra of the last answer of that action. */
    private String status(String action) {
        List<Intent> sent = sent(action);
        // Throws if that action was never answered.
        return sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<>();
        // A copy: the manager's worker thread adds to the list while this reads it.
        for (Intent i : new ArrayList<>(shadowOf(android.app).getBroadcastIntents())) {
            if (i.getAction().equals(PM + action)) sent.add(i);
        }
        return sent;
    }

    private static List<String> titles(ActivityController<Audio275916> c) {
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) c.get().findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // A missing adapter yields an empty list rather than failing.
        for (int i = 0; rows != null && i < rows.getItemCount(); i++) titles.add(rows.playlist.getItem(i).title);
        return titles;
    }

    private static List<String> titles(JSONObject saved) throws Exception {
        List<String> titles = new ArrayList<>();
        JSONArray items = saved.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) titles.add(items.getJSONObject(i).getString("title"));
        return titles;
    }

    private JSONObject json() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private static JSONObject json(long timestamp) throws Exception {
        // A one-item playlist titled "Old" with the given timestamp, used to tell loaded files
        // apart from expanded lists.
        return new JSONObject("{\"items\":[{\"title\":\"Old\",\"url\":\"tone_a.ogg\"}]}").put("timestamp", timestamp);
    }

    private void write(JSONObject json) throws Exception {
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }
}
