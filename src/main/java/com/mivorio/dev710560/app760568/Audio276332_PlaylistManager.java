/*
 * Background service that loads a playlist from a named file, builds an expanded playlist from
 * string-array resources, and saves the current playlist, reporting each outcome as a broadcast.
 * Load, expand and save requests run one at a time on the service's worker thread through
 * onHandleIntent. Cancel requests are caught in onStartCommand, which flags the volatile
 * cancelled, loader and expander fields while work is still running. Every status change goes
 * through setStatus, which keeps it in a field and in shared preferences, so getStatus and the isX
 * helpers can read it from other components. The static currentPlaylist links the actions: loading
 * and expanding replace it, and expanding and saving read it.
 */
package com.mivorio.dev710560.app760568;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276332_PlaylistManager extends IntentService {
	
	/**
	 * Request actions: CANCEL is acted on in onStartCommand, and the other three are handled in
	 * onHandleIntent.
	 */
	public final static String ACTION_CANCEL = "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.action.CANCEL";
	public final static String ACTION_EXPAND = "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.action.EXPAND";
	public final static String ACTION_LOAD = "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.action.SAVE";
	
	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the
	 * status name in EXTRA_STATUS.
	 */
	public final static String BROADCAST_ERROR = "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Intent extra keys; the four resource ID extras name string arrays used during expansion and
	 * read as 0 when absent.
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_FILENAME = "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Maximum playlist file age for a load; it defaults to 24 hours, and zero or less turns the
	 * staleness check off.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS";

	/**
	 * Preference file and key holding the persisted status name, written by setStatus and read by
	 * getStatus.
	 */
	public final static String PREFS_NAME = "com.mivorio.dev710560.app760568.Audio276332.PlaylistManager";
	public final static String PREFS_STATUS = "STATUS";

    /**
     * Only a CANCEL request sets this, and nothing in this class clears it for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false; // Volatile to ensure inter-thread sync

    /**
     * Static, so it is shared by every instance and by callers of the accessors below; it is not
     * volatile or synchronized.
     */
    private static Playlist currentPlaylist = null;
	/**
	 * Replaced by each load or save, and kept in a field so that a CANCEL request or onDestroy can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError reports this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//*** Class/static methods
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that matches no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS))
        	status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand request can
	 * end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//*** IntentService overrides
	
	public Audio276332_PlaylistManager() {
		super("Audio276332_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An active read or write is marked cancelled unless the status is SAVING, so a save that
		// is under way is not flagged.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		// Stored before the file is touched, so isLoading reports true for the whole load.
        		setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A caller that passes 0 makes loadPlaylist read the file whatever its age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// 24 hours
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAge);
		        	// Cancellation is checked before the result, so a CANCEL wins even when a
		        	// playlist was read; the error broadcast carries CANCELLED_LOADING and the
		        	// filename.
		        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		        	}
		        	else if (playlist != null) {
						// broadcastPlaylist also installs the playlist as currentPlaylist before
						// sending.
						broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, playlist, filename);
	        		}
	        		else {
	        			// Playlist failed to load
	        			broadcastPlaylistNotLoaded(status, filename);
	        		}
                }
                else {
                	// A null or empty filename ends in ERROR_LOADING; when the name is null, the
                	// error broadcast has no filename extra.
                	setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
                }
        	}
        	else
        	if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Local copy, so the whole expansion works from one source even if currentPlaylist
        		// is replaced meanwhile.
        		final Playlist source = currentPlaylist;
        		Playlist playlist = null;
        		String playlistId = null;
            	if (source != null) {
    				// Each ID names a string-array resource, and the four arrays go to expand in
    				// this order: files, titles, descriptions, track types.
    				int entries_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// True only when the extra is set and the filename is not empty; a null
    				// filename still passes here, but savePlaylist then rejects it with
    				// ERROR_SAVING.
    				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
                	playlistId = source.id;
                	// A CANCEL that arrived before expansion began stops here with the source
                	// playlist id in the error broadcast.
                	if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                    }
                	else
            		if (source != null) {
            			final Resources resources = this.getResources();
            			if (resources != null) {
            				// A new expander for each request, stored in the field so that cancel
            				// and onDestroy can reach it; it copies url, path, extension and mode
            				// from the source.
            				expander = new Playlist.PlaylistExpander(source.id, source.name);
            				if (expander != null) {
            	   				final String[] files = resources.getStringArray(entries_id);
            	  				final String[] titles = resources.getStringArray(titles_id);
            	   				final String[] descriptions = resources.getStringArray(descriptions_id);
            	   				final String[] trackTypes = resources.getStringArray(types_id);
            					expander.url = source.url;
            					expander.path = source.path;
            					expander.extension = source.extension;
            					expander.mode = source.mode;
                	   			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            				}
            			}
                    }
                	// Cancellation is checked before success, so a playlist built by a cancelled
                	// expander is discarded.
                	if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    if (playlist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
            	        final Intent broadcastIntent = new Intent();
            	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// currentPlaylist is replaced before the broadcast is sent, so receivers
            			// calling getCurrentPlaylist see the expanded playlist.
            			currentPlaylist = playlist;
            	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			this.sendBroadcast(broadcastIntent);
                    	if (saveAfterExpanding) {
                    		// Saving runs on this same worker thread, and the status moves through
                    		// SAVING to SAVED or ERROR_SAVING.
                    		savePlaylist(playlist, filename);
                    	}
                    }
                    else {
	        			// Playlist failed to expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
                    }
            	}
                else {
                	// With no current playlist, the error broadcast carries neither a filename nor
                	// a playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
                }
        	}
        	else
        	if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
               	// savePlaylist handles a null playlist or filename itself by reporting
               	// ERROR_SAVING.
               	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	}
        	else
        	if (ACTION_CANCEL.equals(action)) {
        		// Cancellation requests are handled in onStartCommand
        	}
	   	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so the flags set here can stop work in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
            }
		}
		// The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	//*** Broadcasts 
    
	private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * A null playlist sends nothing and leaves currentPlaylist unchanged.
	 */
	private void broadcastPlaylist(String action, Playlist playlist, String filename) {
		if (playlist != null) {
	        final Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(action);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The status parameter shadows the field, and nothing is sent for a null or empty filename.
	 */
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
		if (filename != null && !"".equals(filename)) {
	        final Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(broadcastIntent);
		}
	}

    //*** Private methods

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
       			// Taken before open, so the age is measured from the start of the request.
       			final long mark = System.currentTimeMillis();
				loader.open(this, filename);
               	// A loader already running or finished after open returns null without reading.
               	// The caller treats a still-running loader as cancelled; a failed one is an error.
               	if (loader.isCancelled() || loader.hasFailed()) {
               		if (loader.hasFailed()) {
               			setStatus(PlaylistStatus.ERROR_LOADING);
               		}
               		return null;
                }
				final long age = (mark - loader.lastModified);
				// Example: mark 1,000,000,000 and lastModified 900,000,000 give an age of
				// 100,000,000, which exceeds 86,400,000, so the status is STALE and nothing is
				// read; a negative age, from a modification time in the future, is stale too.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
               		setStatus(PlaylistStatus.STALE);
				}
				else {
					// Read the playlist.
               		playlist = loader.read(this);
                	// FRESH is set even if read returns null, and the caller then broadcasts
                	// PLAYLIST_NOT_LOADED with FRESH.
                	setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
            	// Caught before IOException because it is a subclass of IOException.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
			catch (IOException e) {
				e.printStackTrace();
               	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null  && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved; onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
           		setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		this.sendBroadcast(broadcastIntent);
        		// Returning here skips the error report below.
        		return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously on this thread, so the stored value is in place
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
}
