/*
 * Presents a list of audio tracks with play, pause, skip, shuffle and repeat controls, and drives
 * playback by binding to AudioService and sending it action intents. The playlist is built
 * straight from resource arrays or, when it is expandable, is loaded, expanded and saved through
 * Audio276343_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns back into the
 * playlist field and the list adapter. onStart binds the player service and registers three
 * receivers, and onStop unbinds and unregisters them, so service-driven screen updates arrive only
 * between those two calls. The activity's playlist, the service's playlist and the shared
 * preferences holding shuffle and repeat modes are kept in step by setShuffleMode, setRepeatMode
 * and syncServicePlaylist. Track context menus lead to the track info dialogs (ids 3 then 2),
 * sharing, cache actions and setting a phone sound, which first passes through the write-settings
 * and storage permission steps.
 */
package com.mivorio.dev710560.app760568;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as track-click and context-menu callback for
 * PlaylistAdapter; refreshList passes this activity into the adapter for all three roles.
 */
public class Audio276343 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether the playlist goes through the playlist manager (load, expand, save) or is
	 * built once from resources; saved across recreation and checked again in onRestart and
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList call starts track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu expands it once the menu is built.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text passed to setTrackTitle; it is compared with the no_track string to decide whether
	 * a stopped player clears the title, and it is saved across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Replaced in onStart by the player type from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * True between onServiceConnected and unbinding in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Guards against a second bindService call while an earlier bind is still pending; onStop
	 * clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) awaiting a permission answer, or -1 when
	 * none is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index of the track that the pending sound request applies to, or -1.
	 */
	private int permissionTrackIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheLoadTask cacheLoadTask;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting tint for the controls; applyToolbarColors, called from onCreate, replaces it with a
	 * theme or swatch colour.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * These flags decide which context-menu entries are added and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean shareVisible = true;
	/**
	 * Visibility that the next blinker tick applies to the current-time label.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each tick alternates the current-time label between visible and invisible; it is started
	 * when playback pauses and stopped, with the label forced back to visible, on every other
	 * state and in onStop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Metadata task currently feeding the progress dialog; cancelling that dialog or destroying
	 * the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched; onPrepareDialog(3) starts the fetch for it, and it is
	 * parcelled into the saved state so a recreated activity can resume.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Uri of the last live stream whose metadata fetch returned null; later requests for the same
	 * uri skip the network fetch. It is written from the fetch callback, hence volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * Resource id passed to ArtHelper.getTitle to build the share text when no track description
	 * is available.
	 */
	int listeningFallbackId = -1;

	private static boolean defaultEnabled = true;
	/**
	 * Shared helper that isParentReachable consults.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Created with the activity, so posted runnables run on the thread that created it; callbacks
	 * use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Connection callbacks for AudioService; on connect they reconcile the activity's playlist
	 * with whatever the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose reference holds the AudioService
			// instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// Receivers are unregistered while stopped, so a pause that happened meanwhile is only
			// seen here; the blinker is restarted to match.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks simply adopts this playlist, with its error count reset
				// and autoplay off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service didn't have a playlist yet
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Current playlist is the same list
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

					// Because the field now points at the service's own Playlist object, the
					// adapter is switched to it so rows follow index changes the service makes.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// A refresh that finished before the service was bound starts playback from the
				// first track now.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Icons reflect the modes stored in preferences, which the service's playlist was just
			// aligned with.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection callbacks for AudioCacheService; once connected, the service is pointed at this
	 * activity's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			cacheService.switchCache("Audio276343_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops the load task reference together with the connection.
			cacheLoadTask = null;
		}
	};

	/**
	 * Refreshes the seek bar and elapsed time once, then reposts itself every 1000 ms for as long
	 * as the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();

				// A position of -1 means none is known, and the label shows "0:00".
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	// Nested classes
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist, so
		 * events from another list sharing the service leave this screen untouched.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant; valueOf
				// throws on anything else, including a missing extra.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// During preparation the pause button shows, blinking stops, and the bar and
					// time reset to zero for the incoming track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// onStop nulls seekBar, so it is looked up again before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// A stopped player clears the title unless the title is already the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Pausing shows the play button and starts blinking the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their per-track indicators follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and the elapsed-time label to the position carried by the
				// broadcast.
				if (seekBar != null) {
					int current = intent.getIntExtra("com.mivorio.dev710560.app760568.extra.SEEK_POSITION", 0);

					seekBar.setProgress(current);
					String currentStr = TimeFormatter.format(current);
					setCurrentTimeText(currentStr);
				}
			}
			else if ("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the title
				String title = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track text; a non-empty title is blanked when the
				// service is stopped, unless the current status already reads no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
				}

				setTrackTitle(title);
			}
			else if ("com.mivorio.dev710560.app760568.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a broadcast without a message changes
				// nothing.
				String error = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the field and
	 * is pushed to the service, a missing saved file triggers an expansion, and an expansion error
	 * hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean addAudioService;

			String action = intent.getAction();

			if ("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the field is replaced, so it compares the service's playlist
				// with the old playlist.
				addAudioService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Hold on to our repeat and shuffle modes, since they must survive the reload
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read from preferences before the swap, then written onto the new playlist so the
				// reload does not reset them.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the result over through this static slot rather than through
				// the intent.
				Playlist newPlaylist = Audio276343_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and state into the new list before the
					// adapter and icons are refreshed.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back to the playlist file through the manager.
					savePlaylistFile();

					// When the service held no playlist or the old one, it is given the new list
					// with its error count reset.
					if (addAudioService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateSeekBar();

					// A paused service on this list gets the blinking elapsed time restored after
					// the reload.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the list is rebuilt from resources by expanding
				// it.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, but without saving here, since the expand
				// request already asks the manager to save afterwards.
				addAudioService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio276343_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (addAudioService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The refresh spinner is hidden once expansion ends, whether or not a playlist
				// came back.
				collapseRefreshAction();
			}
			else if (!"com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; the STATUS extra names a
				// PlaylistStatus, and only ERROR_EXPANDING triggers a response.
				String status = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with the files on disk and with
	 * current playback, returning whether any entry changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio276343 owner;

		public CacheSyncTask(Audio276343 _owner) {
			owner = _owner;
		}

		@Override
		protected Boolean doInBackground(final Void... v) {
			// Stays false when there is no playlist or no cache service, so the task then reports
			// no change.
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				String uri;
				CacheItem item;
				CacheItem.CacheState status;
				boolean currentlyPlaying;
				// Settings are read once per run; a change during the run takes effect on the next
				// run.
				boolean cacheEnabled = SettingsHelper.isCachingEnabled();
				boolean autoDownload = SettingsHelper.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When the service plays another list, currentItem is a placeholder; every
					// later use of currentlyPlaying is also gated on playingThisPlaylist.
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if (playingThisPlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					AudioItem track;
					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked per track so cancel(true) from onStop ends the
						// loop early.
						if (isCancelled()) {
							break;
						}
						else {
							track = owner.playlist.getItem(i);
							if (track == null) {
								continue;
							}

							uri = track.uri;
							currentlyPlaying = track.isSameTrack(currentItem);
							if (owner.cacheService.contains(uri)) {
								item = owner.cacheService.getItem(uri);
								// A downloaded entry stays downloaded only while its file can be found
								if (item.downloaded && !(cacheEnabled && owner.cachedFileExists(uri))) {
									owner.cacheService.setDownloaded(uri, false);
									changed = true;
								}

								// Change the status
								status = item.state;
								// With auto-download on, queued entries start downloading unless
								// the track is not downloadable or is a live stream.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable()) {
										if (!track.type.isLiveStream()) {
											owner.cacheService.startDownload(track.uri, false, false);
										}
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !currentlyPlaying)) {
									// A PLAYING or STREAMING mark left on a track that is no
									// longer current is reset to STOPPED.
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's status is taken from the service. Example:
							// service streaming this list with track 3 current gives track 3
							// STREAMING, and a track 1 still marked PLAYING becomes STOPPED;
							// changed ends up true.
							if (playingThisPlaylist && currentlyPlaying) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// There is no audio service
					AudioItem track;
					// Without a player service only the downloaded flags are reconciled; playback
					// statuses are left as they are.
					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						else {
							track = owner.playlist.getItem(i);
							if (track == null) {
								continue;
							}
							uri = track.uri;
							if (owner.cacheService.contains(uri)) {
								item = owner.cacheService.getItem(uri);
								if (item.downloaded && !(cacheEnabled && owner.cachedFileExists(uri))) {
									owner.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only if the run was not cancelled, something changed and the
			// list view still exists.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Event methods
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio276343_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the managed dialogs: id 2 shows the track info view, id 3 is the progress spinner
	 * shown while that info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Kept in a field because onPrepareDialog and onSaveInstanceState reach into this
				// view later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
					trackInfoView
				).setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel stops a recreated activity from
							// reopening the dialog.
							showingTrackInfo = false;
						}
					}
				).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the fetch and forgets the pending track, so no
				// info dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							// Drops the managed instance so the next showDialog(3) builds a new
							// spinner.
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on each showDialog: for id 2 it copies the trackInfo fields into the view, and for id 3
	 * it starts the metadata fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Filling happens only while showingTrackInfo is set, which showTrackInfo sets
				// just before calling showDialog(2).
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText;

					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider line and text are shown together when the
					// field has text and all set to GONE otherwise, leaving no empty gap; album,
					// year, shoutcast and description follow the same pattern.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (contentText != null) {
							contentText.setText(trackInfoArtist);
							contentText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}

					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (contentText != null) {
							contentText.setText(trackInfoAlbum);
							contentText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}

					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (contentText != null) {
							contentText.setText(trackInfoYear);
							contentText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (contentText != null) {
							contentText.setText(trackInfoShoutcast);
							contentText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}

					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (contentText != null) {
							contentText.setText(trackInfoDescription);
							contentText.setVisibility(View.VISIBLE);

							final ScrollView scrollView
									= (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							// Scrolling is posted so it runs after the dialog lays out its
							// content; trackInfoScrollY is 0 for a fresh dialog and the saved
							// offset after recreation.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// A fetch is started for the pending track; every outcome ends in showTrackInfo, which
			// closes this spinner.
			case 3: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams use the metadata fetcher, unless the uri equals the last one
					// that returned nothing, in which case empty info is shown at once.
					if (item.type.isLiveStream()) {
						if (differsFromLastBadHtml(item.uri)) {
							pendingTrackItem = item;
							MetadataFetchTask task = new MetadataFetchTask(new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo trackInfo) {
									// A null result records the uri so the next request for that
									// stream skips the fetch.
									if (trackInfo == null) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, trackInfo);
								}
							});
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else {
						pendingTrackItem = item;
						TrackInfoTask.Listener loadCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						// Assets are opened through the asset manager; other items are read by the
						// file metadata task from their uri.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(loadCallback);
							trackInfoTask = task;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Non-empty playlist folders prefix the asset name, e.g. folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								task.execute(getAssets().openFd(fileName));
							}
							catch (IOException ex) {
								// When the asset cannot be opened, the task is dropped and empty
								// info is shown, posted so it runs after this prepare call
								// returns.
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackInfo.empty());
										}
									});
								}
							}
						}
						else {
							FileMetadataTask task = new FileMetadataTask(loadCallback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else if (handler != null) {
					// With nothing pending, the spinner is removed in a posted runnable, after
					// showDialog has finished.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Every pause stores the scroll position, playback state and current index.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending track is parcelled so onCreate can resume an interrupted fetch.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// Stored under the "LastBad7Html" key, which onCreate reads back.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; the
		// resulting value is restored in onPrepareDialog.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle wholeState) {
		super.onRestoreInstanceState(wholeState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsAndSetSound.
		if (requestCode == 50) {
			// With the permission now granted, the stored request continues to the storage step;
			// otherwise the pending request is dropped.
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestStorageAndSetSound(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps the storage-permission request code to a sound type: 1 gives ringtone type 1, 2 gives
	 * type 2, 3 gives type 4. An empty result array counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Builds the options menu, keeping the share action visible when allowed and the refresh item
	 * only when the playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so expandRefreshAction and collapseRefreshAction can show and
		// hide its spinner.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now.
			if (progressWhenReady) {
				expandRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Before each display, checks the shuffle and repeat radio entries that match the modes stored
	 * in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.shuffle_mode_on;
				// Any stored mode other than SEQUENTIAL checks the "shuffle on" entry.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and list, restores saved dialog and status state, and then either
	 * starts a playlist load or builds the playlist from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio276343_activity_title);

		ViewStub viewStubControls = (ViewStub) findViewById(R.id.music_controls);
		if (viewStubControls != null) {
			viewStubControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's.
			viewStubControls.setInflatedId(View.NO_ID);
			View inflated = viewStubControls.inflate();
			if (inflated == null) {
				viewStubControls.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields; updatePlayPauseButtons switches their visibility
		// later.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the list view, which RecyclerView can use to skip relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;

		// Saved state restores the track info dialog fields, the status text and the refresh-menu
		// flags.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was pending or the info dialog was open, so the playlist load
			// below does not apply its usual age limit.
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The title is restored straight away; service broadcasts update it later.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		// A refresh is never pending straight after creation.
		refreshPending = false;

		// When the manager is idle: an expandable playlist is loaded from its saved file, anything
		// else is built directly from the resource arrays.
		if (!Audio276343_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio276343_track_types,
					R.array.Audio276343_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes 86400000 as the maximum age, or 0 while track info is being restored or
				// shown.
				loadPlaylistFromService(!showingTrackInfo && !restoringTrackInfo ?
						86400000L : 0L);
			}
			else {
				// The playlist can only be read, not updated
				Playlist.PlaylistExpander
					expander = new Playlist.PlaylistExpander(this);
				// The id ties this list to the one that expandPlaylist builds, so isSamePlaylist
				// can match them.
				expander.id = "Audio276343/playlist_760568_710560_276343";
				Playlist.PlaylistExpander builder = expander.fromResources(this,
						R.array.Audio276343_track_files,
						R.array.Audio276343_track_titles,
						R.array.Audio276343_track_descriptions,
						R.array.Audio276343_track_types);
				// The builder takes the stored modes and this class name as owner before the
				// playlist is built and shown.
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		} else {
			// While the manager is busy, no second job is started; its result arrives by broadcast
			// once onStart registers the receiver. The flags are derived again only on a fresh
			// start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio276343_track_types,
						R.array.Audio276343_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the refresh spinner.
			if (Audio276343_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme colours are used until onToolbarSwatchReady supplies swatch colours.
		applyToolbarColors(-1);
	}

	/**
	 * Binds the player service and registers the three receivers; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Player type preference is reread on each start.
		streamType = PodcastPreferences.getPlayerType(this);

		// The bind runs only when neither bound nor binding, so a repeated onStart issues no
		// second bind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Binding with the START action and BIND_AUTO_CREATE creates the service if it is not
			// running.
			Intent i = new Intent("com.mivorio.dev710560.app760568.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, BIND_AUTO_CREATE);
		}

		// Register the receiver to handle custom Intents that are raised by the service
		if (audioServiceReceiver == null) {
			// Listens for service state, title, position, track and error broadcasts; the receiver
			// field is nulled in onStop so the next onStart registers a new one.
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Syncs the bar with the service in case it is already bound.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to a stopped activity, an expandable playlist picks up the manager's last
		// result: EXPANDED starts a new expansion and SAVED reloads the file.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio276343_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromService(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the playlist, cancels the cache task, unbinds, unregisters the receivers and resets
	 * the controls that depend on the service.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// No save is queued while the manager is already saving or expanding.
		if (playlistExpandable && !Audio276343_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags so onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// The cached views are nulled so the next lookup finds the current views.
		trackTitleView = null;
		seekBar = null;

		// Hides any refresh spinner still showing.
		collapseRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels a running metadata fetch so its callback does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons; actions go to the service as intents, and prev and next fall
	 * back to moving the local index when the service plays another list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and asks it to start at the current index,
			// or at 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service plays another list, only this list's index moves and the rows
				// redraw; nothing starts playing.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new mode in a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Items not consumed here fall through to the superclass, including the shuffle entries, which
	 * leave handled false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// Stores the scroll position and playback state before the list is rebuilt by
				// expansion.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String body = "";
				// With a track loaded, the share text uses the service's now-playing title,
				// skipped when it equals no_track, followed by the uri when the track is remote.
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						String noTrackStr = getString(R.string.no_track);
						if (! title.equals(noTrackStr)) {
							body = getString(R.string.listening_to, title);
						}
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (body.length() > 0) {
							body += ' ';
						}
						body += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a loaded track, the current playlist item is described instead.
					body = describeListening(playlist.getCurrentItem());
				}

				// Falls back to the title from ArtHelper when nothing else produced text.
				if (body.length() == 0) {
					String homePage = ArtHelper.getTitle(this, listeningFallbackId);
					body = getString(R.string.listening_to, homePage);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to both playlists, updates the icon, stores the mode under PLAYLIST_MODE
	 * and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when its order differs from this list's,
				// so one shared Playlist object is not shuffled twice.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode called straight after reads the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Tints the shuffle button with the accent colour when shuffling and with the icon colour,
	 * plus the plain drawable, otherwise.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the
	 * accent colour, and OFF uses the icon colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on this playlist, refreshes the icon, stores it under
	 * REPEAT_MODE and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Persists the first fully visible row, playback state and current track in the activity's
	 * preferences; refreshList scrolls back to the saved row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and 0 is stored instead.
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// OnTrackClickListener method
	@Override
	public void onTrackClick(int index) {
		// Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// ContextMenuCreator method
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry's item id is the track index and its group id is the action, e.g. "set as
		// ringtone" on track 5 is group 1, id 5; onContextItemSelected decodes both.
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the flag and a telephony radio.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean telephonyExists = true;
		if (tm != null) {
			switch (tm.getPhoneType()) {
				case TelephonyManager.PHONE_TYPE_NONE:
					telephonyExists = false;
					break;
				default:
					telephonyExists = true;
					break;
			}
		}
		return telephonyExists;
	}

	/**
	 * Stores the request, then offers the system write-settings screen; the result returns to
	 * onActivityResult with code 50, and declining or cancelling clears the request.
	 */
	private void requestWriteSettingsAndSetSound(int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showChoiceDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri opens the settings page for this app.
								intent.setData(Uri.parse("package:com.mivorio.dev710560.app760568"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Checks the storage permission and either starts the sound service directly, shows a
	 * rationale dialog first, or asks for the permission with the request code so
	 * onRequestPermissionsResult can continue.
	 */
	private void requestStorageAndSetSound(int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale path requests the permission only after the user confirms; declining
			// or cancelling clears the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio276343.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(
						this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// With permission already held, request code 1, 2 or 3 starts the service with sound
			// type 1, 2 or 4.
			switch (requestCode) {
				case 1: {
					startSetRingtoneService(trackIndex, 1);
					break;
				}
				case 2: {
					startSetRingtoneService(trackIndex, 2);
					break;
				}
				case 3: {
					startSetRingtoneService(trackIndex, 4);
					break;
				}
				default:
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index; -1 means an entry not built by
		// onCreateTrackContextMenu.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		// The group id selects the action; unknown groups go to the superclass.
		switch (item.getGroupId()) {
			case 1: {
				if (ringtoneAllowed) {
					// Sound entries go through write-settings first when not yet granted, then
					// through the storage permission.
					if (canWriteSettings()) {
						requestStorageAndSetSound(1, trackIndex);
					}
					else {
						requestWriteSettingsAndSetSound(1, trackIndex);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(2, trackIndex);
					}
					else {
						requestWriteSettingsAndSetSound(2, trackIndex);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(3, trackIndex);
					}
					else {
						requestWriteSettingsAndSetSound(3, trackIndex);
					}
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String body = describeListening(audioItem);
							// Share text comes from describeListening, with the ArtHelper title
							// used if that text is empty.
							if (body.length() == 0) {
								String homePage = ArtHelper.getTitle(this, listeningFallbackId);
								body = getString(R.string.listening_to, homePage);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, body);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Showing dialog 3 makes onPrepareDialog start the fetch for this item.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Downloads apply only to downloadable, non-live items; without a bound cache
					// service the request goes as a DOWNLOAD intent, here with AUTOPLAY true.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Same as group 11 but with AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; otherwise nothing happens.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14: {
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop (group 17) act only when the chosen track is the current one of the
			// list the service is playing.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean handled;
					// On the playing track, rewinding seeks the service to 0 and resets its cached
					// progress; on any other track only the cached progress is reset, which needs
					// the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}

						handled = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						handled = true;
					}
					else {
						handled = false;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletion goes to the bound cache service directly, or as a DELETE intent when not
			// bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group consumes the event.
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A background of -1 means no swatch colour, and the control bar keeps its current
		// background; the foreground is passed on either way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(fgColor);
	}

	private void applyToolbarColors(int fgColor) {
		// A foreground of -1 takes the accent from the toolbar theme's text colour; otherwise the
		// swatch foreground is used.
		if (fgColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			accentColor = fgColor;
		}
		iconColor = accentColor;
		// The icon colour is the theme's secondary text colour derived from the accent, or the
		// accent itself when the theme attribute is missing.
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	// Helper methods
	private void updateSeekBar() {
		// Looked up again on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service is playing this playlist; otherwise it is
			// disabled and left as is.
			if (audioService != null && isPlayingThisPlaylist()) {
				// Get the current track position, length, and state
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					// The maximum is the track duration, so progress values are positions on the
					// same scale.
					seekBar.setMax(audioService.getDuration());

					// A nulled title view, as after playTrackAt, makes this call reload the title
					// from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					// The progress loop starts only while playing; progressUpdater stops itself
					// once playback halts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this list;
						// programmatic setProgress calls pass fromUser false.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view is missing, so it is still saved and restored.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looks the label up lazily; missing views are skipped without error.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service's list is this one; e.g. the service
		// playing another list leaves play visible.
		boolean hidePlay = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hidePlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hidePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylistFile() {
		Intent message = new Intent("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.action.SAVE", null,
				this, Audio276343_PlaylistManager.class);
		message.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276343_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE intent
		// starts the service.
		Audio276343_PlaylistManager.setCurrentPlaylist(playlist);
		startService(message);
	}

	private void loadPlaylistFromService(long maxAgeMillisecs) {
		Intent message = new Intent("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.action.LOAD", null,
				this, Audio276343_PlaylistManager.class);
		message.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276343_playlist.json");
		// The manager is given the maximum age of the saved file it may use.
		message.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(message);
	}

	/**
	 * Installs an empty playlist with this list's id and modes as the manager's current one, asks
	 * the manager to fill it from the resource arrays and save it, and shows the refresh spinner.
	 */
	private void expandPlaylist() {
		Intent message = new Intent("com.mivorio.dev710560.app760568.Audio276343.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio276343_PlaylistManager.class);
		Playlist.PlaylistExpander
				expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio276343/playlist_760568_710560_276343";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio276343_PlaylistManager.setCurrentPlaylist(expander.build());
		message.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio276343_track_files);
		message.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio276343_track_titles);
		message.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio276343_track_descriptions);
		message.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio276343_track_types);
		message.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276343_playlist.json");
		message.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(message);

		expandRefreshAction();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Preferences take precedence; the fallbacks to the playlist, the service or SEQUENTIAL apply
	 * only when no preferences object is returned. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode, under REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once; later calls only swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				int rowViewId = R.layout.audio_list_row_audio276343;
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						rowViewId));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls to the row stored by savePlaybackState, or 0 if none was stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());

				// If the service is stopped, or paused on another playlist, play the refreshed playlist.
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistsEqual) {
					// Example: the service paused on another list plays track 0 of this one;
					// paused on this same list, it is left alone.
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Marks the index current, then asks the service to play it, binding first when not yet bound;
	 * nothing is sent if the adapter has no item there or the service is missing.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the title view makes the next updateSeekBar reload the title.
			trackTitleView = null;

			// The play intent names the service class, so it can also be used to bind.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Builds share text from the title plus album, artist and year in parentheses, e.g. title
	 * "Intro" with only artist "Band" gives "Intro (Band)"; remote items get their uri appended,
	 * and the whole is wrapped in the listening_to string.
	 */
	private String describeListening(AudioItem item) {
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;
		String body = "";
		if (item != null) {
			String trackTitle = item.title;
			// Without a title, the uri stands in, and no details are added.
			if (trackTitle == null || trackTitle.length() <= 0) {
				String uri = item.uri;
				if (uri == null || uri.length() <= 0) {
					body = "";
				} else {
					body = item.uri;
				}
			} else {
				body = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					body += " (";
					if (hasAlbum) {
						body += album;
						if (hasArtist) {
							body += ", " + artist;
						}
						if (hasYear) {
							body += ", " + year;
						}
					} else if (hasArtist) {
						body += artist;
						if (hasYear) {
							body += ", " + year;
						}
					} else if (hasYear) {
						body += year;
					}
					body += ")";
				}
				if (item.isRemote()) {
					if (body.length() > 0) {
						body += ' ';
					}
					body += item.uri;
				}
			}
		}
		body = getString(R.string.listening_to, body);
		return body;
	}

	// Carries the service's current track and player state over to the newly loaded playlist
	// and hands that playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing is done; with a service that has no
		// playlist, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();

				if (!audioPlaylist.matches(playlist)) {
					// If the service's list does not match and is a different playlist, the
					// service keeps it and nothing more is done.
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int oldIndex = audioPlaylist.getCurrentIndex();
					// When the service's stored index no longer points at its current item, the
					// item is found in the new list, first as an item and then by uri. Example:
					// the playing track was at 4 and a track was inserted before it, so it is
					// found at 5.
					if (oldIndex == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							oldIndex = newPlaylist.indexOf(item);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							oldIndex = -1;
						}
					}
					// Invalid or -1 results leave the new list's index unchanged.
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// The new list takes the service's playback state, whichever branch ran.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Needs a bound cache service and a non-empty uri; false otherwise.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Audio stuff
	private boolean isPlayingThisPlaylist() {
		// True only when the service is known and its playlist is the same playlist as this one.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Without a menu item yet, the request is stored in progressWhenReady for onCreateOptionsMenu.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * The pending spinner request is cleared even when no menu item exists.
	 */
	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The load callbacks may run off the UI thread, so the fields are filled and dialog 2 shown
	 * inside a posted runnable. A file shows its artist, album and year.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		// Task and pending item are cleared first, so onSaveInstanceState no longer records a
		// fetch in progress.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The spinner is removed before the info dialog opens.
					removeDialog(3);
					String lineEnd = System.getProperty("line.separator");
					// The comparison is by identity with the shared empty instance; only live
					// streams with real metadata get the stream title and listener lines.
					if (trackInfo != null && trackInfo != TrackInfo.empty() && item.type.isLiveStream()) {
						int contentLength = trackInfo.getStreamTitle().length();
						if (contentLength > 0) {
							trackInfoTitle = item.title + lineEnd + lineEnd + trackInfo.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero online value reads as online; listener counts and bitrate
						// follow, one per line.
						String status = trackInfo.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status + lineEnd
								+ getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnd
								+ getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners) + lineEnd
								+ getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners) + lineEnd
								+ getString(R.string.metadata_bitrate,
										trackInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Missing artist, album or year become empty strings, which onPrepareDialog
					// hides.
					trackInfoArtist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
					trackInfoAlbum = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
					trackInfoYear = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
					trackInfoDescription = item.description;
					// A new dialog always starts at the top.
					trackInfoScrollY = 0;

					// The flag must be set before showDialog(2), because onPrepareDialog fills the
					// view only while it is true.
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Starts SetRingtoneService for the track, after checking that external storage is mounted,
	 * the index is valid and the item is not a live stream; a ringtone (type 1) also needs
	 * telephony.
	 */
	private void startSetRingtoneService(final int trackIndex, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this, getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)
								), Toast.LENGTH_LONG
						).show();
					}
					else {
						if (!hasTelephony() && ringtoneType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							// The service gets the item, the playlist folder and the sound type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only 1, 2 and 4, the only types startSetRingtoneService is called with; any other
	 * value throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundName;
		switch (ringtoneType) {
			case 1:
				soundName = getString(R.string.ringtone);
				break;
			case 2:
				soundName = getString(R.string.notification_sound);
				break;
			case 4:
				soundName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return soundName;
	}

	/**
	 * A null uri returns false, so a live stream without a uri shows empty info instead of being
	 * fetched.
	 */
	private boolean differsFromLastBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps replace its text rather than queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
