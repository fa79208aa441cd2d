/*
 * Exercises AudioService playback on a three-track playlist built through
 * Playlist.PlaylistExpander from two assets and one missing file. The tests drive the service with
 * play and pause intents sent to onStartCommand and advance Robolectric's main looper to let
 * tracks end. They cover what each repeat mode plays after a track, pausing and resuming at the
 * same position, stopping after the last track, and the error path for a track that cannot be
 * loaded.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        Host.installMedia();
        service = Host.service(AudioService.class);
        // The four arrays are parallel by index: source, title, an empty third value and track
        // type, so index 2 is the local file that does not exist.
        playlist = new Playlist.PlaylistExpander("list", "List").expand(
                new String[]{"morning_bell.mp3", "evening_chime.mp3", "/sdcard/missing.mp3"},
                new String[]{"Morning Bell", "Evening Chime", "Missing"}, new String[]{"", "", ""},
                new String[]{"asset", "asset", "file"}).build();
        service.setPlaylist(playlist);
    }

    private void play(int track) throws Exception {
        // The play intent carries TRACK_INDEX; the pause test passes -1 and expects the loaded
        // track to resume.
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", track);
        service.onStartCommand(intent, 0, 1);
        // Either state ends the wait, so a track that fails to load also returns here.
        Host.await(() -> service.isPlaying() || service.isStopped());
    }

    /**
     * Lets the current ten-second track play to its end.
     */
    private void finishTrack() {
        // Eleven seconds of looper time is one second more than a ten-second track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void afterATrackTheRepeatModeDecidesWhatPlays() throws Exception {
        play(0);
        // ONE_TRACK replays the same track, so the title is unchanged after it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals("Morning Bell", service.getNowPlayingText());

        // With OFF the next index plays, and the test expects setRepeatMode to store the mode in
        // the playlist as well.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        Host.await(() -> service.isPlaying());
        assertEquals("Evening Chime", service.getNowPlayingText());
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        // ALL_TRACKS wraps from the last index 2 back to 0, which getCurrentIndex confirms.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        finishTrack();
        Host.await(() -> service.isPlaying());
        assertEquals("Morning Bell", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void theLastTrackEndsPlaybackWithoutRepeatAndPauseResumesTheSameTrack() throws Exception {
        // A two-track list, so index 1 is the last track.
        playlist = new Playlist.PlaylistExpander("two", "Two").expand(new String[]{"morning_bell.mp3", "evening_chime.mp3"},
                new String[]{"Morning Bell", "Evening Chime"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        service.setPlaylist(playlist);
        play(1);
        // Pause is checked at once, without waiting, and must also show in playlist.playbackState.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        int position = service.getCurrentPosition();
        // With -1 the paused track resumes, and the position must equal the one read while paused.
        play(-1);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());

        // With no repeat mode set in this test, the end of the last track stops playback, clearing
        // the title and reporting a duration of -1.
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aTrackThatCannotPlayIsReportedAndStopsPlayback() throws Exception {
        // Registers a load failure for the missing file's data source before it is played, and
        // errorCount is reset so the assertion counts only this failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp3"), new IOException("no such file"));
        service.errorCount = 0;
        play(2);
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        assertEquals(1, service.errorCount);
        // The ERROR broadcast's message must name the failing file.
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(intent ->
                "com.mivorio.dev710560.app760568.broadcast.ERROR".equals(intent.getAction())
                        && intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE").contains("missing.mp3")));
    }
}
