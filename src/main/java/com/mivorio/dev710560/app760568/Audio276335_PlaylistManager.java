/*
 * Runs playlist loading, expansion and saving as queued intents on one worker thread, recording
 * each step's PlaylistStatus both in a volatile field and in a private SharedPreferences store, so
 * other components can poll it through the static read and is helpers. LOAD reads a playlist file
 * through a Playlist.PlaylistFile and rejects it as STALE when it is older than a max age. EXPAND
 * builds a new playlist from the loaded one plus four string-array resources via a
 * Playlist.PlaylistExpander. Both store their result in the static loadedPlaylist and announce it
 * by broadcast, while SAVE, and EXPAND when asked, write loadedPlaylist out. CANCEL is caught in
 * onStartCommand, ahead of the queue, so it can flag the loader and expander in flight; failures
 * and cancellations end in an ERROR broadcast carrying the status name.
 */
package com.mivorio.dev710560.app760568;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276335_PlaylistManager extends IntentService {
	
	/**
	 * Shared across instances; holds the last playlist loaded or expanded, and serves as the
	 * template for EXPAND and the source for SAVE.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * File object of the current load or save; onStartCommand and onDestroy set its state to
	 * CANCELLED to stop it.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set by a CANCEL and not cleared anywhere in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expansion reports as both.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		switch (readStatus(contextWrapper)) {
			case EXPANDING:
			case LOADING:
				return true;
			default:
				return false;
		}
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		switch (readStatus(contextWrapper)) {
			case EXPANDING:
			case SAVING:
				return true;
			default:
				return false;
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		switch (readStatus(contextWrapper)) {
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}
	/**
	 * Reads from preferences rather than the field, so it works without a service instance; it
	 * returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences state = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (state != null && state.contains("STATUS")) {
			String status = state.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
			);
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences state = getSharedPreferences("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	public Audio276335_PlaylistManager() {
		super("Audio276335_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; a value of 0 or less turns off the
				// staleness check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Load the file
	                playlist = loadPlaylist(filename, maxAgeMillisecs);
	                // Cancellation wins: if any of the three checks shows a cancel, the playlist
	                // is dropped and CANCELLED_LOADING is reported even when reading finished.
	                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		                if (playlist != null) {
		                	if (playlist != null) {
		                		Intent broadcast = new Intent();
		                		broadcast.setAction("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                		loadedPlaylist = playlist;
		                		broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
		                		sendBroadcast(broadcast);
		                	}
		                } else {
		                	// The STATUS extra carries whatever loadPlaylist left, such as STALE,
		                	// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
		                	// loaded.
		                	Intent broadcast = new Intent();
		            		broadcast.setAction("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
		            		broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
		            		sendBroadcast(broadcast);
		                }
	                } else {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local, so the template stays the same object for the whole
				// expansion.
				Playlist template = loadedPlaylist;
				String templateId = null;
				if (template != null) {
					templateId = template.id;
					int filesId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, templateId);
	                	return;
					} else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so a CANCEL or onDestroy can
							// call cancel on it mid-expansion.
							expander = new Playlist.PlaylistExpander(template.id, template.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] types = resources.getStringArray(typesId);
								// The expander takes the template's mode, path, folder and
								// extension rather than values from the intent.
								expander.mode = template.mode;
								expander.path = template.path;
								expander.folder = template.folder;
								expander.extension = template.extension;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, templateId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	                	if (playlist != null) {
	                		Intent broadcast = new Intent();
	                		broadcast.setAction("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		loadedPlaylist = playlist;
	                		broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                		sendBroadcast(broadcast);
	                	}
	                	// Saving runs after the EXPANDED broadcast and moves the status on to
	                	// SAVING, then SAVED or ERROR_SAVING.
	                	if (saveAfter) {
	                		savePlaylist(playlist, filename);
	                	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templateId);
					}
				} else {
					// With no loaded playlist there is no template, so templateId is null and the
					// error broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, templateId);
				}
			} else if ("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
            	// Writes whatever loadedPlaylist holds; a null playlist or filename ends in
            	// ERROR_SAVING.
            	savePlaylist(loadedPlaylist, filename);
			} else if ("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file opens without cancel or failure and is fresh enough;
	 * otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Determine the time now
				long now = System.currentTimeMillis();
				// Start the read operation
				loader.open(this, filename);
				// If load leaves the file cancelled or failed, nothing is read: the result stays
				// null, and a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Given the last modified time of the file and
	    			// the current time, determine the age of the file,
	    			// in milliseconds.
	    			long age = now - loader.lastModified;
	    			// If a max age has been specified, then the file
	    			// is considered stale if its age exceeds the specified
	    			// max age. Otherwise use the file.
	    			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	    				// Example: with maxAge 86400000, a file modified 25 hours ago gives age
	    				// 90000000, which exceeds it, so the file is STALE and is not read; a
	    				// last-modified time in the future (age < 0) also counts as stale.
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
						// Read the file
						result = loader.read(this);
						// FRESH is set only after read returns; if read throws an IOException, the
						// catch sets ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes first because FileNotFoundException is a subclass of
				// IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Success returns early; a null playlist, a null or empty filename, or an IOException from
	 * save all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so the writer becomes what CANCEL flags.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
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
	 * Takes the status from the field, so callers set it first; filename and id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(broadcast);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// While SAVING, an active reader or writer is left running; the expander is cancelled
    	// either way.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isReading() || loader.isWriting())) {
	        	loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	        }
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
}
