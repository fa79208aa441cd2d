/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through AudioService,
 * which it binds to in onStart and unbinds from in onStop. The playlist is either built at once
 * from resource arrays or loaded and expanded by Audio276340_PlaylistManager. That manager answers
 * with broadcasts, which PlaylistManagerReceiver turns into the playlist field and hands to the
 * service through switchToNewPlaylist. AudioServiceReceiver mirrors the service's state into the
 * play and pause buttons, seek bar, time labels and title, but only while the service plays this
 * same playlist. Long-pressing a row opens a context menu whose group id names the action and
 * whose item id is the track index; the actions cover track info, sharing, cache downloads and
 * setting a system sound. Shuffle and repeat modes are stored in shared preferences and read back
 * each time they are needed.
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

public class Audio276340 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Assigned in the constructor. Its onServiceConnected stores the service, reconciles the
     * service's playlist with the local one and redraws the controls. onStop passes it to
     * unbindService, and playTrack binds with it when no binding exists yet.
     */
    private ServiceConnection playbackConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    /**
     * Registered in onStart and unregistered and nulled in onStop, so a non-null value means the
     * receiver is currently registered; the same pattern holds for the other two receiver fields.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects; no other code shown here reads or sets it.
     */
    private CacheLoadTask cacheTaskHolder;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarting is set as soon
     * as a bind is requested. onStart checks both flags so that a bind still in flight is not
     * requested a second time. onStop resets both after unbinding, so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * playlistExpandable decides whether the playlist goes through the playlist manager at all.
     * Both are saved in onSaveInstanceState and restored in onCreate, so a rotation does not
     * recompute them while the manager is busy.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction when the refresh item does not exist yet because the menu has not
     * been created. onCreateOptionsMenu then starts the progress view, and hideRefreshAction
     * clears the flag so a finished expansion does not start it late.
     */
    private boolean startProgressWhenReady;
    private int toolbarColor;
    /**
     * Holds the text last passed to setTrackTitle, even when the title view could not be found. It
     * is saved with the instance state and compared with the no_track string to decide whether a
     * stopped state blanks the title.
     */
    private String statusText;
    /**
     * When true, the next service connection or refreshList call starts track 0 and then clears
     * it, so at most one automatic start happens. onCreate sets it to false, and no code shown
     * here sets it to true.
     */
    private boolean refreshAfterConnect;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and it survives recreation through the saved state so the dialog can be
     * reshown.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;

    /**
     * A single Toast reused by showToast, so a quick series of mode changes replaces the visible
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * pendingRequestCode holds the context menu group (1, 2 or 3) and pendingRingtoneType holds
     * the track index while a permission dialog or the settings screen is open. -1 in either means
     * nothing is pending, and onActivityResult continues only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private static boolean finishOnBack = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Passed to ArtHelper.getTitle when a share message has no other text.
     */
    int defaultColor = -1;
    /**
     * These three flags gate both the context menu entries and the handling of their selections.
     * With the values set here, the ringtone, notification and alarm entries are not added to the
     * menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled adds the Share entry to each row's context menu. shareOnActionBar makes
     * onCreateOptionsMenu pin the share action to the toolbar instead of removing it.
     */
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * Used both as context menu group ids and as permission request codes, so the result handler
     * can tell which kind of sound was asked for. WRITE_SETTINGS_REQUESTED is the request code for
     * the system settings screen.
     */
    protected static final int RINGTONE_ACCESS_REQUESTED = 1;
    protected static final int NOTIFICATION_ACCESS_REQUESTED = 2;
    protected static final int ALARM_ACCESS_REQUESTED = 3;
    private static final int WRITE_SETTINGS_REQUESTED = 50;

    /**
     * audioService is null until the playback binding connects and is set to null again in
     * onDestroy; most callers check it before use. audioCacheService is set when cacheConnection
     * connects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both colors are recomputed from the toolbar theme or swatch in applyThemeColors. activeColor
     * tints the transport buttons and lit indicators, and inactiveColor tints indicators that are
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The trackInfo strings are filled by fillTrackInfo, drawn by onPrepareDialog and saved and
     * restored with the instance state. This lets the dialog be rebuilt after recreation without
     * fetching the metadata again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the track whose info is being fetched, and onPrepareDialog reads it to
     * pick a fetcher. trackInfoTask is the running fetch, which the progress dialog's cancel and
     * onDestroy use to stop it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the location of the last live stream whose metadata fetch returned null, so
     * onPrepareDialog does not try that stream again. It is volatile because the language then
     * makes a write from one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Listens for the results that SetRingtoneService broadcasts; it is registered and
     * unregistered alongside the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the activity. showTrackInfo uses it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * blinkOn is the phase of the paused-time blink, and blinkHelper runs the toggle below. It is
     * started when the service reports Paused and stopped on Playing, Stopped, Preparing and in
     * onDestroy.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkHelper;

    /**
     * Cancelled and cleared in onStop so a background pass over the playlist does not outlive the
     * visible screen.
     */
    private CacheStateTask cacheStateTask;

    /**
     * The display rotation recorded in onCreate; -1 means it was not read.
     */
    private int lastRotation = -1;

