/*
 * Loads a playlist from a file with an age check, expands the loaded playlist with string-array
 * resources, and saves it, all on the IntentService worker thread, one queued intent at a time,
 * and reports each outcome as a broadcast. Every step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll progress through the static
 * readStatus helpers without binding. A playlist that loads or expands successfully is kept in a
 * static field that later EXPAND and SAVE intents read, so those actions depend on a prior LOAD or
 * setLoadedPlaylist call. CANCEL is handled in onStartCommand on the main thread, where it sets
 * flags on the file store and expander that the worker thread checks after each step.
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

public class Audio276347_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it is never reset for this service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Holds whichever file object the worker is using right now, either from a load or from a
     * save, so that a cancel or onDestroy on another thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistFile playlistStore = null;

    /**
     * Published before expand runs so that a CANCEL arriving mid-expansion can call cancel() on
     * it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio276347_PlaylistManager() {
        super("Audio276347_PlaylistManager");
    }
    /**
     * Process-wide and shared across service instances; replaced only after a successful load or
     * expansion.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio276347_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Each of these helpers reads the persisted status rather than the instance field, so it works
     * from any component that has a ContextWrapper, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; the stored text is always written by
     * setStatus from name(), which is why valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.action.LOAD".equals(action)) {
                // Marked before reading the extras so pollers see LOADING immediately. The default
                // maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation is checked before the null test, because a cancelled load also
                    // returns null and must be reported as CANCELLED_LOADING rather than as not
                    // loaded.
                    if (cancelled || ((playlistStore != null && playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist == null) {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist;
                        // the broadcast carries that status so receivers can tell the cases apart.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so a
                            // receiver calling getLoadedPlaylist already sees it. The status stays
                            // FRESH from loadPlaylist.
                            setLoadedPlaylist(playlist);
                            playlistLoadedIntent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // Each missing resource id extra defaults to 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
                    boolean toSave = false;
                    // Saving after expansion is only requested when the filename is not the empty
                    // string; savePlaylist also rejects a null or empty name itself.
                    if (!"".equals(filename)) {
                        toSave = intent.getBooleanExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist playlist = expandLoadedPlaylist(loadedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    // As with loading, cancellation wins over a null result. A cancel that came
                    // before expanding has been reported by expandLoadedPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            playlistExpandedIntent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // The save starts only after the EXPANDED broadcast and the static update,
                        // so it writes the expanded playlist.
                        if (toSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents serially on its worker, so a CANCEL queued behind a
        // running LOAD or EXPAND would wait; checking it here on the main thread lets it reach the
        // running work at once.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels whatever file or expander work is
                // still in progress.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A file read or write is marked cancelled only while the status is not SAVING, so an
        // active save is left alone.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isReading() || playlistStore.isWriting()) {
                playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistid != null) {
            errorIntent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        }
        sendBroadcast(errorIntent);
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the shared field before open so a concurrent CANCEL can set its state to
        // CANCELLED while the file is being opened.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is captured before opening. Example with the default one-day limit:
                // lastModified two hours ago gives an age of 7,200,000, which is within
                // 86,400,000, so the file is read and the status becomes FRESH.
                final long currentTime = System.currentTimeMillis();
                playlistStore.open(this, playlistFilename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistAge = currentTime - playlistStore.lastModified;
                    // A maxAgeMillis of zero or less turns off the age check. A negative age,
                    // meaning lastModified lies in the future, counts as stale, and in that case
                    // nothing is read and null is returned.
                    if ((maxAgeMillis > 0) && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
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

    private Playlist expandLoadedPlaylist(Playlist loadedPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist playlist = null;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        // A cancel received before expansion starts is reported here with the loaded playlist's
        // id, and null is returned.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
        } else {
            final Resources resources = getResources();
            if (resources != null) {
                // The expander starts from the loaded playlist's id and name, and the following
                // lines copy its extension, path, mode and url. The four resource arrays go to
                // expand, and build() produces the new Playlist.
                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                if (playlistExpander != null) {
                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descriptionsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.extension = loadedPlaylist.extension;
                    playlistExpander.path = loadedPlaylist.path;
                    playlistExpander.mode = loadedPlaylist.mode;
                    playlistExpander.url = loadedPlaylist.url;
                    playlist = playlistExpander.expand(
                            files,
                            titles,
                            descriptions,
                            trackTypes).build();
                }
            }
        }
        return playlist;
    }

    /**
     * Used both by SAVE, where the playlist comes from the static field, and by EXPAND with
     * save-after-expanding; a null playlist or a null or empty filename yields ERROR_SAVING
     * without touching storage.
     */
    private void savePlaylist(Playlist playlist, String savedFileName) {
        if (playlist == null || savedFileName == null || "".equals(savedFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savedFileName, null);
        } else {
            // Set again here because the EXPAND path arrives with EXPANDED, and onDestroy relies
            // on SAVING to leave the write alone.
            setStatus(PlaylistStatus.SAVING);
            // This replaces any store left over from loading, so later cancels target this save.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, savedFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", savedFileName);
                    sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(savedFileName, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so once setStatus returns, readStatus in
     * other components sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

}
