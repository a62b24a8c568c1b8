/*
 * Drives the track info dialog of Audio275916 under Robolectric. Each test opens the launcher
 * activity, waits for more than three rows and for the playlist save to end, then long-presses a
 * row and picks its first context item. infoShown turns the resulting dialog into one list per
 * dialog, so each case is a single list comparison. Network cases start, stop or replace
 * StandInServer on its port to control what the stream status fetch finds, and parsesStatusPage
 * checks ShoutcastInfo.parse on its own.
 */
package com.renromex.buyuangstudio;

import static org.junit.Assert.*;

import android.app.*;
import android.media.MediaMetadataRetriever;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.renromex.buyuangstudio.standin.StandInServer;
import java.net.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Track info from the screen (managed dialogs run as on a device: see ManagedDialogs).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Multi-line values in the expected texts are joined with the platform line separator.
     */
    static final String N = System.lineSeparator();
    AndroidPart android;
    ActivityController<Audio275916> screen;

    @Before
    public void open() throws Exception {
        android = new AndroidPart();
        // The launch intent starts the screen as the launcher would; setup runs it through create,
        // start and resume.
        screen = Robolectric.buildActivity(Audio275916.class, android.app.getPackageManager()
                .getLaunchIntentForPackage(android.app.getPackageName())).setup();
        // Later tests address rows 0 to 3, so more than three rows must exist, and the playlist
        // save must be over first.
        android.settle(() -> AppStart.rows(screen.get()) > 3 && !Audio275916_PlaylistManager.isSaving(screen.get()), 10000);
    }

    /** Long-presses the row: its context menu, built through the row view. */
    ContextMenuBuilder longPress(int row) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        // createContextMenu runs the same menu building as a real long press; the row must be laid
        // out, or the view holder lookup gives null.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    void trackInfo(int row) {
        // Item 0 is Track info, as longPressOffersTrackInfo shows; true means the screen handled
        // it.
        assertTrue(screen.get().onContextItemSelected(longPress(row).getItem(0)));
    }

    static Dialog showing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; it then counts as none.
        return d != null && d.isShowing() ? d : null;
    }

    /** Title, then artist, album, year, stream status and description: the text, or null when hidden with heading and line. */
    List<String> infoShown() throws Exception {
        // Waiting for a dialog with title_text passes over the progress dialog, which has no such
        // view.
        assertTrue(android.settle(() -> showing() != null && showing().findViewById(R.id.title_text) != null, 8000));
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) showing().findViewById(R.id.title_text)).getText().toString());
        for (String section : new String[]{"artist", "album", "year", "shoutcast", "description"}) {
            int shown = 0;
            for (String part : new String[]{"_heading", "_line", "_text"}) {
                shown += showing().findViewById(id(section + part)).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            // Sections are all-or-nothing: none visible gives null, all three give the text, and
            // one or two give a marker, so a half-hidden section fails the comparison.
            texts.add(shown == 0 ? null : shown < 3 ? "partly hidden" : ((TextView) showing().findViewById(id(section + "_text"))).getText().toString());
        }
        return texts;
    }

    int id(String name) {
        return screen.get().getResources().getIdentifier(name, "id", screen.get().getPackageName());
    }

    @Test
    public void longPressOffersTrackInfo() {
        ContextMenuBuilder menu = longPress(2);
        StringBuilder entries = new StringBuilder(menu.getHeaderTitle());
        for (int i = 0; i < menu.size(); i++) {
            // Each entry reads group id, item id, then title, after the header title of the row.
            entries.append('|').append(menu.getItem(i).getGroupId()).append('/').append(menu.getItem(i).getItemId())
                    .append(' ').append(menu.getItem(i).getTitle());
        }
        assertEquals("Live Stream|6/2 Track info|1/2 Set as ringtone|2/2 Set as notification sound"
                + "|3/2 Set as alarm sound|4/2 Share", entries.toString());
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        trackInfo(0);
        Dialog progress = showing();
        // The progress dialog shows first and is expected to be dismissed once the info dialog
        // appears.
        assertTrue(progress instanceof ProgressDialog);
        assertEquals(Arrays.asList("Tone A", "Stand-in Tones", "Sample Tones", "2021", null, "A short tone at 440 Hz."), infoShown());
        assertFalse(progress.isShowing());
    }

    @Test
    public void sectionsWithoutValueAreHidden() throws Exception {
        // Metadata is keyed by the row's url, so only row 3 gets the artist and date added below.
        String url = ((PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).playlist.getItem(3).url;
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        // The dialog is expected to show only the year, 2019, from this date; album stays unset
        // and hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DATE, "20190315T000000.000Z");
        trackInfo(3);
        assertEquals(Arrays.asList("Remote Tone 1", "Remote Artist", null, "2019", null, "A remote playlist of tones."), infoShown());
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        // With no server the status fetch fails, so the stream section stays hidden and the title
        // is the row title alone.
        StandInServer.stop();
        trackInfo(2);
        assertEquals(Arrays.asList("Live Stream", null, null, null, null, "A live stream of tones."), infoShown());
        showing().cancel();
        StandInServer.start();
        // One open /stream connection from one address makes the server count one listener, one
        // unique and a peak of one; the bitrate line must match the icy-br header.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:" + StandInServer.port() + "/stream").openConnection();
        try {
            assertTrue(listener.getInputStream().read() >= 0);
            trackInfo(2);
            assertEquals(Arrays.asList("Live Stream" + N + N + "Remote Tone 1", null, null, null, "Online" + N
                    + "Listeners: 1 (1 unique)" + N + "Peak listeners: 1" + N + "Max listeners: " + StandInServer.MAX_LISTENERS
                    + N + "Bitrate: " + listener.getHeaderField("icy-br") + " kbps", "A live stream of tones."), infoShown());
        } finally {
            // Disconnecting ends the stream, which lets the server drop the listener it counted.
            listener.disconnect();
        }
    }

    /** A status server that takes the request and never answers, until closed. */
    ServerSocket silentServer() throws Exception {
        StandInServer.stop();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        // The port is freed by stopping the server first; nothing ever calls accept, so a
        // connection waits unanswered until the socket closes.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.port()));
        return server;
    }

    @Test
    public void cancellingProgressStopsFetch() throws Exception {
        try (ServerSocket server = silentServer()) {
            trackInfo(2);
            // The task is captured before cancelling, since the screen's field may change
            // afterwards.
            AsyncTask<?, ?, ?> fetch = screen.get().trackInfoTask;
            showing().cancel();
            // Closing the socket makes the blocked fetch fail, so the task can reach FINISHED;
            // afterwards no dialog may be showing.
            server.close();
            assertTrue(android.settle(() -> fetch.getStatus() == AsyncTask.Status.FINISHED, 8000));
        }
        assertNull(showing());
    }

    @Test
    public void recreatingFetchesAgainOrKeepsDialog() throws Exception {
        trackInfo(1);
        // Recreating mid-fetch must still end with the info dialog shown.
        screen.recreate();
        List<String> shown = infoShown();
        assertEquals(Arrays.asList("Tone B", "Stand-in Tones", "Sample Tones", "2022", null, "A short tone at 660 Hz."), shown);
        // Scrolling to 40 before the second recreate checks that the dialog keeps its scroll
        // position, not just its texts.
        showing().<ScrollView>findViewById(R.id.scrollview).scrollTo(0, 40);
        screen.recreate();
        assertEquals(shown, infoShown());
        assertEquals(40, showing().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void parsesStatusPage() {
        // Six numbers come first; everything after the sixth comma is the song title, commas
        // included, with entities decoded.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,5,32,2,128,Song, Part 2 &amp; &lt;3&gt;</body></html>");
        assertArrayEquals(new int[]{3, 1, 5, 32, 2, 128}, new int[]{info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("Song, Part 2 & <3>", info.getSongTitle());
        assertEquals("", ShoutcastInfo.parse("<body>0,0,0,32,0,24,</body>").getSongTitle());
        // An empty page, a missing title field and a non-numeric field each yield the same empty()
        // instance.
        for (String bad : new String[]{"", "<body>3,1,5,32,2,128</body>", "<body>3,1,x,32,2,128,Song</body>"}) {
            assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(bad));
        }
    }
}
