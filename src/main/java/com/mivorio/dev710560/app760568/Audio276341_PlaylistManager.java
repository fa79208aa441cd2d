/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It keeps the
 * current playlist in a static field that other components read, and records each step as a
 * status, both in a volatile field and in private shared preferences, so callers can poll progress
 * without binding. LOAD reads a file through a PlaylistFile loader and caches the result only if
 * the file is young enough. EXPAND flattens the cached playlist using four string-array resources
 * and can then save it, while SAVE writes the cached playlist. Each outcome is announced by a
 * default-category broadcast carrying the file name, playlist id or status. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag the loader and expander while an earlier
 * intent is still running on the worker thread.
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

public class Audio276341_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread and read from onDestroy and onStartCommand on the main thread,
	 * hence volatile. broadcastError and the NOT_LOADED broadcast send whatever value it holds at
	 * that moment.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it only on success,
	 * and SAVE writes whatever it currently holds.
	 */
	private static Playlist cachedPlaylist;
	/**
	 * Set by CANCEL in onStartCommand. It is checked by LOAD after the file is read and by EXPAND
	 * before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by every load and save. These are fields so CANCEL and onDestroy can reach the
	 * running job from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Every broadcast adds CATEGORY_DEFAULT, so receivers must accept that category.
	 */
	static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR_ACTION = "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Status is kept under STATUS_PREF in this file, so getStatus works from any ContextWrapper
	 * even when the service is not running.
	 */
	private static final String PREFS = "com.mivorio.dev710560.app760568.Audio276341.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
		
	public Audio276341_PlaylistManager()
	{
		super("Audio276341_PlaylistManager");
	}
	
	/**
	 * Returns null until a LOAD or EXPAND succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist()
	{
		return cachedPlaylist;
	}

	/**
	 * Returns null unless the file loads and is young enough. If the loader cancels without
	 * throwing, null comes back and the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String FileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader == null) return playlist;
		
		try
		{
			// The time is taken before opening, so the age is measured from the start of the call
			// rather than after a slow open.
			long now = System.currentTimeMillis();
						
			// A FileNotFoundException from here gives NOT_FOUND, and any other IOException gives
			// ERROR_LOADING.
			loader.open(this, FileName);
			if (!loader.isCancelled() &&
				!loader.hasFailed())
			{
				long ageMillisecs = now - loader.lastModified;
				// Example with the one-day default of 86,400,000 ms: a file changed 25 hours ago
				// has an age of 90,000,000, which is too old, so STALE is set and read is skipped.
				// A limit of zero or less disables the check. A negative age, from a modification
				// time in the future, counts as stale whenever a limit is set.
				if (maxAgeMilliSecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMilliSecs))
				{
					// FRESH is set once read returns. If read throws, the IOException catch sets
					// ERROR_LOADING instead.
					playlist = loader.read(this);
					
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Values are written by setStatus as stat.name(), so valueOf turns them back into the same
	 * constant. A missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cont)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cont.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains(STATUS_PREF))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Replaces the cache directly, so a later EXPAND or SAVE intent acts on this playlist.
	 */
	static void setPlaylist(Playlist plist)
	{
		cachedPlaylist = plist;
	}
	
	private void savePlaylist(Playlist plist, String FileName)
	{
		// A null playlist or a null or empty name sets ERROR_SAVING and sends an error broadcast
		// without touching any file.
		if (plist == null ||
			FileName == null ||
			"".equals(FileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(FileName, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader alone, so a write in progress is
		// not marked cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistFile(plist);
		if (loader == null) return;
		
		try
		{			
			loader.save(this, FileName);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent all = new Intent();
			all.setAction(PLAYLIST_SAVED_ACTION);
			all.addCategory(Intent.CATEGORY_DEFAULT);
			
			all.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", FileName);
			
			sendBroadcast(all);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(FileName, null);
		}
	}
	
	/**
	 * commit writes synchronously on the worker thread, so getStatus in another component sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;
		
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF, stat.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status, so callers must call setStatus first. The file name and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent all = new Intent();
		all.setAction(ERROR_ACTION);
		all.addCategory(Intent.CATEGORY_DEFAULT);
		
		all.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) all.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) all.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(all);
	}
	
	static boolean isExpanding(ContextWrapper cont)
	{
		return (getStatus(cont) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cont)
	{
		PlaylistStatus stat = getStatus(cont);

		// EXPANDING counts as loading here.
		return ((stat == PlaylistStatus.LOADING) ||
				(stat == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper cont)
	{
		PlaylistStatus stat = getStatus(cont);

		// EXPANDING also counts as saving, since an expand can end with a save.
		return ((stat == PlaylistStatus.SAVING) ||
				(stat == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() 
	{
		// The loader is marked cancelled only while it reads or writes and the status is not
		// SAVING. An expander that is pending or running is cancelled too.
		if (status != PlaylistStatus.SAVING &&
			(loader != null && (loader.isReading() || loader.isWriting())))
		{
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
	 * running. super still queues the CANCEL intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
								
				if (expander != null)
				{
					expander.cancel();
				}
								
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		
		String action = intent.getAction();
		if ("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is set before the file name is checked, so isLoading is true from the start
			// of the request.
			setStatus(PlaylistStatus.LOADING);

			String FileName = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
			// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
			long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			
			if (FileName == null || "".equals(FileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(FileName, null);
				
				return;
			}
			
			// Returns null for a stale file, a missing file, a load error or a cancel, and the
			// status field tells these apart.
			Playlist plist = loadPlaylist(FileName, maxAgeMilliSecs);
			
			//check to see if we've been cancelled, if so then broadcast error status
			//but exit without deleting the cached playlist
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(FileName, null);
				
				return;
			}
			
			if (plist != null)
			{				
				if (plist != null)
				{
					Intent all = new Intent();
					all.setAction(PLAYLIST_LOADED_ACTION);
					all.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The cache changes only here. On NOT_LOADED or a cancel, the previous
					// playlist stays.
					cachedPlaylist = plist;
					all.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", FileName);
					sendBroadcast(all);
				}
			}
			else
			{
				Intent all = new Intent();
				all.setAction(PLAYLIST_NOT_LOADED_ACTION);
				all.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Status here is STALE, NOT_FOUND or ERROR_LOADING.
				all.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
				all.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", FileName);
				
				sendBroadcast(all);
			}
		}
		else if ("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist plist = cachedPlaylist;
			if (plist == null)
			{
				//no cached playlist to expand
				//setup error and broadcast
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}
			
			//saved for later
			String playlistId = plist.id;
			
			// A missing extra gives 0, and getStringArray rejects id 0 with
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descrsResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
			// A null file name passes the empty-string test. With the flag set, savePlaylist then
			// rejects the null name and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) && 
										 intent.getBooleanExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist flattenedPlaylist = null;
				
			//don't expand anything if we've been cancelled (status)
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plist.id);
				return;
			}
			else if (plist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// Stored in the field so CANCEL and onDestroy can stop it. The url, path, mode
					// and extension are copied from the source playlist.
					expander = new Playlist.PlaylistExpander(plist.id, plist.name);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descrsResId);
						String[] types = res.getStringArray(typesResId);

						Playlist.PlaylistExpander psp = expander;
						{
							psp.url = plist.url;
							psp.path = plist.path;
							psp.mode = plist.mode;
							psp.extension = plist.extension;
							
							// The four arrays are passed together as parallel lists, and build
							// returns the flattened playlist.
							flattenedPlaylist = psp.expand(files, titles, descriptions, types).build();
						}
					}
				}
			}
			
			// Cancellation is checked before success, so a cancelled expand never replaces the
			// cache.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (flattenedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				if (flattenedPlaylist != null)
				{
					Intent all = new Intent();
					all.setAction(PLAYLIST_EXPANDED_ACTION);
					all.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The cache is replaced before the broadcast is sent, so a receiver calling
					// getPlaylist gets the flattened playlist.
					cachedPlaylist = flattenedPlaylist;
					all.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", flattenedPlaylist.id);
					sendBroadcast(all);
				}
				
				// The save runs after the EXPANDED broadcast, and its SAVING, SAVED or
				// ERROR_SAVING status overwrites EXPANDED.
				if (saveAfterExpanding) savePlaylist(flattenedPlaylist, fileName);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.action.SAVE".equals(action))
		{
			// savePlaylist sets SAVING again, unless it rejects its input first.
			setStatus(PlaylistStatus.SAVING);
			
			String fileName = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
			savePlaylist(cachedPlaylist, fileName);
		}
		else if ("com.mivorio.dev710560.app760568.Audio276341.PlaylistManager.action.CANCEL".equals(action))
		{
			//cancelling is handled in onStartCommand
		}
	}
}
