/*
 * Shows one built-in audio playlist in a RecyclerView with a footer of transport controls, and
 * drives playback through a bound AudioService rather than playing audio itself. onCreate either
 * builds the playlist straight from four string-array resources or, when the tracks are
 * expandable, asks Audio276341_PlaylistManager to load a saved JSON copy; that result arrives
 * later through PlaylistManagerReceiver. onStart binds the audio service and registers three
 * broadcast receivers, and onStop undoes each step, so audioService, serviceBound and the
 * receivers are only meaningful between those two callbacks. Commands go out as service intents
 * built from the service's own action strings, while state, position, now-playing text and errors
 * come back as broadcasts that update the seek bar, buttons and title. Context menu items open a
 * track info dialog filled by background metadata tasks, run cache operations, or set a track as a
 * ringtone, notification or alarm sound after a chain of permission checks.
 */
package com.mivorio.dev710560.app760568;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the footer click listener, the adapter's row click callback and the adapter's
 * context-menu hook, which is why refreshAdapter passes this activity to PlaylistAdapter three
 * times.
 */
public class Audio276341 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {
    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Each group id becomes the groupId of a context menu item whose itemId carries the track
     * index; onContextItemSelected switches on the group, so the values must stay distinct from
     * one another.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_CONTINUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog
     * and onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the write-settings screen; kept apart from the codes 1 to 3 that
     * onRequestPermissionsResult reads as sound types.
     */
    private static final int REQUEST_SYSTEM_SETTING = 50;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day; sent to the playlist manager as the
     * maximum age of the saved playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MSECS = 86400000L;

    // Preference keys
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * PREF_LIST_INDEX and PREF_PLAYER_STATE go into the activity's private getPreferences file,
     * written by saveListState and read by refreshAdapter.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * The shuffle and repeat keys live in the shared preferences file named after AudioActivity
     * instead, so getShuffleMode and getRepeatMode read them from there.
     */
    private static final String PREF_LIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Passed to ArtHelper.getTitle to build fallback share text when a track produces no text of
     * its own.
     */
    int artId = -1;

    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance; used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle; saved across recreation, and compared with the no_track
     * string so a stop does not blank an error message.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a sync walk does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read in onSaveInstanceState for
     * the dialog's scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the track info dialog; restored from saved state and
     * reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are computed by applyTrackInfo and saved and restored in the instance
     * state, so a recreated dialog can be refilled without fetching metadata again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a non-null value marks a fetch in progress, is saved as a
     * parcelable, and makes onCreate treat track info as needed.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackTask;
    /**
     * Uri of the last stream whose metadata fetch returned null; a stream equal to it is not
     * fetched again. Declared volatile so a write made on one thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; selects the load path
     * in onCreate and gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, onServiceConnected and refreshAdapter start track 0 and then clear it.
     */
    private boolean refreshPending;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until onCreateOptionsMenu finds it and null again when the refresh
     * action is not needed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; saved in state so a load after recreation does not
     * cut the dialog short.
     */
    boolean showingTrackInfo;
    /**
     * Sound type 1, 2 or 3 and track index waiting on a permission; -1 in both means nothing is
     * pending, and every exit path of the permission chain resets both together.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Data model
     */
    private Playlist playlist;
    private CacheLoadTask cacheLoader;
    /**
     * Controls
     */
    private SeekBar seekBar;
    /**
     * View references are looked up lazily through findViewById; onStop clears titleView and
     * seekBar because the views change on rotation.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Player type
    private PlayerType playerType = PlayerType.STREAM;
    // Toasts
    private Toast toast = null;
    // Colors
    private int activeColor = -536870913;
    /**
     * Both colors start at the same default and are replaced by applyColors, which runs at the end
     * of onCreate and again when the toolbar swatch is ready.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set as soon as bindService
     * is called so onStart does not bind a second time while the first connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both which context menu entries are added and whether a selected entry acts; with these
     * initial values and no other assignment in this class, ringtone, notification and alarm
     * entries are never added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action pinned in the toolbar instead of removing it from the menu.
     */
    private boolean shareInMenu = true;

