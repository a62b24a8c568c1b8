/*
 * Opens the app's main screen through AppStart.open and checks what a user first sees: the action
 * bar title, every playlist row in order, the rows the RecyclerView has laid out, the player
 * controls and the refresh menu item.
 */
package com.renromex.buyuangstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen as the start opens it: title bar, the expanded rows, the controls and refresh. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    @Test
    public void startShowsTheTitleTheExpandedRowsAndTheControls() throws Exception {
        Audio275916 screen = AppStart.open(new AndroidPart());
        assertEquals("Audio Player", screen.getActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Reading the adapter's playlist gives every row, including rows the RecyclerView has not
        // laid out, so the title list below is complete.
        Playlist rows = ((PlaylistAdapter) list.getAdapter()).playlist;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            titles.add(rows.getItem(i).title);
        }
        assertEquals(Arrays.asList("Tone A", "Tone B", "Live Stream", "Remote Tone 1", "Remote Tone 2",
                "Remote Tone"), titles);
        // More than three child views shows the list laid out past the first rows; the loop below
        // checks only those bound children.
        assertTrue(list.getChildCount() > 3);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i is compared with row i, so the first child must show the first row.
            assertEquals(titles.get(i), ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.track_title}) {
            // isShown is true only when the view and all its ancestors are visible.
            assertTrue(screen.findViewById(id).isShown());
        }
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
    }
}
