/*
 * Drives a playlist screen that lists audio tracks in a RecyclerView and controls playback through
 * a bound AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar. The
 * playlist is either built straight from resource arrays or, when expandable, loaded and expanded
 * by the Audio276346_PlaylistManager service, which takes and hands back lists through a static
 * slot and reports by broadcast. onStart binds the player and registers three receivers, and
 * onStop may save the list, then unbinds and unregisters them. Playback broadcasts update the
 * buttons, seek bar and title, while a once-a-second runnable advances the bar. Track context
 * actions show metadata dialogs, share text, manage cached downloads, or set a sound after a
 * write-settings and storage permission chain that parks its request code and track index in two
 * fields.
 */
package com.mivorio.dev710560.app760568;

import android.Manifest;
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
 * Acts as the click listener for the transport buttons and mode indicators, and as both the
 * track-click listener and the context-menu creator that refreshList passes to PlaylistAdapter as
 * this.
 */
public class Audio276346 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the display rotation read at the end of onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Tint for enabled controls, and for the shuffle and repeat indicators when their mode is off.
     * Both start at the same value and are replaced by applyColorTheme, which runs at the end of
     * onCreate and again from onToolbarSwatchReady.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    /**
     * The sound-setting flow parks its request code here, with the track index below; -1 in either
     * means no request is pending. requestStorageAndSetSound and requestWriteSettingsThen set
     * both, and each denial, cancel or finished permission result resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Gate the share entry in the track context menu and the share item in the options menu,
     * respectively.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Records a request to show the refresh action that arrived while refreshMenuItem was still
     * null; onCreateOptionsMenu replays it once the item exists, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; onCreate sets it from
     * playlistExpandable on a fresh start or restores it from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or refreshList call may start playback at track 0 and
     * then clears it; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Gate the ringtone, notification and alarm entries of the track context menu and the matching
     * actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * cacheBound follows the cache service connection. playlistExpandable says the list comes from
     * the playlist manager service rather than straight from resource arrays, and decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean cacheBound, playlistExpandable;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection. bindRequested
     * is set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is pending; playTrackAt checks only serviceBound. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast and created on first use.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitleText; saved in onSaveInstanceState, shown again from
     * onCreate, and compared with the no-track string when playback stops.
     */
    private String statusText;

    private boolean retainingInstance;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Canceled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flipped by each blinkTimer tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; used to
     * defer dialog changes from track info callbacks.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Passed to ArtHelper.getTitle to build fallback share text when no track text is available.
     */
    int fallbackColor = -1;

    /**
     * Receives the AudioService binding. Once connected it reconciles the service's playlist with
     * this screen's and refreshes the seek bar and mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // audioService must be set before bindSeekBar below, which reads it to decide whether
            // the bar is enabled.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            bindSeekBar();

            // A service that is already paused when the screen connects gets the blinking elapsed
            // time right away, matching what the Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A missing or empty service playlist is replaced by this screen's list, with
                // autoplay off and errorCount back at 0. A service holding some other non-empty
                // playlist is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }

                // A refresh requested before the connection existed is served now by starting at
                // track 0.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Indicators show the persisted modes, read through getShuffleMode and getRepeatMode,
            // not the service's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioService audioService;

    /**
     * Receives the audio cache service binding and points the service at this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Selects the cache data file this screen works with, on every new connection.
            cacheService.switchCache("Audio276346_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the holder along with the flag; cacheService itself is not cleared here.
            cacheServiceHolder = null;
        }
    };

    private AudioCacheService cacheService;

    private CacheLoadTask cacheServiceHolder;

    /**
     * Flashes the elapsed time while paused. Each tick shows the view if blinkVisible is true and
     * hides it otherwise, then flips the flag: starting from false, ticks go invisible, visible,
     * invisible. Callers that stop it also force the view visible so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service reports none; the bar gets -1, which the
                    // progress bar clamps to its minimum, and the time label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules itself only while playing, so the loop ends on pause or stop and
                    // bindSeekBar starts it again. After onStop sets seekBar to null, a pending
                    // run also ends the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio276346.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. A non-empty title comes first, then whichever of artist,
     * album and year are non-empty, in parentheses and joined by commas; a remote item adds a
     * space and its URI. For example title "Song", artist "A", no album and year "2001" gives
     * "Song (A, 2001)". A null item, or one with no title and no URI, passes an empty string into
     * the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String scheduleText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                scheduleText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    scheduleText += " (";
                    if (hasArtist) {
                        scheduleText += artist;
                        if (hasAlbum) {
                            scheduleText += ", " + album;
                        }
                        if (hasYear) {
                            scheduleText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        scheduleText += album;
                        if (hasYear) {
                            scheduleText += ", " + year;
                        }
                    } else if (hasYear) {
                        scheduleText += year;
                    }
                    scheduleText += ")";
                }

                // Only remote items carry their URI in the text; a local item's URI is left out
                // when it has a title.
                if (item.isRemote()) {
                    if (scheduleText.length() > 0) {
                        scheduleText += " ";
                    }
                    scheduleText += item.uri;
                }

            } else {
                // With no title the URI stands alone, without artist, album or year even if they
                // are set.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    scheduleText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, scheduleText);
    }

    /**
     * Second step of setting a track as a sound, reached once writing system settings is allowed.
     * It parks the request code and index, then checks storage write permission. If already
     * granted it calls setAsSound at once; if not, it asks for it, first through a confirm dialog
     * when the platform advises a rationale, and onRequestPermissionsResult finishes the job with
     * the parked index.
     */
    private void requestStorageAndSetSound(int requestCode, int index) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request the permission. Should we explain why we need this (or have the OS pop up one explaining?)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the parked code, which equals requestCode unless
                                    // another request replaced it while the dialog was open.
                                    ActivityCompat.requestPermissions(Audio276346.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);

                                    break;

                                // Declining, or any other button, drops the parked request so a
                                // later permission or settings result does not act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                // Each request code maps to one RingtoneManager type; a code outside these three
                // sets nothing but still clears the parked request.
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. onCreate passes one day, 1000 × 60 × 60 × 24 = 86,400,000, or 0 while a track
     * info dialog is being restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        String loadExtra = "com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.action.LOAD";
        Intent intent = new Intent(loadExtra, null,
                Audio276346.this, Audio276346_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276346_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Track info dialog state kept in fields so onSaveInstanceState can store it and onCreate
     * restore it, letting the dialog reappear with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata lookup is pending; set when the lookup is requested and cleared when it
     * ends, fails or is canceled. It is saved as a Parcelable so a lookup can resume after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running lookup, if any; canceled when the progress dialog is canceled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Fills the dialog fields for a live stream. With info, the title gets a blank line and the
     * stream's own title appended when that is non-empty, and the statistics block lists online
     * status, current and unique listeners, peak, maximum and bitrate, one per line. A null value
     * or the TrackInfo.empty() object leaves just the item title and no statistics. Artist, album
     * and year are always blanked here.
     */
    private void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (trackInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String onlineStatus;

            // Any non-zero online value counts as online.
            if (trackInfo.online != 0) {
                onlineStatus = getString(R.string.metadata_status_online);
            } else {
                onlineStatus = getString(R.string.metadata_status_offline);
            }
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(onlineStatus);
            stringBuilder.append(lineSeparator);
            trackInfoShoutcast = stringBuilder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                    .append(lineSeparator).append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the stream lookup listener. Clearing the task and pending item first makes a
     * late cancel of the progress dialog do nothing. The dialog swap is posted to the handler so
     * it runs on the handler's thread whatever thread delivered the result, and the scroll offset
     * starts at the top for new info.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's list neither matches the current one nor is the same playlist as the new one, the
     * service keeps its own list. Otherwise the current index is carried over: the service's index
     * is used if it still points at the service's current item, else the new list is searched by
     * item and then by URI. For example, with the current item at index 3 before and index 5 in
     * the new list, the search gives 5. When the lists match, only the playback state is copied.
     */
    private void setPlaylistRef(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();

                    // An index of -1, or one whose item is no longer the service's current item,
                    // is recomputed; a null current item leaves -1, and the index is set below
                    // only if isValidIndex accepts it.
                    if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whether or not an index was carried over, so the new list reports the
                // service's current playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // With no service list all matching is skipped and the new list is handed over as is,
            // with errorCount reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this screen's
     * playlist, so a service busy with another list leaves play showing. Buttons are looked up
     * lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects index in the local playlist, then starts playback only when the adapter has an item
     * there and the service is connected. The play intent carries the track index; if the service
     * is not bound the same intent is used to bind it, otherwise the seek bar is refreshed at
     * once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && audioService != null) {
            // The service gets this playlist before the play intent, so the index refers to it;
            // autoplay is turned off and errorCount reset to 0.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next bindSeekBar write the service's
            // now-playing text again, since it sets the title only when that view is null.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays. A playlist
     * built without the arrays, carrying this screen's id, modes and owner class, is placed in the
     * manager's static slot before the service starts, and the intent names the file, title,
     * description and type arrays plus the save file, with saving after expansion on. The refresh
     * action stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio276346_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276346/playlist_760568_710560_276346";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio276346_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276346_track_files);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276346_track_titles);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276346_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276346_track_types);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276346_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call with this activity as
     * its listeners, and later calls swap the playlist into it. The list then scrolls to the row
     * savePlaylistPosition stored under listIndex, or 0 if none was stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio276346));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 if the service is stopped, or paused on a different
            // playlist; && binds tighter than ||, so a stopped service starts whatever list it
            // held. A playing service is not interrupted, and the flag is cleared either way.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's private preferences. commit writes synchronously, so the values
     * are in place before the caller continues.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example in an empty list, and is stored as 0
            // so scrollToPosition later gets a valid start.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any remembered request, so a menu created later will
     * not show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. It is enabled only while
     * the service holds this playlist; with a loaded track its max becomes the duration and its
     * progress and time labels the current values, with -1 in either shown as 0:00. If playing it
     * schedules progressUpdater one second later. Any other case disables the bar.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        // Writes the title only when the cached view is null, which playTrackAt
                        // and onStop arrange.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only if it still holds this playlist at that
                // moment; the time label follows the thumb either way. Calls to setProgress from
                // code pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Play and pause follow the service's playing state each time the bar is rebound.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts this playlist in the manager's static slot, then starts the SAVE action for the
     * playlist file; the slot is filled before the service starts. PlaylistManagerReceiver takes
     * no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.action.SAVE", null,
                this, Audio276346_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276346_playlist.json");
        Audio276346_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indices are ignored; any other index goes to playTrackAt, which checks it against
     * the adapter.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            String eventCategory = getEventName();
            String eventAction = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's menu with the group id naming the action and the item id carrying the
     * index. Track info is offered only when the item exists, the ringtone entry also needs
     * telephony, and an invalid index or missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276346_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static helper whether the parent screen can be reached under the "material"
     * key.
     */
    @Override protected boolean isParentReachable() {
        boolean parentReachable = false;

        parentReachable = activityHelper.isReachable(this, "material");

        return parentReachable;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen opened by requestWriteSettingsThen.
     * If writing is now allowed and a request is parked, the flow continues to the storage
     * permission step with the same code and index; if not, the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still receives every result, including the settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls by view id; any other view id falls through and nothing
     * happens.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play always hands this playlist to the service and plays its current index, or
                // index 0 without a playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    int index = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventCategory = getEventName();
                    String eventAction = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, previous and next go through the service;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on and turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item's id is the track index and its group id selects the action. This pairing is
     * set up in onCreateTrackContextMenu. An id of -1, and any group not listed here, is passed to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts true, so every listed group reports the item handled even when its guards skip
        // the action.
        boolean handled = true;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound. Each rechecks its allowed flag, then goes to the
                // write-settings step if the app may not write system settings, or straight to the
                // storage permission step.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsThen(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsThen(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsThen(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                // Shares the selected track's text as plain text; an empty text falls back to the
                // listening_to string around the ArtHelper title, and a missing item or playlist
                // shows an error toast instead.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String scheduleText = getNowPlayingText(audioItem);
                                if (scheduleText.length() == 0) {
                                    scheduleText = getString(R.string.listening_to, ArtHelper.getTitle(this, fallbackColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, scheduleText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Parks the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog for DIALOG_GET_TRACK_INFO.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();

                            pendingTrackInfoItem = item1;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Queues a download for downloadable, non-live tracks, through the bound cache
                // service or, without one, a DOWNLOAD intent to it. The service call's third
                // argument and the AUTOPLAY extra are true here and false in group 12.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null && item1.isDownloadable() && ! item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, true);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", item1.uri);
                                startIntent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", true);
                                startService(startIntent);
                            }

                            String eventCategory = getEventName();
                            String eventAction = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && ! item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, false);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", item1.uri);
                                startIntent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track through playTrackAt.
                case 14:
                    playTrackAt(index);
                    String eventCategory14 = getEventName();
                    String eventAction14 = getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    String eventCategory15 = getEventName();
                    String eventAction15 = getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the index is
                // its current track, so the entry on any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restarts from 0: for the current track it seeks the service to 0 and resets its
                // saved cache progress; for any other track it resets only the saved progress, and
                // only if the cache service is bound. The list is redrawn only when something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean neededRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            neededRefresh = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            neededRefresh = true;
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        if (neededRefresh) {
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass, whose answer becomes the return value.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int titleRes = R.string.Audio276346_activity_title;

        setToolbarTitle(titleRes);
        // Inflates the music controls into the stub; View.NO_ID keeps the id the inflated layout
        // declares rather than replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation returns nothing, the stub is hidden.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the layout has it, so a layout without some controls still
        // works.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);

        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is required here; it gets a fixed size and a linear layout manager, kept in
        // layoutManager for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info lookup was in progress or its dialog was open before recreation;
        // it makes the playlist load below pass a maximum age of 0.
        boolean resumingTrackInfo;

        // Has a track info dialog been showing previously?
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            // The last stream URL that gave no info is restored, so the same stream is not queried
            // again after rotation.
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            resumingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown again right away, before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Refresh flags are restored so the menu looks the same after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_STATE);

            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            resumingTrackInfo = false;
        }

        pendingPlaylistRefresh = false;

        // With the manager service idle, an expandable playlist is loaded from its file with a
        // one-day maximum age, or 0 while a track info dialog is being restored, and a fixed
        // playlist is built straight from the resource arrays and shown at once. With the manager
        // busy, only the flags are set here, and the refresh action is shown while it expands.
        if (!Audio276346_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio276346_track_types, R.array.Audio276346_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !resumingTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio276346/playlist_760568_710560_276346";
                expander = expander.fromResources(this, R.array.Audio276346_track_files, R.array.Audio276346_track_titles, R.array.Audio276346_track_descriptions,
                        R.array.Audio276346_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio276346_track_types, R.array.Audio276346_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio276346_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with theme-derived colors; onToolbarSwatchReady may replace them later.
        applyColorTheme(NO_COLOR_FOUND);
    }

    /**
     * Compared against a stream URL before a network lookup. It is written when a lookup finds no
     * info and from the saved state, and saved again on rotation.
     */
    private volatile String lastBadHtml;

    /**
     * True only for a non-null URL that differs from the last one that gave no info; a null URL is
     * treated as already failed. For example, after a lookup of stream S returns null, a second
     * request for S shows the dialog with empty info at once instead of querying again.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:

                // The content view is inflated fresh for each created dialog and kept in
                // trackInfoView. OK and cancel both clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            case DIALOG_GET_TRACK_INFO:

                // Indeterminate progress shown while the lookup runs. Cancelling it stops the task
                // with interruption, clears the pending item and removes the dialog; with no task
                // running, the cancel does nothing further.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a request made before
        // the menu existed is replayed now; otherwise refreshMenuItem is nulled, so later show and
        // hide calls only touch the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload that takes the inflater and false gives the return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is canceled, and the pending item and service reference are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Share text comes from the service when a track is loaded, skipping empty or no-track
            // text and appending a remote item's URI; otherwise from the playlist's current item;
            // and if still empty, from the ArtHelper title.
            case R.id.share:
                Intent intent = null;
                String scheduleText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        scheduleText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (scheduleText.length() > 0) {
                            scheduleText += " ";
                        }
                        scheduleText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    scheduleText = getNowPlayingText(audioItem);
                }

                if (scheduleText.length() == 0) {
                    scheduleText = getString(R.string.listening_to, ArtHelper.getTitle(this, fallbackColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, scheduleText);

                if (intent != null) {
                    startActivity(intent);
                }

                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the new list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                String eventCategory = getEventName();
                String eventAction = getActivityTitleForAnalytics();
                result = true;
                break;
            // Shuffle entries change the mode without a toast; result stays false, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries need a playlist; without one nothing changes and the superclass
            // receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Always answers with the no-current-track toast and consumes the item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are saved on every pause.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track info view from the fields. The title falls back to a no-title string;
        // every other section shows its heading, divider and text only when its field is
        // non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album and year are filled only from file or asset metadata; the stream
                // path blanks them, so these sections hide for streams.
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                View headingView = trackInfoView.findViewById(R.id.artist_heading);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                lineView = trackInfoView.findViewById(R.id.album_line);
                headingView = trackInfoView.findViewById(R.id.album_heading);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                lineView = trackInfoView.findViewById(R.id.year_line);
                headingView = trackInfoView.findViewById(R.id.year_heading);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The statistics section has text only after a stream lookup that returned info.
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                lineView = trackInfoView.findViewById(R.id.description_line);
                headingView = trackInfoView.findViewById(R.id.description_heading);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the view is laid out;
                        // trackInfoScrollY is 0 for new info and the saved offset after
                        // recreation. It is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts the lookup for the parked item each time the progress dialog is prepared.
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;

                // Live streams are queried over the network unless the URL matches the last one
                // that gave nothing, in which case empty info is shown at once. A null result
                // records the URL as failed before the dialog is shown.
                if (audioItem.type.isLiveStream()) {

                    if (differsFromLastHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        MetadataFetchTask trackLookup = new MetadataFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                if (result == null) lastBadHtml = audioItem.uri;
                                onTrackInfoReady(audioItem, result);
                            }
                        });

                        trackInfoTask = trackLookup;
                        trackLookup.execute(new String[] {audioItem.uri});
                    } else {
                        onTrackInfoReady(audioItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    // Shared by asset and file lookups; shows album, artist and year from the
                    // result alongside the item's own title and description.
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // Clears the pending state first, so a later cancel of the progress
                            // dialog does nothing. A null result is treated like
                            // TrackInfo.empty(), which gives blank album, artist and year.
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;

                            if (result == null || result == TrackInfo.empty()) {
                                result = TrackInfo.empty();
                            }

                            if (audioItem != null) {
                                removeDialog(DIALOG_GET_TRACK_INFO);

                                trackInfoTitle = audioItem.title;
                                trackInfoAlbum = result.album;
                                trackInfoArtist = result.artist;
                                trackInfoYear = result.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        }
                    };

                    // Assets are opened from the playlist's folder when it is non-empty: folder
                    // "music" and URI "a.mp3" give "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoListener);

                        trackInfoTask = assetMetadataTask;
                        try {
                            String file = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullPath = file;

                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + file;
                            }

                            assetMetadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with only
                            // the title and description, and the swap is posted like the normal
                            // path.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);

                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Every other item is looked up from its URI by FileMetadataTask.
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoListener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // Nothing is pending, for example after the lookup was canceled, so the progress
                // dialog is removed after this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted shuffle and repeat modes; a repeat
        // mode without a matching case checks repeat off.
        MenuItem shuffleModeParent = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeParent != null) {
            SubMenu shuffleMenu = shuffleModeParent.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleMenuItem = shuffleMenu.findItem(shuffleMenuId);

                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeParent = menu.findItem(R.id.repeat_mode);

        if (repeatModeParent != null) {
            SubMenu repeatMenu = repeatModeParent.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId = 0;

                switch (repeatMode) {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                }

                MenuItem repeatMenuItem = repeatMenu.findItem(repeatMenuId);

                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results use the parked track index, since the callback carries only the
        // request code. Results for other codes go to the superclass, and the parked request is
        // cleared in every case.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart, which also refreshes ads: an EXPANDED
        // status expands again, a SAVED one loads the file with a one-day maximum age, and any
        // other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadState = Audio276346_PlaylistManager.getStatus(this);

            if (loadState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadState == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is pending, so onCreate can tell whether
        // to resume it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewObj != null) {
                trackInfoScrollY = scrollViewObj.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_STATE, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read fresh on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent and player type 0 unless a binding is done or pending; the
        // result arrives in playerConnection.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app760568.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each of the three receivers is registered only if not already held, and onStop
        // unregisters and nulls each one, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called even before the service connects; with no service it just disables the bar, and
        // onServiceConnected calls it again.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio276346_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both binding flags so the next onStart binds again; audioService keeps
        // its reference until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking stops and the time view is left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so they are looked up afresh, and a pending progressUpdater run
        // stops rescheduling because seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        int toolbarColor = vibrantColor;

        // Only a found color tints the controls background; the text color is applied either way.
        if (toolbarColor != NO_COLOR_FOUND) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets activeColor from textColor, or from the toolbar theme's text color when textColor is
     * NO_COLOR_FOUND; if the theme attribute is missing the previous activeColor stays.
     * inactiveColor is the theme's secondary text color derived from activeColor, or activeColor
     * itself without a theme. Play, pause, prev, next and the three texts take activeColor, while
     * the shuffle and repeat indicators start with inactiveColor until their update methods run.
     */
    private void applyColorTheme(int textColor) {
        int buttonColor = textColor;

        if (buttonColor == NO_COLOR_FOUND) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarStyle != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        } else {
            activeColor = buttonColor;
        }

        inactiveColor = activeColor;

        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), activeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * First step of setting a sound when the app may not write system settings. It parks the
     * request and asks for confirmation; OK opens the system write-settings screen for this
     * package, and onActivityResult continues once it returns with SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsThen(final int requestCode, int index) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than OK, like a cancel, clears the parked request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app760568"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Records statusText even when the title view is missing, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Before API 23 writing system settings needs no grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Counts a device as having telephony unless the manager reports PHONE_TYPE_NONE; a missing
     * manager also counts as having it.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String trackedObject = "Audio".toLowerCase();

        return trackedObject + "_event";
    }

    /**
     * Reads the persisted mode, SEQUENTIAL by default; Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a mode. The playlist, service and
     * SEQUENTIAL fallbacks apply only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Works like getShuffleMode, reading REPEAT_MODE with OFF as the default and final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            // SHUFFLE keeps the current icon and takes the active tint; any other mode resets the
            // shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK swaps in the repeat-one icon with the active tint.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                // The second setColorFilter call replaces the first, so ALL_TRACKS ends with
                // activeColor in SRC_IN mode on the plain repeat icon.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's, shuffling the local one when
     * shuffle is turned on. The service's list is shuffled only when its order differs from the
     * local list, so a list already in that order is not reordered again. The mode is then shown,
     * persisted under PLAYLIST_MODE and announced if a prompt is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String promptText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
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
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? (! serviceList.hasSameOrder(playlist)) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (promptText != null && promptText.length() > 0) {
            showToast(promptText);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator,
     * persists it under REPEAT_MODE and shows the prompt if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String promptText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (promptText != null && promptText.length() > 0) {
            showToast(promptText);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist and a valid
     * index; live streams are refused, and so is a ringtone on a device without telephony.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the sound type, and
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
     */
    private void setAsSound(int index, int soundType) {
        String extrasType = "com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE";
        String extrasItem = "com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(extrasItem, audioItem);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(extrasType, soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses one Toast, created lazily with empty text, and replaces its text before each show;
     * null or empty messages are ignored.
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
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * playlist; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(action)) {
                    String sValue = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");
                    int iValue = intent.getIntExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
                    // The state travels as the enum's name and is turned back into a value with
                    // valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sValue);

                    switch (state) {
                        // Stopped resets the bar and time, shows play, stops blinking, and blanks
                        // the title unless it already shows the no-track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);

                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                        // Preparing shows the service's now-playing text, shows pause, stops
                        // blinking and resets the bar and time.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Playing rebinds the bar, which reads the duration and restarts
                        // progressUpdater, and shows pause.
                        case Playing: {
                            bindSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows play and starts the blinking time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                    }

                    // The list is redrawn after every state change so rows reflect the new state.
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app760568.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string; while stopped, real text is blanked
                    // if the title already shows something other than no-track.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");

                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitleText(nowPlaying);
                } else if (!"com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app760568.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED takes no action here; ERROR puts its message in the title when
                    // one is given.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }

            }
        }
    }

    /**
     * Takes results from the playlist manager service. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt
     * the list from the manager's static slot, PLAYLIST_NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is computed before playlist is replaced, comparing the service's list
                // with the old local one; a service with no list counts as current, a missing
                // service as not.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio276346_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    // The loaded list takes the persisted modes before it is handed on, so the
                    // values stored in the file do not override them.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistRef(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once, carrying the modes just applied.
                    savePlaylist();

                    // setPlaylistRef may have left the service on its own list; a service that was
                    // on this playlist, or had none, now gets the new one regardless.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    bindSeekBar();

                    // A paused service on this playlist gets the blinking time again after the
                    // seek bar is rebound.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that failed leads to a rebuild from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded results follow the loaded steps except for the save, which the expand
                // request already asked for with SAVE_AFTER_EXPANDING and the seek bar refresh,
                // and the refresh action is hidden even when no list arrived.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio276346_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistRef(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An unknown status name makes Enum.valueOf throw IllegalArgumentException; only
                // ERROR_EXPANDING has an effect.
                String name = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS");

                if (name != null) {
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, name);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Marker for no toolbar color, accepted by applyColorTheme and onToolbarSwatchReady.
     */
    private static final int NO_COLOR_FOUND = -1;

    /**
     * Ids of the managed dialogs shown with showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request codes for the sound-setting flow; they pass through requestPermissions and select
     * the RingtoneManager type in requestStorageAndSetSound and onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;

    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;

    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * Bundle keys for state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_STATE = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Reconciles cache entries with the playlist off the main thread and returns whether any entry
     * changed; onPostExecute then redraws the list unless canceled. The activity field must be set
     * before execute, since doInBackground reads every value through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio276346 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean)result;

            if (! isCancelled() && refreshList) {
                if (recyclerView != null) {
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] urls) {
            boolean refreshList = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoClean = SettingsHelper.isCachingEnabled();
                boolean queueDownloads = SettingsHelper.isAutoDownloadEnabled();
                boolean isCurrent = false;
                AudioItem currentItem = null;

                if (activity.audioService != null) {
                    isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // With this playlist in the service, the service's current item marks the
                    // current track; otherwise AudioItem.empty() is used and isCurrent stays
                    // false.
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked once per track, so the cancel in onStop ends the
                        // loop at the next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean currentTrack = audioItem.isSameTrack(currentItem);
                        CacheItem cacheItem;

                        if (activity.cacheService.contains(url)) {
                            cacheItem = activity.cacheService.getItem(url);
                            // A downloaded entry stays marked downloaded only if caching is
                            // enabled and its file exists; otherwise it is marked not downloaded.
                            // With caching off every downloaded entry is cleared, and with caching
                            // on only those whose file is missing.
                            if (cacheItem.downloaded) {
                                boolean disposable = autoClean;
                                File file;

                                if (disposable) {
                                    disposable = false;

                                    if (url != null && url.length() > 0) {
                                        file = new File(activity.cacheService.getFilePath(url));
                                        disposable = file.exists();
                                    }
                                }

                                if (! disposable) {
                                    activity.cacheService.setDownloaded(url, false);
                                    refreshList = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            boolean clean = queueDownloads;

                            // With auto-download on, a QUEUED downloadable, non-live track starts
                            // downloading; otherwise a PLAYING or STREAMING entry that is not the
                            // service's current track of this playlist becomes STOPPED.
                            if (clean && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                    activity.cacheService.startDownload(audioItem.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (! isCurrent || ! currentTrack) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (isCurrent && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    refreshList = true;
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    refreshList = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                refreshList = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded-file check runs.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean disposable = autoClean;
                                File file;

                                if (disposable) {
                                    disposable = false;

                                    if (url != null && url.length() > 0) {
                                        file = new File(activity.cacheService.getFilePath(url));
                                        disposable = file.exists();
                                    }
                                }

                                if (! disposable) {
                                    activity.cacheService.setDownloaded(url, false);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task is untyped; onPostExecute casts it back to Boolean.
            return new Boolean(refreshList);
        }
    }
}
