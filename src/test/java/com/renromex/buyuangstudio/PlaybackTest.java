/*
 * Drives playback the way a user would: each test opens the Audio275916 screen from the launch
 * intent, taps rows, buttons and menu items, and then checks both the views and the AudioService
 * object that AndroidPart hands out. Time only moves when a test asks: idle advances the main
 * looper's clock by a set amount, while settle polls a condition until it holds or a timeout
 * passes. The fields controller and s are filled by early(), and open() reuses them, so a test
 * must call early or open before any view helper. Track length, titles and the remote URL come
 * from AndroidPart and StandInServer.
 */
package com.renromex.buyuangstudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renromex.buyuangstudio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The playback jobs, driven through the screen as a user would, with the services run by AndroidPart. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AndroidPart android;
    private final AudioService service;
    private ActivityController<Audio275916> controller;
    private Audio275916 s;

    /**
     * JUnit makes a new instance for each test method, so every test gets its own AndroidPart and
     * service.
     */
    public PlaybackTest() throws Exception {
        android = new AndroidPart();
        service = android.service(AudioService.class);
    }

    /** The screen as the launcher opens it, before its list has loaded (AppStart.open gives no controller). */
    private void early() {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // method returns, even though the playlist may still be loading.
        controller = Robolectric.buildActivity(Audio275916.class,
                android.app.getPackageManager().getLaunchIntentForPackage(android.app.getPackageName())).setup();
        s = controller.get();
    }

    private void open() throws Exception {
        // Tests that first check the screen before its list loads call early() themselves; open()
        // then only waits instead of building a second activity.
        if (s == null) {
            early();
        }
        // The list counts as ready once more than three rows are shown and the playlist manager is
        // no longer saving, so later row lookups and saves don't race the first load.
        settle(() -> AppStart.rows(s) > 3 && !Audio275916_PlaylistManager.isSaving(s));
    }

    private void settle(BooleanSupplier done) throws Exception {
        // The test fails unless android.settle reports success within 10000 ms.
        assertTrue(android.settle(done, 10000));
    }

    private void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms of simulated time; idle(0) runs only
        // those already due, such as handlers posted by a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View v(int id) {
        return s.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /** Row i, scrolled into view. */
    private View row(int i) {
        RecyclerView list = (RecyclerView) v(R.id.recycler);
        // scrollToPosition only posts a layout, and idle(20) lets it run; without it
        // findViewHolderForAdapterPosition returns null for an off-screen row, and itemView
        // throws.
        list.scrollToPosition(i);
        idle(20);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private void play(int i) throws Exception {
        row(i).performClick();
        // The current item is compared by identity with playlist item i, so the test waits for
        // that exact entry to be playing, not just a track with the same title.
        settle(() -> service.isPlaying() && service.getCurrentItem() == service.getPlaylist().getItem(i));
    }

    private void click(int id) {
        v(id).performClick();
        idle(0);
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each share is read once and the
        // next call sees only later shares.
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Whether the icon has the accent tint (the play button's). */
    private boolean accent(int id) {
        // An icon counts as highlighted when its color filter equals the play button's filter.
        return ((ImageView) v(id)).getColorFilter().equals(((ImageView) v(R.id.play)).getColorFilter());
    }

    @Test
    public void tappedRowPlaysAndControlsFollow() throws Exception {
        open();
        play(1);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.GONE, v(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.pause).getVisibility());
        SeekBar bar = (SeekBar) v(R.id.seekbar);
        assertEquals(AndroidPart.TRACK_MILLIS, bar.getMax());
        // The bar's maximum is TRACK_MILLIS, and the drag test puts 75% of it at 1500 ms, so the
        // track is 2000 ms long and its total shows as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        // After 1000 ms of simulated time the clock label reads 0:01 and the bar has reached at
        // least 1000.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.row_state)).getText());
        assertEquals("", ((TextView) row(0).findViewById(R.id.row_state)).getText());
    }

    @Test
    public void pauseBlinksPlayResumesStopClears() throws Exception {
        open();
        play(0);
        // Playing 600 ms before the pause leaves a non-zero position, so the resume check below
        // can tell a resume from a restart.
        idle(600);
        click(R.id.pause);
        settle(service::isPaused);
        assertEquals(View.VISIBLE, v(R.id.play).getVisibility());
        int at = service.getPosition();
        // While paused the current-time label blinks, so its visibility must differ 500 ms after
        // it was read.
        int before = v(R.id.time_current).getVisibility();
        idle(500);
        assertNotEquals(before, v(R.id.time_current).getVisibility());
        click(R.id.play);
        settle(service::isPlaying);
        assertTrue(service.getPosition() >= at);
        shadowOf(s).clickMenuItem(R.id.stop);
        settle(service::isStopped);
        assertEquals(0, ((SeekBar) v(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrTheCursor() throws Exception {
        // With the list not yet loaded, next has no playlist to move in and only shows the error
        // toast.
        early();
        click(R.id.next);
        assertEquals(s.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        open();
        Playlist list = service.getPlaylist();
        // Two taps on next while stopped move the cursor from row 0 to row 2 without starting
        // playback; the 100 ms wait gives any wrongly started playback time to show up.
        click(R.id.next);
        click(R.id.next);
        android.settle(() -> false, 100);
        assertTrue(service.isStopped());
        assertEquals("Stopped", ((TextView) row(2).findViewById(R.id.row_state)).getText());
        play(0);
        click(R.id.next);
        settle(() -> service.isPlaying() && "Tone B".equals(text(R.id.track_title)));
        click(R.id.prev);
        settle(() -> service.isPlaying() && "Tone A".equals(text(R.id.track_title)));
        click(R.id.indicator_shuffle);
        // The shuffle order is replaced only after shuffle is turned on. With this order, next
        // from item 0 goes to item 4, and previous goes back to 0.
        list.shuffleOrder = Arrays.asList(0, 4, 1, 5, 2, 3);
        click(R.id.next);
        settle(() -> service.isPlaying() && service.getCurrentItem() == list.getItem(4));
        click(R.id.prev);
        settle(() -> service.isPlaying() && service.getCurrentItem() == list.getItem(0));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        play(0);
        SeekBar bar = (SeekBar) v(R.id.seekbar);
        // The touch point lies 75% along the track between the paddings; 0.75 × 2000 ms gives the
        // expected seek to 1500 ms, within 50.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
        idle(0);
        assertEquals(1500, service.getPosition(), 50);
    }

    @Test
    public void endOfTrackFollowsRepeatMode() throws Exception {
        open();
        // Row 4 runs 2000 ms, so after 2500 ms playback has moved on to row 5, "Remote Tone". Row
        // 5 is the last row, so with repeat off playback stops when it ends.
        play(4);
        idle(2500);
        assertEquals("Remote Tone", text(R.id.track_title));
        assertTrue(service.isPlaying());
        idle(2500);
        assertTrue(service.isStopped());
        // The first tap on repeat sets one-track repeat, so row 1 restarts itself and its position
        // is back under 1000 ms.
        click(R.id.indicator_repeat);
        play(1);
        idle(2500);
        assertTrue(service.isPlaying() && service.getPosition() < 1000);
        assertEquals("Tone B", text(R.id.track_title));
        // The second tap sets repeat-all, so the last row wraps to row 0, "Tone A".
        click(R.id.indicator_repeat);
        play(5);
        idle(2500);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesToggleAndHold() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(s.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(accent(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals(s.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertFalse(accent(R.id.indicator_shuffle));
        // Repeat cycles through one track, all tracks, then off; the first two use the accent tint
        // and the third doesn't.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(s.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(((ImageView) v(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, accent(R.id.indicator_repeat));
        }
        shadowOf(s).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(s).clickMenuItem(R.id.repeat_mode_single);
        // Recreating the activity and waiting for the list again checks that the menu-chosen modes
        // outlast the screen and show up in both the indicators and the menu's check marks.
        s = controller.recreate().get();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(accent(R.id.indicator_shuffle) && accent(R.id.indicator_repeat));
        Menu menu = shadowOf(s).getOptionsMenu();
        // Calling onPrepareOptionsMenu directly refreshes the checked states before they are read.
        s.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareFromMenuAndRow() throws Exception {
        early();
        shadowOf(s).clickMenuItem(R.id.share);
        // Before the list loads, the share text falls back to the action bar's title.
        assertEquals(s.getString(R.string.listening_to, s.getActionBar().getTitle()), shared());
        open();
        shadowOf(s).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shared());
        play(5);
        shadowOf(s).clickMenuItem(R.id.share);
        // A remote track's share text adds its URL on the StandInServer port.
        assertEquals("Listening to Remote Tone http://localhost:" + StandInServer.port() + "/tracks/remote_3.ogg", shared());
        row(1).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last entry in the row's long-press dialog shares that row's track, Tone B here,
        // rather than the one playing.
        shadowOf(items).performItemClick(items.getCount() - 1);
        assertEquals("Listening to Tone B", shared());
    }

    @Test
    public void failingSourceShowsTheError() throws Exception {
        open();
        String url = service.getPlaylist().getItem(5).url;
        // setDataSource on row 5's URL now throws, and the screen shows the exception message in
        // the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("Unreachable"));
        row(5).performClick();
        settle(() -> text(R.id.track_title).contains("Unreachable"));
        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(AndroidPart.TRACK_MILLIS, 0);
        bad.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The provider answers for every source, so row 0 reports an IO error 500 ms in; after 600
        // ms the service has stopped and the title shows the error code.
        ShadowMediaPlayer.setMediaInfoProvider(source -> bad);
        play(0);
        idle(600);
        assertTrue(service.isStopped());
        assertTrue(text(R.id.track_title).contains(String.valueOf(MediaPlayer.MEDIA_ERROR_IO)));
    }
}
