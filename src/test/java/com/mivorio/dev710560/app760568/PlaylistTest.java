/*
 * Exercises Playlist on its own: the wrapping cursor, shuffling, identity and order comparisons,
 * expansion of a stream playlist through the stub server, and saving and reading playlist files
 * with their failure states. The stream test stops the shared server and starts it again at the
 * end for the tests that follow.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count asset tracks named track0.mp3, track1.mp3 and so on; lists built with the same
     * id and count compare as the same list in the same order.
     */
    private static Playlist tracks(String id, int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] descriptions = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, "List").expand(files, titles, descriptions, types).build();
    }

    @Test
    public void theCursorWrapsBothWaysAndIgnoresRowsOutsideTheList() {
        Playlist playlist = tracks("a", 3);
        // A new list has no current track, shown as index -1.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // Example: previous from index 0 of three wraps to 2, and advance from 2 wraps back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        // An index outside the list is ignored and the cursor stays at 0.
        playlist.setCurrentIndex(7);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(0));
        assertFalse(playlist.isCurrentIndex(1));
        // Row 3 of a three-track list and row -1 both lie outside it and give null.
        assertNull(playlist.getItem(3));
        assertNull(playlist.getUri(-1));
        assertEquals(2, playlist.indexOfUri("track2.mp3"));
        assertEquals(-1, playlist.indexOfUri("elsewhere.mp3"));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheTracks() {
        // Twenty tracks make an unchanged order after shuffling too unlikely to disturb the test.
        Playlist playlist = tracks("a", 20);
        Playlist unshuffled = tracks("a", 20);
        playlist.setCurrentIndex(5);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();

        // The current item is the same object after shuffling, and every URI is still present.
        assertSame(current, playlist.getCurrentItem());
        assertFalse(playlist.hasSameOrder(unshuffled));
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        for (int i = 0; i < unshuffled.size(); i++) {
            assertTrue(uris.contains(unshuffled.getUri(i)));
        }
        // Order comparison ignores the id: lists a and b of the same tracks match.
        assertTrue(unshuffled.hasSameOrder(tracks("b", 20)));
    }

    @Test
    public void theSameListIsTheSameIdAndAMatchIsTheSameInstance() {
        Playlist playlist = tracks("a", 2);
        Playlist copy = tracks("a", 2);
        // isSamePlaylist compares ids, so a copy matches and another id or null does not; matches
        // holds only for the very same instance.
        assertTrue(playlist.isSamePlaylist(copy));
        assertFalse(playlist.isSamePlaylist(tracks("b", 2)));
        assertFalse(playlist.isSamePlaylist(null));
        assertTrue(playlist.matches(playlist));
        assertFalse(playlist.matches(copy));
    }

    @Test
    public void onlyAListWithAStreamListIsExpandedByTheManager() {
        // Checks the screen's resource arrays of track types and files.
        assertTrue(Playlist.isExpandable(Host.app(), R.array.Audio276339_track_types, R.array.Audio276339_track_files));
    }

    @Test
    public void aStreamListBecomesItsStreamsAndAListThatCannotBeFetchedIsLeftOut() throws Exception {
        String listUrl = Host.app().getString(R.string.stream_playlist_url);
        // The second entry is a playlist URL served by the stub server.
        String[] files = {"morning_bell.mp3", listUrl};
        String[] titles = {"Morning Bell", "Stub Radio"};
        String[] descriptions = {"a tone", "a stream"};
        String[] types = {"asset", "playlist"};

        Host.startStreamServer();
        // Expansion fetches the stream list, so the server must be running.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(files, titles, descriptions, types).build();
        assertEquals(2, playlist.size());
        AudioItem stream = playlist.getItem(1);
        // The stream keeps the entry's title and takes the stream's URI in place of the list URL.
        assertEquals("Stub Radio", stream.title);
        assertTrue(stream.type.isLiveStream());
        assertTrue(stream.uri.endsWith("/stream"));

        Host.stopStreamServer();
        // With the server down, the playlist entry cannot be fetched and is left out, which leaves
        // the one asset.
        assertEquals(1, new Playlist.PlaylistExpander("id", "name").expand(files, titles, descriptions, types).build().size());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        // A new expander is pending; cancelling it before expand yields an empty list and leaves
        // it cancelled, not running.
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        assertEquals(0, cancelled.expand(files, titles, descriptions, types).build().size());
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isRunning());
        // Restarts the shared server for later tests.
        Host.startStreamServer();
    }

    @Test
    public void theFileKeepsTheListAndReportsWhatItCannotRead() throws Exception {
        Playlist playlist = tracks("saved", 3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.getItem(1).artist = "Artist";
        // Saved with non-default modes, index and an artist, so the round trip checks each of
        // them.
        new Playlist.PlaylistFile(playlist).save(Host.app(), "list.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(Host.app(), "list.json");
        assertFalse(file.hasFailed());
        // open records the file's modification time.
        assertEquals(Host.app().getFileStreamPath("list.json").lastModified(), file.lastModified);
        Playlist read = file.read(Host.app());
        assertTrue(read.isSamePlaylist(playlist));
        assertTrue(read.hasSameOrder(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals("Artist", read.getItem(1).artist);
        assertEquals(AudioItem.TrackType.ASSET, read.getItem(0).type);

        try {
            // A missing file fails on open with FileNotFoundException.
            new Playlist.PlaylistFile().open(Host.app(), "missing.json");
            fail("a missing file opens");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }

        try (java.io.OutputStream out = Host.app().openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
        // Unreadable content does not throw on open; it sets the failed state instead.
        broken.open(Host.app(), "broken.json");
        assertTrue(broken.hasFailed());

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        cancelled.open(Host.app(), "list.json");
        // A cancelled loader reads nothing and returns null.
        cancelled.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.read(Host.app()));
        Playlist.PlaylistFile cancelledSave = new Playlist.PlaylistFile(playlist);
        // A cancelled save throws IOException and leaves no file behind.
        cancelledSave.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        try {
            cancelledSave.save(Host.app(), "other.json");
            fail("a cancelled save writes");
        } catch (IOException expected) {
            assertFalse(Host.app().getFileStreamPath("other.json").exists());
        }
    }
}