    /**
     * Blinks the current time display
     */
    private boolean blinkOn = false;
    /**
     * Each time BlinkTimer runs this runnable the current time view flips between visible and
     * invisible; blinkOn records which state the next run applies.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Skips the toggle until setCurrentTime has looked the view up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created on the main thread with the activity, so runnables posted from metadata task
     * callbacks run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // Assumes the service returns a ServiceBinder; the service instance is taken from the
            // binder's reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Refreshes the footer now that the service exists, so a track already playing shows
            // its time and duration.
            updateSeekBar();

            // A service that is already paused gets the same blinking time display a Paused
            // broadcast would start.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Hand this playlist to the service if it has none, otherwise
            // adopt the service's copy when it is the same playlist.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this activity's list, with
                // the error count reset and auto-play switched off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, its instance is adopted so
                    // current index and order shown in the list match what the service plays.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        // recyclerView is assigned in onCreate, which always runs before a binding
                        // is requested.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A pending refresh starts track 0 as soon as the service is available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Runs after the playlist may have been swapped, so icons reflect the modes read from
            // preferences.
            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same binder pattern as the audio connection: the cache service is pulled from the
            // ServiceBinder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache data file.
            cacheService.switchCache("Audio276341_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The cache loader is dropped along with the binding.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Refreshes the seek bar and current time once, then reschedules itself 1000 ms later only
     * while the service is playing; updateSeekBar restarts it after a pause.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Silently does nothing until the service is connected and the seek bar has been
            // looked up.
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the current position
                    int seekPos = audioService.getCurrentPosition();

                    // Update the seek bar label and progress
                    if (seekPos != -1) {
                        // A position of -1 means the service has none, in which case the label
                        // shows 0:00 instead of a formatted value.
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    // Repeat in 1 second
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next tick on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from the non-empty fields, appends the uri for remote
     * items, and wraps the result in the listening_to string. Example: title Song, artist Ann,
     * empty album, year 1999, local item gives Song (Ann, 1999).
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String nowPlayingText;
        if (currentItem != null) {
            // Build title
            if (currentItem.title != null && currentItem.title.length() > 0) {
                // The local names author, narrator and subtitle hold the item's artist, album and
                // year.
                nowPlayingText = currentItem.title;

                // Build author/narrator/subtitle string (if needed)
                String author = currentItem.artist;
                String narrator = currentItem.album;
                String subtitle = currentItem.year;

                boolean haveAuthor = author != null && author.length() > 0;
                boolean haveNarrator = narrator != null && narrator.length() > 0;
                boolean haveSubtitle = subtitle != null && subtitle.length() > 0;

                // Parentheses are added only when at least one of the three parts is non-empty,
                // and parts are joined with a comma and a space.
                if (haveAuthor || haveNarrator || haveSubtitle) {
                    nowPlayingText += " (";
                    if (haveAuthor) {
                        nowPlayingText += author;
                        if (haveNarrator) {
                            nowPlayingText += ", " + narrator;
                        }
                        if (haveSubtitle) {
                            nowPlayingText += ", " + subtitle;
                        }
                    } else if (haveNarrator) {
                        nowPlayingText += narrator;
                        if (haveSubtitle) {
                            nowPlayingText += ", " + subtitle;
                        }
                    } else if (haveSubtitle) {
                        nowPlayingText += subtitle;
                    }
                    nowPlayingText += ")";
                }

                // Add link (if needed)
                if (currentItem.isRemote()) {
                    // The uri follows after a single space.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else {
                // An item without a title falls back to its bare uri, without the parenthesised
                // details.
                if (currentItem.uri != null && currentItem.uri.length() > 0) {
                    nowPlayingText = currentItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }

        // The text is always passed through the listening_to format, even when it is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Types 1, 2 and 3 stand for ringtone, notification and alarm, and double as the permission
     * request code so onRequestPermissionsResult can map the answer back. The pending pair is
     * stored first because the dialog and permission paths finish asynchronously.
     */
    private void requestSoundPermission( final int type, final int index ) {
        pendingType = type;
        pendingIndex = index;
        // Storage write permission is needed before SetRingtoneService is asked to set the sound.
        if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // showConfirmDialog sends OK and Cancel to this one listener, so the branch on
                // which decides between requesting the permission with pendingType as request code
                // and abandoning it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlgInterface, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Show permission prompt
                                        ActivityCompat.requestPermissions( Audio276341.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Negative and any unexpected button share the reset, as
                                        // does dismissing the dialog through the cancel listener
                                        // below.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( Audio276341.this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type );
            }
        } else {
            // Permission already granted
            switch (type) {
                // With permission already held the sound is set at once and the pending pair
                // cleared, since no callback follows.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Looks the seek bar up again because onStop clears the reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * True only when the service is connected, this playlist is loaded and the service holds the
     * same playlist; most controls check it before sending a command about the service's current
     * track.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Always re-finds the seek bar, then enables and fills it only when the service holds this
     * playlist; otherwise it is disabled so a drag cannot seek a track from another playlist.
     */
    private void updateSeekBar() {
        // Update play/pause in footer
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean serviceLoadedThePlaylist = audioService != null &&
                    isPlayingThisPlaylist();
            if (serviceLoadedThePlaylist) {
                seekBar.setEnabled( true );

                // The seek bar's range is the track duration, so progress values are positions in
                // the same units the service reports.
                if (audioService.isTrackLoaded()) {
                    // Set max and total time
                    seekBar.setMax(audioService.getDuration());

                    // A null titleView means the view was cleared by onStop or playTrack, so the
                    // title is restored from the service's text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The service loaded the same playlist as us. Either
                    // still playing or it was the last playlist loaded.
                    int position = audioService.getCurrentPosition();
                    // Update the seek bar label and progress.
                    if (position != -1) {
                        // A position of -1 shows as progress 0 and 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The duration is read again for the label; -1 shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start updating the seek bar again if the service
                    // is still playing.
                    if (audioService.isPlaying()) {
                        // Restarts the once-per-second updater while the track plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call; only user drags seek, only while the
                // service still holds this playlist, and the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // When user touches the SeekBar, seek to the corresponding
                    // position in the audio.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Seek
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(seekPos);
                            }

                            setCurrentTime(TimeFormatter.format(seekPos));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons are synced with the service's playing flag each time the bar is
                // refreshed.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Nothing else is updated in this branch, so the labels keep whatever text they
                // held.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the label up on first use and skips silently when the layout lacks it.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Needs the label to have been looked up already; leaves it visible so stopping during an
     * invisible phase does not hide the time.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            // Stop blinking and leave the time visible
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Example: the service plays another playlist, so
     * isPlaying is true but isPlayingThisPlaylist is false, and the play button shows.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPlayButton = !(isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlayButton) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * OK and Cancel both call listener, which tells them apart by the which argument; dismissing
     * by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage( message )
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * setter, which must happen before startService so the service sees it.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.action.SAVE");
        svcIntent.setClass(this, Audio276341_PlaylistManager.class);

        // Built-in playlist
        svcIntent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276341_playlist.json");

        // Current playlist
        Audio276341_PlaylistManager.setPlaylist(playlist);

        startService(svcIntent);
    }

    /**
     * Reads the modes from preferences instead of the playlist, so icons match what the user last
     * chose.
     */
    private void refreshIndicators() {
        updateShuffleIcon(getShuffleMode());
        Playlist.RepeatMode mode = getRepeatMode();
        updateRepeatIcon(mode);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the saved scroll
     * position, then starts track 0 if a refresh was pending.
     */
    private void refreshAdapter() {
        // Update the adapter
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio276341);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore list index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // The saved index defaults to 0, the top of the list.
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on this same playlist, so it is left alone;
                // paused on another playlist or stopped, track 0 starts.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Called from onPause and before a manual refresh, so the scroll position survives both.
     */
    private void saveListState() {
        // Save list index and current track
        if (layoutManager != null) {
            // Save first visible item as the list index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is completely visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEd.putString(PREF_PLAYER_STATE, playlist
                                .playbackState.name());
                        // Stores the current track index next to the playback state name.
                        prefsEd.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has telephony; each failure
     * shows its own toast.
     */
    private void setAsSound( int index, int soundType ) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString( R.string.unable_to_set_live_stream, getSoundLabel(soundType) ),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without a phone.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The item, the playlist's asset folder and the RingtoneManager type
                            // travel as extras; SetRingtoneService does the actual work.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra( "com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM", item );
                            ringtoneIntent.putExtra( "com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            ringtoneIntent.putExtra( "com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE", soundType );
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString( R.string.unable_to_set_no_external_storage, getSoundLabel(soundType) ),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Treats a missing TelephonyManager as telephony present; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws for anything
     * else.
     */
    private String getSoundLabel(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString( R.string.ringtone );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " +
                        soundType );
        }
        return soundTypeName;
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view cannot be found yet, so it can be saved and applied
        // later.
        statusText = title;
        // title view might be null here as we're waiting for
        // layout completion
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Before the menu exists, progressPending records the request and onCreateOptionsMenu expands
     * the item once it is found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears the pending flag, even when no item is there to collapse.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }
        progressPending = false;
    }

    /**
     * Hands the manager a playlist shell with this activity's id, modes and owner class, plus the
     * four resource array ids to fill it from, and asks it to save afterwards; refresh progress
     * stays visible until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent( "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.action.EXPAND" );
        svcIntent.setClass( getApplicationContext(), Audio276341_PlaylistManager.class );

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
        // Uses the same id string as the direct build in onCreate.
        builder.id = "Audio276341/playlist_760568_710560_276341";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio276341_PlaylistManager.setPlaylist( builder.build() );
        svcIntent.putExtra( "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276341_track_files );
        svcIntent.putExtra( "com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276341_track_titles );
        svcIntent.putExtra( "com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276341_track_descriptions );
        svcIntent.putExtra( "com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276341_track_types );
        svcIntent.putExtra( "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
                "Audio276341_playlist.json" );
        svcIntent.putExtra( "com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService(svcIntent);
        showRefreshAction();
    }

    /**
     * Brings a freshly loaded playlist in line with the service before handing it over. The
     * parameter shadows the field; both receiver callers set the field to this same object first.
     */
    private void applyPlaylist(Playlist playlist) {
        // Without a connected service there is nothing to sync and nothing is handed over.
        if (audioService == null) {
            return;
        }
        if (playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service holds an object that does not match this one but is the same
                // playlist, the service's current track is carried over into the new list.
                if (!serviceList.matches((Object) (this.playlist) ) ) {
                    // A different playlist in the service is left untouched and the new list is
                    // not handed over.
                    if (!serviceList.isSamePlaylist( playlist )) {
                        return;
                    }
                    // The service's index is trusted only when its item is the service's current
                    // item; otherwise the current item is looked up in the new list, first by item
                    // and then by uri.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf( currentItem );
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex( trackIndex )) {
                        playlist.setCurrentIndex( trackIndex );
                    }
                }
                // The playback state is copied whenever the service had a list, so rows show the
                // right state.
                playlist.playbackState = audioService.getState();
            }
            // Reached when the service had no list or holds the same playlist.
            audioService.setPlaylist( playlist );
            audioService.errorCount = 0;
        }
    }

    /**
     * A dropSwatch of -1 means no palette color, so the toolbar theme's text color is used; play,
     * pause, prev, next, title and times get the active color and the two mode icons the inactive
     * one, which updateShuffleIcon and updateRepeatIcon may change again.
     */
    private void applyColors(int dropSwatch) {
        int themeId;
        // If the toolbar theme cannot be resolved, activeColor keeps its previous value.
        if (dropSwatch == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = dropSwatch;
        }
        // The inactive color defaults to the active one and is replaced by the theme's secondary
        // text color when the theme resolves.
        inactiveColor = activeColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor );
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null ) {
            image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null ) {
            image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null ) {
            text.setTextColor( activeColor );
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null ) {
            text.setTextColor( activeColor );
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null ) {
            image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null ) {
            image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null ) {
            image.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null ) {
            image.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null ) {
            text.setTextColor( activeColor );
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown stored name, so the stored value
     * must be a ShuffleMode constant; the playlist, service and SEQUENTIAL fallbacks apply when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_LIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the stored default and final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so the check only
     * runs on M and later.
     */
    private boolean canWriteSettings() {
        boolean havePermission = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            havePermission = Settings.System.canWrite( this );
        }
        return havePermission;
    }

    /**
     * Stores the pending sound, then asks the user to open the system screen; onActivityResult
     * continues the chain when the user comes back.
     */
    private void requestWriteSettingsPermission( final int type, final int index ) {
        pendingType = type;
        pendingIndex = index;

        // Show alert
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlgInterface, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Show permission activity
                                Intent manageSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the system screen open directly on this
                                // app's setting.
                                manageSettings.setData(Uri.parse("package:com.mivorio.dev710560.app760568"));
                                // REQUEST_SYSTEM_SETTING lets onActivityResult recognise the
                                // return from this screen.
                                startActivityForResult(manageSettings, REQUEST_SYSTEM_SETTING);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * The manager reads the saved file under an age limit; onCreate passes 0 while track info is
     * shown or being fetched.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent svcIntent = new Intent("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.action.LOAD");
        svcIntent.setClass( this, Audio276341_PlaylistManager.class );
        svcIntent.putExtra( "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276341_playlist.json");
        svcIntent.putExtra( "com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    /**
     * Evaluates to audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the playlist cursor first so the service receives the list already pointing at the
     * chosen track, then sends the play action with the index. Nothing happens unless both the
     * adapter item and the service exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex( trackIndex );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist( playlist );
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent svcIntent = new Intent( audioService.getPlayAction(), null, this,
                    audioService.getClass() );
            svcIntent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", trackIndex );

            startService(svcIntent);

            // Clearing titleView makes updateSeekBar refill the title from the service.
            titleView = null;
            // Binds with the play intent when no binding exists yet; otherwise the footer is
            // refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE );
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Negative indexes, such as NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int i) {
        if (i >= 0) {
            playTrack(i);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The item id of every entry is the row index, which onContextItemSelected reads back with
        // getItemId.
        if (playlist != null && playlist.isValidIndex( index )) {
            // Look up details for the selected item
            AudioItem item = playlist.getItem( index );
            // Track info is offered only when the row resolves to an item; otherwise a generic
            // header is used.
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Allow user to view metadata
                menu.add(CONTEXT_MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add( CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add( CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio276341_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared helper with the material style key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the storage
     * permission step with the stored sound; a refusal drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTING) {
            if (canWriteSettings()) {
                // Both pending values must still be set, since cancelling the dialog resets them.
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSoundPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on view id; the shuffle and repeat indicators cycle their mode and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The playlist is handed to the service on every press, so Play always resumes
                // this list and not whatever the service held.
                if (audioService != null) {
                    audioService.setPlaylist( playlist );
                    audioService.errorCount = 0;

                    // Start the service
                    Intent svcIntent = new Intent( audioService.getPlayAction(), null, this,
                            audioService.getClass() );
                    // Without a playlist, track index 0 is sent.
                    svcIntent.putExtra( "com.mivorio.dev710560.app760568.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    // Player type 0 matches the value sent on bind in onStart.
                    svcIntent.putExtra( "com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0 );

                    startService( svcIntent );

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent( audioService.getPauseAction(), null, this,
                            audioService.getClass() );
                    startService( svcIntent );
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() );
                    startService( svcIntent );
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev is handled by the service; otherwise
                // only the list cursor moves and rows redraw, with no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as prev: the service advances its own list, or the local cursor
                // advances with a manual reason.
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Display the shuffle message
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // SEQUENTIAL turns into SHUFFLE; any other mode returns to SEQUENTIAL.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Show off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // Display repeat single track message
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Display repeat all tracks message
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS:
                        // Basic icon shows off repeat
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    /**
     * Every handled group returns true even when its inner checks did nothing; unknown groups and
     * a NO_POSITION item id go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean didAction;
        // The item id holds the row index that onCreateTrackContextMenu used.
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_INFO:
                    // Get the track details
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( index );
                        if (track != null) {
                            track.type.isLiveStream();
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // reads it to start the metadata fetch.
                            pendingTrack = track;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( index );
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise the same
                            // download goes out as an intent, with auto-play on to match the
                            // direct call's last argument.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true);
                            } else {
                                // The application context is used so the request does not hold on
                                // to this activity.
                                Intent svcIntent = new Intent( "com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra( "com.mivorio.dev710560.app760568.extra.FROM_URI", track.uri );
                                svcIntent.putExtra( "com.mivorio.dev710560.app760568.extra.AUTOPLAY", true );
                                startService(svcIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem( index );
                        if (track != null) {
                            cacheService.cancelDownload( track.uri );
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CONTINUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( index );
                        // Same as download, but with auto-play off in both paths.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, false);
                            } else {
                                Intent svcIntent = new Intent( "com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra( "com.mivorio.dev710560.app760568.extra.FROM_URI", track.uri );
                                svcIntent.putExtra( "com.mivorio.dev710560.app760568.extra.AUTOPLAY", false );
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                // Play and resume both go through playTrack, which restarts from the row index.
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_RESUME:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of this
                        // playlist inside the service.
                        if (playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                playlist.isCurrentIndex( index )) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent svcIntent = new Intent( audioService.getPauseAction(), null, this,
                                    audioService.getClass() );
                            startService(svcIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                playlist.isCurrentIndex( index )) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent svcIntent = new Intent( audioService.getStopAction(), null, this,
                                    audioService.getClass() );
                            startService(svcIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        // Seeks to 0 only when the row is the service's current track, and resets
                        // the stored cache progress whenever the cache service is bound; rows
                        // redraw if either happened.
                        boolean didReset = (playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                playlist.isCurrentIndex( index ));
                        if (didReset) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        if (cacheService != null) {
                            String url = playlist.getUri( index );
                            cacheService.setProgress( url, 0);

                            didReset = true;
                        }
                        if (didReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( index );
                        if (track != null) {
                            // Deletes through the bound cache service or, when unbound, through a
                            // delete intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent svcIntent = new Intent( "com.mivorio.dev710560.app760568.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra( "com.mivorio.dev710560.app760568.extra.FROM_URI", track.uri);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Without write-settings permission the chain starts at the settings
                        // screen, and onActivityResult later continues to the storage permission.
                        if (canWriteSettings()) {
                            requestSoundPermission( 1, index );
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission( 2, index );
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission( 3, index );
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    // Share audio item
                    if (shareEnabled) {

                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String shareString = getNowPlayingText(track);
                                // Falls back to the art title when the track text is empty.
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, ArtHelper.getTitle(this, artId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            didAction = true;
        } else {
            didAction = super.onContextItemSelected(item);
        }
        return didAction;
    }

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, the recycler
     * exists before refreshAdapter, and saved state is read before deciding how to load the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        setToolbarTitle(R.string.Audio276341_activity_title);

        // The footer controls come from a ViewStub inflated here with the music_controls layout.
        ViewStub container = (ViewStub) findViewById(R.id.music_controls);
        if (container != null) {
            container.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            container.setInflatedId(View.NO_ID);
            View actualContainer = container.inflate();
            if (actualContainer == null) {
                container.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton playlistModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playlistModeButton != null) {
            playlistModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a saved fetch was in progress, which changes the age limit used for
        // loading.
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            // Special initialization for track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo" );
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means the progress dialog will restart its fetch.
            if (pendingTrack != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status text is reapplied to the title at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }
        // A recreated activity never inherits a pending refresh.
        refreshPending = false;

        // Check if the list is loading. It's possible for the activity
        // to be reloaded while the save or load operation is in progress.
        if (!Audio276341_PlaylistManager.isLoading(this)) {
            // With no load running, the resources decide the path: expandable tracks are loaded
            // through the manager, others built directly.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio276341_track_types,
                    R.array.Audio276341_track_files );
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: track info is showing, so the age limit is 0; otherwise 86,400,000 ms.
                startPlaylistLoad(!showingTrackInfo && !needTrackInfo ? PLAYLIST_MAX_AGE_MSECS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four arrays with the
                // same id and modes from preferences, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio276341/playlist_760568_710560_276341";
                builder = builder.fromResources(this, R.array.Audio276341_track_files,
                        R.array.Audio276341_track_titles,
                        R.array.Audio276341_track_descriptions,
                        R.array.Audio276341_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // A load is already running, and its result arrives through the receiver registered in
            // onStart; a fresh start recomputes the expandable flag, while a restored one keeps
            // the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio276341_track_types,
                        R.array.Audio276341_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows refresh progress again.
            if (Audio276341_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad banner goes in the content ad container.
        AdManager.setupBanner(this, adContainer);

        // Check the screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is stored only when a default display is returned.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies palette colors.
        applyColors(-1);
    }

    /**
     * Binding starts the service; each receiver is registered only when its field is null, so a
     * second onStart without onStop does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to the service. Binding starts the service.
        if (!serviceBound && !serviceBinding) {
            // Flagged before bindService so a start arriving before onServiceConnected does not
            // bind again.
            serviceBinding = true;
            // The START action and player type 0 are sent with the bind.
            Intent svcIntent = new Intent( "com.mivorio.dev710560.app760568.audio.action.START", null, this,
                    AudioService.class );
            svcIntent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0 );
            bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE );
        }

        // Set up the receiver
        if (audioReceiver == null) {
            // These five actions are the ones AudioServiceReceiver handles; TRACK_CHANGED causes
            // no change there.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Registered for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Registered for load, not-loaded, save, expansion and error results from the playlist
        // manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until the service connects the bar stays disabled, since isPlayingThisPlaylist needs
        // audioService.
        updateSeekBar();
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
     * restore the plain shuffle drawable tinted inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null ) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp) );
                    image.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    image.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp) );
                    image.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Updates the local list, the service's list, the icon and the stored preference; the toast
     * appears only when text is given, and the menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local list immediately.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the local list, or
            // when there is no local list, so a list the service shares with this activity is not
            // reordered twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true) ) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored in the same shared file that getShuffleMode reads.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(PREF_LIST_MODE, mode.name());
                prefsEd.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and ALL_TRACKS use the same drawable and differ only by tint; ONE_TRACK gets the
     * repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null ) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    image.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    image.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    // The next setColorFilter call replaces this filter, so the icon ends up
                    // tinted with activeColor.
                    image.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary ) );
                    image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    image.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    image.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, then the local list, the icon and the shared preference read
     * by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(PREF_REPEAT_MODE, mode.name());
                prefsEd.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is created and reused, so rapid toggles update the same toast's text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps the uri to the cache service's file path and checks that the file exists; false when
     * the cache service is unbound or the uri is null or empty.
     */
    private boolean isFileCached(String fromUri) {
        boolean isCached = false;
        if (cacheService != null && fromUri != null && fromUri.length() > 0) {
            String toFilename = cacheService.getFilePath(fromUri);
            File theFile = new File(toFilename);
            isCached = theFile.exists();
        }

        return isCached;
    }

    /**
     * True for a non-null uri that differs from the last stream whose fetch failed; null gives
     * false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A live stream with real info gets its stream title under the item title and a status block;
     * any other case shows just the item title and no status. Artist, album and year become empty
     * strings when absent.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo.empty() && item.type.isLiveStream()) { // TrackInfo.empty() marks missing info; a file has tags instead
            // Lines are joined with the platform line separator.
            String CRLF = System.getProperty("line.separator");
            // The stream title is added after one blank line only when non-empty.
            if (trackInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + CRLF + CRLF + trackInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero online field shows the online text.
            String shoutcastOnline = trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
            // Status, listeners, peak, maximum and bitrate each take their own line.
            trackInfoShoutcast = shoutcastOnline + CRLF + currentListeners + CRLF + peakListeners + CRLF + maxListeners + CRLF + bitRate;
        } else {
            // Clear track info dialog
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
        trackInfoAlbum = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
        trackInfoYear = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
        // The description always comes from the playlist item, never from the fetched info.
        trackInfoDescription = item.description;
    }

    /**
     * Marks the fetch finished at once, then posts the dialog work to the main thread, because
     * listeners may call this from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog shows.
                    removeDialog(DIALOG_PROGRESS);
                    applyTrackInfo(item, trackInfo);
                    // Reset the scroll position
                    trackInfoScrollY = 0;
                    // Show the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only when it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The progress dialog holds no task itself; onPrepareDialog starts one each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog cancels the running task and forgets the pending
                // track; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the dialog hosts it; the field lets
                // onPrepareDialog and onSaveInstanceState reach its children.
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlgInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlgInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For track info, each section shows its heading, divider line and text only when its value is
     * non-empty. For progress, the fetch for pendingTrack is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills nothing unless the flag is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Set track title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Set artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Hides the heading and divider together with the text, so an empty section leaves
                // no blank row.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Set album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Set year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Set Shoutcast status and listeners if needed
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The Shoutcast block is non-empty only for live streams with fetched info.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Set description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out,
                        // otherwise the offset could exceed the content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // A stream with a new uri gets a fresh MetadataFetchTask; a stream whose last fetch
            // failed shows empty info at once; files use an asset or file task; with no pending
            // track the dialog is only dismissed.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streaming media
                    if (isNewBadHtml(item.uri)) {
                        // Reassigned so a recreation during the fetch saves this track.
                        pendingTrack = item;
                        // Start a new metadata fetch task
                        MetadataFetchTask streamTask = new MetadataFetchTask(new TrackInfoTask.Listener() {

                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                // A null result records the uri as a failed stream, so the next
                                // request skips the fetch, and shows empty info.
                                if (trackInfo == null) {
                                    lastBadHtml = item.uri;
                                    trackInfo = TrackInfo.empty();
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        });
                        // Stored before execute so cancelling the dialog can stop it.
                        trackTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // Show info for the current stream without checking again
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // File media
                    pendingTrack = item;
                    // File results fall back to empty info as well, but a null result does not
                    // mark the uri.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, trackInfo != null ? trackInfo : TrackInfo.empty());
                        }

                    };
                    // Assets are opened through AssetManager; other uris go to FileMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackTask = assetTask;
                        try {
                            // Set up to read metadata from built-in asset
                            String filename = item.uri;
                            // The asset path is folder/filename when the playlist has a non-empty
                            // folder, else the bare file name.
                            String folder = playlist != null ? playlist.folder : null;
                            String assetName;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + filename;
                            } else {
                                assetName = filename;
                            }
                            // openFd throws IOException when the asset is not found.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                            assetTask.execute(assetFd);
                        } catch (IOException cantGetAssetDescriptor) {
                            cantGetAssetDescriptor.printStackTrace();
                            trackTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Set up to read metadata from a file
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackTask = fileTask;
                        fileTask.execute(item.uri); // Execute a task with the URI as a parameter
                    }
                }
            } else {
                // Posted so the dialog is removed after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a pending refresh progress
     * request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // Show/hide the share action
        if (shareInMenu) {
            // The share item is pinned to the toolbar with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp
                    );
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Show/hide the refresh action
        if (needRefreshAction) {
            // Keeping the item reference lets showRefreshAction and hideRefreshAction expand and
            // collapse it later.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Calls the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the service reference once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop any running track info task
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        // The pending track is cleared even when no task existed.
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;

        // Initial state of shuffle menu
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other mode checks on.
                id = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem chosenItem = shuffleMenu.findItem( id );
                if (chosenItem != null) {
                    chosenItem.setChecked( true );
                }
            }
        }

        // Initial state of repeat menu
        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at off so an unlisted mode still checks an entry.
                id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem chosenItem = repeatMenu.findItem( id );
                if (chosenItem != null) {
                    chosenItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types set by requestSoundPermission; the track comes
     * from pendingIndex. The pending pair is cleared afterwards for every code, including those
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and is treated as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The shuffle cases leave didAction false, so the superclass also sees them; repeat cases
     * report handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didAction = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didAction = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt.
                saveListState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                didAction = true;
                break;
            case R.id.share:
                // Share current track
                String shareString = "";
                // Prefers the service's text, unless it is empty or the no_track text, and appends
                // the current item's uri when it is remote.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else {
                    // Check the playlist
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        // Without a loaded service track, the playlist's current item is described
                        // instead.
                        shareString = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // An empty string falls back to the art title, so the share text is never blank.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ArtHelper.getTitle(this, artId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);

                didAction = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didAction = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didAction = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didAction = true;
                }
                break;

            // Stop is reported handled even when the service is not connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() );
                    startService(svcIntent);
                }
                didAction = true;
                break;

        }

        // Anything not handled here goes to the superclass.
        return didAction || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll position and current track when the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save states
        saveListState();
        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart; the ad is refreshed in the same case.
        if (playlistExpandable) {
            AdManager.refresh();

            // Load or expand the playlist as needed
            PlaylistStatus status = Audio276341_PlaylistManager.getStatus(this);
            // An EXPANDED status triggers a fresh expansion; SAVED triggers a load with the
            // one-day age limit.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad( PLAYLIST_MAX_AGE_MSECS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress before the superclass retains its object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that a configuration change is in progress
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate; LastBad7Html is spelt the same in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info dialog status
        if (pendingTrack != null) {
            // Stored only while a fetch is in progress, so restore treats its presence as a
            // pending fetch.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView1 = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView1 != null) {
                // The scroll offset is read live from the open dialog.
                trackInfoScrollY = scrollView1.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saves progressPending, needRefreshAction and playlistExpandable so onCreate can restore
        // the menu and load state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reverses onStart: saves an expandable playlist, cancels cache sync, unbinds, unregisters
     * each receiver, stops blinking, drops view references and collapses refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if needed
        if( playlistExpandable && !Audio276341_PlaylistManager.isSaving( this ) ) {
            // Skipped while the manager is already saving, so two saves do not overlap.
            savePlaylist();
        }

        // Stop synchronize cache if needed
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // Unbinds only after a completed connection; both flags are cleared so the next
            // onStart binds again.
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receiver
        if (audioReceiver != null) {
            // Each receiver field is nulled after unregistering so onStart creates a new one.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopBlink();

        // Clear references to views (they change at rotation)
        titleView = null;
        // These views are looked up again after rotation through the lazy getters.
        seekBar = null;

        // Clear the refresh status
        hideRefreshAction();
    }

    /**
     * A palette color of -1 means none; the footer background changes only for a real palette
     * color, while applyColors always runs with the drop swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int dropSwatchColor) {
        // Apply palette color to controls
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(dropSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout to the superclass's own setup.
     */
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // for a null or unknown name.
                if ("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the state
                    String stateMessage = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState
                            .valueOf(stateMessage)) {
                        // Preparing shows the new title, the pause button, a steady time display
                        // and zero progress.
                        case Preparing:
                            // Update the now-playing text
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            // Show the time display steadily
                            stopBlink();
                            if ( seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // A stop resets progress and shows the play button; the title is cleared
                        // unless it holds the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            // Show the time display steadily
                            stopBlink();
                            // Don't override any error messages
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the whole footer, which also restarts the progress
                        // updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            // Show the time display steadily
                            stopBlink();
                            break;
                        // Pause starts the blinking time display; Preparing, Stopped and Playing
                        // stop it.
                        case Paused:
                            updatePlayButtons(false);
                            // Blink the time display while paused
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }

                    // Update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows so their per-track state follows the
                    // service.
                    if (adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED".equals(action)) {
                    // Set the seek bar position
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int seekPos = intent.getIntExtra("com.mivorio.dev710560.app760568.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update the now-playing text
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while stopped, any other text
                    // becomes blank unless the title already holds no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService
                                    .PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app760568.broadcast.ERROR".equals(action)) {
                    // Display the error message if present
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
                    // The error message replaces the title, and the Stopped branch above leaves it
                    // alone later.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app760568.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Walks the playlist on a background thread to reconcile cache flags and states with the audio
     * service; the activity field must be set before execute, since doInBackground dereferences it
     * right away.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio276341 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            // Called on a background thread. Clears stale downloaded flags,
            // starts queued downloads when auto download is enabled and
            // syncs the cache states with the audio service.
            boolean didWork = false;
            // Both the playlist and a bound cache service are needed for any work.
            if (activity.playlist != null && activity.cacheService != null) {
                // The two settings are read once for the whole walk.
                boolean keepDownloads = SettingsHelper.isCachingEnabled();
                boolean autoDownload = SettingsHelper.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Get details of the currently playing track
                    boolean playingThisPlaylist = activity.playlist
                            .isSamePlaylist( activity.audioService.getPlaylist() );
                    // An empty item stands in as the current track when the service plays another
                    // playlist, so no row counts as current.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item so the cancel issued in onStop ends the walk
                        // promptly.
                        if (isCancelled()) {
                            // Check for cancellation
                            break;
                        }
                        AudioItem item = activity.playlist.getItem( i );
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack( currentItem );
                            // Check for reset of downloaded status
                            if (activity.cacheService.contains( fromUri )) {
                                CacheItem cacheItem = activity.cacheService.getItem( fromUri );
                                // A downloaded flag is kept only when caching is enabled and the
                                // cached file is still on disk.
                                if (cacheItem.downloaded) {
                                    // Reset download state unless downloads are
                                    // kept and the cache file exists
                                    boolean isFileCached = keepDownloads && activity.isFileCached( fromUri );
                                    if (!isFileCached) {
                                        activity.cacheService.setDownloaded( fromUri, false );
                                        didWork = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto download is on, except
                                // live streams and items that cannot be downloaded.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload( item.uri, false, false );
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Rows still marked playing or streaming but not the service's
                                    // current track are set to stopped.
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus( fromUri, CacheItem.CacheState.STOPPED );
                                        didWork = true;
                                    }
                                }
                            }
                            // The current track gets streaming, playing or paused from the
                            // service; a stopped service leaves its state as is.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    // Update Playing state
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus( fromUri, CacheItem.CacheState.STREAMING );
                                        didWork = true;
                                    } else {
                                        activity.cacheService.setStatus( fromUri, CacheItem.CacheState.PLAYING );
                                        didWork = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus( fromUri, CacheItem.CacheState.PAUSED );
                                    didWork = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem( i );
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.contains( fromUri )) {
                                CacheItem cacheItem = activity.cacheService.getItem( fromUri );
                                if (cacheItem.downloaded) {
                                    boolean isFileCached = keepDownloads && activity.isFileCached( fromUri );
                                    if (!isFileCached) {
                                        activity.cacheService.setDownloaded( fromUri, false );
                                        didWork = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // didWork tells onPostExecute whether any cache entry changed.
            return new Boolean(didWork);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean didWork) {
            // Rows redraw only when something changed and the task was not cancelled.
            if (!isCancelled() && didWork &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the modes from preferences; NOT_LOADED
     * starts an expansion; ERROR with ERROR_EXPANDING collapses refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist serviceList;
            boolean setPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service gets the new list only when it
                // has none or holds the same playlist as the old field.
                setPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist( playlist ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static playlist becomes this activity's playlist.
                serviceList = Audio276341_PlaylistManager.getPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before refreshAdapter so the list and any pending track 0
                    // start see the synced current index.
                    applyPlaylist(playlist);
                    refreshAdapter();
                    refreshIndicators();

                    // The loaded playlist is written back through the manager straight away.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist( playlist );
                        audioService.errorCount = 0;
                    }

                    // Refreshes the footer and starts blinking if the service is paused on this
                    // playlist.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService
                                .PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to building the list from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same decision as for a load, taken before the field is replaced.
                setPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist( playlist ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                serviceList = Audio276341_PlaylistManager.getPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshAdapter();
                    refreshIndicators();

                    if (setPlaylist) {
                        audioService.setPlaylist( playlist );
                        audioService.errorCount = 0;
                    }
                }
                // Expansion is finished, so refresh progress collapses even when the manager
                // returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // triggers an action.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
