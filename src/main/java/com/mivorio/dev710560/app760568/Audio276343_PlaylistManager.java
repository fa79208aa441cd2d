/*
 * Loads, expands and saves one playlist shared across the app, handling queued intents one at a
 * time on the IntentService worker thread. Progress is reported in two ways: every status change
 * is committed to private SharedPreferences, where the static readStatus and is* helpers read it,
 * and results go out as broadcasts. A LOAD reads a file subject to a maximum age, EXPAND rebuilds
 * the static currentPlaylist from four string-array resources and can then save it, and SAVE
 * writes currentPlaylist to a file. A CANCEL is acted on in onStartCommand on the main thread,
 * which flags the in-flight file or expander and the cancelled field while the worker is still
 * running. onDestroy cancels the same work unless a save is in progress.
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

public class Audio276343_PlaylistManager extends IntentService
{
	/**
	 * The reader or writer in use, replaced on each load or save; volatile because onStartCommand
	 * and onDestroy mark it CANCELLED from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Expander of the current EXPAND, kept in a field so a CANCEL or onDestroy can cancel it
	 * mid-expansion.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last status passed to setStatus, the same value committed under "STATUS"; broadcastError and
	 * the PLAYLIST_NOT_LOADED broadcast copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND before
	 * reading any resources.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every service instance and by callers of getCurrentPlaylist; a
	 * successful LOAD or EXPAND replaces it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio276343_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio276343_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load a playlist from the passed filename, handling lifecycle events and status messages
	 * @param filename
	 * @param maxAgeMillis maximum age of the stored playlist, or 0 or less for no limit
	 * @return the loaded playlist
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before opening, so the age is measured from the start of the
				// load and not from when opening finished.
				long startTime = System.currentTimeMillis();
				playlistFile.open(this, filename);

				// The file is read only when load left it neither cancelled nor failed.
				// Otherwise null is returned, and a failure sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// For example, with maxAgeMillis 86400000 and a file modified 3600000 ms
					// before startTime, ageMillis is 3600000, so the file is read and the status
					// becomes FRESH.
					long ageMillis = startTime - playlistFile.lastModified;
					// A limit of 0 or less accepts any age; otherwise a negative age, meaning a
					// modification time after startTime, counts as STALE in the same way as a file
					// that is too old.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none was ever stored, so
     * other components can poll without binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// read status from SharedPreferences
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev710560.app760568.Audio276343.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored string always comes from status.name() in setStatus, so it maps back to
			// the same constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Supplies the playlist that a later SAVE writes or an EXPAND rebuilds.
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to the passed filename
	 * @param playlist
	 * @param filename
	 */
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls to ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field like a load, but onDestroy leaves it running while the status is
			// SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// SAVED is committed before the broadcast, so a receiver that calls readStatus
					// sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					// send a broadcast to let the UI know the playlist has been saved
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					// fall through to setStatus() below
				}
			} else {
				return;
			}
		} else {
			// fall through to setStatus() below
		}
		// Reached for invalid arguments or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * Set status which is read from SharedPreferences by clients rather than be broadcast
     * @param status the new status to be set
     */
    private void setStatus(PlaylistStatus status) {
		// The field is assigned first because broadcastError reads it for the STATUS extra.
		this.status = status;
		// save status to SharedPreferences
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev710560.app760568.Audio276343.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}
    
    /**
     * Broadcast an error with the given status (assumed to be already set before calling
     * this method) including one or other of the given filename or playlist id
     * @param filename the file the error applies to, or null
     * @param playlistId the playlist id the error applies to, or null 
     */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		// For example, after a cancelled load this extra carries CANCELLED_LOADING.
		broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		// Each of these helpers reflects only the last committed status, not whether the worker
		// thread is running at that moment.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	 
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	 
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled; otherwise an active read or write is flagged
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			// save can't be cancelled
			if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// An expander that is still pending is cancelled as well as one that is running.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is committed before the extras are read, so pollers see it at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
				// Without the extra the limit defaults to 86400000 ms (24 hours); a sender passes
				// 0 or less to accept any age.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A CANCEL that arrives during the load discards its result, whether it set
					// the cancelled flag or only marked the file or expander, and reports
					// CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// send a broadcast to let the UI know the playlist has been loaded
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist is set before the broadcast so receivers can fetch
							// it through getCurrentPlaylist; the status stays FRESH as set by
							// loadPlaylist.
							Audio276343_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						} else {
							// send a broadcast to let the UI know the playlist can't be loaded
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails at once with no file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist already loaded or set; when there is none,
				// the ERROR_EXPANDING broadcast carries neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The original id is kept for error broadcasts, because playlist is reassigned
					// to the expanded result below.
					String emptyPlaylistId = playlist.id;
					final int filesResourceId = intent.getIntExtra(
							"com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra(
							"com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra(
							"com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra(
							"com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving whatever the extra says.
					final boolean saveAfter = "".equals(filename) ? false :
						intent.getBooleanExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist newPlaylist = null;
					// The cancel flag is checked before any resource is read, so a cancelled
					// expand does no work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is assigned to the field before the arrays are read, so
							// a CANCEL can reach it during the expansion.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String [] files = resources.getStringArray(filesResourceId);
								String [] titles = resources.getStringArray(titlesResourceId);
								String [] descriptions = resources.getStringArray(descriptionsResourceId);
								String [] trackTypes = resources.getStringArray(trackTypesResourceId);
								// preserve folder, path, extension & mode from passed playlist
								playlistExpander.folder = playlist.folder;
								playlistExpander.path = playlist.path;
								playlistExpander.extension = playlist.extension;
								playlistExpander.mode = playlist.mode;
								// expand fills the expander from the four parallel arrays, and
								// build() then turns the result into the new playlist.
								Playlist.PlaylistExpander builder = playlistExpander.expand(
										files, titles, descriptions, trackTypes);
								newPlaylist = builder.build();
								playlist = newPlaylist;
							}
						}
					}
					// Cancellation is checked first, so a playlist that was built but cancelled
					// during expansion is reported as CANCELLED_EXPANDING and not kept.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, emptyPlaylistId);
					} else if (newPlaylist != null) {
						// EXPANDED is set before the broadcast and before the optional save, which
						// then moves the status through SAVING to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// send a broadcast to let the UI know the playlist has been created
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// Replacing currentPlaylist means a later SAVE writes the expanded
							// playlist.
							Audio276343_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, emptyPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before the arguments are checked, so pollers see it even when
				// savePlaylist then fails with ERROR_SAVING on a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.action.CANCEL".equals(action)) {
				// No processing required - cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for each startService call before the intent is queued, so
		// a CANCEL can interrupt a load or expansion still running in onHandleIntent.
		if (intent != null && "com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// Every intent, CANCEL included, is handed to super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
