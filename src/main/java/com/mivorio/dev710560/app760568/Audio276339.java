/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound playback service by sending it action intents while
 * mirroring its state from broadcasts. The playlist is either built directly from resource arrays
 * or, when those arrays need expanding, loaded, expanded and saved by a separate playlist manager
 * service that hands the result back through a static slot and a broadcast. onStart binds the
 * playback service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Track info is fetched by background tasks behind a progress dialog, and
 * setting a sound passes through write-settings and storage permission steps.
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

public class Audio276339 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Managed dialog ids for showDialog: 2 shows the filled-in track info and 3 is the spinner
     * shown while that info is fetched. onCreateDialog builds each dialog and onPrepareDialog
     * fills it or starts its work.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Static members

    private static boolean sFirstRun = true;

    /**
     * Shared by every instance of the activity; isParentReachable passes it this activity and the
     * string "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Cancelled and cleared in onStop so a running status scan does not keep going after the
     * screen stops. When it finishes, it redraws the list only if it changed some cache entry.
     */
    private CacheStatusTask cacheStatusTask;

    // Other members for use in methods

    private int toolbarColor;

    /**
     * Holds the last text passed to setTrackTitle. It is saved and restored across recreation, and
     * the stopped-state handlers compare it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;

    private CacheLoadTask cacheListener;
    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy. It is null until
     * the bind completes, so each use is guarded by a null check or by isPlaybackActive.
     */
    private AudioService audioService;
    /**
     * These receivers are created and registered in onStart, then unregistered and set to null in
     * onStop. The null checks in onStart keep a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;
    /**
     * Cache service, set by cacheConnection. While it is null, the download and delete menu
     * actions fall back to starting AudioCacheService with an intent, and cancel-download does
     * nothing.
     */
    private AudioCacheService cacheService;

    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog
     * writes the fields into it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown by the track-info dialog, filled by showTrackInfo. They are written to the
     * saved state bundle and read back so the managed dialog shows the same text after the
     * activity is recreated. trackInfoScrollY restores the scroll position of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. onPrepareDialog for the spinner starts the fetch for it,
     * and showTrackInfo and the cancel paths clear it. It is saved as a parcelable so onCreate can
     * tell that a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch. It is cancelled when the spinner is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose fetch returned no info. isNewHtml compares against it, so
     * the same stream is not fetched again and gets empty info at once instead. The field is
     * volatile so a write from the fetch callback is visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand. It decides whether the refresh action is offered, whether onRestart reloads the
     * playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear the flag;
     * onCreate sets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set while the activity is being kept across a configuration change, and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded to show progress. It is null before the menu
     * is built, or when the item was removed because no refresh action is wanted.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady records a progress request made before the menu existed, and
     * onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item stays in
     * the menu. Both survive recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be open. The OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It can be replaced by the service's instance when both describe
     * the same playlist, or by the playlist manager's result after a load or an expansion.
     */
    private Playlist playlist;

    // ID passed when building the fallback share text
    int shareFallbackId = -1;

    // Fields for use in managing permission requests
    private int pendingPermissionType = -1;

    /**
     * Together with pendingPermissionType this is the pending sound request. The type is 1 for
     * ringtone, 2 for notification or 3 for alarm, matching the context menu group ids and the
     * permission request codes; this field holds the track position. -1 in either means nothing is
     * pending. Together they carry the request across the write-settings screen and the permission
     * dialog.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // General toasts - there should only be one at a time
    private Toast toast = null;

    /**
     * Main and accent tints for the controls and for the shuffle and repeat indicators. These
     * defaults hold until applyToolbarColors replaces them, and onCreate calls it.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * bindRequested stops onStart from binding again while a connection is still pending, and
     * serviceBound becomes true on connect. onStop unbinds only when bound, then resets both
     * flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Private flags that gate the context menu entries and their handlers. Nothing in this class
     * changes them, so the ringtone, notification and alarm entries stay hidden, and share stays
     * offered in both menus.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Views are looked up lazily by their setters and then cached. onStop sets seekBar and
     * titleView to null so the next lookup finds them again, and updateSeekBar always looks up the
     * seek bar afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each tick of blinkTask to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * Handler bound to the looper of the thread that creates the activity. It posts dialog removal
     * and display from the dialog and fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation seen in onCreate; stays -1 if no default display is returned.
     */
    private int lastRotation = -1;

    public Audio276339() {
    }


    // On music activity create
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set activity title in toolbar
        setToolbarTitle(R.string.Audio276339_activity_title);

        // Set up play / pause buttons and other bits in music controls, if present
        ViewStub containerStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are optional. When the layout has the stub, it is inflated in place;
        // NO_ID leaves the inflated root with the id from its own layout. An inflate that returns
        // null hides the stub.
        if (containerStub != null) {
            containerStub.setLayoutResource(R.layout.music_controls);
            containerStub.setInflatedId(View.NO_ID);
            View inflated = containerStub.inflate();
            if (inflated == null) {
                containerStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not already cached, the same pattern
        // updatePlayPauseButtons uses. Every control is optional, and each one found routes its
        // clicks to onClick.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up list for track titles
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes never resize the RecyclerView itself, so it can skip relaying out its
        // parent when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a metadata fetch was pending before recreation, and it forces a zero
        // max age on the playlist load below.
        boolean initiateMetadataSearch = false;

        if (savedInstanceState != null) {

            // Restores what onSaveInstanceState wrote, under the same keys. A missing key yields
            // null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                initiateMetadataSearch = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status text back into the title at once instead of waiting for the
            // next broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // If the playlist manager is not already loading, either ask it to load the saved,
        // expanded playlist or, for a plain playlist, build one here from the four resource arrays
        // and show it.
        if (!Audio276339_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276339_track_types, R.array.Audio276339_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age;
                // The age goes to the manager as MAX_AGE_MILLISECS. It is 0 while track info is
                // shown or pending; otherwise it is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || initiateMetadataSearch) {
                    age = 0;
                } else {
                    age = 24 * 60 * 60 * 1000;
                }
                refreshPlaylist(age);
            } else {
                // Uses the same id, source, owner class and preference-based modes as
                // expandPlaylist. Shuffle and repeat come from the saved preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio276339/playlist_760568_710560_276339";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio276339_track_files, R.array.Audio276339_track_titles, R.array.Audio276339_track_descriptions, R.array.Audio276339_track_types);
                // Set playlist source to automatic
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is already loading, for example after a rotation. A fresh launch
            // recomputes whether expansion is needed, while a restored instance keeps its saved
            // flags. A running expansion shows progress on the refresh item.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio276339_track_types, R.array.Audio276339_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio276339_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume changes refer to music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad if supported
        AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the default display's current rotation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 means no extracted colour, so the toolbar theme's text colour tints the controls.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            // Builds the info dialog around a freshly inflated view kept in trackInfoView.
            // Pressing OK or cancelling clears showingTrackInfo, so onPrepareDialog and the saved
            // state no longer treat the dialog as open.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner. Cancelling it stops the running fetch, forgets the
                // pending track and removes the dialog, so the next showDialog builds a fresh one
                // and onPrepareDialog starts a new fetch.
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs each time a managed dialog is shown, so the info dialog is refilled and the spinner
     * starts a fetch on every showDialog call.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are refreshed only while the info is meant to be showing. The title is
                // always shown, falling back to track_has_no_title when it is null or empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each optional section has a heading, a divider line and a text view. All
                        // three are shown only when the value is non-empty; otherwise all three
                        // collapse with GONE. The same pattern repeats for album, year, stream
                        // status and description.
                        View headingText = trackInfoView.findViewById(R.id.artist_heading);
                        View lineText = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingText != null) headingText.setVisibility(View.VISIBLE);
                            if (lineText != null) lineText.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) headingText.setVisibility(View.GONE);
                            if (lineText != null) lineText.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        headingText = trackInfoView.findViewById(R.id.album_heading);
                        lineText = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingText != null) headingText.setVisibility(View.VISIBLE);
                            if (lineText != null) lineText.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) headingText.setVisibility(View.GONE);
                            if (lineText != null) lineText.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        headingText = trackInfoView.findViewById(R.id.year_heading);
                        lineText = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingText != null) headingText.setVisibility(View.VISIBLE);
                            if (lineText != null) lineText.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) headingText.setVisibility(View.GONE);
                            if (lineText != null) lineText.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineText = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingText != null) headingText.setVisibility(View.VISIBLE);
                            if (lineText != null) lineText.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) headingText.setVisibility(View.GONE);
                            if (lineText != null) lineText.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        headingText = trackInfoView.findViewById(R.id.description_heading);
                        lineText = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingText != null) headingText.setVisibility(View.VISIBLE);
                            if (lineText != null) lineText.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved offset is applied in a posted runnable so it runs
                                // after the description's new text has gone through layout.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            if (headingText != null) headingText.setVisibility(View.GONE);
                            if (lineText != null) lineText.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Copies pendingTrack into a final local so the callbacks still see this track
                // after the field is cleared.
                final AudioItem track = pendingTrack;
                if (track != null) {

                    // Live streams are fetched only when this URI is not the one that last came
                    // back empty. A null result is recorded in lastBadHtml and still shown, and a
                    // repeat of that URI goes straight to empty info.
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    if (trackInfo == null) {
                                        lastBadHtml = track.uri;
                                    }
                                    showTrackInfo(track, trackInfo);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, TrackInfo.empty());
                        }
                    } else {
                        // For tracks that are not live streams, assets are read through a file
                        // descriptor and anything else goes to FileMetadataTask by URI. Both
                        // report through the same callback.
                        pendingTrack = track;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(track, trackInfo);
                            }
                        };
                        if (track.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                // The asset path is the playlist folder plus the track URI. Folder
                                // tracks and URI a.mp3 give tracks/a.mp3, while a null or empty
                                // folder leaves a.mp3.
                                String fileName = track.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    showTrackInfo(track, TrackInfo.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // No track is pending, for example when the spinner is restored after its
                    // fetch was already dropped. The dialog is then removed on a posted runnable
                    // rather than from inside its own prepare call.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                }
                        );
                    }
                }
                break;
            }
        }
    }

    // On options menu prepared
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem;

        // Checks the submenu entry that matches the saved shuffle mode: SEQUENTIAL checks off and
        // any other mode checks on.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // In the repeat submenu, the saved mode picks the off, single or all entry, with
                // off as the default.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is visible, it is pinned to the toolbar with its share icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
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

        // The refresh item is kept only when a refresh action is needed. If showRefreshItem was
        // called before the menu existed, its progress view is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // On options menu selected
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // Handled items set result to true. The shuffle cases leave it false, so
        // super.onOptionsItemSelected also receives them.
        switch (item.getItemId()) {

            // This item always answers with a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items are applied only when a playlist exists; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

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

            case R.id.refresh:
                // Saves the list position first, then asks the manager to rebuild the playlist,
                // which also shows progress on this item.
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                // Stop is sent to the service as an intent. Without a bound service the item is
                // still consumed, but nothing happens.
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                    );
                }
                result = true;
                break;

            case R.id.share:
                // With a loaded track in the service, the share text is listening_to with the
                // now-playing text, unless that text is empty or equals no_track, followed by the
                // URI for a remote item. Otherwise a current playlist item is described. Now
                // playing Song on remote URI U gives listening_to(Song), a space, then U. Empty
                // text falls back to the ArtHelper title for shareFallbackId.
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ArtHelper.getTitle(this, shareFallbackId));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // On activity pause
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state each time the screen leaves the foreground,
        // so refreshList can scroll back to the same row.
        savePlaybackState();

        configChanging = false;
    }

    // On activity resume
    protected void onResume() {
        super.onResume();
    }

    // On activity restart
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded here. An EXPANDED status from the manager
        // triggers a fresh expansion and a SAVED status triggers a load with a one-day max age;
        // any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus expanderStatus = Audio276339_PlaylistManager.readStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED) {
                refreshPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    // On activity start
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If audio service is not bound, bind to it
        if (!serviceBound && !bindRequested) {

            // Marked before binding, so a second onStart before onServiceConnected does not bind
            // twice. BIND_AUTO_CREATE creates the service if it is not running.
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev710560.app760568.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Playback service broadcasts for state, now-playing text, position, track and error. The
        // filter is registered only if its receiver is not already registered.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager outcomes (loaded, not loaded, saved, expanded and error) are handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar up to date if the service is already bound; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }

    // On activity stop
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving one, so the next load
        // finds it.
        if (playlistExpandable && !Audio276339_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop cache status checker if running
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from playback service
        if (serviceBound) {
            // Unbinds only if bound, then resets both flags so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Stops blinking and leaves the time visible, so stopping while paused does not leave it
        // hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropping these views makes setTrackTitle look up the title view again. It also ends
        // progressUpdater, which reschedules itself only while seekBar is non-null.
        titleView = null;
        seekBar = null;

        // Collapses any progress shown on the refresh item.
        hideRefreshItem();
    }

    // On activity destroy
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running metadata fetch so it does not report back to this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;
    }

    // On save instance state
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrack is saved only when set, and onCreate treats its presence as a pending
        // fetch.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise nothing
        // is written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is kept across a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {
                // Play hands this activity's playlist to the service, resets its error count and
                // sends the play action with the current index, or 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
                        );
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                        );
                    }
                    break;

                case R.id.prev:
                    // When the service holds this playlist, previous and next are sent to the
                    // service. Otherwise only the local cursor moves, and the list is redrawn to
                    // show the new current row.
                    if (isPlaybackActive()) {
                        startService(
                                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())
                        );
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlaybackActive()) {
                        startService(
                                new Intent(audioService.getNextAction(), null, this, audioService.getClass())
                        );
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a confirming toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    switch (getRepeatMode()) {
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
                    break;
            }
        }
    }

    // On create context menu
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Each entry's group id encodes its action and its item id carries the list position;
        // onContextItemSelected decodes both. Group 6 is track info, groups 1 to 3 are the sound
        // types and group 4 is share. An invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Add entries, but don't add entries for features not supported by this app
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only on a device with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // On context menu selected
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean result = true;

        // The item id is the list position. -1 marks an item without a position, which goes to the
        // base class.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Groups 14 and 15 both play the track at that position.
            case 14:
            case 15:
                playTrack(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when the service holds this playlist and the
            // chosen row is its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;

            // Sound entries first need write-settings access. When it is already granted they go
            // to the storage permission step; otherwise they go to the settings screen, and the
            // chain resumes in onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Share describes the selected track, falling back to the title for shareFallbackId.
            // It shows a toast instead when the playlist or the item is missing.
            case 4:
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ArtHelper.getTitle(this, shareFallbackId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Download with autoplay (11) and without (12) apply only to downloadable items that
            // are not live streams. They call the cache service directly when it is bound;
            // otherwise they start AudioCacheService with a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true);
                        } else {
                            Intent intentDN = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentDN.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", item.uri);
                            intentDN.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", true);
                            startService(intentDN);
                        }
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, false);
                        } else {
                            Intent intentD = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentD.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", item.uri);
                            intentD.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);
                            startService(intentD);
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or with a DELETE intent when the
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intentDF = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intentDF.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", item.uri);
                            startService(intentDF);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it, nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Restart from the beginning. For the service's current track it seeks to 0 and resets
            // the saved progress; for any other track it only resets the saved progress. The list
            // is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Track info records the track and shows the spinner, and onPrepareDialog then starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrack = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Class names come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        String[] classNamesArray;

        // Get class names from resource as array
        classNamesArray = getResources().getStringArray(R.array.activity_000_classes);

        return classNamesArray;
    }

    /**
     * Analytics title is the same string as the toolbar title.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276339_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        String typeString = "Audio";
        return typeString;
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = (Settings.System.canWrite(this));
        }
        return result;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50. Cancel, any other button or a dismissal clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app760568"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Request 50 returns from the write-settings screen, and access is checked again
            // directly instead of reading resultCode. If access is granted and a request is
            // pending, the chain continues with the storage permission; otherwise the pending
            // request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when the bound service holds a playlist that isSamePlaylist matches with this one.
     * Previous, next, the seek bar and the service receiver all use it to decide whether the
     * service's state belongs to this screen.
     */
    private boolean isPlaybackActive() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge. The answer arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
     * expandPlaylist.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.action.LOAD", null, this, Audio276339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276339_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes a playlist built with this screen's id, source, modes and owner through the
     * manager's static slot before starting the service. It then passes the four resource array
     * ids and asks for the expanded result to be saved. Progress shows on the refresh item until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {

        // Call playlist expander in Playlist Manager
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276339_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276339/playlist_760568_710560_276339";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio276339_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276339_track_files);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276339_track_titles);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276339_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276339_track_types);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276339_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Expanding the item's action view shows the progress.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Item not created yet, so set flag to indicate we want to display progress as soon as it appears
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if present, and always drops any deferred progress request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    protected void onUserLeaveHint() {
    }

    // Other methods
    protected boolean isDetailActivity() {
        boolean isDetail = false;
        return isDetail;
    }

    /**
     * Uses the audio_main layout.
     */
    protected void setContentView() {
        int resourceIdentifier = 0;
        resourceIdentifier = R.layout.audio_main;
        setContentView(resourceIdentifier);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        boolean result = true;
        return result;
    }

    protected boolean getHandleCustomWindowColor() {
        boolean result = false;
        return result;
    }

    /**
     * Receives the colours picked for the toolbar, where -1 means none. A body colour becomes the
     * music controls' background, and the title colour, or the theme fallback for -1, tints the
     * controls.
     */
    protected void onToolbarSwatchReady(int bodyTextColour, int titleTextColour) {

        if (bodyTextColour != -1) {
            toolbarColor = bodyTextColour;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColour);
    }

    /**
     * Takes the main tint from the argument or, for -1, from the toolbar theme's text colour. The
     * accent is that theme's secondary text colour for the tint. Play, pause, previous, next, the
     * title and both time views use the main tint. Shuffle and repeat start with the accent, which
     * their update methods switch to the main tint when active.
     */
    private void applyToolbarColors(int textColour) {

        // -1 means no colour was extracted, so fall back to the toolbar theme
        if (textColour == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            iconColor = textColour;
        }
        accentColor = iconColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrId), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Last step before setting a sound. Without WRITE_EXTERNAL_STORAGE it either explains and then
     * requests, or requests straight away. The request code is the sound type, 1 to 3, so
     * onRequestPermissionsResult can tell the types apart. If the permission is already held, it
     * applies the sound at once and clears the pending request.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {

        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio276339.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);

            } else {

                // No explanation needed, just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Permission has already been granted
            switch (pendingPermissionType) {
                case 1:
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm. The sound is set only
        // when the first result is granted. The pending request is cleared in every case,
        // including codes passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only a phone type of NONE counts as no telephony; a missing TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    // Updates if necessary, and then shows, the play/pause buttons in music controls
    private void updatePlayPauseButtons(boolean clearParkedTrack) {

        // Pause shows only when the argument is true and the service holds this playlist;
        // otherwise play shows. Callers pass true for Preparing and Playing, false for Paused and
        // Stopped, and the service's isPlaying from updateSeekBar.
        boolean showPause = false;

        if (clearParkedTrack && isPlaybackActive()) {
            showPause = true;
        }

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
     * OK and Cancel share one listener, which tells them apart by its which argument.
     * cancelListener handles a dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);

        adb.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reads the mode from the preferences file that setShuffleMode writes, with SEQUENTIAL when
     * unset. A stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException. The playlist, service and SEQUENTIAL fallbacks run only if
     * getSharedPreferences returned null.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode result = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            result = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If failed to get from preferences, try to get from service / playlist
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
     * Works like getShuffleMode for the repeat mode, defaulting to OFF; setRepeatMode writes the
     * same key.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode result = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            result = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If failed to get from preferences, try to get from playlist / service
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
     * Tapping a row plays that track; negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called from fetch callbacks and after an asset failure. It clears the fetch state at once,
     * then on the handler's thread removes the spinner, fills the dialog fields and shows the info
     * dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {

        // Clear pending info fields
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // A missing or empty result, or a track that is not a live stream,
                            // shows the item title alone. A stream with a non-empty stream title
                            // gets that title appended after two line separators.
                            if (trackInfo == null || trackInfo == TrackInfo.empty() || !item.type.isLiveStream()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                String lineSeparator = System.getProperty("line.separator");
                                if (trackInfo.getStreamTitle().length() > 0) {
                                    trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // An online value other than 0 counts as online. The stream block
                                // then lists current and unique listeners, peak, maximum and
                                // bitrate, one per line.
                                trackInfoShoutcast = trackInfo.online != 0 ?
                                        getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline);
                                trackInfoShoutcast += lineSeparator;
                                trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners);
                                trackInfoShoutcast += lineSeparator;
                                trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                                trackInfoShoutcast += lineSeparator;
                                trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                                trackInfoShoutcast += lineSeparator;
                                trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            }
                            // A file's tags; a stream's info has none.
                            trackInfoArtist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
                            trackInfoDescription = item.description;

                            // A new result always starts scrolled to the top.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            showDialog(DIALOG_TRACK_INFO);

                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * True for a non-null URI other than the last one whose stream fetch came back empty; a null
     * URI is never new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Applies the mode to this playlist and to the service's. The service playlist is not shuffled
     * again when hasSameOrder reports it matches this one, for example when it is the same
     * instance shuffled just above. The choice is committed to preferences synchronously and
     * confirmed with a toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pendingPlaylist = null;
        if (audioService != null) {
            pendingPlaylist = audioService.getPlaylist();
        }
        if (pendingPlaylist != null) {
            pendingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!pendingPlaylist.hasSameOrder(playlist)) {
                        pendingPlaylist.shuffle();
                    }
                } else {
                    pendingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Preserve shuffle choice in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the icon with the main colour. Any other mode restores the shuffle drawable
     * and the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to this playlist, updates the indicator and commits the
     * mode to the preferences file that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Preserve repeat choice in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS uses the repeat drawable, both in the
     * main tint. OFF and any other mode use the repeat drawable in the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses a single Toast, so quick taps replace its text instead of queueing several toasts.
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
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences. With a playlist it also stores the playback state name and the current
     * index. refreshList reads listIndex back.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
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
     * Creates the adapter on first use, passing this activity as its click listener and context
     * menu creator, or swaps the playlist into the existing adapter. It then scrolls to the saved
     * row.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276339));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on another playlist. A service paused on this playlist is left alone. The flag is
            // cleared either way.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Display name for the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String result;

        switch (ringtoneType) {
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
                throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
        }

        return result;
    }

    /**
     * Requires mounted external storage, a playlist and a valid position. A live stream is
     * refused, and so is a ringtone without telephony. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type. Each refusal is a long toast.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {

        String message;

        String storageState = Environment.getExternalStorageState();
        if ("mounted".equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves this playlist's cursor, then reads the item back through the adapter. With a bound
     * service it hands over the playlist, resets errors and autoplay, and sends the play intent
     * for that index.
     */
    private void playTrack(int track) {

        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(track) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", track);
                startService(intent);

                // Clearing the view makes updateSeekBar set the title from the service's
                // now-playing text.
                titleView = null;

                // If the service is not bound yet, binds with the same intent, and
                // onServiceConnected then updates the seek bar.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it survives recreation.
     */
    private void setTrackTitle(String trackTitle) {

        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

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
     * Returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The manager takes the playlist from its static slot, so the playlist is published before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.action.SAVE", null, this, Audio276339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276339_playlist.json");
        Audio276339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Checks whether the cached copy of the given track exists on storage
    private boolean cachedFileExists(String uri) {
        // False without a cache service, or for a null or empty URI; otherwise checks the file at
        // the path the cache service gives for the URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the given playlist to the playback service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new one is handed over directly. If the service playlist
        // matches this activity's playlist field, only the playback state is copied before the
        // handover. If the service playlist is not the same playlist as the new one, nothing is
        // handed over. Otherwise the current index carries over: the service's index when it still
        // points at its current item, else the new playlist's position of that item, searched by
        // item, then by URI. For example, a stale index 3 with the item at 5 gives 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Builds the share text: the title, then album, artist and year in parentheses with empty
     * parts skipped, then the URI for remote items. An untitled item uses its URI alone. Title T
     * with no album, artist A and year Y gives T (A, Y). The result is always wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackName = "";
        if (trackItem != null) {
            trackName = trackItem.title;
            if (trackName == null || trackName.length() <= 0) {
                trackName = "";
                if (trackItem.uri != null && trackItem.uri.length() > 0) {
                    trackName = trackItem.uri;
                }
            } else {
                boolean hasAlbum = trackItem.album != null && trackItem.album.length() > 0;
                boolean hasArtist = trackItem.artist != null && trackItem.artist.length() > 0;
                boolean hasYear = trackItem.year != null && trackItem.year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += trackItem.album;
                        if (hasArtist) {
                            trackName += ", " + trackItem.artist;
                        }
                        if (hasYear) {
                            trackName += ", " + trackItem.year;
                        }
                    } else if (hasArtist) {
                        trackName += trackItem.artist;
                        if (hasYear) {
                            trackName += ", " + trackItem.year;
                        }
                    } else if (hasYear) {
                        trackName += trackItem.year;
                    }
                    trackName += ")";
                }

                if (trackItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    private void updateSeekBar() {

        // Looked up again each time because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service holds this playlist; otherwise it is
            // disabled.
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                // Only update slider once media has been prepared
                if (audioService.isTrackLoaded()) {
                    // The range is the service's duration, in the same unit as the positions set
                    // below. A position or duration of -1 shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-per-second progressUpdater only while playing, and it
                    // reschedules itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only while it holds this playlist, but the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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

    // Music service

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder carries a reference to the service object, so later calls go straight to
            // it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            updateSeekBar();
            // A service that is already paused makes the time blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without autoplay. If the service already
                // holds the same playlist, this activity adopts the service's instance, so the
                // list shows the service's cursor and both share one object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Indicators are redrawn from the saved modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another playlist does not change these controls.
            if (isPlaybackActive()) {
                if ("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. While the service is stopped, new text blanks the
                    // title if the title currently shows a track name.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");

                    // Preparing resets the time and shows pause, Playing refreshes the seek bar,
                    // Paused shows play and blinks, and Stopped resets to 0:00 and blanks a shown
                    // track title.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // The list is redrawn after every state change so the rows reflect the current
                    // track's state.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and the label together.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev710560.app760568.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }

                } else if ("com.mivorio.dev710560.app760568.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title.
                    String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
                    if (trackTitle != null) {
                        setTrackTitle(trackTitle);
                    }
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Switches the cache service to this screen's cache file, Audio276339_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            cacheService.switchCache("Audio276339" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks cache entries against storage and playback in the background and reports whether any
     * entry changed; onPostExecute redraws the list only in that case.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Activity whose playlist and services are scanned. It must be set before execute, because
         * doInBackground dereferences it without a check.
         */
        Audio276339 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {

            boolean changed = false;

            // Returns false at once when there is no playlist or no cache service.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }

            // Whether caching is enabled decides if a downloaded entry's file still counts, and
            // auto-download decides whether queued entries are started.
            boolean storageAvailable = SettingsHelper.isCachingEnabled();
            boolean autoDownload = SettingsHelper.isAutoDownloadEnabled();

            // Check status of all playlist tracks in the background
            int numTracks = activity.playlist.size();
            AudioItem item;

            if (activity.audioService != null) {
                boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // With another playlist in the service the current track is an empty item, so no
                // row is treated as current.
                AudioItem currentTrack = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        boolean uriIsCurrent = item.isSameTrack(currentTrack);

                        if (activity.cacheService.contains(uri)) {
                            CacheItem cache = activity.cacheService.getItem(uri);
                            // If track is marked downloaded but the file can't be used, clear the flag
                            if (cache.downloaded && !(storageAvailable && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }

                            CacheItem.CacheState status = cache.state;

                            // Start queued downloads when automatic downloading is on
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatch || !uriIsCurrent)) {
                                // Track no longer playing, so set it to stopped
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Now handle the playing or streaming track
                        if (playlistMatch && uriIsCurrent) {
                            // The current track takes STREAMING or PLAYING from the service, or
                            // PAUSED. A current track that is neither playing nor paused keeps the
                            // state the code above left it in.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only the downloaded flags are checked against storage.
                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                && !(storageAvailable && activity.cachedFileExists(uri))) {
                            activity.cacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never touches the list.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Whether the service should get the new playlist is decided before the field is
            // replaced. It needs a service, plus either no service playlist or one that matches
            // this activity's current playlist.
            if ("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updatePlaylist = true;
                if (audioService == null) {
                    updatePlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updatePlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist comes from the manager's static slot, and the saved shuffle
                // and repeat modes override its own.
                Playlist result = Audio276339_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so an expansion is requested instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as for a loaded playlist, but without saving, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean updatePlaylist = true;
                if (audioService == null) {
                    updatePlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updatePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Audio276339_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Progress ends whether or not the manager produced a playlist.
                hideRefreshItem();

            } else if ("com.mivorio.dev710560.app760568.Audio276339.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra(
                        "com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS"
                );

                if (status != null) {
                    // Only ERROR_EXPANDING changes the screen, by ending the refresh progress; an
                    // unknown status name makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    // Periodically updates the seek bar while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Reads the service position once a second while playing. The loop stops when playback
            // stops or when onStop clears seekBar. A position of -1 shows 0:00 in the label.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blinks the current time while paused
    private final BlinkTimer blinkTask = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the current-time view between visible and invisible. The
                    // blink starts when playback pauses, and every place that stops it also forces
                    // the view visible again.
                    if (currentTimeView != null) {

                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);

                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

}
