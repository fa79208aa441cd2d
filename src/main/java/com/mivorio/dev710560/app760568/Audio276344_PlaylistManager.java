/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist out. Each step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so the static helpers can report progress to
 * any component holding a ContextWrapper. The loaded or expanded playlist is kept in a static
 * field that callers read with getCurrentPlaylist, and EXPAND and SAVE both work from it, so a
 * LOAD or setCurrentPlaylist has to come first. Outcomes are announced by broadcasts that carry
 * the filename, playlist id or status as extras. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the service and cancels the running loader or expander.
 */
package com.mivorio.dev710560.app760568;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276344_PlaylistManager extends IntentService
{
    /**
     * Last status set on this instance; broadcastError and onDestroy read it, so it must be set
     * before an error is broadcast. It is volatile because the worker thread writes it and
     * main-thread callbacks read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Handle for the file being read or written; it is replaced on each load or save and marked
     * CANCELLED from onStartCommand or onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset on this instance; LOAD checks it after reading
     * and EXPAND checks it before starting.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance within the process and is shared with
     * callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Must create a default constructor
    public Audio276344_PlaylistManager()
    {
        // Used to name the worker thread, important only for debugging.
        super("Audio276344_PlaylistManager");
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    /**
     * Opens the file and reads it only if it is fresh enough; it returns null whenever nothing was
     * read, and the reason is left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If open leaves the loader cancelled or complete, nothing is read and null is
                // returned. A failed open sets ERROR_LOADING; otherwise the status stays as it was.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    // A maxAge of zero or less turns the age check off. With the default of
                    // 86400000 (24 hours), a file modified 3600000 ms ago is read and marked
                    // FRESH, one modified 90000000 ms ago is STALE, and one with a future
                    // timestamp gives a negative age and is also STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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
     * Reads the persisted status and gives UNKNOWN when nothing has been stored yet; it works from
     * any context because the preferences file name is fixed.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    /**
     * Any failure, including a null playlist or a null or empty filename, falls through to
     * ERROR_SAVING and an ERROR broadcast with the filename. Only a successful save returns early,
     * after a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Updates the field and the shared preference together; commit writes synchronously, so
     * getStatus called right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * The STATUS extra comes from the status field, so callers set the failure status first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
	/**
	 * True while a LOAD or EXPAND is under way, judged from the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
	PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    @Override
    public void onDestroy()
    {
        // A loader is not marked cancelled while the status is SAVING, so a save in progress is
        // left running; reads and other writes are flagged CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the intent has no max-age extra.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel is reported even if a playlist was read, because this check comes
                    // before the playlist is published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                    // Returns here for any named file; the ERROR_LOADING below is reached only for
                    // a null or empty filename.
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if ("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist last stored; with none, it
                // ends at ERROR_EXPANDING with no playlist id.
                Playlist srcPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (srcPlaylist != null) {
                    playlistId = srcPlaylist.id;
                    int fileResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // A null filename passes this check when the flag is set; savePlaylist then
                    // rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        savePlaylist = true;
                    }
                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source playlist's id and name here, then its
                            // mode, path, url and extension below, before expand runs over the
                            // four arrays.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.mode = srcPlaylist.mode;
                                currentExpander.path = srcPlaylist.path;
                                currentExpander.url = srcPlaylist.url;
                                currentExpander.extension = srcPlaylist.extension;
                                expandedPlaylist = currentExpander
                                    .expand(fileNames, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Cancellation is checked first, so an expansion cancelled partway reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
                // Saves the static current playlist; if there is none, or no filename, the result
                // is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService runs queued intents one by one, so a CANCEL waiting in the queue could not
        // stop the job ahead of it; handling it here on the main thread reaches the running loader
        // and expander at once. The intent is still passed to super and queued, and onHandleIntent
        // then ignores it.
        if (intent != null && "com.mivorio.dev710560.app760568.Audio276344.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
