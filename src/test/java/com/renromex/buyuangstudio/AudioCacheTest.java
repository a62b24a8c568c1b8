/*
 * Tests the download cache service end to end under Robolectric. Commands go in as start intents
 * built by cmd, and AndroidPart.settle hands them to the single service instance while idling the
 * looper. Broadcasts with the seven cache actions land in seen through the receiver registered in
 * setUp. Assertions read the short action names from actions(), the service's item state and the
 * files on disk, with downloads served from localhost at StandInServer.port(). Screen tests open
 * the activity, drive its context menu and read back statuses. The last test compares both network
 * checkers with this machine's interfaces.
 */
package com.renromex.buyuangstudio;

import static com.renromex.buyuangstudio.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Environment;

import com.renromex.buyuangstudio.standin.StandInServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;
import java.net.NetworkInterface;
import java.nio.file.*;
import java.util.*;

// NATIVE as in AppStart: one sandbox, so one stand-in server on the port.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names; cmd, setUp and extra all
     * build names from it.
     */
    static final String P = "com.renromex.buyuangstudio.";
    AndroidPart android;
    Context app;
    AudioCacheService svc;
    /**
     * Every captured broadcast in arrival order; tests clear it before a step so that actions()
     * shows only that step's replies.
     */
    final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        android = new AndroidPart();
        app = android.app;
        svc = android.service(AudioCacheService.class);
        IntentFilter f = new IntentFilter();
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED LOADED SAVED".split(" ")) {
            f.addAction(P + "AudioCache.broadcast." + a);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                seen.add(i);
            }
        }, f);
    }

    String url(String path) {
        // The nanoTime query makes each key unique, so no test meets an entry or file left under
        // the same URL by an earlier test.
        return "http://localhost:" + StandInServer.port() + path + "?k=" + System.nanoTime();
    }

    Intent cmd(String action, String extra, String value) {
        Intent i = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // A null value sends no extra at all, which is how saveThenLoadBringsTheMapBack reaches
        // the default file name.
        return value != null ? i.putExtra(P + "extra." + extra, value) : i;
    }

    /**
     * The intent is only queued here; it reaches the service at the next settle, so several sends
     * before one await run in send order.
     */
    void send(String action, String extra, String value) {
        app.startService(cmd(action, extra, value));
    }

    List<String> actions() {
        List<String> a = new ArrayList<>();
        for (Intent i : seen) {
            // Keeps the text after the last dot, so P + "AudioCache.broadcast.SAVED" becomes
            // SAVED.
            a.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return a;
    }

    /**
     * Fails with the action name as message if it has not arrived within ten seconds; otherwise
     * returns its newest occurrence, so extras come from the latest reply.
     */
    Intent await(String action) throws Exception {
        assertTrue(action, android.settle(() -> actions().contains(action), 10000));
        return seen.get(actions().lastIndexOf(action));
    }

    String extra(Intent i, String name) {
        return i.getStringExtra(P + "extra." + name);
    }

    @Test
    public void downloadFetchesOnceThenReusesTheFile() throws Exception {
        String key = url("/tracks/remote_3.ogg");
        app.startService(cmd("DOWNLOAD", "FROM_URI", key).putExtra(P + "extra.AUTOPLAY", true));
        Intent done = await("DOWNLOADED");
        // The first download must report exactly DOWNLOADING then DOWNLOADED, and the AUTOPLAY
        // extra sent with the command must come back on the reply.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        String path = extra(done, "TO_PATH");
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertTrue(path.startsWith(svc.getCacheFolder()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/standin-tracks/remote_3.ogg")),
                Files.readAllBytes(Paths.get(path)));
        assertTrue(svc.getItem(key).downloaded);
        assertEquals(DOWNLOADED, svc.getStatus(key));
        seen.clear();
        // A second request for the same key must answer ALREADY_IN_CACHE with the same path and
        // leave no further service start queued.
        send("DOWNLOAD", "FROM_URI", key);
        assertEquals(path, extra(await("ALREADY_IN_CACHE"), "TO_PATH"));
        assertNull(shadowOf(android.app).peekNextStartedService());
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
        new File(path).delete();
    }

    String fetched(String key) throws Exception {
        send("DOWNLOAD", "FROM_URI", key);
        return extra(await("DOWNLOADED"), "TO_PATH");
    }

    @Test
    public void deleteRemovesTheFileAndUnmarksTheItem() throws Exception {
        String key = url("/tracks/remote_1.ogg");
        String path = fetched(key);
        send("DELETE", "FROM_URI", key);
        assertEquals(key, extra(await("DELETED"), "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(svc.getItem(key).downloaded);
        // The service ends before the delete reports back.
        seen.clear();
        path = fetched(key);
        // This time the delete is called directly and the service destroyed at once, and the
        // DELETED reply is awaited only afterwards.
        assertTrue(svc.deleteItem(key));
        svc.onDestroy();
        assertEquals(key, extra(await("DELETED"), "FROM_URI"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void saveThenLoadBringsTheMapBack() throws Exception {
        // Runs once with a named file and once with none; with null the service must fall back to
        // com.renromex.buyuangstudio_cache.dat, as the loadedName check shows.
        for (String name : new String[] {"named.dat", null}) {
            String a = url("/a"), b = url("/b");
            svc.setDownloaded(a, true);
            svc.setPath(a, "/x/a.ogg");
            svc.setStatus(a, PAUSED);
            svc.setStatus(b, QUEUED);
            // After LOAD_CACHE the service must hold a different store object that still has the
            // entries set above.
            AudioCacheStore before = svc.cache;
            seen.clear();
            send("SAVE_CACHE", "FILENAME", name);
            send("LOAD_CACHE", "FILENAME", name);
            await("LOADED");
            assertEquals(Arrays.asList("SAVED", "LOADED"), actions());
            assertNotSame(before, svc.cache);
            assertEquals(name != null ? name : "com.renromex.buyuangstudio_cache.dat", svc.loadedName);
            assertTrue(svc.isCached(a));
            assertEquals(PAUSED, svc.getStatus(a));
            assertEquals(QUEUED, svc.getStatus(b));
        }
    }

    ActivityController<Audio275916> open() throws Exception {
        ActivityController<Audio275916> c = Robolectric.buildActivity(Audio275916.class).setup();
        // Waits until the list has more than five rows, the playlist manager is not saving and the
        // service has loaded Audio275916_cache.dat.
        assertTrue(android.settle(() -> AppStart.rows(c.get()) > 5 && !Audio275916_PlaylistManager.isSaving(c.get())
                && svc.loadedName.equals("Audio275916_cache.dat"), 10000));
        return c;
    }

    /**
     * Calls the screen's context-menu handler directly, with the track index as item id and the
     * caller's group id, and requires the handler to report the item as handled.
     */
    void menu(ActivityController<Audio275916> c, int group, int track) {
        RoboMenuItem m = new RoboMenuItem(track);
        m.setGroupId(group);
        assertTrue(c.get().onContextItemSelected(m));
    }

    /**
     * URL of item i in the audio service's playlist, which the service's status map uses as its
     * key.
     */
    String track(int i) {
        return android.service(AudioService.class).getPlaylist().getItem(i).url;
    }

    @Test
    public void screenSavesTheFileItFindsThenLoadsItsOwn() throws Exception {
        // With Other.dat recorded as loaded, opening the screen must save to Other.dat, then load
        // the screen's own file, so the key is gone from memory but still present in Other.dat on
        // disk.
        String key = url("/o");
        svc.loadedName = "Other.dat";
        svc.setStatus(key, READY);
        open();
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions());
        assertFalse(svc.containsItem(key));
        try (DataInputStream in = new DataInputStream(new FileInputStream(app.getFileStreamPath("Other.dat")))) {
            assertEquals(READY, AudioCacheMap.read(in).getStatus(key));
        }
    }

    @Test
    public void screenSyncMarksFilesAndPlayerStates() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio275916> c = open();
        AudioService player = android.service(AudioService.class);
        String tone = track(0), stream = track(2), gone = track(3), kept = track(5);
        // gone points at a path that is never created, kept at a real temp file, and tone is
        // marked PLAYING though nothing plays; the sync must clear gone, keep kept and set tone to
        // STOPPED.
        svc.setDownloaded(gone, true);
        svc.setPath(gone, svc.createPath(url("/gone")));
        File file = File.createTempFile("kept", ".ogg");
        svc.setDownloaded(kept, true);
        svc.setPath(kept, file.getPath());
        svc.setStatus(tone, PLAYING);
        menu(c, 14, 2);
        assertTrue(android.settle(player::isPlaying, 5000));
        // After each player change the activity goes through pause, stop, restart and resume, and
        // the statuses must then follow the player: STREAMING, then PLAYING, then PAUSED.
        c.pause().stop().restart().resume();
        assertTrue(android.settle(() -> svc.getStatus(stream) == STREAMING, 5000));
        assertEquals(STOPPED, svc.getStatus(tone));
        assertFalse(svc.getItem(gone).downloaded);
        assertTrue(svc.getItem(kept).downloaded);
        menu(c, 14, 0);
        assertTrue(android.settle(() -> player.isPlaying() && !player.isStreaming(), 5000));
        c.pause().stop().restart().resume();
        assertTrue(android.settle(() -> svc.getStatus(tone) == PLAYING, 5000));
        menu(c, 16, 0);
        assertTrue(android.settle(player::isPaused, 5000));
        c.pause().stop().restart().resume();
        assertTrue(android.settle(() -> svc.getStatus(tone) == PAUSED, 5000));
        assertEquals(STOPPED, svc.getStatus(stream));
        file.delete();
    }

    @Test
    public void screenMenuGroupsActThroughTheBoundService() throws Exception {
        ActivityController<Audio275916> c = open();
        String remote = track(5), stream = track(2);
        // The saved position of 5000 must be reset to 0 by the group 18 item on row 5.
        svc.setPlaybackPosition(remote, 5000);
        menu(c, 18, 5);
        assertEquals(0, svc.getItem(remote).position);
        menu(c, 12, 5);
        String path = extra(await("DOWNLOADED"), "TO_PATH");
        assertTrue(svc.isCached(remote) && new File(path).exists());
        menu(c, 19, 5);
        await("DELETED");
        assertFalse(svc.isCached(remote) || new File(path).exists());
        // The stream URL is downloaded through a direct command, and the group 13 item on its row
        // must end it as CANCELLED with no file left at its path.
        send("DOWNLOAD", "FROM_URI", stream);
        assertTrue(android.settle(() -> svc.getStatus(stream) == DOWNLOADING, 5000));
        menu(c, 13, 2);
        assertTrue(android.settle(() -> svc.getStatus(stream) == CANCELLED, 5000));
        assertFalse(new File(svc.getFilePath(stream)).exists());
    }

    @Test
    public void failuresAreBroadcastAsErrors() throws Exception {
        // An HTML page and a missing track must both end in an ERROR broadcast whose FILE extra
        // contains the key, with status ERROR and no file left.
        for (String path : new String[] {"/page.html", "/tracks/none.ogg"}) {
            String key = url(path);
            seen.clear();
            send("DOWNLOAD", "FROM_URI", key);
            assertTrue(extra(await("ERROR"), "FILE").contains(key));
            assertEquals(ERROR, svc.getStatus(key));
            assertFalse(new File(svc.getFilePath(key)).exists());
        }
        // Deleting a path that is a non-empty directory must fail with ERROR and leave the item
        // cached; the test then removes the directory itself.
        File dir = Files.createTempDirectory("busy").toFile();
        new File(dir, "x").createNewFile();
        String key = url("/d");
        svc.setDownloaded(key, true);
        svc.setPath(key, dir.getPath());
        seen.clear();
        send("DELETE", "FROM_URI", key);
        assertEquals(key, extra(await("ERROR"), "FILE"));
        assertTrue(svc.isCached(key) && new File(dir, "x").delete() && dir.delete());
        // A one-byte cache file must fail to load and a name with a slash must fail to save, both
        // replying ERROR, while the service keeps the same store object.
        Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), new byte[] {9});
        AudioCacheStore before = svc.cache;
        for (String[] a : new String[][] {{"LOAD_CACHE", "bad.dat"}, {"SAVE_CACHE", "a/b"}}) {
            seen.clear();
            send(a[0], "FILENAME", a[1]);
            assertEquals("", extra(await("ERROR"), "FILE"));
        }
        assertSame(before, svc.cache);
        assertEquals("", svc.loadedName);
    }

    @Test
    public void networkCheckersAnswerFromThisMachine() throws Exception {
        // Expected answers come from the host: a network when some interface is up, not loopback
        // and has an address, as in WifiChecker, and Wi-Fi when such an interface also has a
        // wireless entry under /sys/class/net.
        boolean net = false, wifi = false;
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (n.isUp() && !n.isLoopback() && n.getInetAddresses().hasMoreElements()) {
                net = true;
                wifi |= new File("/sys/class/net/" + n.getName() + "/wireless").exists();
            }
        }
        assertEquals(net, WifiChecker.isAvailable());
        assertEquals(wifi, NetworkChecker.isOnWifi());
    }
}
