/*
 * Drives one playlist screen: it lists the tracks in a RecyclerView under a control bar with
 * play/pause/prev/next, a seek bar and shuffle/repeat indicators, and sends playback commands as
 * intents to AudioService, which it binds through playerConnection. The playlist is either built
 * straight from resource arrays in onCreate or, when Playlist.isExpandable says so, loaded or
 * expanded by the Audio276332_PlaylistManager service, whose broadcasts reach
 * PlaylistManagerReceiver and replace the playlist field. The activity and the player share
 * Playlist objects, so after each load syncServicePlaylist or onServiceConnected decides which
 * copy the player keeps. Shuffle and repeat modes live in SharedPreferences and are re-applied to
 * every playlist the screen adopts. Binding and the three broadcast receivers are set up in
 * onStart and torn down in onStop, so player broadcasts update the UI only while the screen is
 * started.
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
 * The adapter calls back into this activity for row taps and row context menus;
 * refreshPlaylistAdapter passes this instance as context, click listener and menu creator.
 */
public class Audio276332 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable is its
     * only use here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set only when onToolbarSwatchReady receives a color other than -1, and then used as the
     * control bar background.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText and compared with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheUpdateTask cacheStatusTask;
    private View trackInfoView;
    /**
     * These track info fields hold the contents of dialog 2: they are filled just before
     * showDialog(2), read by onPrepareDialog, and written to the saved state so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being looked up; non-null means the progress dialog 3 is in flight,
     * and onSaveInstanceState stores it so onCreate can resume the lookup.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup came back null; isNewStatus compares
     * against it so that stream is not fetched again. volatile makes a write from another thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service are available;
     * onServiceConnected or refreshPlaylistAdapter consumes and clears it.
     */
    private boolean resumePlaylistPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only while the options menu keeps it; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu item existed, so onCreateOptionsMenu
     * can replay it; it is also saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean refreshActionNeeded;

    /**
     * True while dialog 2 is open; the dialog's OK and cancel listeners reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    private CacheLoadTask playlistLoaderReceiver;

    /**
     * Cached view lookups filled on first use; onStop clears seekBar and trackTitleView so they
     * are found again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 is passed to ArtHelper.getTitle when building the fallback share text.
     */
    int artResId = -1;
    /**
     * Permission type (1 ringtone, 2 notification, 3 alarm) and row of a sound request waiting for
     * a permission; -1 in both means nothing is pending. The type is also used as the permission
     * request code.
     */
    private int pendingPermissionType = -1;
    private int pendingItemPosition = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused with new text by showToast.
     */
    private Toast statusToast = null;
    /**
     * Tint for the main controls and texts, and for an active shuffle or repeat indicator;
     * applyToolbarColors recomputes it.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from accentColor in
     * applyToolbarColors.
     */
    private int mutedColor = -536870913;
    /**
     * serviceBound is true while playerConnection is connected; bindRequested is true from a
     * bindService call until onStop, so onStart does not issue a second binding while the first is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu and share action; with these initial values the
     * ringtone, notification and alarm entries are not offered, while share is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = true;

    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Receives the player service; on connect it reconciles this screen's playlist with whatever
     * the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // any other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player makes the current time blink from the moment the screen connects.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // playlist is still null while the manager service is loading; then nothing is synced
            // here and PlaylistManagerReceiver hands the list over once it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it holds this same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's instance means the adapter and the player work on
                        // one object, sharing current index, playback state and order. A different
                        // non-empty playlist in the service is left untouched.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no tracks yet, so it takes this screen's playlist object
                    // directly.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // resumePlaylistPending asks for track 0 once a service is available; it is
                // cleared here or in refreshPlaylistAdapter, whichever sees both playlist and
                // service first.
                if (resumePlaylistPending) {
                    playTrackAt(0);
                    resumePlaylistPending = false;
                }
            }
            // The indicators are repainted from the stored preferences once the connection is up.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at the bookkeeping file named for this screen.
            audioCacheService.switchCache("Audio276332_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoaderReceiver = null;
        }
    };

    // Toggles the current time view to make it blink while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view may not have been looked up yet, in which case a tick does nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping the flag after each tick makes successive ticks alternate between
                // hiding and showing the time.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it reports playing; when isPlaying turns false the
     * runnable is not reposted, so the loop ends on its own until updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting itself is what keeps the seek bar and time text moving during
                        // playback.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. With a title, non-empty artist, album and year follow in
     * parentheses in that order, comma-separated, and a remote item's uri follows after a space:
     * title Song, artist A, no album, year 1999 gives Song (A, 1999). Without a title the uri
     * alone is used. The label is then passed through the listening_to string resource; a null
     * item yields that resource formatted with an empty label.
     */
    private String buildTrackLabel(AudioItem item) {

        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so the uri is always separated by one
                // space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // No title: the label is the uri, or stays empty when the uri is null or empty.
                title = "";
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Storage step of the sound-setting flow for permission type 1 (ringtone), 2 (notification) or
     * 3 (alarm) on the row at itemPosition. With WRITE_EXTERNAL_STORAGE already granted the sound
     * is set at once; otherwise the system request is made, preceded by an explanatory dialog when
     * the platform says a rationale should be shown, and the answer returns through
     * onRequestPermissionsResult with the type as request code.
     */
    private void requestStoragePermission(final int permissionType, final int itemPosition) {

        // Stored in fields because onRequestPermissionsResult and onActivityResult read them
        // later, after this call has returned.
        pendingPermissionType = permissionType;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, which
                                        // onRequestPermissionsResult maps back to ringtone,
                                        // notification or alarm.
                                        ActivityCompat.requestPermissions(Audio276332.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining here, like cancelling the dialog, abandons the
                                        // request so a later result cannot act on a stale row.
                                        pendingPermissionType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission already held: types 1, 2 and 3 map to the ringtone, notification and
            // alarm sound types; any other value does nothing.
            switch (permissionType) {
                case 1:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after acting, since nothing further reports back for this request.
            pendingPermissionType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist JSON, passing
     * maxAgeMilliSecs through as an extra; callers pass 86400000 ms (24 hours) or, in onCreate
     * while track info is being restored, 0. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter falls back to
     * expandPlaylist.
     */
    private void loadPlaylistService(long maxAgeMilliSecs) {

        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.action.LOAD", null, this, Audio276332_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276332_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. A non-empty stream title is placed after the item
     * title and two line separators; the status text stacks online or offline, current and unique
     * listeners, peak, maximum and bitrate, one per line. With null or the empty sentinel only the
     * item title remains and the status text is empty, which hides that section in
     * onPrepareDialog; artist, album and year are emptied in every case, so those sections stay
     * hidden for streams.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo trackInfo) {

        // The comparison with TrackInfo.empty() is by reference, so only that exact instance
        // counts as empty.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String sep = System.getProperty("line.separator");
            if (trackInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + trackInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(sep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(sep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(sep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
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
     * Completes a live-stream lookup, called either from MetadataFetchTask's listener or directly
     * with the empty sentinel for a uri that failed last time. The UI work is posted to handler,
     * which was created with the activity, so it runs on the main thread: progress dialog 3 is
     * removed before dialog 2 is shown with freshly filled fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {

        // Cleared first so onSaveInstanceState no longer records a lookup in progress and the
        // progress dialog's cancel listener finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it muted; SHUFFLE only
     * re-tints with accentColor, keeping whatever icon is set. A missing indicator view is
     * ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlist copies, repaints the indicator, persists the mode
     * under PLAYLIST_MODE and toasts infoMessage when it is non-empty. Switching to SHUFFLE
     * reshuffles the local list; switching to SEQUENTIAL only changes the field here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String infoMessage) {

        // Set shuffle mode for current playlist directly.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set shuffle mode for the service playlist; reshuffle only if its order differs from ours.
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled when there is no local playlist to compare with,
                // or when hasSameOrder reports that its order differs from the local one.
                boolean reShuffleNeeded = true;
                if (playlist != null) {
                    reShuffleNeeded = !p.hasSameOrder(playlist);
                }
                if (reShuffleNeeded) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save shuffle mode to preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (infoMessage != null && infoMessage.length() > 0) {
            showToast(infoMessage);
        }
    }

    /**
     * OFF and unknown values use the plain repeat icon in mutedColor, ONE_TRACK the repeat-one
     * icon in accentColor, and ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service through setRepeatMode and on the local playlist field
     * directly, repaints the indicator and persists the mode under REPEAT_MODE, which
     * getRepeatMode reads back. A null or empty infoMessage, as passed from the options menu,
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String infoMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (infoMessage != null && infoMessage.length() > 0) {
            showToast(infoMessage);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button constant; the cancel
     * listener covers dismissing the dialog with back, which fires no click.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown, and play hidden, only when isPlaying is true and the service is
     * playing this screen's playlist; in every other case play is shown. Views are looked up on
     * first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean show = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service and a non-empty uri whose file exists at the path
     * the cache service reports for it.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Lets a live stream be queried again unless its uri is the one recorded after the last null
     * metadata result; a null uri never counts as new.
     */
    private boolean isNewStatus(String tag) {
        return tag != null && !tag.equals(lastBadHtml);
    }

    /**
     * Write-settings step of the sound-setting flow, used when canWriteSettings is false.
     * Confirming opens the system screen for this package with request code 50; onActivityResult
     * then re-checks the grant and continues with requestStoragePermission using the pending
     * fields saved here.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int itemPosition) {

        pendingPermissionType = permissionType;
        pendingItemPosition = itemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app760568"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // or its playlist matches the current local one, the new list replaces it directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches((Object) playlist)) {
                    // The service is on some other playlist: it keeps it and the new list is not
                    // handed over.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the old list's current index no longer points at the item the player has,
                    // that item is looked up in the new list, first by indexOf and then by uri;
                    // found at position 2 it yields 2, found by neither it stays -1 and the new
                    // list keeps its own current index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's current playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Both calls in this class pass the playlist field, so afterwards the screen and the
            // player share one instance; the error counter starts again from 0.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is created lazily and reused with new text; null or empty text shows nothing.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Audio276332.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Recolors the control bar. A bodyTextColor of -1 means no color was supplied, so accentColor
     * comes from the text color of the toolbar theme, unchanged if the theme attribute is missing;
     * any other value is used as is. mutedColor is the theme's secondary text color derived from
     * accentColor, or accentColor itself without a theme. Buttons and the title and time texts
     * take accentColor, the shuffle and repeat indicators mutedColor regardless of their current
     * mode.
     */
    private void applyToolbarColors(int bodyTextColor) {

        if (bodyTextColor == -1) {
            int mainTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (mainTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, mainTheme));
            }
        } else {
            accentColor = bodyTextColor;
        }

        mutedColor = accentColor;
        int mainTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (mainTheme != 0) {
            mutedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, mainTheme), accentColor);
        }

        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        view = (ImageView) this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream and, for the ringtone type only, the device has telephony; the
     * first failure shows a long toast. When all pass, SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio276332.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio276332.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(Audio276332.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio276332.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio276332.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio276332.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; without the view the call does nothing.
     */
    private void setTotalTimeText(String value) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Makes position the current track of the local list and, if the adapter has an item there and
     * a service reference exists, hands the list to the service and sends its play action with
     * TRACK_INDEX. Without a live binding the same intent is used to bind and onServiceConnected
     * refreshes the seek bar; with one, updateSeekBar runs at once.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is created in onCreate; the adapter is still missing until a playlist has
        // been shown, and then nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Audio276332.this, audioService.getClass());
            playTrackIntent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", position);
            startService(playTrackIntent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and
            // take the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String value) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display name for the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState saves it
     * and the player receiver compares against it.
     */
    private void setTrackTitle(String value) {

        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays of files, titles, descriptions and
     * track types. An initial playlist carrying the same id onCreate uses, the stored shuffle and
     * repeat modes and the owner class name is first set on the manager through the static
     * setCurrentPlaylist; the intent carries the resource ids, the JSON file name and the save
     * flag. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276332_PlaylistManager.class);
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
        e.id = "Audio276332/playlist_760568_710560_276332";
        e.source = Playlist.PlaylistSource.AUTOMATIC;
        e.shuffleMode = getPlaylistMode();
        e.repeatMode = getRepeatMode();
        e.ownerClassName = getClass().getName();
        Audio276332_PlaylistManager.setCurrentPlaylist(e.build());
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276332_track_files);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276332_track_titles);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276332_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276332_track_types);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276332_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist; then
     * the list scrolls to listIndex saved by savePlaylistState, 0 if none was saved.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276332));
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int top = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(top);
                }
            }

            // A pending resume plays track 0 when the service is stopped, or when it is paused on
            // some other playlist; && binds tighter than ||, so a paused service already holding
            // this list stays paused. The flag is cleared either way.
            if (resumePlaylistPending && playlist != null && audioService != null) {
                boolean playlistIsLoadedInService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsLoadedInService) {
                    playTrackAt(0);
                }
                resumePlaylistPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf never returns null and throws
     * IllegalArgumentException for an unknown name, so the fallbacks to the local playlist, the
     * service and OFF run only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeString);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; whenever
     * preferences are available the stored value wins over the mode on either playlist copy.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and with a playlist
     * its playback state name and current index, in this activity's private preferences. Nothing
     * is saved before the layout manager exists.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when there is a service and the local playlist is, by isSamePlaylist, the one the
     * service holds; most controls branch on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so the check
     * passes there.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Stopping also forces the time view visible, since the blink may have left it hidden; nothing
     * happens before the view has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view serves as the progress indicator. Before the
     * options menu exists the request is remembered in startProgressPending, which
     * onCreateOptionsMenu replays and onSaveInstanceState keeps across recreation.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred request, so a menu created later starts
     * without progress.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Zeroes the seek bar and time text, looking the bar up again when onStop has dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-finds the seek bar every time and enables it only while the service plays this screen's
     * playlist. With a loaded track it sets the range to the duration, shows current and total
     * time (0:00 for -1), fills in the title if the cached title view was dropped, and starts the
     * once-a-second updater while playing. In every enabled case it installs a listener that seeks
     * on user drags and syncs the play/pause buttons; otherwise the bar is only disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only runs when the cached title view was cleared, as by playTrackAt or
                    // onStop, so a title set by a broadcast is not overwritten on every refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code by the updater or by
                        // POSITION_CHANGED also reaches this callback and would otherwise seek the
                        // player to where it already is.
                        if (fromUser) {
                            if (audioService != null) {
                                // The time text follows the drag even if the service has meanwhile
                                // moved to another playlist, but seeking is skipped then.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed to the manager through the static setCurrentPlaylist before
     * startService; the SAVE intent itself carries only the JSON file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.action.SAVE", null, this, Audio276332_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276332_playlist.json");
        Audio276332_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both indicators follow the stored preferences rather than either playlist copy.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Row taps play that row; negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {

        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids name the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * item ids carry the row position, which onContextItemSelected decodes. Nothing is added for
     * an invalid position; the info entry needs a non-null item, the ringtone entry also needs
     * telephony, and each sound or share entry depends on its enable flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276332_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by all instances, with the fixed key material.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the flow
     * moves on to the storage permission step; if not, the pending request is dropped. Every code
     * is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemPosition != -1) {
                    requestStoragePermission(pendingPermissionType, pendingItemPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts its current index
     * (0 without a playlist); pause and stop send the matching actions. Prev and next go to the
     * service when it plays this playlist and otherwise move the local current index and redraw
     * the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast. Service actions need a service reference and
     * do nothing without one.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // In this branch the service is given this screen's playlist before the play
                    // action, so pressing play moves the player off any other list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Audio276332.this, audioService.getClass());
                    playTrackIntent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playTrackIntent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
                    Audio276332.this.startService(playTrackIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null,
                            Audio276332.this, audioService.getClass());
                    Audio276332.this.startService(pauseTrackIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopTrackIntent = new Intent(audioService.getStopAction(), null,
                            Audio276332.this, audioService.getClass());
                    Audio276332.this.startService(stopTrackIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio276332.this, audioService.getClass());
                    Audio276332.this.startService(prevIntent);
                } else {
                    // Not playing this list: only the local selection moves and the rows are
                    // redrawn; nothing is played.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio276332.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio276332.this, audioService.getClass());
                    Audio276332.this.startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio276332.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode oldMode = getPlaylistMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle example: a stored ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                Playlist.RepeatMode oldMode = getRepeatMode();
                switch (oldMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the row position from the item id and the action from the group id: 1 to 3 set a
     * sound via the permission flow, 4 shares the row's label, 6 opens track info, 11 and 12 start
     * a download with and without autoplay, 13 cancels a download, 14 and 15 play the row, 16
     * pauses and 17 stops it when it is the service's current track, 18 restarts it and resets its
     * cache progress, 19 deletes its cached file. Handled groups return true, others go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        // An item id of -1 carries no row, so the item is left to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // When writing system settings is not yet allowed, that grant is obtained
                    // first; requestWriteSettingsPermission continues to the storage step through
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text is the row's label from buildTrackLabel, with the art
                            // title from ArtHelper and artResId as the fallback.
                            String shareText = buildTrackLabel(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ArtHelper.getTitle(this, artResId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // showDialog(3) leads to onPrepareDialog for id 3, which reads
                        // pendingTrackInfoItem to pick the lookup task, so the item must be stored
                        // first.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items are downloaded. A connected cache service
                    // is called directly; otherwise a DOWNLOAD intent starts it with AUTOPLAY true
                    // here and false in group 12, matching the third startDownload argument.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Acts only when the service holds this playlist and the row is its current
                    // index; for any other row nothing happens.
                    boolean currentTrackAffected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrackAffected) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null,
                                Audio276332.this, audioService.getClass());
                        Audio276332.this.startService(pauseTrackIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentTrackAffected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrackAffected) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopTrackIntent = new Intent(audioService.getStopAction(), null,
                                Audio276332.this, audioService.getClass());
                        Audio276332.this.startService(stopTrackIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter = false;
                    // For the playing row the player seeks to 0 and the cached progress resets;
                    // for any other row only the cached progress resets, which needs a connected
                    // cache service. Rows are redrawn when something changed.
                    boolean currentTrackAffected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrackAffected) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Without a connected cache service the delete goes through a DELETE
                            // intent carrying the uri.
                            Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276332_activity_title);

        // The control bar is inflated from a ViewStub; with ViewStub.NO_ID the inflated root keeps
        // the id from its own layout. The control views looked up below exist only after this
        // inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it need not
        // relayout itself for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;

        // Restores the track info dialog contents and the menu flags after recreation; the key
        // names must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // showTrackInfo is true when a lookup was running or the info dialog was open; it
            // makes the load below ask for a max age of 0.
            showTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Going through setTrackTitle also caches the title view.
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        resumePlaylistPending = false;
        // If the manager is not already loading, expandable playlists are loaded from JSON and
        // others are built at once from the resource arrays and shown. If it is loading, as when
        // the activity is recreated mid-load, the result arrives by broadcast; the flags are
        // recomputed only on a fresh start, and a running expansion shows the refresh progress
        // again.
        if (!Audio276332_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276332_track_types, R.array.Audio276332_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is being restored.
                loadPlaylistService(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.id = "Audio276332/playlist_760568_710560_276332";
                e = e.fromResources(this, R.array.Audio276332_track_files, R.array.Audio276332_track_titles, R.array.Audio276332_track_descriptions, R.array.Audio276332_track_types);
                e.source = Playlist.PlaylistSource.AUTOMATIC;
                e.shuffleMode = getPlaylistMode();
                e.repeatMode = getRepeatMode();
                e.ownerClassName = getClass().getName();
                // Built synchronously, so no broadcast follows and the adapter is filled right
                // away; onServiceConnected later gives this list to a service that holds none.
                playlist = e.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio276332_track_types, R.array.Audio276332_track_files);
            }
            if (Audio276332_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the colors from the toolbar theme;
        // onToolbarSwatchReady may recolor later.
        applyToolbarColors(-1);
    }

    /**
     * Id 2 builds the track info dialog around a newly inflated view kept in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads for its scroll position; OK or cancel
     * mark it closed. Id 3 is the indeterminate lookup progress dialog. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup and clears the pending item;
                        // removeDialog discards the managed dialog so the next request creates it
                        // afresh. Without a task the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the share item as an always-visible action when showShare is set and removes it
     * otherwise. The refresh item is kept only when refreshActionNeeded, and its reference is
     * stored so showRefreshAction and hideRefreshAction can expand it; a progress request made
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs after onSaveInstanceState, so clearing the pending item here does not touch the saved
     * state; the running lookup is cancelled and the service reference dropped.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll and playback state, then re-expands the playlist. The repeat
     * entries count as handled only with a playlist. Share prefers the service's now-playing text
     * when a track is loaded, appending the uri of a remote track, then the label of the local
     * current item, then the art title. The shuffle entries apply their mode but leave itemHandled
     * false, so the item is also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                itemHandled = true;
                Toast.makeText(Audio276332.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                itemHandled = true;

                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ArtHelper.getTitle(this, artResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                itemHandled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                itemHandled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopTrackIntent = new Intent(audioService.getStopAction(), null,
                            Audio276332.this, audioService.getClass());
                    Audio276332.this.startService(stopTrackIntent);
                }
                itemHandled = true;
                break;
            default:
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Saving on every pause lets refreshPlaylistAdapter restore the scroll position after the
        // screen returns.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For id 2, each section (artist, album, year, stream status, description) shows its heading,
     * divider and text only when the stored value is non-empty, and an empty title shows
     * track_has_no_title. For id 3 it starts the lookup for pendingTrackInfoItem: live streams
     * through MetadataFetchTask, asset items through AssetMetadataTask, other items through
     * FileMetadataTask, each ending in dialog 2. Without a pending item, dialog 2 opens at once
     * with the no_track title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistInfo != null) {
                        artistInfo.setText(trackInfoArtist);
                        artistInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistInfo != null) {
                        artistInfo.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumInfo != null) {
                        albumInfo.setText(trackInfoAlbum);
                        albumInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumInfo != null) {
                        albumInfo.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearInfo != null) {
                        yearInfo.setText(trackInfoYear);
                        yearInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearInfo != null) {
                        yearInfo.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastInfo != null) {
                        shoutcastInfo.setText(trackInfoShoutcast);
                        shoutcastInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastInfo != null) {
                        shoutcastInfo.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionInfo != null) {
                        descriptionInfo.setText(trackInfoDescription);
                        descriptionInfo.setVisibility(View.VISIBLE);
                        // Scrolling is posted because the text is not laid out yet; the saved
                        // offset is restored only when the dialog has a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionInfo != null) {
                        descriptionInfo.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup returned null is not fetched again; it gets the
                    // empty info straight away.
                    if (isNewStatus(item.uri)) {
                        final TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo trackInfo) {
                                        // A null result records this uri so isNewStatus rejects it
                                        // next time.
                                        if (trackInfo == null) lastBadHtml = item.uri;
                                        showTrackInfo(item, trackInfo);
                                    }
                                };
                        pendingTrackInfoItem = item;
                        TrackInfoTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final TrackInfo trackInfo) {

                                    // The pending item is cleared at once, before the posted UI
                                    // work runs.
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                removeDialog(3);
                                                // Artist, album and year come from the metadata;
                                                // missing or empty values become empty strings,
                                                // which hide their sections.
                                                if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                                                    String artist = trackInfo.artist;
                                                    String album = trackInfo.album;
                                                    String year = trackInfo.year;
                                                    trackInfoArtist = artist != null && artist.length() > 0 ? artist : "";
                                                    trackInfoAlbum = album != null && album.length() > 0 ? album : "";
                                                    trackInfoYear = year != null && year.length() > 0 ? year : "";
                                                } else {
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                }
                                                // Title and description come from the playlist item
                                                // rather than the metadata, and the stream status is
                                                // blank for non-live items.
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };
                    // Asset paths are prefixed with the playlist folder: folder music and uri
                    // a.mp3 give music/a.mp3; a null or empty folder leaves the uri alone.
                    if (item.isAsset()) {
                        TrackInfoTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String directory = playlist != null ? playlist.folder : null;
                            if (directory != null && !"".equals(directory)) {
                                path = directory + "/" + path;
                            }
                            // If the asset cannot be opened, the task never runs and the dialog
                            // shows only the item's title and description.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the dialog still opens, titled no_track and otherwise
                // empty.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        removeDialog(3);
                        trackInfoTitle = getString(R.string.no_track);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio item matching each stored mode before the menu shows; unknown repeat values
     * check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeItems = modeItem.getSubMenu();
            if (modeItems != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                MenuItem selectedMode = modeItems.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeItems = modeItem.getSubMenu();
            if (modeItems != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemID;
                switch (mode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedMode = modeItems.findItem(itemID);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1 to 3 come from requestStoragePermission; a grant sets the sound for
        // pendingItemPosition. A denial or empty result does nothing, and the pending fields are
        // cleared for every code, including those passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Only expandable playlists react: ads are refreshed, a manager status of EXPANDED
        // triggers a new expansion and SAVED a reload with a 24-hour max age; other states do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Audio276332_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is written only when non-null, so onCreate can tell whether a lookup
        // was running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Reads the player type from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to AudioService once; bindRequested blocks a second request while the first is
        // still pending, and onStop resets both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // travel in the binding intent.
            Intent intent = new Intent("com.mivorio.dev710560.app760568.audio.action.START", null,
                    Audio276332.this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, which keeps one registration
        // per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // With no service yet, or one playing another list, this only disables the seek bar;
        // onServiceConnected refreshes it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved unless the manager is already saving one.
        if (playlistExpandable && !Audio276332_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again.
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

        stopTimeBlink();

        // Dropping these cached views makes the next updateSeekBar and setTrackTitle look them up
        // again; a null trackTitleView also lets updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int bodyTextColor) {

        // -1 means no toolbar color; otherwise the control bar background takes it. bodyTextColor,
        // -1 included, goes on to applyToolbarColors.
        if (toolbarPrimaryColor != -1) {
            toolbarColor = toolbarPrimaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current
     * playlist, re-apply the stored repeat and shuffle modes, let syncServicePlaylist decide what
     * the player keeps, refresh rows and indicators, and push the list to a service that had none
     * or held the old local list. LOADED also saves the list back and refreshes seek bar and
     * blink; EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding from
     * resources, SAVED is ignored, and ERROR hides the progress for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced, since it compares against the old local
                // list: true when the service exists and holds either no playlist or that same
                // one.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getPlaylistMode();
                Playlist p = Audio276332_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // Stored preferences win over whatever modes came with the loaded list.
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Saving right after loading writes the list back with the re-applied modes.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getPlaylistMode();
                Playlist p = Audio276332_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name it
                    // does not know.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the UI, but only while the service plays this screen's
     * playlist; everything else is ignored. STATE_CHANGED sets title, buttons, seek bar and blink
     * per state and redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {

                if ("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Preparing already shows the pause button and zeroes the position
                            // before playback starts.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // Stopping clears the title unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app760568.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        // While stopped, a real title is blanked rather than shown, matching the
                        // Stopped case above; an empty text always becomes no_track.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app760568.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list view the task reads and updates.
         */
        Audio276332 activity;

        /**
         * For every playlist item known to the cache: a downloaded flag is cleared when caching is
         * off or the file is gone, a QUEUED item starts downloading when auto-download is on and
         * it is downloadable and not live, and PLAYING or STREAMING marks on anything but the
         * current track of this playlist become STOPPED. The current track then gets STREAMING,
         * PLAYING or PAUSED from the player. Without a player only the downloaded flags are
         * checked. The loop stops early once cancelled, and the result reports whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // storageMounted holds isCachingEnabled(); while it is false, every downloaded
                // flag on this playlist's cached items is cleared.
                boolean storageMounted = SettingsHelper.isCachingEnabled();
                boolean downloadAllowed = SettingsHelper.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty() instead of the player's item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: an item marked downloaded whose cache file was deleted
                                // fails isCached and is marked not downloaded.
                                if (cacheItem.downloaded && !(storageMounted && activity.isCached(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageMounted && activity.isCached(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a run that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
