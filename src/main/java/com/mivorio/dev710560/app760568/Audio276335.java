/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is built directly from
 * resource arrays, or loaded, expanded and saved by starting Audio276335_PlaylistManager with
 * intents and listening for its broadcasts. onStart binds the service and registers the broadcast
 * receivers, and onStop unbinds and unregisters them, so all service callbacks arrive between
 * those two calls. Shuffle and repeat choices are stored in shared preferences and win over
 * whatever a loaded playlist carries. Per-track context menus set ringtones, share text, act on
 * the cache service or open a track-info dialog filled by background metadata tasks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev710560.app760568.AudioService.PlaybackState;
import com.mivorio.dev710560.app760568.CacheItem.CacheState;
import com.mivorio.dev710560.app760568.Playlist.AdvanceReason;
import com.mivorio.dev710560.app760568.Playlist.PlaylistSource;
import com.mivorio.dev710560.app760568.Playlist.RepeatMode;
import com.mivorio.dev710560.app760568.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter as the click listener and as the context-menu
 * creator, so row taps reach onTrackClick and long-press menus are built by
 * onCreateTrackContextMenu.
 */
public class Audio276335 
	extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {
	
	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; here it is read only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * True when the resource track list can be expanded by the playlist manager; it then decides
	 * whether the playlist is loaded from its saved file, saved again in onStop and reloaded in
	 * onRestart.
	 */
	private boolean playlistExpandable = false;
	/**
	 * When set, the next refreshPlaylistView or service connection starts track 0 and clears the
	 * flag.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only while the options menu keeps its refresh item, which happens when needRefresh
	 * is set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
	 * it; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefresh;
	
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheLoadTask cacheLoader;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Source id passed to ArtHelper.getTitle to build share text when no track description is
	 * available.
	 */
	int fallbackSourceId = -1;
	/**
	 * Ringtone request remembered across the permission dialog, the system settings screen and the
	 * permission callback; -1 in either field means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so a new message replaces the text of
	 * the one on screen.
	 */
	private Toast toast = null;
	/**
	 * accentColor and inactiveColor are replaced by applyToolbarColors in onCreate, and again when
	 * a toolbar swatch arrives.
	 */
	private int accentColor = -536870913;
	private int toolbarColor;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, which avoids a second bind while one is in
	 * progress.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and are checked again in
	 * onContextItemSelected before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; every user checks it for null, and the cache menu actions fall back
	 * to starting AudioCacheService with an intent when it is absent.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Phase of the paused-time blink; flipped on each timer tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Blinks the elapsed-time label while playback is paused; every place that stops the timer
	 * also forces the label back to VISIBLE so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The label is looked up lazily, so ticks before the first setCurrentTime do nothing.
			if(currentTimeView != null) {
				if(blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
					
				// blinkOn starts false, so the first tick hides the label and sets blinkOn to
				// true, and the second tick shows it again.
				blinkOn = !blinkOn;
			}
			
		}
	});

	/**
	 * Created with the activity, so runnables posted to it run on the UI thread; showTrackInfo and
	 * onPrepareDialog post through it to touch dialogs.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Last text given to setTrackTitle; it is saved in instance state and compared against the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track whose info is being fetched; saved as a parcelable so a recreated activity knows a
	 * fetch was pending, and cleared once results are shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills its views and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View infoDialogView;
	
	
	/**
	 * True while the info dialog is showing; the OK button and cancel clear it, and it is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Running metadata fetch, kept so it can be cancelled from the progress dialog or onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Text for the info dialog rows; onPrepareDialog hides a row whose string is null or empty.
	 */
	String infoTitle, infoAlbum, infoArtist, 
		infoYear, infoShoutcast, infoDescription;		
	
	/**
	 * Holds the uri of the last live stream whose metadata fetch returned null, written from the
	 * fetch listener; isNewTrackInfo compares against it to skip repeating that fetch.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * Vertical scroll of the info dialog, restored after the description is laid out.
	 */
	int infoScrollY;
	/**
	 * Bundle keys for the info dialog strings and scroll offset.
	 */
	private static final String 
		TRACK_INFO_TITLE = "TrackInfoTitle",
		TRACK_INFO_ALBUM = "TrackInfoAlbum",
		TRACK_INFO_ARTIST = "TrackInfoArtist",
		TRACK_INFO_YEAR = "TrackInfoYear",
		TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
		TRACK_INFO_DESC = "TrackInfoDescription",
		TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys for the pending track and for lastTrackInfoHtml.
	 */
	private static final String KEY_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_TRACK_INFO_HTML = "LastBad7Html";

	/**
	 * Connection to AudioService; on connect it syncs the playlist, seek bar and indicators with
	 * whatever happened while unbound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceReference holds the
			// AudioService instance.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			
			// Catch up with anything that may have happened when we weren't bound.
			bindSeekBar();
			// No STATE_CHANGED broadcast arrives for a pause that happened before binding, so
			// blinking is started here.
			if (audioService.getState() == PlaybackState.Paused && blinkTimer != null)
				blinkTimer.start();
			
			// If the service already holds the same playlist, its instance is adopted so the
			// activity and the service share one object (current index, playback state); a
			// different non-empty service playlist is left untouched.
			if(playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if(svcPlaylist != null && svcPlaylist.size() != 0) {
					if(playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
						// Resets the service error count and turns off auto play whenever the
						// activity hands over or adopts a playlist.
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				} else {
					// The service playlist is empty (or null), so give it our playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh requested before the service was bound starts playback from the first
				// track now.
				if(refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			
			// Reflect the requested shuffle and repeat modes in the indicators
			updateShuffleIndicator(loadPlaylistMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Points the cache service at this activity's own cache file as soon as it is
			// connected.
			cacheService.switchCache("Audio276335_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheLoader is dropped so it is not reused without a bound cache service.
			cacheLoader = null;
		}
	};

	/**
	 * Updates the seek bar and elapsed time once, then reschedules itself every 1000 ms only while
	 * the service reports playing, so it stops by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means none is available; the label then shows 0:00.
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text from a track's tags and wraps it in the listening_to string; with no title
	 * the uri alone is used, or an empty string when the uri is empty too.
	 */
	private String describeTrack(AudioItem track) {
		String message = "";
		if(track != null) {
			String title = track.title;
			if(title != null && title.length() > 0) {

				message = track.title;
				
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				
				// Each tag counts only when it is non-null and non-empty.
				boolean hasArtist = !(artist == null || artist.length() == 0);
				boolean hasAlbum = !(album == null || album.length() == 0);
				boolean hasYear = !(year == null || year.length() == 0);
				
				// Examples: artist A, album B, year 1999 gives "Song (A, B, 1999)"; album B and
				// year 1999 gives "Song (B, 1999)"; only year 1999 gives "Song (1999)"; no tags
				// gives "Song".
				if(hasArtist || hasAlbum || hasYear) {
					message += " (";
					if(hasArtist) {
						message += artist;
						if(hasAlbum) message += ", " + album;
						if(hasYear) message += ", " + year;
					} else if(hasAlbum) {
						message += album;
						if(hasYear) message += ", " + year;
					} else {
						if(hasYear) message += year;
					}
					message += ")";
				}
				// For remote tracks the uri is appended after a space so the shared text points to
				// the stream.
				if(track.isRemote()) {
					if(message.length() > 0) message += " ";
					message += track.uri;
				}
			} else {
				String mediaUri = track.uri;
				if(mediaUri != null && mediaUri.length() > 0)
					message = track.uri;
				else
					message = "";
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Hands the playlist to the manager through a static field and then starts its SAVE action
	 * with this activity's playlist file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.action.SAVE", null, this, Audio276335_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276335_playlist.json");
		// The static must be set before startService, because the manager reads the playlist from
		// it rather than from the intent.
		Audio276335_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Called from a fetch listener or directly; it clears the task and pending item and then posts
	 * the UI work, since the listener may not run on the UI thread.
	 */
	private void showTrackInfo(AudioItem track, TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if(uiHandler != null) uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Closes the progress dialog before the info dialog is shown.
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				// A null result, the empty marker and a file's tags show the track title with no
				// station block.
				if(trackInfo == null || trackInfo == TrackInfo.empty() || !track.type.isLiveStream()) {
					infoTitle = track.title;
					infoShoutcast = "";
				} else {
					// Example: title "Radio" with stream title "News" gives "Radio", two line
					// separators, then "News".
					String nl = System.getProperty("line.separator");
					
					if(trackInfo.getStreamTitle().length() > 0) {
						infoTitle = track.title + nl + nl + trackInfo.getStreamTitle();
					} else {
						infoTitle = track.title;
					}
					
					StringBuilder shoutcastText = new StringBuilder();
					// Builds the station block as five lines: online or offline, current and
					// unique listeners, peak listeners, maximum listeners and bitrate.
					String onOffStatus = 
						trackInfo.online != 0						
						? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline);
					shoutcastText.append(onOffStatus + nl);
					shoutcastText.append(
						getString(R.string.metadata_current_listeners, 
								trackInfo.currentListeners, trackInfo.uniqueListeners) + nl);
					shoutcastText.append(
						getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl);
					shoutcastText.append(
						getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl);
					shoutcastText.append(
						getString(R.string.metadata_bitrate, trackInfo.bitrate));
												
					infoShoutcast = shoutcastText.toString();
				}
				// A file's artist, album and year; without them onPrepareDialog hides those rows.
				infoArtist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
				infoAlbum = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
				infoYear = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
				infoDescription = track.description;
				
				// New info always opens scrolled to the top; only a restored dialog reuses a saved
				// offset.
				infoScrollY = 0;
				showingTrackInfo = true;
				
				// showDialog reuses the managed dialog and calls onPrepareDialog, which copies the
				// info fields into its views.
				showDialog(DIALOG_TRACK_INFO);
				isNewTrackInfo(track.uri);
			}
		});
	}

	// The request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
	private void requestPermissionAndSetSound(int type, int itemIndex) {
		
		// Stored before any async step, because the permission callbacks only receive the request
		// code and must look up the item index here.
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		
		// Setting a sound needs WRITE_EXTERNAL_STORAGE; without it either a rationale dialog or
		// the system request is shown first.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission has not been granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					
				// The rationale dialog's OK button issues the real request with the stored type as
				// request code; cancel or back clears the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio276335.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
						}
					});					
				
			} else {

				// The sound type 1, 2 or 3 doubles as the request code, which
				// onRequestPermissionsResult maps back to a RingtoneManager type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			
		} else {

			// We already have permission.
			switch(type) {
			// Maps the menu code to RingtoneManager's type; any other code does nothing but still
			// clears the pending request below.
			case 1:
				setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			// The request is finished synchronously here, so the pending values are cleared.
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAge; its reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
	 * playlist from resources instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.action.LOAD", null, this, Audio276335_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276335_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Applies a shuffle mode to the local and service playlists, updates the indicator, persists
	 * the mode and optionally shows a toast; passing null or empty msg suppresses the toast.
	 */
	private void setPlaylistMode(ShuffleMode mode, String msg) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reorders the local playlist immediately; SEQUENTIAL only
			// changes the mode field here.
			if(mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// update the current service playlist, if there is one
		Playlist svcPlaylist = null;
		if(audioService != null)
			svcPlaylist = audioService.getPlaylist();
		if(svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			// The service copy is reshuffled only when its order differs from the local one, or
			// when there is no local playlist, so a list already in the local order is not
			// shuffled a second time.
			if(mode == ShuffleMode.SHUFFLE
				&& (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true )) {
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Stored as the enum name in a shared preferences file and committed synchronously, so
		// loadPlaylistMode reads the new value straight away.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * SHUFFLE only tints the current image with the accent color; every other mode restores the
	 * shuffle image and tints it with inactiveColor.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicator != null) {
			switch(mode) {
			case SEQUENTIAL:
            	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
		    	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Only ONE_TRACK switches to the repeat-one image; OFF and ALL_TRACKS use the repeat image and
	 * differ in tint, accent for ALL_TRACKS and inactive for OFF.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null) {
			switch(mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setRepeatMode(RepeatMode mode, String msg) {
		// update the current service playlist, if there is one
		if(audioService != null)
			audioService.setRepeatMode(mode);
		// The service is updated through setRepeatMode while the local playlist field is set
		// directly.
		if(playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		// Persisted as the enum name under REPEAT_MODE, which loadRepeatMode reads back.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Uses one listener for both buttons, so callers switch on the button id; back or tapping
	 * outside goes to cancelListener instead.
	 */
	private void showPermissionDialog(String explanatoryText,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(explanatoryText)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service plays this activity's playlist; if it is
		// playing some other playlist the play button stays visible.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns true for a non-null uri that differs from the stored last failed stream uri; null
	 * yields false.
	 */
	private boolean isNewTrackInfo(String html) {
		
		if(html != null && !html.equals(lastTrackInfoHtml))
			return true;
		else
			return false;
	}

	/**
	 * Requires a bound cache service, a non-empty uri and an existing file at the cache path for
	 * that uri.
	 */
	private boolean isCacheFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Explains WRITE_SETTINGS and, on OK, opens the system screen for this package; the pending
	 * sound request survives until onActivityResult with code 50.
	 */
	private void showWriteSettingsDialog(int type, int itemIndex) {
		
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						final String packageName = 
							"com.mivorio.dev710560.app760568";
						
						Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + packageName));
                        // Request code 50 is the one onActivityResult checks to resume the pending
                        // sound request.
                        startActivityForResult(intent, 50);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Declining drops the pending request so a later result cannot act on it.
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}, 
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Replaces the service playlist with newPlaylist, carrying over the current track and playback
	 * state when the service plays an equivalent list; callers pass the field playlist itself
	 * after assigning it.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if(svcPlaylist != null) {
				Playlist.prepare();
				// When the service list already matches the local playlist no index carry-over is
				// needed; only the state copy and handover below run.
				if(!svcPlaylist.matches((Object)playlist)) {
					// A service playing an unrelated playlist keeps it; the method returns without
					// handing anything over.
					if(!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int curTrackIndex = svcPlaylist.getCurrentIndex(); 
					// The service list's own index is trusted only when it points at the item the
					// service is actually playing; otherwise the playing item is searched in the
					// new list, first by item and then by uri.
					if(curTrackIndex == -1 
						|| !AudioItem.areSameTrack(svcPlaylist.getItem(curTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem item = 
							audioService.getCurrentItem();
						if(item != null) {
							// Example: the service plays the item at index 3 of its old copy, but
							// that copy's index is stale; finding the item in the new list at 3
							// makes 3 the new current index.
							curTrackIndex = newPlaylist.indexOf(item);
							if(curTrackIndex == -1) {
								curTrackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else
							curTrackIndex = -1;
					}
					
					// An index not found, -1, is left out, so the new list keeps its own current
					// index.
					if(newPlaylist.isValidIndex(curTrackIndex)) {
						newPlaylist.setCurrentIndex(curTrackIndex);
					}
				}
				// Copies the live playback state so the new list reports the same state as the
				// service.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no playlist, or held one equivalent to newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// Created with empty text once and then only retargeted with setText.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			} 
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Sets accentColor and inactiveColor and tints the transport controls and labels; -1 means no
	 * color was supplied and the toolbar theme's text color is used.
	 */
	private void applyToolbarColors(int swatchColor) {
		if(swatchColor == -1) {
			// No color given: take it from the toolbar style
			int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// If the theme attribute resolves to 0, accentColor keeps its previous value.
			if(toolbarStyleResId != 0)
				accentColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarStyleResId));
		} else {
			accentColor = swatchColor;
		}
		
		// inactiveColor falls back to the accent color and is replaced by the theme's secondary
		// text color when a toolbar theme exists.
		inactiveColor = accentColor;
		int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarStyleResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarStyleResId), accentColor);
		}

		// Play, pause, previous, next, the title and both time labels take the accent color; the
		// shuffle and repeat indicators take the inactive color.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView elapsedTimeVieww = (TextView)findViewById(R.id.time_current);
		if(elapsedTimeVieww != null) {
			elapsedTimeVieww.setTextColor(accentColor);
		}
		
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView elapsedTimeView = (TextView)findViewById(R.id.time_total);
		if(elapsedTimeView != null) {
			elapsedTimeView.setTextColor(accentColor);
		}
		
	}
	
	/**
	 * Checks the conditions for setting a sound in order and starts SetRingtoneService for the
	 * item; each check shows one long toast on failure and later checks are skipped through
	 * canSet.
	 */
	private void setRingtoneForItem(int index, int type) {
		
		boolean canSet = true;
		// Missing external storage returns at once, before the playlist is even looked at.
		if(!Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, 
							getSoundTypeName(type)), 
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
			canSet = false;
		}
		
		AudioItem item = null;
		// An out-of-range index leaves item null and reports that the selected item could not be
		// read.
		if(canSet) {
			if(playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if(item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				canSet = false;
			}
		}
		
		// Live streams cannot be set as sounds.
		if(canSet) {
			if(item.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, 
								getSoundTypeName(type)), 
						Toast.LENGTH_LONG).show();	
				canSet = false;
			}
		}
		
		// Only the ringtone type needs telephony; notification and alarm sounds are allowed on
		// devices without a phone.
		if(canSet) {
			if(!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, 
						R.string.unable_to_set_ringtone_on_wifi, 
						Toast.LENGTH_LONG).show();
				canSet = false;
			}
		}
		
		if(canSet) {
			Intent intent = new Intent(this, SetRingtoneService.class);
			// The item, the playlist folder and the RingtoneManager type travel as extras; the
			// service does the actual work.
			intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	/**
	 * Moves the local cursor to index and, when the adapter has that row and the service is
	 * connected, hands over the playlist and starts the service's play action for that index.
	 */
	private void playTrackAt(int index) {
		if(playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Without a connected service only the local cursor moves and nothing plays.
		if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			// Uses the service's own play action and class so the same code works whatever
			// AudioService subclass is bound.
			Intent startAudioIntent = new Intent(
				audioService.getPlayAction(), 
				null, this, audioService.getClass());
			startAudioIntent.putExtra(
				"com.mivorio.dev710560.app760568.extra.TRACK_INDEX", index);
			startService(startAudioIntent);
			// Clearing titleView makes bindSeekBar fetch the now-playing text again instead of
			// keeping the previous title.
			titleView = null;
			// When not yet bound the same intent is used to bind; onServiceConnected then calls
			// bindSeekBar.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(startAudioIntent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
			}
		}
	}
	
	/**
	 * Looks the seek bar up again on each call, since onStop drops the reference, and enables it
	 * only while the service plays this activity's playlist.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// With a loaded track the bar's maximum becomes the duration and the elapsed and
				// total labels are filled; -1 from the service is shown as 0:00.
				if(audioService.isTrackLoaded()) {
					int duration = audioService.getDuration();
				
					seekBar.setMax(duration);
					if(titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getCurrentPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					final int totalTime = audioService.getDuration();
					if(totalTime != -1)
						setTotalTime(TimeFormatter.format(totalTime));
					else
						setTotalTime("0:00");
					
					// Starts the once-per-second progress updater only when playing.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);

				} else {
					seekBar.setProgress(0);
				}
				
				// Only user drags seek, and only while this activity's playlist is still the one
				// playing; the elapsed label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar sb) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar sb) {
				}
				
				@Override
				public void onProgressChanged(SeekBar sb, int value,
						boolean fromUser) {
					if(fromUser && audioService != null) {
						if(isPlayingCurrentPlaylist())
							audioService.seekTo(value);
						setCurrentTime(TimeFormatter.format(value));
					}
				}
			});
				
				updatePlayPauseButtons(
					audioService.isPlaying());
			} else {
				// Disabled while the service is missing or plays another playlist, so drags cannot
				// seek the wrong track.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * True when the service's playlist is the same playlist as the local one, judged by
	 * Playlist.isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// From Android 6.0 WRITE_SETTINGS needs an explicit user grant checked with
		// Settings.System.canWrite; earlier versions grant it at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    return Settings.System.canWrite(this);
		} else 
			return true;
	}
	
	/**
	 * A missing TelephonyManager counts as available; otherwise any phone type other than
	 * PHONE_TYPE_NONE counts as a phone.
	 */
	private boolean isPhoneAvailable() {
		boolean result = false;
		TelephonyManager telMgr = 
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telMgr == null)
			result = true;
		else {
			int phoneType = telMgr.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app760568.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The label is cached on first use; onStop does not clear it, so it is kept for the life of
	 * the activity.
	 */
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			// Collect a reference for later quick use
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			// Collect a reference for later quick use
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Records the text in statusText even when the view cannot be found, so the title can be
	 * restored after recreation.
	 */
	private void setTrackTitle(String title) {
		
		statusText = title;
		
		if(titleView == null) {
			// Collect a reference for later quick use
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Reacts to AudioService broadcasts only while the service plays this activity's playlist;
	 * broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(isPlayingCurrentPlaylist()) {
				
				if("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = 
						intent.getStringExtra(
								"com.mivorio.dev710560.app760568.extra.STATE");
					intent.getIntExtra(
								"com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);

					// The STATE extra must hold the exact name of a PlaybackState constant, since
					// valueOf throws for null or any other value.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch(state) {
					// Preparing shows the pause button, stops blinking and resets the bar so the
					// new track starts from 0:00.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if(blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Stopped resets the bar and time, shows play and blanks the title unless it
					// already reads no_track.
					case Stopped:
						
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if(blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					// Playing rebinds the seek bar, which sets the new duration and restarts the
					// progress updater.
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						if(blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
							
					// Paused only swaps the buttons and starts blinking; the progress updater
					// stops by itself because the service no longer reports playing.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null)
							blinkTimer.start();
						break;
						
					default:
						break;
					}
					
					// Rows are redrawn after every state change so per-track indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED"
								.equals(action)) {
					// The broadcast position is used directly; a missing extra reads as 0.
					if(seekBar != null) {
						int position = intent.getIntExtra(
										"com.mivorio.dev710560.app760568.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// The service is reporting 
					// a change in the text metadata
					String text = intent
							.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");

					// Empty text shows no_track; while stopped, non-empty text is blanked unless
					// the title already reads no_track, so a stopped player does not show a stale
					// track name.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if(audioService != null 
							&&	audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
							text = "";					
						}
					}
					setTrackTitle(text);

				} else if (!"com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED"
						.equals(action)
						&& "com.mivorio.dev710560.app760568.broadcast.ERROR"
						.equals(action)) {
					// TRACK_CHANGED is received but not handled; only ERROR puts its message in
					// the title, and a null message leaves the title as is.
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and the service's playback
	 * state, returning whether anything changed so the rows are redrawn once afterwards.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * All state is read through this reference, which must be assigned before execute.
		 */
		Audio276335 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {

			boolean cachingChanged;
			
			// Without a playlist or a bound cache service there is nothing to reconcile and false
			// is returned.
			if(activity.playlist != null && activity.cacheService != null) {

				// Both settings are read once per pass, so a change during the pass takes effect
				// on the next one.
				boolean cachingPermitted = SettingsHelper.isCachingEnabled();
				boolean autoCache = SettingsHelper.isAutoDownloadEnabled();
				
				if(activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSamePlaylist(
						activity.audioService.getPlaylist());
					// When another playlist is active the empty item stands in for the current
					// track.
					AudioItem currentItem = playlistActive 
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					cachingChanged = false;
					// Each loop checks isCancelled so onStop's cancel ends the pass early.
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String targetUri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							// Drop the downloaded flag of tracks whose cache file is gone.
							if(activity.cacheService.contains(targetUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(targetUri);
								// A downloaded flag is dropped when caching is disabled or the
								// cache file no longer exists.
								if(cacheItem.downloaded
									&& !(cachingPermitted && activity.isCacheFilePresent(targetUri))) {
									activity.cacheService.setDownloaded(targetUri, false);
									cachingChanged = true;
								}
								
								CacheState targetState = cacheItem.state;
								// With auto download on, queued downloadable files start
								// downloading; otherwise an entry marked playing or streaming that
								// is not the active current track is set to STOPPED.
								if(autoCache && targetState == CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri,
												false, false);
									}
								} else if((targetState == CacheState.PLAYING
										|| targetState == CacheState.STREAMING)
										&& (!playlistActive || !isCurrentTrack)) {
									activity.cacheService.setStatus(targetUri,
										CacheState.STOPPED);
									cachingChanged = true;
								}
							}
							
							// The active current track is marked STREAMING, PLAYING or PAUSED from
							// the service state on every pass, so a playing or paused current
							// track always reports a change.
							if(playlistActive && isCurrentTrack) {
								if(activity.audioService.isPlaying()) {
									if (activity.audioService
											.isStreaming()) {
										activity.cacheService.setStatus(targetUri,
											CacheState.STREAMING);
										cachingChanged = true;
									} else {
										activity.cacheService.setStatus(targetUri,
											CacheState.PLAYING);
										cachingChanged = true;
									}
								} else if (activity.audioService
										.isPaused()) {
									activity.cacheService.setStatus(targetUri,
										CacheState.PAUSED);
									cachingChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded-flag repair runs.
					int size = activity.playlist.size();
					cachingChanged = false;
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String targetUri = item.uri;
							if(activity.cacheService.contains(targetUri)
								&& activity.cacheService.getItem(targetUri).downloaded
								&& !(cachingPermitted && activity.isCacheFilePresent(targetUri))) {
								activity.cacheService.setDownloaded(targetUri, false);
								cachingChanged = true;
							}
						}
					}
				}
			} else {
				cachingChanged = false;
			}
			
			return new Boolean(cachingChanged);
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cachingChanged = (Boolean)result;
			// Rows are redrawn only for a finished pass that changed something.
			if(!isCancelled() && cachingChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Returns "audio_event", the lower-cased "Audio" plus a suffix.
	 */
	private static String buildEventName() {
		String name = "Audio";

		return name.toLowerCase() + "_event";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces the local
	 * one, a missing saved file triggers expansion, and an expansion error stops the progress
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// updateService ends up false when there is no service or when the service plays a
			// different playlist than the one being replaced, which also keeps the later
			// setPlaylist call from running without a service.
			boolean updateService = true;
			String action = intent.getAction();
			
			if("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if(audioService == null
					|| audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSamePlaylist(playlist))
					updateService = false;
				
				// Saved preferences override the modes stored in the loaded playlist.
				RepeatMode savedRepeatMode = loadRepeatMode();
				ShuffleMode savedShuffleMode = loadPlaylistMode();

				Playlist newPl = Audio276335_PlaylistManager.getLoadedPlaylist();
				if(newPl != null) {
					playlist = newPl;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Carries the service's current track over into the new list before the view
					// is refreshed.
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					// Saves the adopted playlist back through the manager.
					savePlaylist();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					
					bindSeekBar();
					// Restarts blinking when the service is paused on this playlist.
					if(audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == PlaybackState.Paused) {
						if(blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded playlist, without the save, since the expand
				// request already asks the manager to save afterwards.
				if(audioService == null
					|| audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSamePlaylist(playlist))
					updateService = false;

				RepeatMode savedRepeatMode = loadRepeatMode();
				ShuffleMode savedShuffleMode = loadPlaylistMode();

				Playlist newPl = Audio276335_PlaylistManager.getLoadedPlaylist();
				if(newPl != null) {
					playlist = newPl;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// Stops the refresh spinner whether or not a playlist arrived.
				hideRefreshProgress();
				
			} else if(!"com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED needs no handling; ERROR carries a status name that must match a
				// PlaylistStatus constant, and only ERROR_EXPANDING acts by hiding the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playback state name and current index, in this
	 * activity's private preferences.
	 */
	private void savePlaylistPosition() {
		// Save the playlist scroll position
		if(layoutManager != null) {
			// NO_POSITION, such as an empty list, is stored as 0 so the list reopens at the top.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(pos == RecyclerView.NO_POSITION) pos = 0;	// restore to the top
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt("listIndex", pos);
					if(playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Reflect the current playlist in the adapter
	 */
	private void refreshPlaylistView() {
		// Creates the adapter on first use with this activity as its listener and menu creator,
		// and afterwards only swaps the playlist into it.
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio276335));

			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}
			// restore the list scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				// Scrolls back to the row stored by savePlaylistPosition, or to row 0 when none
				// was stored.
				final int pos = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
			if(refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A pending refresh starts track 0 only when the service is stopped, or paused on
				// a different playlist, so a paused track of this playlist is not restarted.
				if(audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Expands the default playlist from the track resources.
	 */
	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from the resource arrays and save it
		// afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent(
				"com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio276335_PlaylistManager.class);
		
		// A shell playlist carrying id, source, modes and owner class is built here; the same id
		// string is used for the resource-built playlist in onCreate.
		Playlist.PlaylistExpander directory = new Playlist.PlaylistExpander(this);
		directory.id = "Audio276335/" + "playlist_760568_710560_276335";
		directory.source = PlaylistSource.AUTOMATIC;
		directory.shuffleMode = loadPlaylistMode();
		directory.repeatMode = loadRepeatMode();
		directory.ownerClassName = getClass().getName();
		// The manager picks up the shell from the static before the intent is handled, so this
		// must precede startService.
		Audio276335_PlaylistManager.setLoadedPlaylist(directory.build());
		
		intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276335_track_files);
		intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276335_track_titles);
		intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276335_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276335_track_types);
		intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276335_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or onStop hides it.
		showRefreshProgress();
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF when nothing is stored; the playlist and
	 * service are consulted only when the preferences object is null.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			// The stored string must be a RepeatMode constant name, which setRepeatMode guarantees
			// by writing mode.name().
			repeatMode = RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
			
		}
		return repeatMode;
	}
	
	/**
	 * Same scheme for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode loadPlaylistMode() {
		ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			playlistMode = ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if(playlistMode == null) {
			if(playlist != null)
				playlistMode = playlist.shuffleMode;
			else if(audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = ShuffleMode.SEQUENTIAL;
			
		}
		return playlistMode;
	}

	@Override
	public void onTrackClick(final int index) {
		
		// Negative indices, such as a click on a row that no longer has a position, are ignored.
		if(index >= 0) {
			playTrackAt(index);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		
		// An invalid index produces an empty menu; the group id of each entry names the action and
		// the item id carries the playlist index for onContextItemSelected.
		if(playlist != null && playlist.isValidIndex(index)) {
			
			AudioItem track = playlist.getItem(index);
			if(track != null) {
				menu.setHeaderTitle(track.title);
				// Group 6 opens the track-info dialog; it is offered only when the track itself
				// could be read.
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setRingtoneForItem.
			if(ringtoneAllowed && isPhoneAvailable())
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
				
			if(notificationAllowed)
				menu.add(2, index, 0, 
						R.string.audio_context_menu_notification_sound);
				
			if(alarmAllowed)
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			
			if(shareAllowed)
				menu.add(4, index, 0,
					R.string.audio_context_menu_share);
			
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio276335_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Code 50 returns from the write-settings screen; if the grant now exists the pending
		// request continues, possibly into the storage permission step.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRingtoneType != -1 && pendingItemIndex != -1)
					requestPermissionAndSetSound(
							pendingRingtoneType, pendingItemIndex);
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons; previous and next drive the service only when
	 * it plays this playlist and otherwise just move the local cursor.
	 */
	@Override
	public void onClick(View v) {
		
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// Play hands the local playlist to the service, replacing any other, and
					// starts it at the local current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent startAudioIntent = new Intent(
						audioService.getPlayAction(), 
						null, this, audioService.getClass());
					startAudioIntent.putExtra(
						"com.mivorio.dev710560.app760568.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
					startAudioIntent.putExtra(
						"com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 
						0);
					startService(startAudioIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}

			} else if(id == R.id.pause) {

				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {

				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {

				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					
					// Without playback here, previous only moves the cursor and redraws the rows;
					// nothing is played.
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {

				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					
					if(playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes based on the stored preference, not the
				// playlist field.
				if(loadPlaylistMode() == ShuffleMode.SEQUENTIAL)
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode mode = loadRepeatMode();
				switch(mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
			
		}
	}

	/**
	 * The item id is the playlist index and the group id selects the action; id -1 and unknown
	 * groups go to the superclass, while every handled group returns true even if it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean result = false;
		int id = item.getItemId();
		if(id != -1) {
			
			switch(item.getGroupId()) {
			
			// Sound requests go through WRITE_SETTINGS first, then the storage permission, then
			// setRingtoneForItem.
			case 1:
				if(ringtoneAllowed) {
					if (canWriteSettings()) {
						requestPermissionAndSetSound(1, id);
					} else {
						showWriteSettingsDialog(1, id);
					}
				}
				break;
				
			case 2:
				if(notificationAllowed) {
					if(canWriteSettings()) {
						requestPermissionAndSetSound(2, id);
					} else {
						showWriteSettingsDialog(2, id);
					}
				}
				break;
				
			case 3:
				if(alarmAllowed) {
					if (canWriteSettings()) {
						requestPermissionAndSetSound(3, id);
					} else {
						showWriteSettingsDialog(3, id);
					}
				}
				break;
				
			case 4:
				if(shareAllowed) {
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if(item2 != null) {
							// Shares the description of the chosen track, falling back to a title
							// from ArtHelper.
							String text = describeTrack(item2);
							if(text.length() == 0) {
								text = getString(R.string.listening_to, 
										ArtHelper.getTitle(this, fallbackSourceId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
   
			case 6:
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if(item2 != null) {
						item2.type.isLiveStream();
						pendingTrackItem = item2;
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// metadata fetch for pendingTrackItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Groups 11 and 12 download through the bound cache service or, when unbound, an
			// intent to AudioCacheService; they differ only in the auto-play flag.
			case 11:	// Buffer track and play it
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if(item2 != null && item2.isDownloadable()
						&& !item2.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.startDownload(item2.uri, false, true);
						} else {
							// service not bound yet
							Intent cacheDownload = new Intent(
									"com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							cacheDownload.putExtra(
									"com.mivorio.dev710560.app760568.extra.FROM_URI", item2.uri);
							cacheDownload.putExtra(
									"com.mivorio.dev710560.app760568.extra.AUTOPLAY", true);
							startService(cacheDownload);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			case 12: // Download track only
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if(item2 != null && item2.isDownloadable()
							&& !item2.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.startDownload(item2.uri, false, false);
						} else {
							// service not bound yet
							Intent cacheDownload = new Intent(
									"com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							cacheDownload.putExtra(
									"com.mivorio.dev710560.app760568.extra.FROM_URI", item2.uri);
							cacheDownload.putExtra(
									"com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);
							startService(cacheDownload);
						}
					}
				}
				break;
				
			case 13:	// Remove cache file
				if(playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(id);
					if(item2 != null)
						cacheService.cancelDownload(item2.uri);
				}
				break;
				
			case 14: {
				playTrackAt(id);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}				
			case 15: {
				playTrackAt(id);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}				
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16:	// Pause
				if(audioService != null && playlist != null) {
					boolean playFrom =
						playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);
						
					if(playFrom) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:	// Stop
				if(audioService != null && playlist != null) {
					boolean playFrom =
						playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);
						
					if(playFrom) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Reset rewinds the service when the row is the playing track and clears the saved
			// cache progress for that uri; with no bound cache service only the rewind happens.
			case 18:	// Reset
				if(audioService != null && playlist != null) {
					boolean refreshRequired = false;
					boolean playFrom = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);
						
					if(playFrom) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						refreshRequired = true;
					} else if(cacheService != null) {

						cacheService.setProgress(playlist.getUri(id), 0);
						refreshRequired = true;
					}
					if(refreshRequired) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file directly or via a DELETE intent when the cache service is
			// not bound.
			case 19:	// Delete from cache
				if(playlist != null) {
					AudioItem track = playlist.getItem(id);
					if(track != null) {
						if(cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							Intent cacheRemove = new Intent(
									"com.mivorio.dev710560.app760568.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							cacheRemove.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", track.uri);
							startService(cacheRemove);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds the controls and list, restores track-info and menu state, then obtains the playlist:
	 * built from resources, loaded through the manager, or awaited from a manager job already
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio276335_activity_title);
		
		// Controls in a ViewStub are only found by findViewById once it is inflated.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if(inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
        
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not alter the RecyclerView's own size, letting it skip relayout of its
		// parent.
		recyclerView.setHasFixedSize(true);
		// The layout manager is kept in a field for saving and restoring the scroll position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean trackInfoPending;
		
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString(KEY_LAST_TRACK_INFO_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_TRACK_INFO);
			// A fetch still pending or a dialog still showing both mark track info as pending,
			// which changes how the playlist is loaded below.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
			infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			// Restores the title shown before recreation.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		refreshPending = false;

		// A manager job already running, such as after rotation, is not started again; its
		// broadcast will deliver the playlist.
		if(!Audio276335_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio276335_track_types,
				R.array.Audio276335_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				// Loads the saved playlist with a 86400000 ms maximum age, or 0 when the
				// track-info dialog is involved.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Without expansion the playlist is built synchronously from the four resource
				// arrays and shown immediately.
				Playlist.PlaylistExpander directory =
					new Playlist.PlaylistExpander(this);
				directory.id = "Audio276335/" + "playlist_760568_710560_276335";
				directory = directory.fromResources(this, 
					R.array.Audio276335_track_files, 
					R.array.Audio276335_track_titles, 
					R.array.Audio276335_track_descriptions, 
					R.array.Audio276335_track_types);
				directory.source = PlaylistSource.AUTOMATIC;
				directory.shuffleMode = loadPlaylistMode();
				directory.repeatMode = loadRepeatMode();
				directory.ownerClassName = getClass().getName();
				
				playlist = directory.build();
				
				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is still computed so the
			// refresh item appears.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio276335_track_types,
					R.array.Audio276335_track_files);
				needRefresh = playlistExpandable;				
			}
			if(Audio276335_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = 
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// Starts with theme colors; onToolbarSwatchReady may recolor later.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused; removeDialog forces a new one on the
	 * next showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		switch(id) {
		
		case DIALOG_TRACK_INFO:
			infoDialogView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Dismissing with OK or cancel clears the flag so the dialog
									// is not restored after recreation.
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pdDialog = new ProgressDialog(this);
			dialog = pdDialog;
			pdDialog.setMessage(
				getString(R.string.getting_track_info));
			pdDialog.setIndeterminate(true);
			pdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch so no info dialog pops up
					// later.
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * The share item is kept as an always-visible action only when showShareAction is set; the
	 * refresh item is kept only when needRefresh is set, and a deferred spinner starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.audio_list_options_menu, menu);
		
		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);				
			}
		} else
			menu.removeItem(R.id.share);
		
		if(needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// A running fetch is cancelled so its listener does not show dialogs on a destroyed
		// activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Repeat items need a playlist; the shuffle items leave result false, so the superclass also
	 * sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = false;
		
		switch(id) {
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
        	if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}

			result = true;
			break;
	    case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	result = true;
	    	break;
		// Prefers the service's now-playing text, which may belong to another playlist, and
		// appends the uri for remote tracks; otherwise the local current track is described, and
		// ArtHelper's title is the last fallback.
		case R.id.share: {
			String text = "";
			if(audioService != null && audioService.isTrackLoaded()) {
				String trackName = audioService.getNowPlayingText();

				if(trackName != null && trackName.length() > 0 
					&& !trackName.equals(
							getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackName);
				} 

				AudioItem track = audioService.getCurrentItem();
				if(track != null && track.isRemote()) {
					if(text.length() > 0)
						text += " ";
					text += track.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) { 
				text = describeTrack(playlist.getCurrentItem());
			}
			if(text.length() == 0)
				text = getString(R.string.listening_to, 
						ArtHelper.getTitle(this, fallbackSourceId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, 
					text);
	    		
			startActivity(shareIntent);
	    	result = true;
	    	break;
		}
		// Saves the scroll position first so the rebuilt list reopens at the same row.
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Persists the scroll position and playback state each time the activity leaves the
		// foreground.
		savePlaylistPosition();
		
		retainingInstance = false;
	}

	/**
	 * For the info dialog, copies the info fields into their rows and hides empty ones; for the
	 * progress dialog, starts the right metadata task for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && infoDialogView != null) {
				TextView titleText = (TextView)infoDialogView
						.findViewById(R.id.title_text);
				if(titleText != null) {
					// An empty title shows the track_has_no_title string instead of a blank row.
					if(infoTitle != null && infoTitle.length() > 0) {
						titleText.setText(infoTitle);
					} else {
						titleText.setText(
								getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistBorder = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);
				if(infoArtist != null && infoArtist.length() > 0) {
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistBorder != null)
						artistBorder.setVisibility(View.VISIBLE);
					if(artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);						
					}
				} else {
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistBorder != null)
						artistBorder.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumBorder = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);
				if(infoAlbum != null && infoAlbum.length() > 0) {
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumBorder != null)
						albumBorder.setVisibility(View.VISIBLE);
					if(albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);						
					}
				} else {
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumBorder != null)
						albumBorder.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearBorder = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);
				if(infoYear != null && infoYear.length() > 0) {
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearBorder != null)
						yearBorder.setVisibility(View.VISIBLE);
					if(yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);						
					}
				} else {
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearBorder != null)
						yearBorder.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastBorder = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if(infoShoutcast != null && infoShoutcast.length() > 0) {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastBorder != null)
						shoutcastBorder.setVisibility(View.VISIBLE);
					if(shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);						
					}
				} else {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastBorder != null)
						shoutcastBorder.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionBorder = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)infoDialogView.findViewById(R.id.description_text);
				if(infoDescription != null && infoDescription.length() > 0) {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionBorder != null)
						descriptionBorder.setVisibility(View.VISIBLE);
					if(descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// The saved offset is applied in a posted runnable, after the description
						// text has been laid out.
						final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(
								R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
							    public void run() {
					        		scrollView.scrollTo(0, infoScrollY);
							    }
							});
						}
					}
				} else {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionBorder != null)
						descriptionBorder.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}

		} else if(id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem track = pendingTrackItem;

			if(track != null) {
				if(track.type.isLiveStream()) {
					// A stream whose last fetch found no info skips the fetch and shows the title
					// only.
					if(isNewTrackInfo(track.uri)) {
						// Streams fetch metadata over the network; a null result records the uri
						// so the next request for it skips the fetch.
						pendingTrackItem = track;
						TrackInfoTask.Listener listener = 
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(TrackInfo info) {
										if(info == null) lastTrackInfoHtml = track.uri;
										showTrackInfo(track, info);
									}
								};
								
						MetadataFetchTask mFT = new MetadataFetchTask(listener);
						trackInfoTask = mFT;
						mFT.execute(new String[]{track.uri});
						
					} else {
						// A stream whose last fetch returned nothing shows its title alone without
						// another fetch.
						showTrackInfo(track, TrackInfo.empty());
					}
				} else {
					pendingTrackItem = track;
					TrackInfoTask.Listener listener = 
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									showTrackInfo(track, info);
								}
							};
					// Assets are read through a file descriptor from the asset manager, other
					// tracks by path.
					if(track.isAsset()) {
						AssetMetadataTask aMT = new AssetMetadataTask(listener);
						trackInfoTask = aMT;
						try {
							String fileName = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" gives "audio/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String assetPath = folder != null && !"".equals(folder)
									? folder + "/" + fileName : fileName;
							aMT.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch(IOException e) {
							// An asset that cannot be opened still shows its title, with no tags.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// Posted so the dialog change happens after onPrepareDialog returns.
							if(uiHandler != null) uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(track, TrackInfo.empty());
								}
							});
						}
					} else {
						FileMetadataTask fMT = new FileMetadataTask(listener);
						trackInfoTask = fMT;
						fMT.execute(new String[]{track.uri});
					}
				}
			} else {
				// No track to get the info for
				if(uiHandler != null) uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if(shuffleMode != null) {
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if(shuffleSubMenu != null) {
				ShuffleMode currentMode = loadPlaylistMode();
				MenuItem itemToSelect = null;
				int whichMenu = currentMode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				itemToSelect = shuffleSubMenu.findItem(whichMenu);
				if(itemToSelect != null)
					itemToSelect.setChecked(true);
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if(repeatMode != null) {
			SubMenu repeatSubMenu = repeatMode.getSubMenu();
			if(repeatSubMenu != null) {
				RepeatMode currentMode = loadRepeatMode();
				MenuItem itemToSelect = null;
				int whichMenu;
				switch(currentMode) {
				case OFF:
					whichMenu = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					whichMenu = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					whichMenu = R.id.repeat_mode_all;
					break;
				default:
					whichMenu = R.id.repeat_mode_off;
					break;
				}
				itemToSelect = repeatSubMenu.findItem(whichMenu);
				if(itemToSelect != null)
					itemToSelect.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		
		// Codes 1 to 3 come from requestPermissionAndSetSound; a denial, or an empty result array
		// from an interrupted request, sets nothing.
		switch(requestCode) {
		case 1:
			
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingItemIndex, 
						RingtoneManager.TYPE_ALARM);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared for every result, including codes passed to the
		// superclass.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to a stopped activity re-expands when the last manager status was EXPANDED and
		// reloads when it was SAVED; other statuses leave the playlist as is.
		if(playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio276335_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Records that the instance is being kept through a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending track is saved so the fetch state survives recreation.
		if(pendingTrackItem != null) {
			outState.putParcelable(KEY_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_TRACK_INFO_HTML, lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// absent and restore falls back to 0.
		if(showingTrackInfo && infoDialogView != null) {
			final View scrollView = infoDialogView.findViewById(
					R.id.scrollview);
			if(scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, infoTitle);
		outState.putString(TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(TRACK_INFO_ARTIST, infoArtist);
		outState.putString(TRACK_INFO_YEAR, infoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(TRACK_INFO_DESC, infoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService and registers the three receivers; each receiver is registered only
	 * while its field is null, and onStop clears the fields so they register again on the next
	 * start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 go with the bind intent.
			Intent svcStart = new Intent(
				"com.mivorio.dev710560.app760568.audio.action.START", 
				null, this, AudioService.class);
			svcStart.putExtra(
				"com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
			bindService(svcStart, 
				serviceConnection, BIND_AUTO_CREATE);
		}
		
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app760568.Audio276335.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Runs before the connection arrives, so the bar starts disabled until onServiceConnected
		// calls it again.
		bindSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving.
		if(playlistExpandable
			&& !Audio276335_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService does not call onServiceDisconnected, so both flags are cleared here.
		if(serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Leaves the elapsed time visible when the activity stops mid-blink.
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// View references are dropped so the next start looks them up again and bindSeekBar
		// reloads the title.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	private void showRefreshProgress() {
		// Expands the refresh item's action view as a spinner; before the menu exists the request
		// is deferred through startProgressWhenReady.
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu is not ready yet; start the progress once it is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears any deferred request as well, so a later menu creation does not restart the spinner.
	 */
	private void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the accent argument, which may also
	 * be -1, is resolved by applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int accentColor) {
		
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies this activity's layout through the base class hook.
	 */
	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
		
	}
}
