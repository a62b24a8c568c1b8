/*
 * Checks Playlist's cursor rules on four asset tracks, t0 to t3: where next and previous move
 * under each repeat and advance type, and how a shuffle order is followed, rebuilt and repaired.
 * The tests set the cursor, modes and order fields directly and read trackIndex back.
 */
package com.renromex.buyuangstudio;

import static com.renromex.buyuangstudio.Playlist.AdvanceType.AUTOMATIC;
import static com.renromex.buyuangstudio.Playlist.AdvanceType.MANUAL;
import static com.renromex.buyuangstudio.Playlist.RepeatMode.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Playlist p = new Playlist();

    public PlaylistRulesTest() {
        for (int i = 0; i < 4; i++) {
            p.items.add(new AudioItem("t" + i, "T" + i, null, AudioItem.TrackType.ASSET));
        }
    }

    /** The track after from, or -1 when next says the list has ended (the cursor then stays). */
    private int next(Playlist.AdvanceType type, Playlist.RepeatMode mode, int from) {
        p.repeatMode = mode;
        p.trackIndex = from;
        // Gives -1 when next reports the end and leaves the cursor alone, and -2 when it reports
        // the end but has still moved the cursor.
        return p.next(type) ? p.trackIndex : p.trackIndex == from ? -1 : -2;
    }

    private int previous(int from) {
        p.trackIndex = from;
        assertTrue(p.previous());
        return p.trackIndex;
    }

    @Test
    public void endOfTrackAndManualMoves() {
        assertEquals(2, next(AUTOMATIC, OFF, 1));
        assertEquals(-1, next(AUTOMATIC, OFF, 3));
        // One-track repeat holds the cursor only for automatic advances; a manual next still moves
        // on, and a manual next from the last track wraps to the first even with repeat off.
        assertEquals(1, next(AUTOMATIC, ONE_TRACK, 1));
        assertEquals(0, next(AUTOMATIC, ALL_TRACKS, 3));
        assertEquals(2, next(MANUAL, ONE_TRACK, 1));
        assertEquals(0, next(MANUAL, OFF, 3));
        assertEquals(3, previous(0));
    }

    @Test
    public void shuffleOrderRules() {
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        // With the order 2, 0, 3, 1, track 0 follows track 2, and track 1 is last in the order, so
        // it ends with repeat off and wraps to track 2 with repeat-all.
        assertEquals(0, next(MANUAL, OFF, 2));
        assertEquals(-1, next(AUTOMATIC, OFF, 1));
        assertEquals(2, next(AUTOMATIC, ALL_TRACKS, 1));
        assertEquals(1, previous(2));
        assertEquals(2, previous(0));
        p.trackIndex = 3;
        // Shuffling puts the current track, 3, first, and keeps each of the four tracks exactly
        // once.
        p.shuffle();
        assertEquals(3, (int) p.shuffleOrder.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(p.shuffleOrder));
        // This order repeats 0 and lacks 3; next still finds a track, and the order is rebuilt
        // into a permutation of all four.
        p.shuffleOrder = Arrays.asList(0, 0, 1, 2);
        assertTrue(next(MANUAL, OFF, 1) >= 0);
        assertEquals(4, new HashSet<>(p.shuffleOrder).size());
    }
}
