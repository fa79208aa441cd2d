package com.mivorio.dev710560.app760568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the
 * results by broadcast.
 */
public class Audio276340_PlaylistManager extends IntentService
{

	/**
	 * Expands the current playlist from string-array resources.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Reads and writes playlist files.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	/**
	 * Flag to indicate request to terminate both the Loader and the Expander.
	 */
	private volatile boolean cancelled;

	/**
	 * Current state of this service.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Static cache holding the current Playlist (and its Items).
	 */
	private static Playlist currentPlaylist;

	/**
	 * Static getter for the current playlist.
	 *
	 * @return The current playlist, or null if none is stored.
	 */
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and is
	 * fresh; otherwise null. A cancelled open leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null)
		{
			try
			{
				long lastModified;
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					lastModified = playlistLoader.lastModified;
					// Only a positive maximum age can make the file stale
					if ((maxAge > 0l) && (((now - lastModified) > maxAge) || ((now - lastModified) < 0l)))
					{
						// A timestamp in the future (negative age) also counts as stale. With the
						// one-day default, a file written 25 hours ago is stale and is not read.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Static getter for the current status.
	 *
	 * @param contextWrapper The current Context (i.e. Activity, IntentService, etc.)
	 * @return The current status of the Playlist.
	 */
	static PlaylistStatus getStatus (ContextWrapper contextWrapper)
	{
		// UNKNOWN until setStatus has stored a value. A stored name matching no PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must use the same preferences file and key as setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager", Context
			.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus
					.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Static setter for the current playlist.
	 *
	 * @param playlist The value to store.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or any IOException all end in ERROR_SAVING and an
	 * ERROR broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					// Skips the error reporting below.
					return;
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persists the status so the static getters can read it from any component. commit() writes
	 * synchronously, so a receiver of a broadcast sent after this call reads the new status.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra reads the field, so callers set the status first. Filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcast);
	}

	/**
	 * Static convenience method for checking to see if a Playlist is being expanded.
	 *
	 * @param contextWrapper The current Context (i.e. Activity, IntentService, etc.)
	 * @return True if a playlist is being expanded.
	 */
	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static convenience method for checking to see if a Playlist is being loaded or expanded.
	 *
	 * @param contextWrapper The current Context (i.e. Activity, IntentService, etc.)
	 * @return True if a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus
			.EXPANDING));
	}

	/**
	 * Static convenience method for checking to see if a Playlist is being saved or expanded.
	 *
	 * @param contextWrapper The current Context (i.e. Activity, IntentService, etc.)
	 * @return True if a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus
			.EXPANDING));
	}

	/**
	 * The name is used for the worker thread.
	 */
	public Audio276340_PlaylistManager ()
	{
		super("Audio276340_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy ()
	{
		// While the status is SAVING the loader is not cancelled, so a save in progress can
		// complete.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting()))
			{
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent (Intent intent)
	{
		// Runs on the single worker thread, one intent at a time in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.action.LOAD".equals(action))
			{
				// One day in milliseconds (24 × 60 × 60 × 1000).
				long maxAge = 86400000L;
				String filename;
				Playlist playlist;
				Intent broadcast;

				// Set before the filename check so isLoadingOrExpanding is true from the start.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");
				// A MAX_AGE of zero or less turns the staleness check off.
				maxAge = intent.getLongExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAge);

				if ((filename != null) && (!"".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Report a cancellation of the service, the loader or the expander
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is updated before the broadcast so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// STATUS here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist playlist = null;
				Playlist parent;
				String playlistId;

				setStatus(PlaylistStatus.EXPANDING);
				Intent broadcast;

				// The cached playlist is the one that gets expanded
				parent = currentPlaylist;
				if (parent != null)
				{
					// Kept so error broadcasts after the expansion still name the parent.
					playlistId = parent.id;

					int filesListId = 0;
					int titlesListId = 0;
					int descriptionsListId = 0;
					int trackTypesListId = 0;
					String snapshotFileName = "";
					boolean saveSnapshot = false;

					// A missing extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					filesListId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesListId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsListId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesListId = intent.getIntExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					snapshotFileName = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");

					// A missing FILENAME extra gives null, which passes this check; savePlaylist
					// then reports ERROR_SAVING.
					saveSnapshot = !"".equals(snapshotFileName) && intent
						.getBooleanExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveSnapshot);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					}
					else
					{
						if (parent != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(parent.id, parent.name);
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesListId);
									String[] titles = resources.getStringArray(titlesListId);
									String[] descriptions = resources.getStringArray(descriptionsListId);
									String[] trackTypes = resources.getStringArray(trackTypesListId);

									playlistExpander.mode = parent.mode;
									playlistExpander.path = parent.path;
									playlistExpander.url = parent.url;
									playlistExpander.extension = parent.extension;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after build, so a cancellation during expansion wins over a built
					// playlist and nothing is cached.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Same order as for loading: cache first, then broadcast.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, moving the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveSnapshot)
						{
							savePlaylist(playlist, snapshotFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.action.SAVE".equals(action))
			{
				final String filename;
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME");

				// A null cached playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.action.CANCEL".equals(action))
			{
				// do nothing, onStartCommand handles cancelling
			}
		}

		return;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
		// a job already running on the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app760568.Audio276340.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing here clears the flag, so it stays true for this service instance.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued and reaches onHandleIntent, where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
