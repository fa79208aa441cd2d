/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports progress in two ways: it writes a status name to a private SharedPreferences file,
 * and it sends broadcasts. A loaded or expanded playlist goes back through the static
 * currentPlaylist field, not through intent extras. EXPAND and SAVE both work on whatever
 * currentPlaylist already holds, so a successful LOAD or a call to setCurrentPlaylist must come
 * first. A CANCEL intent is handled on the main thread in onStartCommand, which sets volatile
 * flags that the worker thread checks before and after its long steps.
 */
package com.mivorio.dev710560.app760568;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276330_PlaylistManager extends IntentService {
	
	/**
	 * The file reader or writer for the current request. It is replaced on each load or save, and
	 * onStartCommand and onDestroy read it from the main thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The last status set here. setStatus mirrors it to SharedPreferences, and the error and
	 * not-loaded broadcasts copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared, so once true it affects every later LOAD or
	 * EXPAND this service instance handles.
	 */
	private volatile boolean cancelled;
	
	private static Playlist currentPlaylist; // Used for transfer of data between this IntentService and the app.

	public Audio276330_PlaylistManager() {
		super("Audio276330_PlaylistManager");
	}

	/**
	 * Null until a load, an expand or setCurrentPlaylist stores a playlist. Because the field is
	 * static, it outlives each service instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. Status is set
	 * for each case except cancel, where it stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before open, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.lastModified;
					// A maxAge of zero or less turns the check off. With the one-day default of
					// 86,400,000 ms, a file modified 25 hours ago has an age of 90,000,000, which
					// is too large, so it is marked STALE and never read. A modification time in
					// the future gives a negative age and is also STALE.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) { // File is 'old'
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the writer in loader lets onDestroy see it writing. onDestroy still leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					// Successfully saved so send broadcast
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status is written with commit, which is synchronous, so getStatus in another component
	 * sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The file name and the "STATUS" key must match those in getStatus. Otherwise other
		// components read UNKNOWN.
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * It reads the status field, so setStatus has to run first, and every caller here does so.
	 * Null filename or playlistId extras are simply omitted.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus playlistStatus = getStatus(c);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * This is also true while EXPANDING.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus playlistStatus = getStatus(c);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * It reads from SharedPreferences, so it works from any component with a ContextWrapper. It
	 * returns UNKNOWN before any status has been written. valueOf relies on the stored string
	 * being an enum name, which setStatus guarantees.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = c.getSharedPreferences("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A read or write interrupted at any other time is
		// marked CANCELLED, and a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING) { // Don't cancel while saving
			if (loader != null && (loader.isReading() || loader.isWriting())) { // Playlist loading was interrupted - cancel
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && ( expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) { // Should always be non-null if intent was sent by this app but that might not be the case.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms, which is one day.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) { // Missing filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else { // Filename OK
					Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading returns and wins over any result,
					// including a playlist that loaded successfully. A cancelled expander left
					// over from an earlier EXPAND also counts.
					if (cancelled || ((loader != null && loader.isCancelled())) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (p != null) { // Good to go
							if (p != null) { // Ready to send playlist to Activity
								// Tell Activity that playlist is loaded
		                        Intent trigger = new Intent();
		                        // currentPlaylist is stored before sendBroadcast, so a receiver
		                        // calling getCurrentPlaylist gets the new playlist. The status
		                        // stays FRESH, as loadPlaylist set it.
		                        trigger.setAction(BROADCAST_PLAYLIST_LOADED);
		                        trigger.addCategory(Intent.CATEGORY_DEFAULT);
		    					// Create global object for easy transfer of data
		    					currentPlaylist = p;
								trigger.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
		                        sendBroadcast(trigger);
							}
						}
						else {  // Playlist could not be loaded
							Intent trigger = new Intent();
	                        trigger.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        trigger.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The status is STALE, NOT_FOUND or ERROR_LOADING.
		            		trigger.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
	    					trigger.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
	                        sendBroadcast(trigger);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist p = currentPlaylist;
				if (p != null) {
					String playlistId = p.id;
					// The four array resource ids are passed to expand in this order: files,
					// titles, descriptions, track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expansionFilename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
					// This is true only when the flag is set and the filename is not empty. A null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpansion = ((!"".equals(expansionFilename)) && intent.getBooleanExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrives before this point skips the expansion entirely.
					if (cancelled) {	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander is stored in the field before expanding, so a CANCEL or
							// onDestroy can stop it partway through. It copies mode, path,
							// extension and url from the source playlist.
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.mode = p.mode;
								expander.path = p.path;
								expander.extension = p.extension;
								expander.url = p.url;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expansion is reported as cancelled even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) { // Ready to send playlist to Activity
							// Tell Activity that playlist is expanded
		                    Intent trigger = new Intent();
					        // The expanded playlist replaces currentPlaylist before the broadcast
					        // is sent, as with LOAD.
					        trigger.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        trigger.addCategory(Intent.CATEGORY_DEFAULT);
							// Create global object for easy transfer of data
							currentPlaylist = playlist;
							trigger.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        sendBroadcast(trigger);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast.
						// The status then moves from EXPANDED to SAVING, and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpansion) { // Save the expanded playlist
							savePlaylist(playlist, expansionFilename);
						}
					}
					else { // Playlist could not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else { // Current Playlist undefined
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null, savePlaylist sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here - onStartCommand() handles cancellation
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so
		// cancellation takes effect at once instead of waiting in the queue. The CANCEL intent is
		// still passed to super, which queues it as a no-op.
		final String action = ((intent == null) ? "" : intent.getAction());
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf(); // Will call onDestroy()
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Intent Actions
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.ERROR";
    
    // Config constants
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These extras carry array resource ids. A missing extra reads as 0.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
