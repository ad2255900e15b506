/*
 * Checks the Playlist model on its own, building every list through PlaylistExpander with all
 * tracks typed remote and the file names reused as titles and descriptions. The cases cover
 * wrap-around stepping, shuffle order, the three kinds of comparison, the empty item, parcelling
 * an item and a cancelled loader. Each test builds fresh lists, so no state passes from one test
 * to the next.
 */
package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the screens, the player and the managers rely on. */
@RunWith(RobolectricTestRunner.class)
public class ModelPlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Passes one array as files, titles and descriptions, so every track's title equals its file
     * name; "T" is the playlist title.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "remote");
        return new Playlist.PlaylistExpander(id, "T").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousWrapAround() {
        Playlist list = playlist("p", "a", "b", "c");
        // A new list starts before its first track: one MANUAL next lands on index 0, and previous
        // from index 0 wraps to the last index, 2.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleStartsWithCurrentTrackAndNextFollowsShuffleOrder() {
        Playlist list = playlist("p", "a", "b", "c", "d", "e");
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with current index 3 puts track 3 first in the play order, so five nexts visit
        // every index once and come back to 3.
        list.shuffle();
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 5; i++) {
            seen[list.getCurrentIndex()] = true;
            list.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(3, list.getCurrentIndex());
        for (boolean track : seen) {
            assertTrue(track);
        }
    }

    @Test
    public void comparisonsTellCopyFromObjectAndOrder() {
        Playlist list = playlist("p", "a", "b", "c");
        Playlist copy = playlist("p", "a", "b", "c");
        // A separately built list with the same id and tracks is the same as the first but not
        // equal to it; isEqualTo holds only for the object itself.
        assertTrue(list.isSameAs(copy));
        assertFalse(list.isEqualTo(copy));
        assertTrue(list.isEqualTo(list));
        assertTrue(list.hasSameOrder(copy));
        assertFalse(list.isSameAs(playlist("q", "a", "b", "c")));
        assertFalse(list.isSameAs(playlist("p", "a", "c", "b")));
        // A shuffle of three tracks may return the same order by chance (one in six), so it is
        // retried up to 20 times before the orders must differ.
        for (int i = 0; i < 20 && list.hasSameOrder(copy); i++) {
            copy.shuffle();
        }
        assertFalse(list.hasSameOrder(copy));
    }

    @Test
    public void arraysNamingRemotePlaylistAreExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio217088_track_types, R.array.Audio217088_track_files));
    }

    @Test
    public void emptyItemIsNoTrack() {
        AudioItem item = playlist("p", "a").getItem(0);
        // The empty item matches nothing, not even another empty item, and indexOf reports -1 for
        // it.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertFalse(item.isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, item));
        assertEquals(-1, playlist("p", "a").indexOf(AudioItem.empty()));
    }

    @Test
    public void itemSurvivesParcel() {
        AudioItem item = playlist("p", "http://x/a.mp3").getItem(0);
        // The artist is set after building so the test checks that a field the expander does not
        // fill also crosses the parcel.
        item.artist = "Band";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the start of what was written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("Band", copy.artist);
        assertTrue(copy.isDownloadable());
    }

    @Test
    public void cancelledLoaderReadsNothing() throws Exception {
        new Playlist.PlaylistLoader(playlist("p", "a")).save(app, "f.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set before load, so load must see CANCELLED and leave nothing for read to
        // return, even though the saved file exists.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "f.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.read(app));
    }
}