//+++++++++++++++++++++++++++++++++++++++++++++++

    public Audio276340()
    {
        // The connections and the blink timer are built here rather than as field initializers
        // because their callbacks read and write the activity's fields.
        super();

        playbackConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                // The binder exposes the service object through serviceReference. From here on
                // audioService is non-null, and the rest of this callback relies on that.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceBound = true;
                // Runs before the playlist reconciliation below, so the seek bar reflects whatever
                // playlist the service had when it connected.
                updateSeekBar();

                // If the screen connects while the service is already paused, the time label
                // starts blinking at once rather than waiting for the next state broadcast.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }

                if ((playlist != null) && (audioService != null)) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // A service with no playlist or an empty one is given the local playlist.
                    // Autoplay is turned off so that handing the playlist over does not start
                    // playback by itself.
                    if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (listAdapter != null) {
                            listAdapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // The pending start request is used up here, so reconnecting later does not
                    // start track 0 again.
                    if (refreshAfterConnect) {
                        playTrack(0);
                        refreshAfterConnect = false;
                    }
                }

                // Indicators are redrawn after connecting because both mode getters can fall back
                // to the service's values.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                // The cache service is switched to the cache file that belongs to this screen.
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.switchCache("Audio276340_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                // Disconnection leaves audioCacheService set but clears the bound flag and the
                // cached task reference.
                cacheServiceBound = false;
                cacheTaskHolder = null;
            }
        };

        // Each run flips the time label. Since blinkOn starts false, the first tick hides the
        // label and sets blinkOn to true, the second shows it again, and so on; how often it ticks
        // is left to BlinkTimer.
        blinkHelper = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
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

        cacheStateTask = null;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private Runnable progressUpdater = new Runnable()
    {
        // Reposts itself every 1000 ms while the service reports playing and stops when playback
        // stops or the service or seek bar is gone. updateSeekBar starts the chain. A position of
        // -1 means the service has none, and the label then reads 0:00.
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Both analytics getters return fixed values: the activity title string resource and the
        // type "Audio".
        return getString(R.string.Audio276340_activity_title);
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private String describeItem(AudioItem item)
    {
        // Builds the share text for one item. For example, title "Song", artist "A", no album and
        // year "1999" gives "Song (A, 1999)", and a remote item then gets a space and its uri
        // appended. With no title, the uri alone is used. The result is always passed through the
        // listening_to format string, and a null item formats an empty string.
        String title = "";
        String artist;
        String album;
        String year;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;

        if (item != null) {
            title = item.title;

            if ((title != null) && (title.length() > 0)) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                haveArtist = (artist != null) && (artist.length() > 0);
                haveAlbum = (album != null) && (album.length() > 0);
                haveYear = (year != null) && (year.length() > 0);

                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty; the parts are joined by ", " in that fixed order.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                String file = item.uri;

                if ((file != null) && (file.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is pinned to the toolbar with its own icon when shareOnActionBar is set,
        // and removed otherwise.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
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

        // The refresh item is kept only for an expandable playlist. Its reference is stored so
        // showRefreshAction can expand it later, and a progress request made before the menu
        // existed is honoured here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the parent activity class names from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and only tints it with the active color. SEQUENTIAL
        // and any other mode reset the shuffle icon and tint it with the inactive color. Nothing
        // happens if the layout has no indicator view.
        ImageButton shuffleView;

        shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Changes the mode on the local playlist and on the service's playlist, redraws the
        // indicator, saves the mode name and finally shows the optional toast. The local playlist
        // is shuffled first.
        Playlist currentPlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            // The service's playlist is reshuffled only when hasSameOrder reports that it differs
            // from the local playlist, so a playlist whose order already agrees with the one just
            // shuffled is not shuffled a second time. With no local playlist it is shuffled
            // directly.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!currentPlaylist.hasSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode name is stored under PLAYLIST_MODE in the named preferences file that
        // getShuffleMode reads; commit writes it synchronously before the call returns.
        prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message makes the change silent; the options menu path passes null.
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS uses the plain repeat icon, both
        // tinted with the active color. OFF and any other mode use the plain icon tinted with the
        // inactive color.
        ImageView repeatView;

        repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The tint set on this line is replaced by the next call, which is the one
                    // that takes effect.
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Pushes the mode to the service first and the local playlist second, then redraws, stores
        // the name under REPEAT_MODE and shows the optional toast. The service may be null before
        // connection; the mode still reaches preferences.
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons report to the same listener, which tells them apart by the button constant.
        // Dismissing by back or touching outside calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void requestStorageAndRingtone(int requestCode, int targetIndex)
    {
        // The pending pair is stored first so onRequestPermissionsResult can use it after the
        // system dialog. When storage access is already granted, the sound is set at once and the
        // pair is cleared. For example, group 2 with track 5 calls setAsRingtoneOrSound(5,
        // TYPE_NOTIFICATION).
        pendingRequestCode = requestCode;
        pendingRingtoneType = targetIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, the explanation dialog comes first. OK
            // starts the system request with the pending request code, while Cancel or dismissal
            // clears the pending pair so a later result is ignored.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button)
                            {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio276340.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_ACCESS_REQUESTED:
                    setAsRingtoneOrSound(targetIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_ACCESS_REQUESTED:
                    setAsRingtoneOrSound(targetIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_ACCESS_REQUESTED:
                    setAsRingtoneOrSound(targetIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void requestWriteSettingsPermission(int requestCode, int targetIndex)
    {
        // Asks before sending the user to the system screen for modifying settings for this
        // package. The answer comes back in onActivityResult with code 50, which checks
        // canWriteSettings again and then goes on to the storage step.
        pendingRequestCode = requestCode;
        pendingRingtoneType = targetIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button)
                    {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app760568"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUESTED);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private boolean canWriteSettings()
    {
        // The settings check exists only from API 23 (M); on older versions writing system
        // settings needs no runtime check, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found, and the controls keep their background. A text
        // color of -1 makes applyThemeColors resolve colors from the toolbar theme instead.
        LinearLayout musicControlsView;

        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            musicControlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Shows pause only when the service is playing and the playlist it plays is this one; in
        // every other case play is shown. The button views are looked up once and cached.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private boolean isNewHtml(String html) {
        // True for a non-null location that differs from the last one whose fetch failed; null
        // gives false.
        return (html != null) && !html.equals(lastBadHtml);
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private boolean isCachedFile(String location) {
        // True only when the cache service is bound, the location is non-empty and a file exists
        // at the path the cache service maps that location to.
        return (audioCacheService != null) && (location != null) && (location.length() > 0) &&
                new File(audioCacheService.getFilePath(location)).exists();
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        // TrackInfo.empty() is compared by reference, so "no info" must be passed as that shared
        // instance. The stream title follows the item title after a blank line. A live stream shows
        // its stream metadata, a file its artist, album and year; both show the description. item
        // must not be null.
        if ((info != null) && (info != TrackInfo.empty()) && item.type.isLiveStream()) {
            String lineSeparator = System.getProperty("line.separator");

            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The stream statistics are five lines joined by the platform line separator: online
            // or offline, current and unique listeners, peak listeners, maximum listeners and
            // bitrate. Any non-zero online value counts as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year come from the fetched info for both kinds of item; missing info
        // leaves them empty, and onPrepareDialog then hides those sections.
        trackInfoArtist = (info != null) && (info.artist != null) ? info.artist : "";
        trackInfoAlbum = (info != null) && (info.album != null) ? info.album : "";
        trackInfoYear = (info != null) && (info.year != null) ? info.year : "";
        trackInfoDescription = item.description;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The task and pending item are cleared first, so a late cancel on the progress dialog
        // finds no task, and a later save does not record the fetch as still running.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on that handler's thread
            // whatever thread delivered the result. The flag is set before showDialog because
            // onPrepareDialog fills the dialog only when showingTrackInfo is true, and the scroll
            // position starts at the top for a new track.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_DIALOG_REQUESTED);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void setContentView() {
        // Sets the layout for this screen.
        setContentView(R.layout.audio_main);
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    static private String getEventName()
    {
        // Returns "audio_event": "Audio" lowercased with "_event" appended.
        String eventName = "";

        eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";

        return eventName;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private String getTypeName(int type) {
        // Maps a RingtoneManager type to its display label. Any other value throws
        // IllegalArgumentException, so callers pass only the three RingtoneManager constants.
        String typeName = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is not found yet, so the text is still saved
        // and restored with the instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void setCurrentTime(String time)
    {
        // Both time setters cache the label view on first lookup and do nothing when the layout
        // lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void playTrack(int position) {
        // Starts playback of one row: it sets the local current index, takes the item from the
        // adapter, gives the playlist to the service and sends a play action carrying TRACK_INDEX.
        // Nothing plays when the adapter is missing, the position has no item or the service is
        // not connected yet.
        PlaylistAdapter playlistAdapter;
        Intent startServiceIntent;
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                startServiceIntent = new Intent(audioService.getPlayAction(), null,
                        Audio276340.this, audioService.getClass());
                startServiceIntent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", position);
                startService(startServiceIntent);
                // The cached title view is dropped so the next updateSeekBar, which sets the title
                // only when that cache is empty, shows the service's now-playing text.
                trackTitleView = null;

                // If the binding was lost, binding again lets onServiceConnected refresh the
                // controls; otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceStarting = true;

                    bindService(startServiceIntent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while the service plays a different playlist, so another
         * screen's playback does not move these controls. The action decides which part of the
         * display is updated.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(action)) {
                    // The state name must be present and match a PlaybackState constant, since
                    // Enum.valueOf throws for a null or unknown name.
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }

                            break;

                        // On Stopped the bar and label go back to zero and blinking stops. The
                        // title is blanked unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;

                        // Preparing shows the service's now-playing text and the pause button even
                        // before audio starts, and resets the progress display.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // After any state change every row is redrawn, since rows show per-track
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;

                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev710560.app760568.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty title becomes no_track. A non-empty title is blanked instead when
                    // the service is stopped and the title is not already no_track, so a stopped
                    // player does not keep showing the last track name.
                    String title = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");

                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }

                    setTrackTitle(title);
                } else if ("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app760568.broadcast.ERROR".equals(action)) {
                    // The service's error text is shown in the title line; a missing message
                    // leaves the title as it was.
                    String message;

                    message = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void showRefreshAction()
    {
        // If the refresh item does not exist yet, the request is kept in startProgressWhenReady
        // and carried out by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void hideRefreshAction()
    {
        // Clears the deferred flag whether or not the menu item exists, so a request made before
        // the menu was created does not start the progress view after the work has ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles replies from the playlist manager: a loaded or expanded playlist replaces the
         * local one, a failed load starts an expansion, and an expansion error stops the refresh
         * progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needSync = false;
                Playlist managerPlaylist = null;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // needSync is computed before the local playlist is replaced, because it compares
                // the service's playlist with the old local one. It is true when the service
                // exists and either has no playlist or holds the same one.
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    needSync = false;
                } else {
                    needSync = true;
                }

                // The stored modes are applied to the loaded playlist, so the user's latest choice
                // wins over whatever the saved file held.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                managerPlaylist = Audio276340_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // switchToNewPlaylist runs before the list refresh, so the new playlist
                    // already carries the service's current index and state when the rows are
                    // drawn.
                    switchToNewPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager, which also makes it
                    // the manager's current playlist.
                    savePlaylist();

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the time label resumes blinking.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the manager is asked to build one from the
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since the expand request itself asks the
                // manager to save; the refresh progress ends afterwards whether or not a playlist
                // arrived.
                boolean needSync = false;
                Playlist managerPlaylist = null;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    needSync = false;
                } else {
                    needSync = true;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                managerPlaylist = Audio276340_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    switchToNewPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }// if playlist non-null

                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String playlistStatusStr;

                // The status must be a PlaylistStatus name, as valueOf throws otherwise; only
                // ERROR_EXPANDING changes anything here.
                playlistStatusStr = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS");

                if (playlistStatusStr != null) {
                    status = PlaylistStatus.valueOf(playlistStatusStr);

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

//+++++++++++++++++++++++++++++++++++++++++++++++

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void applyThemeColors(int newTextColor) {
        // A text color of -1 means the active color is resolved from the toolbar theme attribute;
        // if the theme cannot be resolved the previous active color stays. The inactive color
        // starts equal to the active one and is replaced by the theme's secondary text color when
        // the theme resolves.
        ImageView imageView;
        TextView textView;

        if (newTextColor == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResourceId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            activeColor = newTextColor;
        }

        inactiveColor = activeColor;

        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResourceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId), activeColor);
        }

        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them once a mode is known.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires the buttons, restores saved fields, then chooses how the
        // playlist is obtained, and finally sets volume keys, ads and colors. tryResolve records
        // whether track info was showing or being fetched when the screen was saved.
        boolean tryResolve = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276340_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // The controls layout replaces the stub. With the inflated id set to NO_ID, the
            // inflated root keeps the id from its own layout, which onToolbarSwatchReady looks up.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get saved state from a savedInstanceState

        if (savedInstanceState != null) {
            // Restored values use the same keys that onSaveInstanceState writes; missing keys give
            // false, null or 0.
            tryResolve =
                    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            tryResolve = tryResolve || (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshAfterConnect = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of 86400000 ms (24 hours), or 0 while track info is being restored. A fixed
        // playlist is built at once from the four resource arrays and shown.
        if (!Audio276340_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276340_track_types, R.array.Audio276340_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist asynchronously; it may be at most a day old
                // unless track info is being restored

                loadPlaylist(showingTrackInfo || tryResolve ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio276340/playlist_760568_710560_276340";
                playlistExpander =
                        playlistExpander.fromResources(this, R.array.Audio276340_track_files, R.array.Audio276340_track_titles, R.array.Audio276340_track_descriptions, R.array.Audio276340_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshList();
            }
        } else {
            // The playlist manager already holds the playlist

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio276340_track_types, R.array.Audio276340_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio276340_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }//onCreate

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog is built once with its content view kept in trackInfoView, so
        // onPrepareDialog can fill it each time it is shown. OK and cancel both clear
        // showingTrackInfo so the dialog is not reshown after recreation.
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                        .create();
                break;

            case TRACK_INFO_DIALOG_REQUESTED:
                // The progress dialog's cancel stops the running fetch, forgets the pending item
                // and removes the dialog so it is rebuilt next time. If no task is set, canceling
                // only closes it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_DIALOG_REQUESTED);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }//onCreateDialog

//+++++++++++++++++++++++++++++++++++++++++++++++

    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int TRACK_INFO_DIALOG_REQUESTED = 3;
    protected static final int SHARE_REQUESTED = 4;
    protected static final int TRACK_INFO_CONTEXT_MENU_REQUESTED = 6;
    protected static final int DOWNLOAD_AND_PLAY_REQUESTED = 11;
    protected static final int DOWNLOAD_REQUESTED = 12;
    protected static final int DELETE_CACHED_FILE_REQUESTED = 13;
    protected static final int PLAY_STREAM_REQUESTED = 14;
    protected static final int PLAY_DOWNLOADED_FILE_REQUESTED = 15;
    protected static final int PAUSE_REQUESTED = 16;
    protected static final int STOP_STREAM_REQUESTED = 17;
    protected static final int REWIND_REQUESTED = 18;
    protected static final int DELETE_REQUESTED = 19;

    @Override
    public void onClick(View clickedView)
    {
        // Play resends the play action for the playlist's current index, or 0 without a playlist,
        // with player type 0. Prev and Next go through the service only when it plays this
        // playlist; otherwise they move the local selection and redraw the rows.
        if (clickedView != null) {
            Intent startServiceIntent;
            RecyclerView.Adapter adapter;
            int viewId = clickedView.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    startServiceIntent = new Intent(audioService.getPlayAction(), null,
                            Audio276340.this, audioService.getClass());

                    int index = 0;

                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    startServiceIntent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", index);

                    startServiceIntent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
                    startService(startServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startServiceIntent = new Intent(audioService.getPauseAction(), null,
                            Audio276340.this, audioService.getClass());

                    startService(startServiceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startServiceIntent = new Intent(audioService.getStopAction(), null,
                            Audio276340.this, audioService.getClass());
                    startService(startServiceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // Requesting Prev for the currently playing playlist -
                    // send intent to audio service

                    startServiceIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio276340.this, audioService.getClass());

                    startService(startServiceIntent);
                } else {
                    // Just using Prev to change the selected track
                    // on the current playlist,
                    // so adjust the playlist directly

                    if (playlist != null) {
                        playlist.previous();

                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Requesting Next for the currently playing playlist -
                    // send intent to service

                    startServiceIntent = new Intent(audioService.getNextAction(), null,
                            Audio276340.this, audioService.getClass());

                    startService(startServiceIntent);
                } else {
                    // Just using Next to change the selected track
                    // on the current playlist,
                    // so adjust the playlist directly

                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, each with a confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;

                switch (repeatMode = getRepeatMode()) {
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
                        // Do nothing
                        break;

                }
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Each info section is a heading, a divider line and a text view; all three are shown when
        // the value is non-empty and hidden otherwise. A missing title shows track_has_no_title
        // instead.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                View headingView;
                View lineView;
                ScrollView scrollView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            final ScrollView targetScrollView = scrollView;

                            // The saved scroll offset is applied in a post because the scroll view
                            // has no laid-out height while its content is still being set.
                            scrollView.post(new Runnable(){
                                @Override
                                public void run()
                                {
                                    targetScrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == TRACK_INFO_DIALOG_REQUESTED) {
            // For the progress dialog this starts the fetch for pendingTrackItem. A live stream
            // uses MetadataFetchTask unless its location failed last time, an asset is opened from
            // the app's assets, and any other item uses FileMetadataTask on its uri. Each listener
            // ends in showTrackInfo.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream: fetch the stream metadata

                    if (isNewHtml(item.uri)) {
                        // Only retry if this isn't the location that last failed

                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // A null result records the stream's location, so the next request
                                // for it shows empty info at once instead of fetching again.
                                if (info == null) lastBadHtml = item.uri;
                                showTrackInfo(item, info);
                            }
                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);

                        trackInfoTask = metadataTask;

                        metadataTask.execute(item.uri);
                    } else {
                        // Retry would fail again, so just say there's no info

                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            showTrackInfo(item, info);
                        }
                    };

                    if (item.isAsset()) {
                        AssetFileDescriptor assetFile;
                        AssetMetadataTask metadataTask = new AssetMetadataTask(listener);

                        trackInfoTask = metadataTask;

                        try {
                            String filename = item.uri;
                            // playlist is still null while a restored screen loads it. When a
                            // folder is set, assets are read from under it: folder "audio" with
                            // location "a.mp3" opens "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            assetFile = getAssets().openFd(filename);
                            metadataTask.execute(assetFile);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;

                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }//try to open asset
                    } else {
                        FileMetadataTask metadataTask = new FileMetadataTask(listener);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }//file or asset
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(TRACK_INFO_DIALOG_REQUESTED);
                    }
                });
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int groupId;
        int targetIndex;
        Intent startServiceIntent;
        RecyclerView.Adapter adapter;

        // The item id carries the track index and the group id carries the action, matching how
        // onCreateTrackContextMenu builds entries; an id of -1 goes to the superclass. Each action
        // group reports handled even when a flag or missing playlist made it do nothing.
        targetIndex = item.getItemId();

        if (targetIndex != -1) {
            groupId = item.getGroupId();

            switch (groupId) {
                // Setting a sound checks write-settings access first, then storage access, then
                // starts the service; a missing permission sends the flow through the matching
                // request with this group and index kept pending.
                case RINGTONE_ACCESS_REQUESTED:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndRingtone(RINGTONE_ACCESS_REQUESTED, targetIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_ACCESS_REQUESTED, targetIndex);
                        }
                    }

                    handled = true;
                    break;

                case NOTIFICATION_ACCESS_REQUESTED:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndRingtone(NOTIFICATION_ACCESS_REQUESTED, targetIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_ACCESS_REQUESTED, targetIndex);
                        }
                    }

                    handled = true;
                    break;

                case ALARM_ACCESS_REQUESTED:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndRingtone(ALARM_ACCESS_REQUESTED, targetIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_ACCESS_REQUESTED, targetIndex);
                        }
                    }

                    handled = true;
                    break;

                // The share text comes from describeItem, with the art helper's title as a
                // fallback, and goes out as a plain-text send intent.
                case SHARE_REQUESTED:
                    if (shareEnabled) {
                        Intent intent;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(targetIndex);

                            if (audioItem != null) {
                                String message = describeItem(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ArtHelper.getTitle(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;

                case TRACK_INFO_CONTEXT_MENU_REQUESTED:
                    // Storing the item before showDialog lets onPrepareDialog of the progress
                    // dialog find it and start the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(targetIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingTrackItem = audioItem;

                            showDialog(TRACK_INFO_DIALOG_REQUESTED);
                        }
                    }

                    handled = true;
                    break;

                // Only downloadable items that are not live streams are queued. A bound cache
                // service is called directly; otherwise the cache service is started with FROM_URI
                // and AUTOPLAY extras. The two download groups differ only in the autoplay value.
                case DOWNLOAD_AND_PLAY_REQUESTED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(targetIndex);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent =
                                            new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    handled = true;
                    break;

                case DOWNLOAD_REQUESTED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(targetIndex);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent =
                                            new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                // Calls cancelDownload for the row's location; it needs the cache service to be
                // bound and does nothing otherwise.
                case DELETE_CACHED_FILE_REQUESTED:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(targetIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;

                // Deletes the row's cached file through the bound cache service, or through a
                // DELETE intent when it is not bound.
                case DELETE_REQUESTED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(targetIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Both play groups start the row through playTrack.
                case PLAY_DOWNLOADED_FILE_REQUESTED:
                    playTrack(targetIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case PLAY_STREAM_REQUESTED:
                    playTrack(targetIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                // Stop and pause act only when the service plays this playlist and the row is that
                // playlist's current track; other rows ignore the request.
                case STOP_STREAM_REQUESTED:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(targetIndex)) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);

                                startServiceIntent = new Intent(audioService.getStopAction(), null,
                                        Audio276340.this, audioService.getClass());
                                startService(startServiceIntent);
                            }
                        }
                    }

                    handled = true;
                    break;

                // On the current track of the playing playlist the service seeks to 0 and the
                // saved progress is reset. For any other row only the cache progress is reset, and
                // the rows are redrawn when either happened.
                case REWIND_REQUESTED:
                    if ((audioService != null) && (playlist != null)) {
                        boolean found = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(targetIndex))
                        {
                            found = true;

                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(targetIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(targetIndex), 0);
                            found = true;
                        }

                        if (found) {
                            adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                case PAUSE_REQUESTED:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(targetIndex)) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);

                                startServiceIntent = new Intent(audioService.getPauseAction(), null,
                                        Audio276340.this, audioService.getClass());
                                startService(startServiceIntent);
                            }
                        }
                    }

                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }//switch group id
        } else {
            handled = super.onContextItemSelected(item);//default item id
        }

        return handled;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Builds a row's menu with the group as the action and the position as the item id. An
        // invalid position leaves the menu empty. The ringtone entry also requires a device with a
        // phone radio.
        AudioItem audioItem = null;

        if ((playlist != null) && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(TRACK_INFO_CONTEXT_MENU_REQUESTED, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (isPhone()) {
                    menu.add(RINGTONE_ACCESS_REQUESTED, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_ACCESS_REQUESTED, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_ACCESS_REQUESTED, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_REQUESTED, position, 0,
                        R.string.audio_context_menu_share);

            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen result is handled here. If access is now granted and both
        // pending values are set, the flow continues with the storage check; otherwise the pending
        // pair is cleared.
        if (requestCode == WRITE_SETTINGS_REQUESTED) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStorageAndRingtone(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read. The pending pair is cleared afterwards for every
        // request code, granted or not, so a later result cannot reuse an old track index.
        switch (requestCode) {
            case RINGTONE_ACCESS_REQUESTED:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_ACCESS_REQUESTED:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_ACCESS_REQUESTED:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private boolean isPhone() {
        // A missing telephony service counts as a phone; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

//+++++++++=========================================

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Items left unhandled here go to the superclass. The two shuffle items set the mode but
        // leave handled false, so the superclass also receives them; the repeat items count as
        // handled only when a playlist exists.
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio276340.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null,
                            Audio276340.this, audioService.getClass());
                    startService(startServiceIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the list position first, then asks the manager to rebuild the
                // playlist.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String message = "";

                // With a track loaded, the share text comes from the service's now-playing text,
                // skipping the no_track placeholder, with a remote item's uri appended. Otherwise
                // the local current item is described, and the art helper's title is the last
                // fallback.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        message = describeItem(audioItem);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ArtHelper.getTitle(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }//onOptionsItemSelected

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches each stored mode, so the menu reflects changes
        // made with the indicator buttons.
        SubMenu submenu;
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int submenuItemId;

                submenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = submenu.findItem(submenuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }//if shuffle menu item found

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuItemId;

                switch (repeatMode) {
                    case OFF:
                        submenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        submenuItemId = R.id.repeat_mode_off;
                        break;
                }//switch repeat mode

                menuItem = submenu.findItem(submenuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }//if repeat menu item found

        return super.onPrepareOptionsMenu(menu);
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onPause()
    {
        // The list position and current track are saved on each pause, so refreshList can scroll
        // back after a reload.
        super.onPause();
        savePlaylistState();

        retainingInstance = false;
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void savePlaylistState()
    {
        // Stores the first fully visible row, or 0 when none is fully visible, in this activity's
        // own preferences. The playlist's playback state and current index are added only when a
        // playlist exists.
        int viewIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (viewIndex == -1) {
                viewIndex = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", viewIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys match the ones read in onCreate. The dialog's scroll offset is read live only while
        // it is showing, otherwise the last stored offset is kept.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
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

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onResume()
    {
        super.onResume();
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

//++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onStart()
    {
        // Binds to the playback service unless a bind already exists or is pending, registers the
        // three receivers if not already registered, then refreshes the seek bar.
        Intent startServiceIntent;
        IntentFilter audioServiceFilter;
        IntentFilter setRingtoneServiceFilter;

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            startServiceIntent =
                    new Intent("com.mivorio.dev710560.app760568.audio.action.START",
                            null, Audio276340.this, AudioService.class);

            startServiceIntent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; the connection callback runs later
            // and calls updateSeekBar again once audioService is set.
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            audioServiceFilter = new IntentFilter("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app760568.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            setRingtoneServiceFilter =
                    new IntentFilter("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET");

            setRingtoneServiceFilter.addAction("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction(
                            "com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistManagerFilter.addAction(
                            "com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_SAVED");

            playlistManagerFilter.addAction(
                            "com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistManagerFilter.addAction(
                            "com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The service may not be connected yet at this point, in which case this only disables the
        // bar.
        updateSeekBar();
    }//onStart

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, so two
        // writes of the same file do not overlap.
        super.onStop();

        // Save playlist

        if (playlistExpandable && !Audio276340_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again. The receivers are
        // unregistered and nulled so onStart registers them again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Dropping the cached views makes updateSeekBar look them up again and set the title from
        // the service after the next connection.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }//onStop

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops a running info fetch and drops the service reference so nothing uses it after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onUserLeaveHint()
    {
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void showToast(String message) {
        // Ignores null or empty messages.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void updateSeekBar()
    {
        // The bar is enabled only when the service plays this playlist. With a track loaded, its
        // maximum is the duration, progress and both labels are set, and the progress loop starts
        // if playing. Without a loaded track, progress is reset.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the cached title view is
                    // empty, which playTrack and onStop arrange.
                    if (trackTitleView == null) {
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. A drag by the user seeks the service only
                // while it plays this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(position);
                                }

                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }//updateSeekBar

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void setAsRingtoneOrSound(int targetIndex, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and a ringtone is set only on a phone. Then
        // SetRingtoneService is started with the item, the playlist's folder and the sound type;
        // each failed check shows its own toast.
        Intent startServiceIntent;
        AudioItem audioItem = null;
        String mediaState;

        mediaState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            if (playlist != null) {
                if (playlist.isValidIndex(targetIndex)) {
                    audioItem = playlist.getItem(targetIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        startServiceIntent = new Intent(this, SetRingtoneService.class);

                        startServiceIntent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM",
                                audioItem);

                        startServiceIntent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        startServiceIntent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(startServiceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private boolean isPlayingThisPlaylist()
    {
        // True when the service is connected, a local playlist exists, and isSamePlaylist matches
        // it with the service's playlist.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private ServiceConnection cacheConnection;

    /**
     * Runs off the main thread to bring the cache service's per-track flags in line with the files
     * and with the service's playback state. It reads activity without a check, so activity must
     * be set before execute. The result is a Boolean telling whether anything changed.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio276340 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            String location;
            AudioItem currentItem;
            boolean deleteOld;
            boolean changed = false;
            boolean queueDownloads;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When caching is off, every downloaded flag is cleared; when it is on, a flag is
                // cleared only if the file is missing. For example, a downloaded entry whose file
                // was deleted is cleared in both cases.
                deleteOld = SettingsHelper.isCachingEnabled();
                queueDownloads = SettingsHelper.isAutoDownloadEnabled();

                // Without a playback service only the downloaded flags are checked.
                if (activity.audioService == null) {
                    int playlistCount = activity.playlist.size();
                    AudioItem item;

                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            location = item.uri;

                            // Clear the downloaded flag when the file is missing or caching is off

                            if (activity.audioCacheService.contains(location)
                                    && activity.audioCacheService.getItem(location).downloaded
                                    && (!deleteOld || !activity.isCachedFile(location)))
                            {
                                activity.audioCacheService.setDownloaded(location, false);
                                changed = true;
                            }
                        }
                    }
                } else {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    int playlistCount;
                    AudioItem item;
                    boolean isCurrentTrack;

                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty(), so no row counts as the current track.
                    if (isPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    playlistCount = activity.playlist.size();

                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            location = item.uri;
                            isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);

                                // Clear the downloaded flag when the file is missing or caching is off

                                if (cacheItem.downloaded) {
                                    if (!deleteOld || !activity.isCachedFile(location)) {
                                        activity.audioCacheService.setDownloaded(location, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, queued downloadable items that are not
                                // live streams start downloading.
                                if (queueDownloads &&
                                        (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Start downloading queued items

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(location,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }//cached file exists

                            // The current track's state follows the service: streaming or playing
                            // while it plays, paused while it is paused; other service states
                            // leave it unchanged.
                            if (isPlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(location,
                                                    CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(location,
                                                    CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(location,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }//current track
                        }//if item non-null
                    }//for each item in the playlist
                }//check states
            }//playlist & service non-null

            return new Boolean(changed);
        }//doInBackground()

        @Override
        protected final void onCancelled()
        {
        }//onCancelled()

        @Override
        protected final void onPostExecute(Object cacheChanged)
        {
            // Redraws the rows only for a pass that changed something and was not cancelled.
            if (!isCancelled()) {
                if (((Boolean)cacheChanged).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }//onPostExecute()
    }//CacheStateTask

//+++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onRestart()
    {
        // For an expandable playlist, an expanded status triggers a new expansion and a saved
        // status reloads the file with a 24-hour maximum age; other statuses leave the playlist
        // alone.
        super.onRestart();
        PlaylistStatus playlistStatus;

        if (playlistExpandable) {
            AdManager.refresh();

            playlistStatus = Audio276340_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Reexpand the list

                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

//+++++++++++++++++++++++++++++++++++++++++++++++

    private void refreshList()
    {
        // The first call creates the adapter with this activity as its click and context menu
        // listeners; later calls only swap the playlist. The list then scrolls to the saved row
        // index, 0 if none was saved.
        RecyclerView.Adapter adapter;
        PlaylistAdapter listAdapter;
        int viewIndex = 0;
        SharedPreferences prefs;

        if (recyclerView != null) {
            adapter = recyclerView.getAdapter();

            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio276340));
            } else {
                listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                viewIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(viewIndex);
                }
            }

            // A pending start request plays track 0 when the service is stopped, or paused on a
            // different playlist, and is then cleared even if nothing was started.
            if (refreshAfterConnect && (playlist != null) && (audioService != null)) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist))
                {
                    // Stopped, or paused on a different playlist than the loaded one

                    playTrack(0);
                }

                refreshAfterConnect = false;
            }
        }
    }

//++++++++++++++++++++++++++++++++++++++++

    private void expandPlaylist()
    {
        // Seeds the manager's current playlist with an empty one carrying this screen's id, modes
        // and owner, then asks the manager to expand the resource arrays and save the result to
        // the JSON file. The reply arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent;

        intent = new Intent(
                "com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio276340_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio276340/playlist_760568_710560_276340";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio276340_PlaylistManager.setCurrentPlaylist(
                playlistExpander.build());

        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276340_track_files);

        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276340_track_titles);

        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276340_track_descriptions);

        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276340_track_types);

        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
                "Audio276340_playlist.json");

        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();

    }//expandPlaylist

//++++++++++++++++++++++++++++++++++++++++

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the stored mode name, defaulting to SEQUENTIAL. valueOf throws if the stored text
        // is not a constant name. The playlist or service values are used only when no mode came
        // from preferences.
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;
        String shuffleModeString;

        prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            shuffleModeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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

//++++++++++++++++++++++++++++++++++++++++

    private Playlist.RepeatMode getRepeatMode() {
        // Same pattern as getShuffleMode, with REPEAT_MODE and OFF as the default.
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;
        String repeatModeString;

        prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            repeatModeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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

//++++++++++++++++++++++++++++++++++++++++

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved JSON playlist, passing the maximum age in
        // milliseconds. The receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
        Intent intent;

        intent = new Intent(
                "com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.action.LOAD",
                null, this, Audio276340_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
                "Audio276340_playlist.json");

        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

//++++++++++++++++++++++++++++++++++++++++

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices, such as a row with no adapter position, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

//++++++++++++++++++++++++++++++++++++++++

    private void savePlaylist()
    {
        // The playlist is handed to the manager through its static setter before the save request,
        // since the intent carries only the file name.
        Intent intent;

        intent = new Intent(
                "com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.action.SAVE",
                null, this, Audio276340_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
                "Audio276340_playlist.json");

        Audio276340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

//++++++++++++++++++++++++++++++++++++++++

    private void switchToNewPlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded playlist to the service. If the service's playlist matches the
        // old local one, only its playback state is copied. If it is a different playlist
        // altogether, the method returns and the service keeps its own.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();

                if (!currentPlaylist.matches((Object)playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the current track when switching to a newer version of the playlist

                    int currentTrackIndex = currentPlaylist.getCurrentIndex();

                    if ((currentTrackIndex == -1) ||
                            !AudioItem.areSameTrack(currentPlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex =
                                        newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new playlist takes the service's playback state before it is handed over; a
                // service without a playlist receives it unchanged.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
}//class Audio276340
