/*
 * Drives Audio276339_PlaylistManager with LOAD intents and reads its replies from the broadcasts
 * it sends. A missing file, a file older than the allowed age and a loaded file each give their
 * own broadcast and stored status.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The LOAD rules a screen's opening rests on, through one screen's manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev710560.app760568.";
    private static final String FILE = "Audio276339_playlist.json";

    /**
     * An explicit intent to the manager service, naming the playlist file and the oldest age
     * accepted.
     */
    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(PREFIX + "Audio276339.PlaylistManager.action.LOAD", null, Host.app(), Audio276339_PlaylistManager.class);
        intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", FILE);
        intent.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    private Intent reply(String broadcast) throws Exception {
        // A one-slot array, because the lambda can only capture an effectively final variable.
        Intent[] found = new Intent[1];
        Host.await(() -> {
            for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
                // The last matching broadcast wins.
                if ((PREFIX + "Audio276339.PlaylistManager.broadcast." + broadcast).equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        // Clearing makes the next reply wait for a new broadcast instead of finding this one
        // again.
        shadowOf(Host.app()).clearBroadcastIntents();
        return found[0];
    }

    @Test
    public void aMissingOrStaleFileIsNotLoadedAndAFreshOneIs() throws Exception {
        // No file exists yet; 86400000 ms is one day.
        Host.app().startService(load(86400000L));
        assertEquals("NOT_FOUND", reply("PLAYLIST_NOT_LOADED").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));

        Playlist saved = new Playlist.PlaylistExpander("Audio276339/playlist_760568_710560_276339", "Saved").expand(
                new String[]{"morning_bell.mp3"}, new String[]{"Morning Bell"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistFile(saved).save(Host.app(), FILE);
        // Backdated by two days, so a one-day limit finds the file stale.
        assertTrue(Host.app().getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        Host.app().startService(load(86400000L));
        assertEquals("STALE", reply("PLAYLIST_NOT_LOADED").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio276339_PlaylistManager.readStatus(Host.app()));

        // Max age 0 loads the two-day-old file, so zero sets no age limit here.
        Host.app().startService(load(0));
        assertEquals(FILE, reply("PLAYLIST_LOADED").getStringExtra(PREFIX + "PlaylistManager.extra.FILENAME"));
        assertTrue(Audio276339_PlaylistManager.getCurrentPlaylist().isSamePlaylist(saved));
        assertEquals(PlaylistStatus.FRESH, Audio276339_PlaylistManager.readStatus(Host.app()));
    }
}
