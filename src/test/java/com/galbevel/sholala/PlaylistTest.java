/*
 * Checks Playlist on its own, using lists that PlaylistExpander builds from three asset tracks
 * with no feed or service involved. It covers movement under each repeat mode, identity versus
 * equality, index bounds, and shuffling, plus the duration and date parsing helpers. Two builds
 * with the same key give distinct objects that count as the same playlist and share an order,
 * which the identity and shuffle checks rely on.
 */
package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The screen's own way to build a list that is not expandable. */
    private Playlist build(Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = "Audio169542/playlist_638823_647135_169542";
        expander.repeatMode = repeat;
        // The four arrays are parallel, one entry per track: files, titles, descriptions and track
        // types.
        return expander.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                                  new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"})
                       .build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = build(Playlist.RepeatMode.OFF);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        // With repeat off, previous at index 0 stays at 0.
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // Advancing from the last index returns false and leaves the index at 2.
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = build(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = build(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        // ONE_TRACK replays the track when it ends, leaving the index at 0, but a manual advance
        // still moves to 1.
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void identityOrderAndIndexRules() {
        Playlist a = build(Playlist.RepeatMode.OFF);
        Playlist copy = build(Playlist.RepeatMode.OFF);
        assertTrue(a.isSamePlaylist(copy));
        // isSamePlaylist holds for two separate builds, while isEqualTo holds only for the object
        // itself.
        assertFalse(a.isEqualTo(copy));
        assertTrue(a.isEqualTo(a));
        assertFalse(a.isSamePlaylist(null));
        assertTrue(a.sharesOrderWith(copy));
        assertEquals("Audio169542", a.folder);
        // Out-of-range indexes return null rather than throwing, and an unknown URI gives -1.
        assertNull(a.getItem(3));
        assertNull(a.getItem(-1));
        assertEquals(-1, a.indexOfUri("d.mp3"));

        a.setCurrentIndex(1);
        AudioItem current = a.getCurrentItem();
        // Up to 20 shuffles, since one shuffle may leave the order as it was; the loop stops once
        // the order differs.
        for (int i = 0; i < 20 && a.sharesOrderWith(copy); i++)
            a.shuffle();
        assertFalse(a.sharesOrderWith(copy));
        // Shuffling keeps the current item current, and the unshuffled copy still holds it at
        // index 1.
        assertSame(current, a.getCurrentItem());
        assertEquals(1, copy.indexOf(current));
    }

    @Test
    public void durationsAndDates() {
        assertEquals(90, Playlist.PlaylistExpander.parseDuration("90"));
        // An unparsable duration gives 0 and an unparsable date gives null; neither throws.
        assertEquals(0, Playlist.PlaylistExpander.parseDuration("soon"));
        assertNull(DateParser.parse("yesterday"));
        assertEquals(1796115600000L, DateParser.parse("Tue, 01 Dec 2026 09:00:00 +0000").getTime());
    }
}
