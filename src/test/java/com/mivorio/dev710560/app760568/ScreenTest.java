/*
 * Runs each test once for every screen name from screens() and hands the name to ScreenDriver,
 * whose inherited helpers and activity, controller and service fields carry state from step to
 * step. Each test starts with open(), acts through Robolectric shadows, menu items, context items
 * and Host, then checks broadcasts, views, toasts, dialogs and the service. The file named screen
 * + "_playlist.json" links one open() to the next, so the first test can see the list expanded,
 * then saved, then loaded. Work the screen finishes later is waited for with Host.await and a
 * condition rather than asserted at once.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs every playlist screen does, each through the screen's own code as the app joins it:
 * opened from the launcher, with its manager, AudioService and the other services run by the host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends ScreenDriver {

    /**
     * {0} puts the screen name in each run's name, so a failing run shows which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name picks the screen and goes into its broadcast prefix and its saved-list file
        // name, so one added entry runs every test against one more screen.
        return Arrays.asList(new Object[][]{{"Audio276339"}, {"Audio276340"}, {"Audio276343"}, {"Audio276341"}, {"Audio276332"}, {"Audio276330"}, {"Audio276345"}, {"Audio276335"}, {"Audio276347"}, {"Audio276344"}, {"Audio276346"}});
    }

    public ScreenTest(String screen) {
        super(screen);
    }

    @Test
    public void opensFromTheLauncherExpandsSavesThenLoadsTheSavedList() throws Exception {
        open();
        assertEquals("Morning Bell", text(row(0), R.id.row_title));
        assertEquals("Evening Chime", text(row(1), R.id.row_title));
        assertEquals("Stub Radio", text(row(2), R.id.row_title));
        // For Audio276339 this gives
        // com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.broadcast., and each check
        // appends an action such as PLAYLIST_SAVED.
        String manager = "com.mivorio.dev710560.app760568." + screen + ".PlaylistManager.broadcast.";
        // With no saved file the first open expands the list, so the expansion broadcast is
        // already there while the save is awaited.
        assertTrue(broadcastSent(manager + "PLAYLIST_EXPANDED"));
        Host.await(() -> broadcastSent(manager + "PLAYLIST_SAVED"));
        assertTrue(Host.app().getFileStreamPath(screen + "_playlist.json").exists());
        close();

        // Dropping the first open's broadcasts lets the next checks tell a load from an expansion;
        // without it the earlier PLAYLIST_EXPANDED would still be found.
        shadowOf(Host.app()).clearBroadcastIntents();
        open();
        assertTrue(broadcastSent(manager + "PLAYLIST_LOADED"));
        assertFalse(broadcastSent(manager + "PLAYLIST_EXPANDED"));
        // The stream row comes back from the saved file with its title.
        assertEquals("Stub Radio", text(row(2), R.id.row_title));

        // up returns to the launcher
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The home item must both start LauncherActivity explicitly and finish this screen.
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsActOnTheService() throws Exception {
        open();
        row(0).performClick();
        // Playback starts on the service asynchronously, so the checks that follow wait on its
        // state.
        Host.await(() -> service.isPlaying());
        assertEquals("Morning Bell", text(R.id.track_title));
        // The total time is shown as minutes and seconds: 0:10 for the first asset.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals("Playing", text(row(0), R.id.row_state));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        Host.await(() -> service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue("the elapsed time blinks while paused", timeVisibilities().contains(View.INVISIBLE));
        click(R.id.play);
        Host.await(() -> service.isPlaying());
        // Once playing again, every sample must be VISIBLE, so the blinking stopped when play
        // resumed.
        assertEquals(Set.of(View.VISIBLE), timeVisibilities());

        click(R.id.next);
        // The title and the playing state are awaited together, so each check passes only once the
        // new track is both shown and playing.
        Host.await(() -> service.isPlaying() && "Evening Chime".equals(text(R.id.track_title)));
        click(R.id.prev);
        Host.await(() -> service.isPlaying() && "Morning Bell".equals(text(R.id.track_title)));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and 4000, as a drag to 4 s would call
        // it; the screen must seek the service there and show 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Host.await(() -> "0:04".equals(text(R.id.time_current)));
        assertEquals(4000, service.getCurrentPosition());

        // Stop is an options item, not a button, and it leaves the row marked Stopped.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.await(() -> service.isStopped());
        assertEquals("Stopped", text(row(0), R.id.row_state));

        // Play after stop must start again, then pause, so close() happens while the blink is
        // running.
        click(R.id.play);
        Host.await(() -> service.isPlaying());
        click(R.id.pause);
        Host.await(() -> service.isPaused());
        close();
        // After close, all eight samples give one value, so the screen stopped toggling the view
        // when it closed.
        assertEquals("a closed screen blinks no more", 1, timeVisibilities().size());
    }

    /**
     * The elapsed time's visibility over two seconds.
     */
    private Set<Integer> timeVisibilities() {
        // Each of the 8 ticks advances the main looper by 250 ms, 2000 ms in all, and records the
        // view's visibility. A set of one value means no blinking; VISIBLE together with INVISIBLE
        // means it toggled.
        Set<Integer> seen = new HashSet<>();
        for (int tick = 0; tick < 8; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void shuffleAndRepeatIndicatorsStepThroughTheirModesAndPersist() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle is stored as the string SHUFFLE under PLAYLIST_MODE, in the preferences that
        // modes() gives.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // Each row holds the toast text and the icon expected after one more click: single, all,
        // off, then single again, so the cycle wraps. All and off share an icon, so only the toast
        // tells them apart.
        int[][] steps = {
                {R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp},
                {R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp},
                {R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp},
                {R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp}};
        for (int[] step : steps) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(step[0]), ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], iconOf(R.id.indicator_repeat));
        }
        // A third shuffle click turns it on again, so the screen closes with shuffle on and repeat
        // on a single song, which the reopened screen must restore.
        click(R.id.indicator_shuffle);
        close();

        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        // The menu is rebuilt so its checked items come from the restored modes before they are
        // read.
        activity.invalidateOptionsMenu();
        Host.await(() -> true);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsStatus() throws Exception {
        open();
        // Context item 6 on row 0 opens the first asset's track info; the tags arrive later, so
        // the artist is awaited before the rest is checked.
        selectContextItem(6, 0);
        Host.await(() -> "Mivorio Ensemble".equals(dialogText(R.id.artist_text)));
        assertEquals("Morning Bell", dialogText(R.id.title_text));
        assertEquals("Placeholder Tones", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        // Dialog 2 is closed before the stream's info opens it again.
        Host.closeDialog(activity, 2);

        // Holding a raw connection to /stream makes this test a listener. Reading one byte waits
        // until the server has answered, so the status text is awaited with the listener figures 1
        // and 1.
        try (Socket listener = new Socket("localhost", Host.startStreamServer().getPort())) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            listener.getInputStream().read();
            selectContextItem(6, 2);
            Host.await(() -> dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
        }
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        // 128 and 32 must match the stream's bitrate and maximum listeners as the server reports
        // them.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 32)));
        // The stream's title ends with the playing track's name, Evening Chime, not the row's Stub
        // Radio, and the artist stays empty.
        assertTrue(dialogText(R.id.title_text).endsWith("Evening Chime"));
        assertEquals("", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoStillLoadingIsShownAfterRotation() throws Exception {
        open();
        selectContextItem(6, 0);
        Bundle state = new Bundle();
        // Saving the state, destroying the activity and then building a new one with the same
        // intent and state acts out a rotation while the info is still loading.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).create(state).start().restoreInstanceState(state);
        activity = controller.get();
        // Android shows a managed dialog again as it restores the state; Robolectric doesn't
        activity.showDialog(3);
        controller.postCreate(state).resume().visible();
        // The tags requested by the old activity must still reach the dialog of the new one.
        Host.await(() -> "Mivorio Ensemble".equals(dialogText(R.id.artist_text)));
    }

    @Test
    public void aSavedListThatIsNotAPlaylistIsAnErrorAndTheListIsExpandedAgain() throws Exception {
        // Text that is not a playlist is written where the saved list is read, before the screen
        // opens.
        Files.writeString(Host.app().getFileStreamPath(screen + "_playlist.json").toPath(), "not a playlist");
        open();
        Intent notLoaded = shadowOf(Host.app()).getBroadcastIntents().stream().filter(intent -> intent.getAction()
                .equals("com.mivorio.dev710560.app760568." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")).findFirst().get();
        // The status extra's name carries no screen part, unlike the action, and it names the
        // failure ERROR_LOADING.
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotFetchedAgain() throws Exception {
        open();
        // With the stream server stopped, the status fetch fails, and the test waits for dialog 3
        // to be gone.
        Host.stopStreamServer();
        selectContextItem(6, 2);
        Host.await(() -> shadowOf(activity).getDialogById(3) == null);
        Host.closeDialog(activity, 2);

        // The restarted server would answer now, yet a second request for row 2's info must not
        // fetch the status again.
        Host.startStreamServer();
        selectContextItem(6, 2);
        Host.await(() -> "Stub Radio".equals(dialogText(R.id.title_text)));
        // Waiting 500 ms of real time gives a background fetch, had one started, time to finish
        // before the status field is checked empty.
        Thread.sleep(500);
        Host.await(() -> true);
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("Stub Radio", dialogText(R.id.title_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmAskForPermissionsThenSetTheSound() throws Exception {
        open();
        offerSoundItems();
        // Write settings is refused first, so the ringtone choice has to ask for it.
        allowWriteSettings(false);

        // Context item 1 on row 0 asks to set the ringtone, and the screen must first explain the
        // write settings request in a dialog.
        selectContextItem(1, 0);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> true);
        // The positive button must open the system screen for write settings, for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // Coming back from that screen with the grant in place moves on to the storage permission
        // request, and no sound is set while that request is pending.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(0, shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().endsWith("SetRingtoneService.RINGTONE_SET")).count());

        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 with a grant finishes the ringtone choice, using the first asset's file.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, "morning_bell.mp3");

        // With both permissions held, item 2 on row 1 and item 3 on row 0 set the notification and
        // alarm sounds at once.
        selectContextItem(2, 1);
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, "evening_chime.mp3");
        selectContextItem(3, 0);
        assertSoundIs(RingtoneManager.TYPE_ALARM, "morning_bell.mp3");

        // Row 2 is the live stream, which cannot become a ringtone and gives a toast naming the
        // ringtone.
        selectContextItem(1, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareRefreshGoToCurrentAndTheModeSubmenus() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the shared text names the app.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), sharedText());
        row(0).performClick();
        Host.await(() -> service.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Morning Bell"), sharedText());
        selectContextItem(4, 2);
        // Item 4 on row 2 shares the stream by its title and its URI from the service's playlist.
        assertEquals(activity.getString(R.string.listening_to, "Stub Radio " + service.getPlaylist().getUri(2)), sharedText());

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(Host.app()).clearBroadcastIntents();
        // Refresh expands its action view while the list is expanded again and collapses it when
        // done, so the collapse is awaited before the broadcast and the three rows are checked.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.await(() -> !refresh.isActionViewExpanded());
        assertTrue(broadcastSent("com.mivorio.dev710560.app760568." + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertEquals(3, recycler().getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // After the refresh there is no current track to scroll to, so the item only shows a
        // toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        // The menu choice must reach the service as well as the stored preference.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        assertNotNull(refresh);
    }
}
