/*
 * Runs a music screen that lists tracks defined by resource arrays, drives a bound AudioService
 * through intents and mirrors its state in the transport controls. onCreate either builds the
 * playlist directly or asks Audio276344_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver later swaps the result into the playlist field, the adapter and the
 * service. onStart binds the service and registers the broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so receiver callbacks arrive only between those two
 * calls. Shuffle and repeat modes persist in shared preferences, and track details pass through
 * progress dialog 3 before info dialog 2.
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
 * Acts as the row click listener and the context menu creator for PlaylistAdapter, so taps and
 * long presses on rows arrive here carrying the row position, which is then resolved against the
 * playlist field.
 */
public class Audio276344 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Maximum age sent with playlist load requests from onCreate and onRestart: 86400000 ms / 1000
     * / 60 / 60 = 24 hours. onCreate sends 0 instead while a track info dialog is showing or being
     * restored.
     */
    private static final long PLAYLIST_SHELF_LIFE_MILLISECS = 86400000L;
    /**
     * Shared preferences file holding the shuffle and repeat mode names. The scroll position,
     * playback state and current track keys are written through getPreferences instead, which is a
     * separate file private to this activity.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app760568.AudioActivity";
    private static final String PREF_SCROLL_POSITION = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Codes 1 to 3 are both storage permission request codes and selectors for the RingtoneManager
     * type in setRingtoneWithPermission and onRequestPermissionsResult; 50 marks the return from
     * the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Extras put on service intents: the track index to play, the player type (0 in every call
     * here) and whether a download should start playback.
     */
    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev710560.app760568.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev710560.app760568.extra.PLAYER_TYPE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev710560.app760568.extra.AUTOPLAY";
    public static final String GENERIC_EVENT = "event";
    /**
     * Sent with every load, save and expand request, so all three playlist manager operations work
     * on the same stored file.
     */
    private static final String PLAYLIST_FILENAME = "Audio276344_playlist.json";
    private static final String CACHE_FILENAME = "Audio276344_cache.dat";
    /**
     * Used as the playlist id both when onCreate builds the list from resources and when
     * expandPlaylist builds its shell, so lists from either path carry the same id.
     */
    private static final String PLAYLIST_PATH = "Audio276344/playlist_760568_710560_276344";
    private static boolean trackingEnabled = true;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Last icon color from onToolbarSwatchReady, used as the background of the music control bar.
     */
    private int toolbarSwatchColor;
    /**
     * Text last passed to setTrackTitle. It is saved and restored across recreation and compared
     * with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it can still hold the
     * service object after onStop unbinds; nearly every caller checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Track info dialog contents. They are filled by setShoutcastTrackInfo or by the metadata
     * listener in onPrepareDialog, read when dialog 2 is prepared, and saved in
     * onSaveInstanceState so onCreate can restore them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up; cleared once a result
     * or failure is handled, and saved as a parcelable so onCreate restores it for a fetch that
     * was still running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose info fetch returned null; isNewBadHtml compares against it
     * to skip refetching that stream. Declared volatile so a write made by the fetch listener on
     * another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager; it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter setup starts track 0 and then clears the
     * flag.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; saved across recreation alongside
     * playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * True while info dialog 2 is meant to be visible; both of that dialog's close paths reset it,
     * and onCreate reads it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask cacheSession;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ArtHelper.getTitle to build fallback share text when no track text is available.
     */
    int lastSelectedPosition = -1;
    /**
     * -1 in either field means no ringtone request is pending. The pair survives the asynchronous
     * permission prompts and the write-settings screen until a result callback consumes it.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * bindingStarted stops onStart from issuing a second bindService before the first connects;
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the blink cycle for the elapsed-time label while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; fetch results
     * are routed through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connection, reconciles the activity's playlist with the service's and then refreshes the
     * controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object from the binder's reference; the cast assumes the service
            // returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshProgressUi();
            // A paused service is signalled by blinking the elapsed time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list with the same identity, the
                // activity adopts the service's instance so both sides share one object and its
                // current index; if the service list is empty or null the activity's list is
                // handed over; a different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Autoplay is turned off so handing over the list does not start playback by
                    // itself.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Checked only after the playlist is in the service, so playTrackAt(0) plays from
                // the list just synchronized.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators read from shared preferences, so they are updated even when the service
            // list was not replaced.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection; on connect it switches the cache to this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops cacheSession so no load task is reused against a disconnected service.
            cacheSession = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed-time label and flips blinkVisible. Starting from false,
     * the first tick hides the label and sets true, and the second shows it again, giving a
     * two-tick cycle.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so the loop ends on its own after pause or stop and is restarted by
     * refreshProgressUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads 0:00 while the
                    // bar still receives the raw value.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isNotGsmPhone, the same check setAsSound repeats
            // before setting a ringtone.
            if (ringtoneEnabled && isNotGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The second argument carries the track position, not a RingtoneManager type; the type is
     * derived from the request code. Both are stored first because the rationale dialog and
     * onRequestPermissionsResult only see them through the pending fields.
     */
    private void setRingtoneWithPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // With storage permission already granted, the sound is set at once and the pending pair
        // is cleared; otherwise a rationale dialog or a direct request is shown and the result
        // continues in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio276344.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // The request code reaches onRequestPermissionsResult, which picks the ringtone
                // type from it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type: for example
            // REQUEST_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION, and setAsSound receives
            // the stored position plus that type.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here ensures onActivityResult cannot replay a request that has already been
            // handled.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so it reports true and callers skip
     * the settings screen.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            // this is only necessary for 6.0 or later
            result = true;
        }
        return result;
    }

    /**
     * Keeps the pending pair, then offers the system screen for modifying system settings. The
     * answer returns through onActivityResult with REQUEST_WRITE_SETTINGS, which rechecks the
     * grant and resumes with the stored values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri opens the settings page for this application's package
                        // rather than a general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app760568"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or outside touches go to the cancel listener, which clears the pending pair.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Every recognized group returns true even when its feature flag or guard prevents any action;
     * unknown groups and the -1 item id are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        // The item id is the row position set when the menu was built.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first check the write-settings grant; if it is missing, the
                // storage permission step is deferred until the settings screen returns.
                case 1:
                    if (ringtoneEnabled) {
                        // check for WRITE_SETTINGS permission for 6.0 and higher
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        // check for WRITE_SETTINGS permission for 6.0 and higher
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        // check for WRITE_SETTINGS permission for 6.0 and higher
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Shares plain text built from the selected track; toasts report a missing
                // playlist or item instead of starting the chooser.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ArtHelper.getTitle(this, lastSelectedPosition));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the metadata fetch that eventually opens dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track for playback. Only downloadable, non-live items qualify;
                // with the cache service bound the call is direct, otherwise an intent carrying
                // the uri and an autoplay extra of true starts the service, matching the third
                // argument of the direct call.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(serviceIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but with autoplay false, both in the direct call and in the
                // intent extra.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling requires a bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row through playTrackAt.
                case 14:
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the row is the current track of the playlist the service holds;
                // other rows are ignored.
                case 16:
                    boolean playPause = false;
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playPause = true;
                    }
                    if (playPause) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Stop has the same guard as pause: the row must be the current track of the
                // active playlist.
                case 17:
                    boolean playStop = false;
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playStop = true;
                    }
                    if (playStop) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restarts a track from zero. For the current track of the active list it also
                // seeks the service to 0; for other rows it resets only the stored cache progress,
                // which needs the cache service. The list is redrawn only when something was
                // reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshList;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        } else {
                            refreshList = false;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file directly when the cache service is bound, otherwise
                    // through a DELETE intent carrying the uri.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only by groups handled above; the default branch returns before this line.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Asks the playlist manager service to save the current playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylistToManager() {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.action.SAVE", null,
                this, Audio276344_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through a static setter rather than the intent, so it must be set
        // before startService for the service to find it.
        Audio276344_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a load from the stored file with the given maximum age. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist.
     */
    private void refreshPlaylistFromService(final long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.action.LOAD", null,
                this, Audio276344_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds an empty shell carrying the id, modes and owner class, then sends the resource array
     * ids for the service to fill it in. SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED handler
     * does not save again, and the spinner started here is stopped by that broadcast or by an
     * ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio276344_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio276344_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276344_track_files);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276344_track_titles);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276344_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276344_track_types);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position from getPreferences (default 0) and honours a pending
     * start request.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276344));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    // Make sure the adapter has the current playlist
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll the list to where it was.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(PREF_SCROLL_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Needs both a playlist and a bound service; otherwise pendingRefresh stays set for
            // onServiceConnected to handle.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playing now only if we weren't playing or this is a new playlist
                // and we started playing, then stopped
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * valueOf with SEQUENTIAL as the default name returns a constant or throws
     * IllegalArgumentException for an unknown stored name, so prefValue stays null only when no
     * preferences object is returned and the fallback chain runs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode prefValue = null;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // First, check SharedPreferences for current value
            prefValue = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // If SharedPreferences doesn't have a value, use the Playlist's value
        // or the AudioService value, if no playlist. If still null from that,
        // default to sequential.
        if (prefValue == null) {
            if (playlist != null) {
                prefValue = playlist.shuffleMode;
            } else if (audioService != null) {
                prefValue = audioService.getShuffleMode();
            } else {
                prefValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return prefValue;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode prefValue = null;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // First, check SharedPreferences for current value
            prefValue = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // If SharedPreferences doesn't have a value, use the Playlist's value
        // or the AudioService value, if no playlist. If still null from that,
        // default to off.
        if (prefValue == null) {
            if (playlist != null) {
                prefValue = playlist.repeatMode;
            } else if (audioService != null) {
                prefValue = audioService.getRepeatMode();
            } else {
                prefValue = Playlist.RepeatMode.OFF;
            }
        }
        return prefValue;
    }

    /**
     * Applies the mode to the activity list and the service list, updates the indicator, persists
     * the name and shows the message if one is given.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            // The activity list is reshuffled on every switch to SHUFFLE, even if it was already
            // shuffled.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list is shuffled only when hasSameOrder returns false for the activity list,
        // or unconditionally when there is no activity list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only shuffle if there's no current playlist or the order
            // is different between the playlist and the AudioService playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Update the SharedPreferences with the new shuffle mode
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service and the activity list, then the indicator, preferences
     * and an optional toast; options menu calls pass null and show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Update the SharedPreferences with the new repeat mode
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so a quick second message replaces the text of the one already created
     * instead of queuing a new toast.
     */
    private void showToast(final String message) {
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
     * Stores the first fully visible row, 0 when none is fully visible, plus the playback state
     * name and current index. Nothing is stored before the layout manager exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_SCROLL_POSITION, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the activity's list is the one the service holds;
     * transport controls and broadcast handling branch on it.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when no TelephonyManager is available or the device reports any phone type other than
     * NONE. A device reporting PHONE_TYPE_NONE gets false, which hides the ringtone menu entry and
     * makes setAsSound show the wifi message.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires a bound cache service and a non-empty uri, then checks that a file exists at the
     * path the cache service maps that uri to.
     */
    private boolean isCachedFileAvailable(final String fileUri) {
        return audioCacheService != null && fileUri != null && fileUri.length() > 0
                && new File(audioCacheService.getFilePath(fileUri)).exists();
    }

    /**
     * Builds "audio" + "_" + "event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_" + GENERIC_EVENT;
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts and throws for any
     * other type.
     */
    private String name(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a device that passes isNotGsmPhone. Each failure shows its own toast.
     */
    private void setAsSound(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name(type)), Toast.LENGTH_LONG).show();
                    } else if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // it reports back with RINGTONE_SET or ERROR broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 means no icon color, in which case the bar background is left as it is; the custom color
     * is always forwarded to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int iconColor, int customColor) {
        if (iconColor != -1) {
            toolbarSwatchColor = iconColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(customColor);
    }

    /**
     * With -1 the accent comes from the toolbar theme's text color, and if that attribute does not
     * resolve the previous accent is kept. tintColor is the theme's secondary text color derived
     * from the accent and marks inactive indicators, while the accent colors buttons, text and
     * active indicators.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarThemeAttributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttributeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttributeId));
            }
        } else {
            accentColor = iconColor;
        }
        tintColor = accentColor;
        int toolbarThemeAttributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttributeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttributeId), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapsing also drops any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the label visible because the blinker may stop during its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then zeroes the bar and the label.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows pause and hides play only when the argument is true and the activity's list is the
     * service's; a paused state passes false, so play shows and can resume.
     */
    private void updatePlayPauseButtons(final boolean eithherPlayingOrPaused) {
        boolean playCurrent = false;
        if (eithherPlayingOrPaused) {
            if (isCurrentPlaylistActive()) {
                playCurrent = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * View lookups are lazy because onStop and playTrackAt null the cached fields; the next call
     * finds the view again.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is kept even when the view is missing, so the title can be saved and restored
     * later.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play intent so the index
                    // extra refers to this list; with no playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, position);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // If the service holds this playlist it moves tracks itself; otherwise only the
                // activity list's current index moves and the rows are redrawn, without starting
                // playback.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL marks a user-driven advance, the same path as the previous button
                    // takes with previous().
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * OFF and unknown modes use the plain icon in the tint color, ONE_TRACK uses the repeat-one
     * icon in the accent color, and ALL_TRACKS uses the plain icon in the accent color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter call replaces the first, so the accent color is what
                // ends up applied.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE changes only the color and keeps whichever icon is already shown.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SEQUENTIAL and unknown modes reset the icon and use the tint color.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Marks the row current even if nothing can be played. Playback needs both the adapter item
     * and a service; then the list is handed over, the index is sent with the play action and the
     * controls are refreshed, or a bind is started with the same intent when not yet bound.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is checked through the adapter, so an index outside the adapter's rows sends
        // nothing to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the cached title view makes refreshProgressUi take the new title from the
            // service's now-playing text.
            titleView = null;
            // Binding here covers a click that arrives before onStart's bind has connected;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshProgressUi();
            }
        }
    }

    /**
     * For example, after a fetch for stream X returned null, lastBadHtml is X and this returns
     * false for X, so onPrepareDialog shows the item's own details instead of fetching again; a
     * null uri also gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the share text: title, then album, artist and year in parentheses with missing parts
     * skipped, then the uri for remote items. Title "Song" with artist "Band" and year "1999"
     * gives "Song (Band, 1999)". Without a title the uri alone is used, or an empty string, and
     * the result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items append the uri after a space so a shared message carries the link.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                title = audioItem.uri;
            } else {
                title = "";
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * TrackInfo.empty() is compared by reference, and that instance takes the plain-title
     * branch. With a song title, the dialog title becomes the item title, two line separators,
     * then the song. An online value of 0 reads as offline and any other value as online. Artist,
     * album and year are always blanked.
     */
    private void setShoutcastTrackInfo(final AudioItem item, final TrackInfo info) {
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Lines in order: online status, current and unique listeners, peak listeners, maximum
            // listeners, bitrate, separated by the system line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info carries no tag data, so these sections are hidden by onPrepareDialog, while
        // the description always comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once so a cancel or save does not refer to a finished
     * fetch; the dialog swap is posted to the handler because the listener may run off the main
     * thread.
     */
    private void showShoutcastInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // removeDialog(3) discards the progress dialog instead of hiding it, so the next
            // showDialog(3) creates a new one and its preparation runs again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the service the given playlist, keeping the service's current
     * track and playback state when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service list the new list is handed over directly. Otherwise the new list
        // inherits the service's current track and playback state, unless the service list neither
        // matches the playlist field nor has the same identity as the new list, in which case
        // nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new list to the playlist field first, so this check normally
                // compares the service list against the list being handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched in the new list, first as
                    // an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever a service list exists, including the case where matches skipped
                // the index search.
                newPlaylist.playbackState = audioService.getState();
            }
            // errorCount is reset so errors counted against the old list do not carry over.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Rebuilds the seek bar state from the service. It is enabled only for the active playlist,
     * and every call replaces the seek listener.
     */
    private void refreshProgressUi() {
        // Looked up on every call because onStop clears the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                progressBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same units the service reports.
                    progressBar.setMax(audioService.getDuration());
                    // A null title view means playTrackAt or onStop reset it, so the service's
                    // now-playing text is shown.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second updater only while playing; it stops itself when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Only user drags act: the service seeks only when its list is the activity's, but
                // the elapsed label follows the thumb either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                // When this playlist is not the one playing, the bar is disabled so drags cannot
                // seek another list.
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Analytics label taken from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276344_activity_title);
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
        // Class names read from a string array resource for the superclass's parent navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a ringtone request after the write-settings screen if the grant is now present and a
     * request is stored; a refused grant drops the stored request. The superclass still sees every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the listeners, restores dialog and refresh state, then builds
     * the playlist directly or asks the playlist manager for it, depending on expandability and
     * whether the manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276344_activity_title);
        // The controls live in a ViewStub; if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // The recycler and its layout manager are created before any setupRecyclerAdapter call,
        // which uses both.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is treated as being restored if a fetch was pending or the dialog was
            // showing.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Cleared here; only onServiceConnected and setupRecyclerAdapter act on a true value.
        pendingRefresh = false;
        // Only when the manager is idle is a new request issued; otherwise its running operation
        // will deliver the playlist through the receiver registered in onStart.
        if (!Audio276344_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276344_track_types,
                    R.array.Audio276344_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A load age of 0 instead of 24 hours is requested while track info is showing or
                // restoring.
                refreshPlaylistFromService(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_SHELF_LIFE_MILLISECS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored modes, and the adapter is installed at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_PATH;
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio276344_track_files,
                        R.array.Audio276344_track_titles,
                        R.array.Audio276344_track_descriptions,
                        R.array.Audio276344_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupRecyclerAdapter();
            }
        } else {
            // On a fresh start the flags are computed here, while on recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio276344_track_types,
                        R.array.Audio276344_track_files);
            }
            // If the running operation is an expansion, the spinner is restarted to match it.
            if (Audio276344_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched; any other id goes
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both closing paths clear the flag so a recreated activity does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog; with no task running,
                        // a cancel leaves the fields as they are.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is shown as an action with its icon when enabled and removed otherwise; the refresh
     * item stays only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // Keeping refreshMenuItem lets a spinner request made before the menu existed be replayed
        // now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancelling the fetch keeps its listener from posting a dialog for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Items left unhandled, including both shuffle choices, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices apply only when a playlist exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, plus the
            // uri of a remote item; with no loaded track it uses the activity list's current item,
            // and ArtHelper's title is the last fallback.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ArtHelper.getTitle(this, lastSelectedPosition)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle choices apply the mode but return false, so the superclass also receives
            // them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is called only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here captures the scroll row and current track before the activity may be stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; preparing dialog 3 starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text are shown only when its field is non-empty
                // and hidden otherwise; album, year, shoutcast and description follow the same
                // pattern.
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the offset saved in onSaveInstanceState.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // This item is set before showDialog(3) in onContextItemSelected or restored in
            // onCreate.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream status by uri unless that uri failed before; other
                // items read tag data from an asset or from the uri.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result records the uri as failed so later requests skip
                                // the fetch, and showShoutcastInfo then shows only the item's own
                                // details.
                                if (info == null) lastBadHtml = item.uri;
                                showShoutcastInfo(item, info);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showShoutcastInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Tag values are copied out of the result before posting, and the item's own
                    // title is used when the tags carry none.
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            // Cleared before the dialog swap so a cancel arriving now finds no
                            // task.
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    // Assets are opened relative to the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3", while a null or empty folder uses the uri as is.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show what the item itself knows about the track
                                        removeDialog(3);
                                        setShoutcastTrackInfo(item, TrackInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask remoteTask = new FileMetadataTask(metadataListener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes; an unknown repeat
     * mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant for one of the three codes sets the stored track as the matching sound type; a
     * denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, so a denied request cannot be replayed by onActivityResult.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Expandable playlists are refreshed when returning to the screen: an EXPANDED status expands
     * again, a SAVED one reloads with the 24-hour age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276344_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylistFromService(PLAYLIST_SHELF_LIFE_MILLISECS);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate, including "LastBad7Html"; the pending item is stored
     * only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once, registers the three receivers and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind still in progress is not repeated.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev710560.app760568.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Receivers are recreated here because onStop unregisters them and clears the fields.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app760568.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The service may not be connected yet, which leaves the bar disabled until
        // onServiceConnected refreshes it again.
        refreshProgressUi();
    }

    /**
     * Saves an expandable playlist, then releases the service, receivers and cached views in the
     * reverse order of onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so a second save does not overlap one
        // already running.
        if (playlistExpandable && !Audio276344_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToManager();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // bindingStarted is reset only together with an actual unbind.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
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
        stopBlinking();
        // The view references are dropped so lazy lookups find the views again after a restart.
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries with the playlist and the playback state on a background thread,
     * returning whether any entry changed; onPostExecute then redraws the rows.
     */
    final class CacheStatusTask extends AsyncTask {
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean listChanged = false;
            if (playlist != null && audioCacheService != null) {
                // autoDelete here is the value of isCachingEnabled: a downloaded entry keeps its
                // flag only when it is true and the file exists, so with it false every downloaded
                // entry in the list is marked not downloaded.
                boolean autoDelete = com.mivorio.dev710560.app760568.SettingsHelper.isCachingEnabled();
                boolean autoDownload = com.mivorio.dev710560.app760568.SettingsHelper.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands for the
                    // current item, so no row counts as the current one.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String fileUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (audioCacheService.contains(fileUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(fileUri);
                            if (cacheItem.downloaded && !(autoDelete && isCachedFileAvailable(fileUri))) {
                                audioCacheService.setDownloaded(fileUri, false);
                                listChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when auto-download is on and
                            // the item is downloadable and not live; otherwise entries marked
                            // playing or streaming that are not the current track are set to
                            // STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrentItem)) {
                                // If this is the item being played, then don't
                                // change it.
                                audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged when stopped.
                        if (isSamePlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    listChanged = true;
                                } else {
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    listChanged = true;
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled.
                    int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String fileUri = item.uri;
                        if (audioCacheService.contains(fileUri) && audioCacheService.getItem(fileUri).downloaded
                                && !(autoDelete && isCachedFileAvailable(fileUri))) {
                            audioCacheService.setDownloaded(fileUri, false);
                            listChanged = true;
                        }
                    }
                }
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and reported a change; the Boolean is
         * unboxed in the test.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Receives playlist manager results: loaded and expanded lists replace the playlist field, a
     * missing list triggers expansion, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            // A loaded list is applied with the stored modes, synchronized with the service,
            // shown, saved back, and then the progress controls are refreshed, blinking if paused.
            if ("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist field, before it is replaced. The service
                // receives the list directly only when it exists and holds no list or one with the
                // same identity; a null service always yields false, which keeps the later
                // setPlaylist call safe.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio276344_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIndicators();
                    // The loaded list is written back so the stored copy carries the current
                    // modes.
                    savePlaylistToManager();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshProgressUi();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored list, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service guard and handling as a load, without saving again; the spinner
                // stops once the result is applied.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio276344_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant. Only
                    // an expanding error has an effect, and it stops the spinner.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Every service broadcast is ignored unless the activity's list is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistActive()) {
                if ("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws if the state extra is missing or names no PlaybackState
                    // constant.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button and zeroes the bar
                        // before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped clears the title unless it already shows the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing rebuilds the bar, which also restarts the one-second updater.
                        case Playing:
                            refreshProgressUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play so the user can resume, and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the playing row's appearance
                    // updates.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and label directly, 0 when the extra is
                    // missing.
                    if (progressBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app760568.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text arriving while the
                    // service is stopped and the title is not no_track is blanked, so a stopped
                    // player does not show a stale title.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app760568.broadcast.ERROR".equals(action)) {
                    // Error messages are shown in the title area; TRACK_CHANGED is excluded and
                    // has no effect.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
