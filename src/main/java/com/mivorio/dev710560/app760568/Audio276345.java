/*
 * Runs an audio player screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached copies, and drives both mostly through
 * start-service intents. The playlist is built straight from resource arrays, or, when it is
 * expandable, loaded, expanded and saved in the background by Audio276345_PlaylistManager, which
 * reports back through broadcasts caught by PlaylistManagerReceiver. Playback changes come back
 * the same way through AudioServiceReceiver, which updates the seek bar, time labels, title and
 * play/pause buttons only while the service is playing this screen's playlist. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local and the service playlist.
 * Bindings and receivers are made in onStart and released in onStop, so code that uses the
 * services checks for a missing service first.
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

public class Audio276345 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean initialized = true;
    /**
     * Helper shared by every instance; created once in the static initializer and used only to
     * decide whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper;
    /**
     * Toolbar swatch color, stored so the controls bar can be repainted with it; it is only
     * replaced when a real color (not -1) arrives.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and it
     * is compared against the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the
     * service's, so that both refer to one object when they hold the same list, and then redraws
     * the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to its service, which is read here instead of calling
            // methods on the binder itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            Audio276345.this.updateSeekBar();
            // A service that is already paused when the screen binds gets the blinking time
            // display right away, matching what the Paused broadcast does later.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    // A non-empty service playlist takes priority. If it is the same list, the
                    // service's own instance replaces the local one, so index and state changes
                    // made by the service show up in the adapter without copying.
                    if (newPlaylist != null && newPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(newPlaylist)) {
                            playlist = newPlaylist;
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    } else {
                        // The service has no usable playlist yet, so it is given this screen's
                        // list; auto-play is turned off so that handing over the list does not
                        // start playback on its own.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A deferred start request plays the first row once the service exists; the
                    // flag is cleared so that a later reconnect does not replay it.
                    if (pendingStart) {
                        playTrackAt(0);
                        pendingStart = false;
                    }
                }
            }
            // The indicators are redrawn from the stored modes, because the service playlist
            // adopted above may carry its own modes.
            Audio276345.this.updateShuffleIndicator(getShuffleMode());
            Audio276345.this.updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Connection to the cache service. On connect it points the service at this screen's own cache
     * file, so that cache lookups by track URI use this list's entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio276345_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the loader on disconnect keeps it from touching a cache service that is
            // gone.
            cacheLoader = null;
        }
    };
    private AudioCacheService cacheService;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track-info dialog. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog, so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog. showTrackInfo fills these fields, onPrepareDialog renders
     * them, hiding any section whose text is empty, and they survive recreation through the
     * instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is kept in the saved state, so a recreated
     * activity that still shows the progress dialog knows which item it was working on.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch returned nothing. It is written by the
     * fetch callback and read in onPrepareDialog; volatile makes that write visible to whichever
     * thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe an expandable playlist. That decides whether the
     * playlist manager is involved at all in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks to retain a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    static {
        activityHelper = new MivorioActivity.ActivityHelper();
    }

    /**
     * Polls the service once a second while it plays, copying the position into the seek bar and
     * the time label. It stops rescheduling itself as soon as the service reports that it is no
     * longer playing, so updateSeekBar must post it again on the next start.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio276345.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio276345.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private boolean blinkVisible = false;

    /**
     * Context-menu request that is waiting on a permission: the code selects ringtone,
     * notification or alarm (1 to 3) and the argument is the row position. Both are -1 when
     * nothing is pending, and every path that ends the permission flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Switches for the context-menu entries and for the share toolbar action; the sound options
     * start off and sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted from the
     * metadata callbacks run on the main thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * serviceBound is set only from the connection callback. bindPending guards against issuing a
     * second bind while one is still in flight, which onStart and playTrackAt both check.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    protected RecyclerView recyclerView;
    /**
     * Builds share or status text for an item. It uses the title plus a bracketed list of the
     * non-empty artist, album and year joined by commas, and appends the URI for remote items.
     * Without a title it uses the bare URI and skips the extras. For example, title "Intro",
     * artist "Band", album "Live" and no year gives "Intro (Band, Live)". The result is always
     * wrapped in the listening_to format string, even when the name is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String name = "";

        if (item != null) {
            name = item.title;
            if (name == null || name.length() <= 0) {
                name = item.uri;
                if (name != null && name.length() > 0) {
                    name = item.uri;
                }
                else {
                    name = "";
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                boolean haveAlbum = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveYear = false;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                // The first field present opens the list and later ones are prefixed with ", ", so
                // no leading separator appears when the artist is missing.
                if (haveArtist || haveAlbum || haveYear) {
                    name += " (";
                    if (haveArtist) {
                        name += artist;
                        if (haveAlbum) {
                            name += ", " + album;
                        }
                        if (haveYear) {
                            name += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        name += album;
                        if (haveYear) {
                            name += ", " + year;
                        }
                    }
                    else {
                        name += year;
                    }
                    name += ")";
                }
                // Remote items get their URI appended after a space, so the shared text carries a
                // link to the stream.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Second step of the set-as-sound flow, after write-settings access is known. It records the
     * request so the permission callbacks can resume it. Without storage permission it either
     * explains why (when the platform suggests a rationale) or asks directly. With permission it
     * runs the request at once and clears the pending state.
     */
    private void requestStoragePermissionAndSave(int requestCode, int arg1) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg1;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only asks again if the user presses OK; its request code is the
            // stored pending code, so onRequestPermissionsResult can route the answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio276345.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            }
            else {
                // Asks without explanation. The request code doubles as the sound type, which
                // onRequestPermissionsResult maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is already held, so the codes map straight to ringtone, notification or
            // alarm. Unknown codes do nothing but still clear the pending request.
            switch (requestCode) {
                case 1:
                    startSetRingtone(arg1, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(arg1, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(arg1, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Index handed to ArtHelper.getTitle for the fallback share text when no track title is
     * available.
     */
    int promoIndex = -1;
    /**
     * Asks the playlist manager service to load the saved playlist file. The age limit travels
     * with the request, and the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.action.LOAD", null, this,
                Audio276345_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276345_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private CacheLoadTask cacheLoader;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio276345_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Class names of possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch background, so the controls bar keeps its color. The text color is passed
     * on either way, and -1 there makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. It first stores an empty
     * shell playlist carrying the id, source, modes and owner class in the manager's static slot,
     * then sends the resource ids and file name. The result comes back as PLAYLIST_EXPANDED, or as
     * an ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio276345_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276345/playlist_760568_710560_276345";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell must be set before the service starts, because the intent itself carries only
        // resource ids and options, not the playlist identity.
        Audio276345_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276345_track_files);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276345_track_titles);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276345_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276345_track_types);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276345_playlist.json");
        // Asks the manager to write the expanded list to the playlist file right away, so a later
        // loadPlaylist can pick it up.
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh progress until the EXPANDED or error broadcast hides it again.
        showRefreshAction();
    }

    /**
     * Background pass that brings cache entries in line with what is on disk and with the player.
     * It clears download flags for missing files, starts queued downloads when auto-download is
     * on, and marks the playing track PLAYING, STREAMING or PAUSED. It reads the activity's
     * services and playlist from its activity field, which must be set before execute, and reports
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio276345 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;

            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoDelete = SettingsHelper.isCachingEnabled();
                boolean autoDownload = SettingsHelper.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays some other list, an empty item stands in for the
                    // current track, so that no row of this list matches it.
                    AudioItem playerItem = playingSameList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    updated = false;
                    // isCancelled is checked on each pass, so onStop's cancel ends a long list
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playItem = activity.playlist.getItem(i);
                        if (playItem != null) {
                            String uri = playItem.uri;
                            boolean isPlayerItem = playItem.isSameTrack(playerItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // An entry keeps its downloaded flag only while caching is enabled
                                // and the cached file exists; in every other case the flag is
                                // cleared.
                                if (item.downloaded && !(autoDelete && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading only when auto-download is
                                // enabled and the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(playItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingSameList || !isPlayerItem)) {
                                    // Entries still marked PLAYING or STREAMING that are no longer
                                    // the player's track are reset to STOPPED, so at most the
                                    // current track shows as active.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The player's own track gets its status from the live service state;
                            // a stopped player leaves the status that was set above.
                            if (playingSameList && isPlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the download flags can be checked.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playItem = activity.playlist.getItem(i);
                        if (playItem != null) {
                            String uri = playItem.uri;
                            if (activity.cacheService.contains(uri) &&
                                    activity.cacheService.getItem(uri).downloaded &&
                                    !(autoDelete && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                updated = false;
            }
            // The Boolean result tells onPostExecute whether to redraw the list.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws on the UI thread, and only if the task was not cancelled, something changed
            // and the list view still exists.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Row taps arrive with the row position. Negative positions are ignored, and any other
     * position plays that track.
     */
    @Override
    public final void onTrackClick(int viewId) {
        if (viewId >= 0) {
            playTrackAt(viewId);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays the track at a row position. It moves the local cursor, hands the whole playlist to
     * the service, and sends the play action with the index. If the service is not bound yet, the
     * same intent is used to bind, and onServiceConnected finishes the setup.
     */
    private void playTrackAt(int viewId) {
        Playlist activityPlaylist = this.playlist;
        if (activityPlaylist != null) {
            activityPlaylist.setCurrentIndex(viewId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // The adapter's item at that position only confirms that the row exists; the service plays
        // by index, not by item.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(viewId) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(activityPlaylist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", viewId);
            startService(intent);
            // Forgetting the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // An already-bound service is playing again, so the seek bar range and the
                // progress polling are refreshed immediately.
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int viewId) {
        if (playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 opens the track-info dialog.
                menu.add(6, viewId, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a device with telephony; see isPhone.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, viewId, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, viewId, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, viewId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, viewId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermissionAndSave(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When another list is playing, previous and next only move the highlighted row,
                // so the other list's playback is not disturbed.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each new state.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean found;

        int viewId = item.getItemId();
        if (viewId != -1) {
            found = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Each sound option goes through requestWriteSettingsPermission when system
                // settings are not writable yet; that flow returns through onActivityResult and
                // then reaches requestStoragePermissionAndSave.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(1, viewId);
                        }
                        else {
                            requestWriteSettingsPermission(1, viewId);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(2, viewId);
                        }
                        else {
                            requestWriteSettingsPermission(2, viewId);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(3, viewId);
                        }
                        else {
                            requestWriteSettingsPermission(3, viewId);
                        }
                    }
                    break;

                case 4:
                    if (shareContextEnabled) {
                        Intent intent = null;
                        String title = "";
                        Playlist activityPlaylist = playlist;

                        if (activityPlaylist != null) {
                            AudioItem audioItem = activityPlaylist.getItem(viewId);
                            if (audioItem != null) {
                                // The share text comes from the item's metadata, with the
                                // ArtHelper title as a fallback if it turns out empty.
                                title = getNowPlayingText(audioItem);

                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ArtHelper.getTitle(this, promoIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3. Its onPrepareDialog step starts the
                // metadata fetch, and showTrackInfo later replaces it with dialog 2.
                case 6: {
                    Playlist activityPlaylist = playlist;

                    if (activityPlaylist != null) {
                        AudioItem audioItem = activityPlaylist.getItem(viewId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                    break;

                // Cancels a running download for this row when the cache service is bound.
                case 13: {
                    Playlist activityPlaylist = playlist;
                    if (activityPlaylist != null && cacheService != null) {
                        AudioItem audioItem = activityPlaylist.getItem(viewId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                    break;

                case 14:
                // Both groups simply play the row.
                case 15: {
                    playTrackAt(viewId);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                    break;

                // Pause applies only when this row is the service's current track in the same
                // playlist; otherwise the choice does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist activityPlaylist = playlist;
                        boolean isCurrent = activityPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                activityPlaylist.isCurrentIndex(viewId);
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist activityPlaylist = playlist;
                        boolean isCurrent = activityPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                activityPlaylist.isCurrentIndex(viewId);
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restarts a track from the beginning. For the current track the player seeks to 0
                // and the cached progress is reset. For any other row only the cached progress is
                // reset, which needs a bound cache service. The list is redrawn when something
                // changed.
                case 18: {
                    boolean updateList = false;

                    if (audioService != null && playlist != null) {
                        Playlist activityPlaylist = playlist;
                        boolean isCurrent = activityPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                activityPlaylist.isCurrentIndex(viewId);
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(activityPlaylist.getUri(viewId), 0);
                            }
                            updateList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(activityPlaylist.getUri(viewId), 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                    break;

                case 11:
                // Starts a download of the row; group 11 also asks for playback once it is done.
                // Live streams and items that are not downloadable are skipped.
                case 12: {
                    Playlist activityPlaylist = playlist;
                    if (activityPlaylist != null) {
                        AudioItem audioItem = activityPlaylist.getItem(viewId);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, groupId == 11);
                            }
                            else {
                                // Without a bound cache service the request goes to it as a
                                // start-service intent, so the download still starts.
                                Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", groupId == 11);
                                startService(intent);
                            }

                            if (groupId == 11) {
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                    break;

                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    Playlist activityPlaylist = playlist;
                    if (activityPlaylist != null) {
                        AudioItem audioItem = activityPlaylist.getItem(viewId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            found = super.onContextItemSelected(item);
        }

        return found;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean requestInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276345_activity_title);

        // The controls stub is inflated in code so the music_controls layout is chosen here; if
        // nothing is inflated the stub is hidden.
        ViewStub controlView = (ViewStub)findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id.
            controlView.setInflatedId(View.NO_ID);
            View controlsLayout = controlView.inflate();
            if (controlsLayout == null) {
                controlView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The keys read here are the same ones written in onSaveInstanceState. When a restored
        // status text exists it is put back into the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                requestInfo = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No automatic start is requested on creation.
        pendingStart = false;

        {
            // The manager is only started when it is idle; if it is still loading or expanding for
            // a previous instance, its broadcast will deliver the playlist instead.
            if (!Audio276345_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio276345_track_types, R.array.Audio276345_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;

                    // A saved playlist older than one day (86400 s × 1000 = 86,400,000 ms) is not
                    // accepted.
                    long maxAge = 86400 * 1000;
                    // While a track-info dialog is open or pending, the age limit drops to zero
                    // instead.
                    if (showingTrackInfo || requestInfo) {
                        maxAge = 0;
                    }
                    loadPlaylist(maxAge);
                }
                else {
                    // A playlist that is not expandable is built synchronously from the four
                    // resource arrays and shown at once, with no manager round trip.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.id = "Audio276345/playlist_760568_710560_276345";
                    expander = expander.fromResources(this,
                            R.array.Audio276345_track_files,
                            R.array.Audio276345_track_titles,
                            R.array.Audio276345_track_descriptions,
                            R.array.Audio276345_track_types);
                    expander.source = Playlist.PlaylistSource.AUTOMATIC;
                    expander.shuffleMode = getShuffleMode();
                    expander.repeatMode = getRepeatMode();
                    expander.ownerClassName = this.getClass().getName();
                    Playlist newPlaylist = expander.build();
                    playlist = newPlaylist;
                    refreshList();
                }
            } else {
                // The expandable flag is computed again only on a fresh start; after recreation it
                // came from the bundle above.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio276345_track_types, R.array.Audio276345_track_files);
                    needRefreshAction = playlistExpandable;
                }
                // If an expansion is still running, the refresh progress is shown until the
                // EXPANDED broadcast arrives.
                if (Audio276345_PlaylistManager.isExpanding(this)) {
                    showRefreshAction();
                }
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in lastRotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 picks the toolbar theme's text color until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case 2: {
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll position.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Either way of closing the dialog clears showingTrackInfo, so it
                                // is not reopened or saved as showing.
                                Audio276345.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio276345.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {
                ProgressDialog metadataDialog;

                metadataDialog = new ProgressDialog(this);
                dialog = metadataDialog;
                metadataDialog.setMessage(getString(R.string.getting_track_info));
                metadataDialog.setIndeterminate(true);
                metadataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and drops the item. Once
                        // infoTask is cleared, this listener does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshItem is what showRefreshAction and hideRefreshAction act on; it is null
            // whenever the menu has no refresh item.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int viewId = item.getItemId();
        switch (viewId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can scroll back to the
                // same row in refreshList.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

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

            case R.id.share: {
                String title = "";

                // With a loaded track, the text comes from the service's now-playing text, unless
                // that is empty or the no_track placeholder, plus the URI of remote items.
                // Otherwise it comes from the local cursor item.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the ArtHelper title when nothing describes the current track.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            ArtHelper.getTitle(this, promoIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
            }
                break;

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
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Menu ids not handled here fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            {
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated in onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section has a heading, a divider line and a text view. All three are
                    // shown or hidden together, so an empty field leaves no stray heading.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, because the
                            // ScrollView only has its content height after layout; scrolling
                            // earlier would be clamped.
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
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            {
                // The item is copied into a final local, so the callbacks below refer to this item
                // even if pendingItem changes.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose last fetch came back empty is not fetched again; it gets
                        // empty info at once, which showTrackInfo treats as no stream details.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(TrackInfo info) {
                                    // A null result means the fetch failed. The dialog is closed
                                    // through the handler, so it is removed on the main thread,
                                    // and the URI is remembered in lastBadHtml to skip the next
                                    // attempt.
                                    if (info == null) {
                                        infoTask = null;
                                        pendingItem = null;
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                        lastBadHtml = audioItem.uri;
                                    } else {
                                        showTrackInfo(audioItem, info);
                                    }
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                if (info == null) {
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                } else {
                                    showTrackInfo(audioItem, info);
                                }
                            }
                        };
                        // Bundled assets are read through a file descriptor, which has to be
                        // opened here on the calling thread before the task runs.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder joined to the file name.
                                // For example, folder "audio" and URI "a.mp3" give "audio/a.mp3";
                                // a null or empty folder gives just "a.mp3".
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName
                                        : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next main-thread pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode mode;
        int viewId;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleMode();
                viewId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    viewId = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(viewId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        viewId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        viewId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        viewId = R.id.repeat_mode_all;
                        break;

                    default:
                        viewId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(viewId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio276345_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400 * 1000);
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

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Moves the fetch result onto the main thread, where it replaces progress dialog 3 with
     * track-info dialog 2. Live streams with real info get the stream title under the item title
     * and a block of listener statistics. Every other case uses the plain title and no stream
     * block. The fetch bookkeeping is cleared before the post.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // A reference comparison. Only the shared empty instance counts as no info; a
                    // file's info holds tags instead.
                    if (info != null && info != TrackInfo.empty() && item.type.isLiveStream()) {
                        // The platform line separator joins the title lines and the statistics
                        // lines.
                        String newLine = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream status block. A non-zero online value picks the online
                        // text; then follow lines for current/unique listeners, peak, maximum and
                        // bitrate, each from its own format string.
                        trackInfoShoutcast = (info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A file's tags; without them onPrepareDialog hides these sections.
                    trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                    trackInfoAlbum = info != null && info.album != null ? info.album : "";
                    trackInfoYear = info != null && info.year != null ? info.year : "";

                    // The description always comes from the playlist item, not from the fetched
                    // info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // dialog only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 0 is used only to bind; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev710560.app760568.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Service state, position, track, text and error broadcasts all go to one receiver, which
        // ignores them unless this list is playing.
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Uses the service right away if it is still connected from an earlier start; otherwise
        // onServiceConnected repeats this.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio276345_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // bindPending is cleared together with the bond, so the next onStart binds again.
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Mirrors playback broadcasts in the controls. Every branch runs only while the service's
     * playlist is the same as this screen's, so playback of another list never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
                    // The state arrives as the name of an enum constant; valueOf needs it to match
                    // a PlaybackState constant exactly.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateName);

                    switch (playState) {
                        // Preparing shows the new title, resets the position to zero, shows the
                        // pause button and stops any pause blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the position and buttons, and blanks the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused swaps back to the play button and starts blinking the current
                        // time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list so that row status icons follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev710560.app760568.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        Audio276345.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                else if ("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text is replaced by the no_track string. While the
                    // player is stopped, other text is blanked unless the current status is
                    // already no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.mivorio.dev710560.app760568.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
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
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one,
     * keeps the stored modes and is synced with the service; a list that was not loaded triggers
     * an expansion; an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.ShuffleMode mode = null;
            Playlist.RepeatMode repeatMode = null;
            boolean reapplyPlaylist = false;

            String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before the local
                // playlist is replaced: only when the service has no list or plays the one this
                // screen had.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(Audio276345.this.playlist))) {
                    reapplyPlaylist = true;
                }

                repeatMode = Audio276345.this.getRepeatMode();
                mode = Audio276345.this.getShuffleMode();
                // The result travels through the manager's static slot, not the broadcast; a null
                // there leaves the screen unchanged.
                Playlist list = Audio276345_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Audio276345.this.playlist = list;
                    Audio276345.this.playlist.repeatMode = repeatMode;
                    Audio276345.this.playlist.shuffleMode = mode;
                    Audio276345.this.syncPlaylistWithService(Audio276345.this.playlist);
                    Audio276345.this.refreshList();
                    Audio276345.this.updateShuffleIndicator(Audio276345.this.getShuffleMode());
                    Audio276345.this.updateRepeatIndicator(Audio276345.this.getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    Audio276345.this.savePlaylist();

                    if (reapplyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // The seek bar and the pause blinking are refreshed, because the service's
                    // list may now be this new list.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(Audio276345.this.playlist))) {
                    reapplyPlaylist = true;
                }

                repeatMode = Audio276345.this.getRepeatMode();
                mode = Audio276345.this.getShuffleMode();
                Playlist list = Audio276345_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Audio276345.this.playlist = list;
                    Audio276345.this.playlist.repeatMode = repeatMode;
                    Audio276345.this.playlist.shuffleMode = mode;
                    Audio276345.this.syncPlaylistWithService(Audio276345.this.playlist);

                    Audio276345.this.refreshList();
                    Audio276345.this.updateShuffleIndicator(Audio276345.this.getShuffleMode());
                    Audio276345.this.updateRepeatIndicator(Audio276345.this.getRepeatMode());

                    if (reapplyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Expansion is finished, so the refresh progress stops even when no playlist was
                // delivered.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status arrives as a constant name and must match a PlaylistStatus
                    // constant. Only ERROR_EXPANDING has an effect: it stops the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Player type read in onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private SeekBar seekBar;
    /**
     * Controls looked up lazily. onStop clears seekBar and trackTitleView, and their setters find
     * them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Request to play the first track once both playlist and service are available; refreshList
     * and onServiceConnected act on it and clear it.
     */
    private boolean pendingStart;
    /**
     * One reused toast; see showToast.
     */
    private Toast toast = null;

    /**
     * Options-menu refresh item, or null before the menu exists or when refreshing is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was wanted before the menu existed, so onCreateOptionsMenu
     * can show it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's playlist. It may be the same object the service holds after reconciliation, so
     * changes to index or mode can be seen by both.
     */
    private Playlist playlist;

    /**
     * Tint colors for the controls; applyToolbarColors replaces both from the theme or the swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * First step of the set-as-sound flow on devices where system settings need explicit access.
     * It records the request and shows an explanation; OK opens the system screen for this app's
     * write-settings access with request code 50, and any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg1) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg1;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev710560.app760568"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Records the text in statusText, so it survives recreation, before showing it. If the view is
     * not found, the text is still kept.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm. It requires mounted
     * external storage and a valid row; live streams are refused, and ringtones are refused on
     * devices without telephony. Each refusal shows a toast naming the sound type.
     */
    private void startSetRingtone(int viewId, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            Playlist activityPlaylist = playlist;

            if (activityPlaylist != null) {
                if (activityPlaylist.isValidIndex(viewId)) {
                    item = activityPlaylist.getItem(viewId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the type go in the intent, so the
                        // service can locate the file without access to the playlist.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER", activityPlaylist.folder);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track where possible
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list does not match this screen's, it is left alone unless it
                // is the same playlist. In that case the new list takes over the service's current
                // position before replacing it.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the track
                    // actually loaded. Otherwise the loaded item is searched in the new list,
                    // first as an item and then by URI; no current item leaves the index at -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that is not found or out of range leaves the new list's cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the same state as the list
                // it replaces.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * True only when a cache service is bound, the URI is non-empty and the file at the service's
     * path for it exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. The playlist, service or
     * OFF fallback applies only when no preferences object comes back. A stored name that matches
     * no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * same fallback order when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the current-time label, looking the view up once and reusing it.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
     * persists the mode and optionally shows a toast. Switching to SHUFFLE reshuffles the local
     * list; the service list is reshuffled only if its order differs from the local one, so a
     * shared or identical list is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        final Playlist activityPlaylist = playlist;

        if (activityPlaylist != null) {
            activityPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                activityPlaylist.shuffle();
            }
        }
        final Playlist newPlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((activityPlaylist != null) ? !newPlaylist.hasSameOrder(activityPlaylist) : true) {
                    newPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String modeName = mode.name();
                prefsEditor.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so getShuffleMode right after sees the new value.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, on the local list and on the indicator, then persists
     * it under REPEAT_MODE so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String modeName = mode.name();
                prefsEditor.putString("REPEAT_MODE", modeName);
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so quick successive mode changes replace its text instead of stacking new
     * toasts; empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Shows the current playlist. It creates the adapter on first use or swaps the list into the
     * existing one, scrolls to the saved row, and plays the first track if a start was requested
     * while the player is stopped, or paused on another list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio276345));
            }
            else {
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex was written by saveListPosition; 0 is used when nothing was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int top = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(top);
                }
            }
            // The start request is cleared whether or not playback began, so it fires at most
            // once.
            if (pendingStart && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingStart = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (the layout manager
     * returns -1), together with the playlist's state name and current index. refreshList reads
     * listIndex to restore the scroll.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen. Most control actions and every
     * playback broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Counts as a phone when no TelephonyManager is available or its phone type is anything other
     * than NONE.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the manager to save the playlist to this screen's file. The intent carries only the
     * file name; the playlist itself is handed over through setCurrentPlaylist just before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.action.SAVE", null, this,
                Audio276345_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276345_playlist.json");
        Audio276345_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Re-finds the seek bar and syncs it with the service. It is enabled only while this list is
     * playing. With a loaded track its range becomes the duration and the position and labels are
     * filled in, with 0:00 when either is -1, and polling restarts if the service is playing. A
     * fresh listener is attached every time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // Duration becomes the seek range, so progress values are in the same unit as
                    // getCurrentPosition.
                    int maxSeek = audioService.getDuration();
                    seekBar.setMax(maxSeek);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Position -1 means the service has none, so the bar and label are reset to
                    // the start.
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
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Polling starts only while playing; progressUpdater keeps itself going from
                    // there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; updates made
                        // in code through setProgress are ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // The buttons are set from the service state here, because no state broadcast may
                // come for a track that is already playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause instead of play only when the service is playing this screen's list; in every
     * other case play is visible and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The refresh item's expanded action view serves as the progress display. If the menu does not
     * exist yet the request is remembered, and onCreateOptionsMenu calls this again.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and clears any remembered request, so a menu created later does
     * not show it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Display name for a RingtoneManager type, used in the refusal toasts; any other type throws.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the plain shuffle icon in the inactive tint, while SHUFFLE
     * keeps the current icon and switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the single-repeat icon; ALL_TRACKS and OFF use the plain repeat icon.
     * Both active modes take the active tint and OFF takes the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Works out the control tints. -1 means the toolbar theme's text color; otherwise the given
     * color is used. The inactive tint is the theme's secondary color derived from it, and equals
     * the active one when there is no toolbar theme. Playback buttons and texts get the active
     * tint, and the shuffle and repeat indicators start in the inactive tint.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * One listener serves both buttons and switches on the button id, so the two permission
     * dialogs decide what OK and Cancel do; dismissing the dialog goes to the separate cancel
     * listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener retryClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, retryClickListener)
                .setNegativeButton(android.R.string.cancel, retryClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null URI that differs from the last stream whose metadata fetch failed.
     */
    private boolean isNewBadHtml(String text) {
        return text != null && !text.equals(lastBadHtml);
    }
}
