/*
 * A background intent service that loads, expands and saves a playlist, handling one request at a
 * time on a worker thread and reporting each outcome through broadcasts. LOAD, EXPAND and SAVE run
 * in onHandleIntent. CANCEL is caught earlier in onStartCommand on the main thread, where it sets
 * a flag, marks the active loader or expander cancelled and stops the service. The playlist is
 * held in a static field shared across the process, so EXPAND and SAVE work on whatever the last
 * successful LOAD or EXPAND stored. Each status change is also written to private shared
 * preferences, so other components can query progress through the static helpers without binding
 * to the service.
 */
package com.mivorio.dev710560.app760568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276346_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; onHandleIntent replaces it only on a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent reader or writer, so a cancel arriving on the main thread can reach
     * the operation that is running.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audio276346_PlaylistManager() {
        super("Audio276346_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when loading is cancelled, fails, the file is missing or unreadable, or the
     * file is too old. A cancelled read sets no status here, so it stays at the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before the file is opened, so the file's age is measured from
                // the start of the load.
                long modifyTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long deltaTime = (modifyTime - playlistLoader.lastModified);
                    // A max age of zero or less turns the age check off. A negative delta, meaning
                    // a modification time in the future, counts as stale. Example: with the
                    // default 86,400,000 ms, a file changed 25 hours ago gives a delta of
                    // 90,000,000, which exceeds the limit, so the status is STALE and null is
                    // returned.
                    if (maxAgeMillisecs <= 0 || (deltaTime >= 0 && deltaTime <= maxAgeMillisecs)) {
                        // The file is read only after the age check passes, so a stale file is
                        // opened but never parsed.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted and returns UNKNOWN if none has been stored yet;
     * this works from any context without a running service.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Lets callers replace the shared playlist, for example before sending EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename and a null playlist all end as ERROR_SAVING, and the error
        // broadcast carries the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing so that onDestroy leaves a running write alone.
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a new PlaylistFile replaces the loader reference, so a CANCEL
        // during the save targets this writer.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that queries getStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent intr = new Intent();
                intr.setAction("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intr.addCategory(Intent.CATEGORY_DEFAULT);
                intr.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intr);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field and the preferences together. commit writes synchronously, so a
     * getStatus call made right afterwards already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the current field, so each caller runs setStatus first, and
     * every call site in this class does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intr = new Intent();
        intr.setAction("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.ERROR");
        intr.addCategory(Intent.CATEGORY_DEFAULT);
        intr.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intr.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intr.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intr);
    }

    /**
     * Reads the persisted status, so the answer reflects the last value written even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running read or write is marked cancelled when the service is destroyed, unless a save
        // is in progress, in which case the write is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
                // The default max age is 24*60*60*1000 = 86,400,000 ms, or one day.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60 * 1000);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
                // even if a playlist was read. The expander is checked as well because the field
                // may still hold one from an earlier EXPAND in this instance.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intr = new Intent();
                        intr.setAction("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intr.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only here, on a successful load; a
                        // failed or stale load leaves the previous one in place.
                        currentPlaylist = playlist;
                        intr.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intr);
                    }
                } else {
                    Intent intr = new Intent();
                    intr.setAction("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intr.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intr.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
                    intr.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intr);
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.action.EXPAND".equals(action)) {
                // The shared playlist is copied to a local at the start, so a setCurrentPlaylist
                // call during expansion does not change which playlist is expanded.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // A missing extra yields resource id 0, and the four arrays are read with
                    // these ids.
                    int filesArrayResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing (null) filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before this request began ends it at once, without reading
                    // any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id and name from the source playlist, and
                            // mode, path, url and extension are copied onto it before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.mode = playlistToExpand.mode;
                                expander.path = playlistToExpand.path;
                                expander.url = playlistToExpand.url;
                                expander.extension = playlistToExpand.extension;
                                // The four arrays are passed in matching order (files, titles,
                                // descriptions, track types), and build produces the new playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled from the main thread wins over any result, so a partly
                    // built playlist is never published.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent intr = new Intent();
                            intr.setAction("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intr.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // goes out, so receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = expandedPlaylist;
                            intr.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(intr);
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; a null playlist ends as
                // ERROR_SAVING inside savePlaylist.
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            } else if ("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.Audio276346.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // After stopSelf the service is destroyed once the request in progress returns,
                // and onDestroy cancels whatever is still reading or expanding.
                stopSelf();
            }
        }
        // CANCEL is still passed to the superclass and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
