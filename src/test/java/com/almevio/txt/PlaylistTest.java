/*
 * Checks the Playlist that PlaylistBuilder makes from four parallel string-array resources (files,
 * titles, descriptions, types). The tests check how items are read, how advance and previous move
 * the current index under each repeat mode, how shuffle reorders the list, and when two playlists
 * count as the same. Each test builds a fresh playlist through build, so no state is shared
 * between tests.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the screens and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application serves as the Context for the builder and for reading the resource
     * arrays.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Name and repeat mode go on the builder before fromResources reads the arrays; a null repeat
     * mode is passed through unchanged, and the first test shows it reads back as OFF.
     */
    private Playlist build(String name, int files, int titles, int descriptions, int types, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = name;
        builder.repeatMode = repeat;
        return builder.fromResources(app, files, titles, descriptions, types).build();
    }

    /**
     * The three-track asset list that most tests use, always named "L"; tests that need a
     * different name go through build directly.
     */
    private Playlist tones(Playlist.RepeatMode repeat) {
        return build("L", R.array.Audio501029_track_files, R.array.Audio501029_track_titles,
                R.array.Audio501029_track_descriptions, R.array.Audio501029_track_types, repeat);
    }

    @Test
    public void fromResourcesReadsTheFourArraysAndLeavesFeedsToTheExpander() {
        Playlist assets = tones(null);
        assertEquals(3, assets.size());
        // A newly built playlist has no current track, so its index is -1 until previous, advance
        // or setCurrentIndex moves it.
        assertEquals(-1, assets.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.OFF, assets.repeatMode);
        assertEquals("tone_b.ogg", assets.getItem(1).uri);
        assertEquals("Tone B", assets.getItem(1).title);
        assertTrue(assets.getItem(1).isAsset());

        Playlist mixed = build("M", R.array.Audio501034_track_files, R.array.Audio501034_track_titles,
                R.array.Audio501034_track_descriptions, R.array.Audio501034_track_types, null);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, mixed.getItem(0).type);
        assertTrue(mixed.getItem(0).isDownloadable());
        assertTrue(mixed.getItem(1).type.isLiveStream());
        assertTrue(mixed.getItem(1).isRemote());
        assertFalse(mixed.getItem(1).isDownloadable());

        // The 501033 arrays give an empty playlist, yet isExpandable answers true for them and
        // false for the 501034 arrays, whose items were read directly.
        Playlist feed = build("F", R.array.Audio501033_track_files, R.array.Audio501033_track_titles,
                R.array.Audio501033_track_descriptions, R.array.Audio501033_track_types, null);
        assertEquals(0, feed.size());
        assertTrue(Playlist.isExpandable(app, R.array.Audio501033_track_types, R.array.Audio501033_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio501034_track_types, R.array.Audio501034_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = tones(Playlist.RepeatMode.OFF);
        // From -1, previous moves to the first track; at index 0 in OFF mode it stays at 0 rather
        // than wrapping.
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // At the last index in OFF mode, advance returns false for both reasons and leaves the
        // index at 2.
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = tones(Playlist.RepeatMode.ONE_TRACK);
        // In ONE_TRACK mode a COMPLETED advance goes from -1 to 0 and then repeats 0, while a
        // MANUAL advance moves on to 1 and still stops (false) at the end.
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
        one.setCurrentIndex(2);
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));

        Playlist all = tones(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // In ALL_TRACKS mode, advance wraps from 2 to 0 and previous wraps from 0 back to 2.
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
        all.previous();
        assertEquals(1, all.getCurrentIndex());
    }

    @Test
    public void shuffleReordersButKeepsTheCurrentTrackCurrent() {
        Playlist p = tones(Playlist.RepeatMode.OFF);
        p.setCurrentIndex(1);
        AudioItem current = p.getCurrentItem();
        Set<Integer> places = new HashSet<>();
        // If each shuffle put the current track at a uniformly random place, the chance that 40
        // rounds miss one of the 3 places would be about 3 × (2/3)^40, roughly 3 in ten million.
        for (int i = 0; i < 40; i++) {
            p.shuffle();
            assertSame(current, p.getCurrentItem());
            places.add(p.getCurrentIndex());
        }
        assertEquals(3, places.size());
        // Shuffling changes the order only: shuffleMode stays SEQUENTIAL, and no track is added or
        // lost.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, p.shuffleMode);
        assertEquals(3, p.size());
        assertTrue(p.indexOfUri("tone_a.ogg") >= 0 && p.indexOfUri("tone_c.ogg") >= 0);
    }

    @Test
    public void matchesComparesTheLogicalPlaylistNotTheInstance() {
        Playlist a = tones(Playlist.RepeatMode.OFF);
        Playlist b = tones(Playlist.RepeatMode.ALL_TRACKS);
        // Playlists that differ only in repeat mode still match, even though they are separate
        // instances.
        assertTrue(a.matches(b));
        assertFalse(a.isSameInstance(b));
        assertFalse(a.matches(null));
        Playlist other = build("Other", R.array.Audio501029_track_files, R.array.Audio501029_track_titles,
                R.array.Audio501029_track_descriptions, R.array.Audio501029_track_types, null);
        // A different name alone is enough to make matches false.
        assertFalse(a.matches(other));
        Playlist unnamed = build(null, R.array.Audio501029_track_files, R.array.Audio501029_track_titles,
                R.array.Audio501029_track_descriptions, R.array.Audio501029_track_types, null);
        // A playlist with a null name matches nothing, not even its own copy.
        assertFalse(unnamed.matches(unnamed.copy()));
    }
}
