/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome as a broadcast. Progress is kept in the status
 * field and also committed to private SharedPreferences, so the static helpers can read it from
 * any ContextWrapper without the service instance. A playlist that was loaded or expanded is kept
 * in a static field, which EXPAND and SAVE read, so those actions need an earlier LOAD or a call
 * to setCurrentPlaylist. A CANCEL is caught in onStartCommand on the main thread: it sets a flag,
 * marks the file loader and the expander as cancelled, and calls stopSelf.
 */
package com.mivorio.dev710560.app760568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app760568.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app760568.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276345_PlaylistManager extends IntentService {

  /**
   * Reader and writer for the current load or save; volatile because onStartCommand and onDestroy
   * read it on the main thread while the worker thread uses it.
   */
  private volatile PlaylistFile playlistFile;

  /**
   * Expander for the current EXPAND, left set afterwards; onStartCommand and onDestroy cancel it
   * from the main thread.
   */
  private volatile PlaylistExpander playlistExpander;

  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast put its name in the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so a playlist kept here is still available to later EXPAND or SAVE intents after this
   * service instance is destroyed, as long as the process lives.
   */
  private static Playlist currentPlaylist;

  /**
   * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND branches check it.
   */
  private volatile boolean cancelled;

  public Audio276345_PlaylistManager()
  {
    super("Audio276345_PlaylistManager");
  }

  /**
   * Returns a playlist only when the file opens without a failure or a cancel and is fresh enough;
   * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with no status
   * change on a cancel. Example: with maxAgeMillis 86400000 and a file modified two hours ago,
   * ageMillis is 7200000, which is in range, so the file is read and the status becomes FRESH.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist playlist;

    playlist = null;

    // Create the file class
    playlistFile = new PlaylistFile();

    if (playlistFile != null) {

      // Open the playlist file
      try {

        // Taken before open, so the age is measured from the start of the load rather than from
        // after the file has been opened.
        long now = System.currentTimeMillis();

        playlistFile.open(this, filename);

        // If open reports an error, the status becomes ERROR_LOADING. A cancel is left to the
        // caller, which sets CANCELLED_LOADING.
        if (playlistFile.isCancelled() == false && playlistFile.hasFailed() == false) {

          long ageMillis;

          ageMillis = now - playlistFile.lastModified;

          // A maxAgeMillis of zero or less turns off the age check; a negative age, meaning the
          // file is timestamped after now, counts as STALE unless the check is off.
          if (maxAgeMillis <= 0
            || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {

            playlist = playlistFile.read(this);

            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the committed preference rather than the field, so other components can ask for the
   * status with just a context; gives UNKNOWN when no status has ever been stored. A stored string
   * that names no constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {

    PlaylistStatus status;

    status = PlaylistStatus.UNKNOWN;

    final SharedPreferences preferences;

    preferences = context.getSharedPreferences(
        "com.mivorio.dev710560.app760568.Audio276345.PlaylistManager",
        Context.MODE_PRIVATE);

    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio276345_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null playlist, or a null or empty filename, leads to ERROR_SAVING and an error broadcast
   * before any file is created. Otherwise the status goes SAVING, then SAVED plus a PLAYLIST_SAVED
   * broadcast carrying the filename, or ERROR_SAVING plus an error broadcast if save throws
   * IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist == null || filename == null || "".equals(filename)) {

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);

    } else {
      setStatus(PlaylistStatus.SAVING);

      playlistFile = new PlaylistFile(playlist);

      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          final Intent toast;

          toast = new Intent();

          toast
            .setAction("com.mivorio.dev710560.app760568.Audio276345."
                + "PlaylistManager.broadcast.PLAYLIST_SAVED");
          toast.addCategory(Intent.CATEGORY_DEFAULT);

          toast.putExtra(
              "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
              filename);

          this.sendBroadcast(toast);

        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Updates the field and the preference together; commit writes synchronously, so a getStatus
   * call after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {

    this.status = status;

    final SharedPreferences preferences;

    preferences = getSharedPreferences(
        "com.mivorio.dev710560.app760568.Audio276345.PlaylistManager",
        Context.MODE_PRIVATE);

    if (preferences != null) {

      final SharedPreferences.Editor editor;

      editor = preferences.edit();

      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the STATUS extra from the current field, so callers set the failure status first; a null
   * filename or playlist id is left out of the intent rather than sent as null.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent toast;

    toast = new Intent();
    toast
      .setAction("com.mivorio.dev710560.app760568.Audio276345."
          + "PlaylistManager.broadcast.ERROR");
    toast.addCategory(Intent.CATEGORY_DEFAULT);

    toast.putExtra(
        "com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS",
        status.name());

    if (filename != null) {
      toast
        .putExtra(
            "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
            filename);
    }

    if (playlistId != null) {
      toast
        .putExtra(
            "com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID",
            playlistId);
    }

    this.sendBroadcast(toast);
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {

    PlaylistStatus status;

    status = getStatus(context);

    return status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {

    PlaylistStatus status;

    status = getStatus(context);

    return status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {

    // While SAVING, an open file is left alone so the write is not marked cancelled; in any other
    // state, a read or write still in progress is flagged CANCELLED.
    if (status != PlaylistStatus.SAVING && playlistFile != null
        && (playlistFile.isReading() || playlistFile.isWriting())) {
      playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
    }

    if (playlistExpander != null
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time; an intent with no action is ignored.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    String action;

    if (intent != null && (action = intent.getAction()) != null) {
      if ("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.action.LOAD".equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        final String filename;
        final long maxAgeMillis;
        final Playlist playlist;

        filename = intent
          .getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");

        // If the playlist was originally downloaded within this
        // amount of time, it is still considered fresh
        maxAgeMillis = intent.getLongExtra(
            "com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);

        // A null or empty filename goes straight to ERROR_LOADING without creating a PlaylistFile.
        if (filename != null && !"".equals(filename)) {

          playlist = loadPlaylist(filename, maxAgeMillis);

          // A cancel seen on the flag, the file loader or the expander gives CANCELLED_LOADING,
          // even when loadPlaylist returned a playlist.
          if (!cancelled
              && ((playlistFile == null) || !playlistFile.isCancelled())
              && ((playlistExpander == null) || !playlistExpander
              .isCancelled())) {

            if (playlist != null) {

              if (playlist != null) {

                Intent toast;

                toast = new Intent();
                toast
                  .setAction("com.mivorio.dev710560.app760568."
                      + "Audio276345.PlaylistManager.broadcast.PLAYLIST_LOADED");
                toast.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast, so a receiver that calls getCurrentPlaylist gets
                // the new playlist.
                currentPlaylist = playlist;

                toast
                  .putExtra(
                      "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
                      filename);

                this.sendBroadcast(toast);
              }
            } else {
              // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
              Intent toast;

              toast = new Intent();
              toast
                .setAction("com.mivorio.dev710560.app760568."
                    + "Audio276345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              toast.addCategory(Intent.CATEGORY_DEFAULT);

              toast
                .putExtra(
                    "com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS",
                    status.name());

              toast
                .putExtra(
                    "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
                    filename);

              this.sendBroadcast(toast);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.action.EXPAND".equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Work on the playlist as it was when expanding started
        final Playlist source = currentPlaylist;

        // With no current playlist there is nothing to expand, so the error broadcast carries
        // neither a filename nor a playlist id.
        if (source != null) {

          final int filesResId;
          final int titlesResId;
          final int descrsResId;
          final int typesResId;

          final String[] files;
          final String[] titles;
          final String[] descriptions;
          final String[] types;

          final String filename;
          final Resources resources;

          final boolean saveExpanded;

          final String playlistId = source.id;

          // A missing resource extra leaves 0, which is not a valid resource id, so getStringArray
          // would throw Resources.NotFoundException.
          filesResId = intent.getIntExtra(
              "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", 0);

          titlesResId = intent.getIntExtra(
              "com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", 0);

          descrsResId = intent
            .getIntExtra(
                "com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                0);

          typesResId = intent.getIntExtra(
              "com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          filename = intent
            .getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");

          // Saves after expanding only when the flag is set and the filename is not empty; a null
          // filename passes this test, and savePlaylist then reports ERROR_SAVING.
          saveExpanded = "".equals(filename) ? false : intent
            .getBooleanExtra(
                "com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                false);

          Playlist expanded;

          // A cancel that came before expansion started ends the intent here, with no expander
          // created.
          if (!cancelled) {

            expanded = null;

            if (source != null
                && ((resources = getResources()) != null)) {

              // Create the playlist expander
              playlistExpander = new PlaylistExpander(
                  source.id,
                  source.name);

              if (playlistExpander != null) {

                // Populate arrays for each of the resources
                files = resources
                  .getStringArray(filesResId);

                titles = resources
                  .getStringArray(titlesResId);

                descriptions = resources
                  .getStringArray(descrsResId);

                types = resources
                  .getStringArray(typesResId);

                // The expander is built with only the id and name, so the source's url, extension,
                // path and mode are copied in before expand runs.
                playlistExpander.url = source.url;

                playlistExpander.extension = source.extension;

                playlistExpander.path = source.path;

                playlistExpander.mode = source.mode;

                // Populate the playlist
                expanded = playlistExpander.expand(files,
                    titles, descriptions, types).build();
              }
            }
          } else {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);

            expanded = null;
            return;
          }

          // Checked before the result, so a cancel during expand wins even if a playlist came
          // back.
          if (playlistExpander != null
              && playlistExpander.isCancelled()) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

          } else if (expanded != null) {

            setStatus(PlaylistStatus.EXPANDED);

            if (expanded != null) {

              Intent toast;

              toast = new Intent();
              toast
                .setAction("com.mivorio.dev710560."
                    + "app760568.Audio276345."
                    + "PlaylistManager.broadcast."
                    + "PLAYLIST_EXPANDED");
              toast
                .addCategory(Intent.CATEGORY_DEFAULT);

              // Stored before the broadcast, as in LOAD, so receivers see the expanded playlist.
              currentPlaylist = expanded;

              toast
                .putExtra(
                    "com.mivorio.dev710560.app760568."
                        + "PlaylistManager.extra.PLAYLIST_ID",
                    expanded.id);

              this.sendBroadcast(toast);
            }

            // Runs after the EXPANDED broadcast, so the status then moves on to SAVING, then SAVED
            // or ERROR_SAVING.
            if (saveExpanded) {
              savePlaylist(expanded, filename);
            }

          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if ("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever currentPlaylist holds; if it is null, savePlaylist replaces SAVING with
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        final String filename;

        filename = intent
          .getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");

        savePlaylist(currentPlaylist, filename);

      } else if ("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.action.CANCEL".equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Called on the main thread before the intent is queued, so a CANCEL reaches running work at
   * once instead of waiting behind the intent being handled; super still queues it, and
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags,
      int startId) {

    String action;

    if (intent != null && ((action = intent.getAction()) != null)) {

      if ("com.mivorio.dev710560.app760568.Audio276345.PlaylistManager.action.CANCEL".equals(action)) {

        cancelled = true;

        // Signal to running loaders that they must stop and
        // exit.
        if (playlistFile != null) {
          playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // Signal to our service that it should
        // stop after it services any queue commands
        this.stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
