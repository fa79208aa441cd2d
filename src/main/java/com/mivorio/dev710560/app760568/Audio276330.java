/*
 * An Android activity that shows one fixed playlist of audio tracks and drives playback through a
 * bound AudioService. The playlist is either built at once from resource arrays or requested from
 * the Audio276330_PlaylistManager service, whose LOADED and EXPANDED broadcasts swap it in and
 * sync it with the player service. Control buttons, list rows and context menu entries become
 * intents sent with startService. The service's STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts update the seek bar, the time labels, the blinking
 * pause indicator and the play/pause buttons. onStart binds the service and registers the
 * receivers, and onStop undoes both; shuffle and repeat modes are stored in SharedPreferences,
 * which getShuffleMode and getRepeatMode read back.
 */
package com.mivorio.dev710560.app760568;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as its own click listener for the transport and indicator buttons, and also as the
 * PlaylistAdapter's track-click listener and context-menu creator; setupPlaylistAdapter passes
 * this for all three roles.
 */
public class Audio276330 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.ContextMenuCreator {
	/**
	 * Static, so every instance of this screen shares one helper; in this class only
	 * isParentReachable calls it.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	/**
	 * Stays -1 in the shown code and is handed to ArtHelper.getTitle when share text has to fall
	 * back to a title.
	 */
	int artResId = -1;
	/**
	 * These three codes mean two things: the kind of sound to set, and the request code given to
	 * requestPermissions. onRequestPermissionsResult switches on the same values to choose the
	 * RingtoneManager type.
	 */
	static final int FILE_PERMISSION_RINGTONE = 1;
	static final int FILE_PERMISSION_NOTIFICATION = 2;
	static final int FILE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * the ringtone flow after the user comes back.
	 */
	static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Together with pendingTrackIndex, carries the chosen sound type and list row across the
	 * confirm dialog, the settings screen and the permission callback; -1 means nothing pending,
	 * and every outcome sets both back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Can be swapped for another instance: PlaylistManagerReceiver installs loaded or expanded
	 * lists, and onServiceConnected takes the service's own instance when isSamePlaylist matches.
	 */
	private Playlist playlist;
	/**
	 * The last text passed to setTrackTitle. It is saved in instance state, and the Stopped and
	 * now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	private CacheSyncTask cacheSyncTask;
	private CacheLoadTask cacheLoadTask;

	/**
	 * These flags gate both the context-menu entries and their handlers. With ringtone,
	 * notification and alarm false, those entries are never added and their cases in
	 * onContextItemSelected do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private SeekBar seekBar;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called. onStart checks both so it does not bind twice while a connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * onCreate clears this flag. When it is true, the first track is started once the service
	 * connects or the adapter is set up, and both places clear it again afterwards.
	 */
	private boolean startProgressPending;
	private TextView trackTitleText;
	private TextView totalTimeText;
	/**
	 * Flipped on each blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Set when showRefreshButton runs before the options menu exists, so onCreateOptionsMenu can
	 * expand the refresh item later; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistRecycler;
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction decides whether the refresh menu item is kept. playlistExpandable selects
	 * the PlaylistManager path over building from resources, and it also controls saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedForConfig;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * onStart overwrites this with the stored preference each time the screen starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the shown text instead of queuing behind it.
	 */
	private Toast toast = null;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private int toolbarColor;

	/**
	 * Both colours start with the same value; applyToolbarColors recomputes them from the toolbar
	 * theme or swatch before the indicators use them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Builds "title (artist, album, year)" from whichever parts are present, e.g. "Song (Band,
	 * Album)"; the uri is appended when isRemote is true. With no title, only the uri is used. The
	 * result is wrapped in the listening_to text.
	 */
	private String formatNowPlaying(AudioItem item) {
		// Stays empty when the item is null or has neither title nor uri. The return still wraps
		// it in listening_to, so the caller gets the template with an empty argument.
		String result = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				result = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				// Example: title "Song", artist empty, album "Best", year "1999" takes the album
				// branch and gives "Song (Best, 1999)"; if all three are empty, no brackets are
				// added.
				if (haveArtist || haveAlbum || haveYear) {
					result += " (";
					if (haveArtist) {
						result += artist;
						if (haveAlbum)
							result += ", " + album;
						if (haveYear)
							result += ", " + year;
					} else if (haveAlbum) {
						result += album;
						if (haveYear)
							result += ", " + year;
					} else if (haveYear) {
						result += year;
					}
					result += ")";
				}
				// Remote items get their uri after a single space, giving "Song (Band) uri".
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				// Without a title, the uri alone is used, and only when it is not empty.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					result = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * The pending fields are written first because the dialog buttons and
	 * onRequestPermissionsResult run later and read them. If the permission is already held, the
	 * sound is set right away and the fields are cleared.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		// Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings check has already been
		// done by the caller or by onActivityResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't
				// block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// The positive button sends pendingPermissionRequest as the
								// request code, so the result callback can map it back to the
								// sound type.
								case DialogInterface.BUTTON_POSITIVE:
									// OK
									ActivityCompat
											.requestPermissions(
													Audio276330.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Cancel
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The type doubles as the request code, which is how onRequestPermissionsResult
				// knows which kind of sound to set.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Maps the request type to the RingtoneManager constant. Any other type starts
			// nothing, but the pending fields below are still cleared.
			switch (type) {
			case FILE_PERMISSION_RINGTONE:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case FILE_PERMISSION_NOTIFICATION:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case FILE_PERMISSION_ALARM:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends a LOAD request for the saved playlist file to the manager service. The result comes
	 * back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
	 * PlaylistManagerReceiver handles. onCreate passes 0 while track info is in progress, and
	 * 86400000 ms (24 hours) otherwise.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.action.LOAD",
				null, Audio276330.this, Audio276330_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
				"Audio276330_playlist.json");
		intent.putExtra(
				"com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * The fields below hold the state of the two track-info dialogs. They are saved in
	 * onSaveInstanceState and read back in onCreate, so the dialog content survives recreation.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri of the last live-stream lookup whose result was null. It is written in the lookup
	 * callback and read by isTrackInfoChanged to skip looking up the same uri again; it is
	 * volatile because writer and reader may run on different threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the task and item first, so a later onSaveInstanceState no longer stores a pending
	 * lookup and the progress dialog's cancel listener finds nothing to cancel. The dialog work is
	 * posted to the handler so it runs on the thread that created the activity.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo ti) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String details = "";
					// A null or empty result shows only the item title and no listener details,
					// which hides that section in onPrepareDialog.
					if ((ti == null) || (ti == TrackInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSep = System.getProperty("line.separator");
						// A non-empty stream title is placed under the item title, with two line
						// separators between them.
						if (ti.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep
									+ ti.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the details block: status, then current/unique listeners, peak,
						// maximum and bitrate, one per line.
						if (ti.online != 0) {
							details += getString(R.string.metadata_status_online);
						} else {
							details += getString(R.string.metadata_status_offline);
						}
						details += lineSep
								+ getString(
										R.string.metadata_current_listeners,
										ti.currentListeners, ti.uniqueListeners)
								+ lineSep
								+ getString(R.string.metadata_peak_listeners,
										ti.peakListeners)
								+ lineSep
								+ getString(R.string.metadata_max_listeners,
										ti.maxListeners)
								+ lineSep
								+ getString(R.string.metadata_bitrate,
										ti.bitrate);
						trackInfoShoutcast = details;
					}
					// Streams have no artist, album or year, so these are cleared; onPrepareDialog
					// hides rows whose text is empty.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isTrackInfoChanged(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL, and anything else through default, resets the drawable and uses the inactive
	 * tint. SHUFFLE changes only the tint and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (mode) {
			default:
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The local list is shuffled first. The service copy is shuffled only when hasSameOrder says it
	 * differs from the local playlist, so a list already in that order is not shuffled a second
	 * time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		// The indicator is updated and the mode name is stored under PLAYLIST_MODE, the key
		// getShuffleMode reads. Once stored, the preference decides later toggles and menu checks.
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app760568.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is on disk before any toast
				// appears.
				editor.commit();
			}
		}
		// Menu selections pass null and change the mode without a toast; button taps pass the on
		// or off message.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF, and anything else through default, shows the plain repeat icon in the inactive tint.
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) this
				.findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (mode) {
			default:
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
						Audio276330.this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat goes to the service through its setter and to the local playlist
	 * field, and is then stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app760568.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons get the same listener, which tells them apart by its which argument. The cancel
	 * listener covers dismissal without a button press.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so true is returned; from API 23 on,
	 * the system is asked whether this app may write settings.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
				.canWrite(this) : true;
	}

	/**
	 * True when no TelephonyManager is returned or the reported phone type is anything other than
	 * PHONE_TYPE_NONE. It decides whether the ringtone entry is offered and whether the ringtone
	 * type may be set.
	 */
	private boolean isNonGsmPhone() {
		TelephonyManager tManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return (tManager == null)
				|| (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Records the pending type and row, then asks for confirmation. OK opens the system
	 * write-settings page with request code 50, and onActivityResult picks the flow up again;
	 * cancel clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// OK
							Intent writeSettingsIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens the settings page for this application's own
							// entry.
							writeSettingsIntent
									.setData(Uri
											.parse("package:com.mivorio.dev710560.app760568"));
							startActivityForResult(writeSettingsIntent,
									WRITE_SETTINGS_REQUEST);
							// see onActivityResult below
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Null or empty text is ignored. The first call creates the shared Toast, and later calls only
	 * change its text and show it again.
	 */
	private void showToast(String toastText) {
		if (toastText != null) {
			if (toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Passing -1 takes the active colour from the text colour of the toolbar_theme attribute. If
	 * that theme cannot be resolved, activeColor keeps its previous value. Any other value is used
	 * as given.
	 */
	private void applyToolbarColors(int themeColor) {
		if (themeColor == -1) {
			int selectedThemeId = ThemeUtils
					.resolveResourceId(this, R.attr.toolbar_theme);
			if (selectedThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, selectedThemeId));
			}
		} else {
			activeColor = themeColor;
		}

		// The inactive colour starts equal to the active one and is replaced by the theme's
		// secondary text colour when toolbar_theme resolves.
		inactiveColor = activeColor;
		int selectedThemeId = ThemeUtils
				.resolveResourceId(this, R.attr.toolbar_theme);
		if (selectedThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, selectedThemeId), activeColor);
		}

		ImageView playBtn = (ImageView) this.findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = (ImageView) this.findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		ImageView prevBtn = (ImageView) this.findViewById(R.id.prev);
		if (prevBtn != null) {
			prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextBtn = (ImageView) this.findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators are tinted inactive here; updateShuffleIndicator and
		// updateRepeatIndicator later switch to the active tint for modes that are on.
		ImageView shuffleIndicator = (ImageView) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * A colour of -1 means no swatch, so the controls' background stays as it is; colorSecondary
	 * is passed on, and -1 there makes applyToolbarColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int colorSecondary) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(colorSecondary);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid and item
	 * found, item not a live stream, and for the ringtone type a positive isNonGsmPhone. Each
	 * failure shows a long toast. When all pass, SetRingtoneService is started with the item,
	 * playlist folder and type.
	 */
	private void startSetRingtone(int position, int mode) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				// An out-of-range position leaves item null, which leads to the
				// could-not-get-selected-item toast.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(mode)),
								Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type depends on isNonGsmPhone; notification and alarm
						// sounds skip this check.
						if (!isNonGsmPhone()
								&& (mode == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE",
									mode);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(mode)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any other value. In the shown code callers pass only the
	 * three RingtoneManager constants.
	 */
	private String getRingtoneTypeName(int mode) {
		String name;
		switch (mode) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + mode);
		}
		return name;
	}

	/**
	 * Looks up the label once and keeps it; a missing view makes the call do nothing.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) this.findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	/**
	 * Makes the row current in the local playlist, then needs both an adapter item at that
	 * position and a service reference before going on. The service gets the playlist, a zero
	 * error count and autoplay off, then a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler
				.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio276330.this, audioService.getClass());
			intent.putExtra(
					"com.mivorio.dev710560.app760568.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar re-read the now-playing
			// text, because it calls setTrackTitle only while this field is null.
			trackTitleText = null;
			// Binds with the same intent when not yet bound, and onServiceConnected then refreshes
			// the seek bar; when already bound, it refreshes at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Finds and caches the current-time label on first use; a missing view makes the call do
	 * nothing.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) this.findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService result actions; both branches are left
	 * empty.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				// ringtone set broadcast: nothing to do
			} else if ("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR"
					.equals(action)) {
				// error broadcast: nothing to do
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// After the write-settings page, a grant with both pending fields set continues with the
		// storage-permission step; a refusal clears them. The super call runs for every request
		// code.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1)
						&& (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingPermissionRequest,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Positions and durations from the service are in milliseconds and are turned into text by
	 * TimeFormatter.
	 */
	private static String formatTime(int timeMs) {
		return TimeFormatter.format(timeMs);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the service the local playlist, with TRACK_INDEX set to the current index
			// or 0 when there is none, and PLAYER_TYPE set to 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null,
							Audio276330.this, audioService.getClass());
					serviceIntent
							.putExtra(
									"com.mivorio.dev710560.app760568.extra.TRACK_INDEX",
									(playlist != null) ? playlist
											.getCurrentIndex() : 0);
					serviceIntent
							.putExtra(
									"com.mivorio.dev710560.app760568.extra.PLAYER_TYPE",
									0);
					startService(serviceIntent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null,
							Audio276330.this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), null,
							Audio276330.this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, previous and next are sent to the
				// service. Otherwise only the local current index moves and the list is redrawn,
				// so the highlighted row changes without starting playback.
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(
							audioService.getPreviousAction(), null,
							Audio276330.this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistRecycler
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(), null,
							Audio276330.this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistRecycler
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles against the stored mode, not the indicator image.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, ALL_TRACKS back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * onCreateTrackContextMenu puts the list row into the item id and the action into the group
	 * id. An id of -1 goes to the superclass, as does any unknown group through the default
	 * branch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int listIndex = item.getItemId();
		boolean handled;
		if (listIndex != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 first make sure system settings may be written, then go on to the
			// storage permission, and finally set the sound.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(FILE_PERMISSION_RINGTONE,
								listIndex);
					} else {
						requestWriteSettingsPermission(FILE_PERMISSION_RINGTONE,
								listIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(
								FILE_PERMISSION_NOTIFICATION, listIndex);
					} else {
						requestWriteSettingsPermission(
								FILE_PERMISSION_NOTIFICATION, listIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(
								FILE_PERMISSION_ALARM, listIndex);
					} else {
						requestWriteSettingsPermission(
								FILE_PERMISSION_ALARM, listIndex);
					}
				}
				break;
			// Share builds plain text from the row's item, using the ArtHelper title when the
			// formatted text is empty, and starts an ACTION_SEND chooser-less intent.
			case 4: {
				if (shareContextEnabled) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							String nowPlaying = formatNowPlaying(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										ArtHelper.getTitle(this, artResId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
			}
				break;

			// Stores the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual lookup.
			case 6:
				// show track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			// Download and queue differ only in the autoplay flag, true here and false for group
			// 12. Both skip items that are not downloadable or are live streams. They call the
			// bound cache service directly, or start it with a DOWNLOAD intent when it is not
			// bound.
			case 11:
				// download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						boolean downloadable = audioItem.isDownloadable();
						boolean isLive = audioItem.type.isLiveStream();
						if (downloadable && !isLive) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
										false, true);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD",
										null, Audio276330.this
												.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent
										.putExtra(
												"com.mivorio.dev710560.app760568.extra.FROM_URI",
												audioItem.uri);
								downloadIntent
										.putExtra(
												"com.mivorio.dev710560.app760568.extra.AUTOPLAY",
												true);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				// queue
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						boolean downloadable = audioItem.isDownloadable();
						boolean isLive = audioItem.type.isLiveStream();
						if (downloadable && !isLive) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
										false, false);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD",
										null, Audio276330.this
												.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent
										.putExtra(
												"com.mivorio.dev710560.app760568.extra.FROM_URI",
												audioItem.uri);
								downloadIntent
										.putExtra(
												"com.mivorio.dev710560.app760568.extra.AUTOPLAY",
												false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13:
				// stop
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			// Groups 14 and 15 both play the chosen row.
			case 14: {
				// play
				playTrack(listIndex);
				getEventKey();
				getActivityTitleForAnalytics();
			}
				break;
			case 15: {
				// play
				playTrack(listIndex);
				getEventKey();
				getActivityTitleForAnalytics();
			}
				break;
			case 16:
				// pause
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only when the service is playing this playlist and
					// isCurrentIndex reports the row as the current track.
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					if (isPlayingPlaylist) {
						boolean isCurrentTrack = playlist
								.isCurrentIndex(listIndex);
						if (isCurrentTrack) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(
									audioService.getPauseAction(), null,
									Audio276330.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			case 17:
				// stop
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					if (isPlayingPlaylist) {
						boolean isCurrentTrack = playlist
								.isCurrentIndex(listIndex);
						if (isCurrentTrack) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(
									audioService.getStopAction(), null,
									Audio276330.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			// On the row now playing in this playlist, restart seeks the service to 0 and also
			// resets the saved cache progress when the cache service is bound. On any other row,
			// only the saved progress is reset, and only when the cache service is bound.
			case 18:
				// restart
				if ((audioService != null) && (playlist != null)) {
					boolean somethingChanged = false;
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					if (isPlayingPlaylist
							&& playlist.isCurrentIndex(listIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(listIndex), 0);
						}
						somethingChanged = true;
					} else {
						if (audioCacheService != null) {
							// reset the saved position
							audioCacheService.setProgress(
									playlist.getUri(listIndex), 0);
							somethingChanged = true;
						}
					}
					// The list is redrawn only when something was reset, so the row's progress
					// display updates.
					if (somethingChanged) {
						RecyclerView.Adapter adapter = playlistRecycler
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the row's cached file through the bound cache service, or starts the service
			// with a DELETE intent carrying the uri.
			case 19:
				// delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev710560.app760568.AudioCache.action.DELETE",
									null, Audio276330.this
											.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.mivorio.dev710560.app760568.extra.FROM_URI",
											audioItem.uri);
							startService(downloadIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio276330_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Work runs in this order: inflate the controls stub and wire the buttons, set up the
	 * RecyclerView, restore saved state, then choose where the playlist comes from. The order
	 * matters because restored track-info flags change the age limit passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio276330_activity_title);

		ViewStub musicControlsStub = (ViewStub) this
				.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated controls keep the id from their own layout, so the
			// findViewById calls below can reach the buttons.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleBtn = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setOnClickListener(this);
		}

		ImageButton repeatBtn = (ImageButton) this
				.findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setOnClickListener(this);
		}

		playlistRecycler = (RecyclerView) this.findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		playlistRecycler.setLayoutManager(layoutManager);

		boolean hasTrackInfo = false;
		// The keys match those written in onSaveInstanceState; a restored statusText is shown at
		// once as the track title.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// True when the info dialog was open or a lookup was pending at save time.
			hasTrackInfo = showingTrackInfo || (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		this.startProgressPending = false;
		// If the manager is not already loading, an expandable playlist is requested from it, and
		// any other playlist is built synchronously from the resource arrays and bound to the
		// adapter at once. If a load is already running, for example after recreation, the result
		// arrives later through PlaylistManagerReceiver.
		if (!Audio276330_PlaylistManager
				.isLoading(this)) {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Audio276330_track_types,
							R.array.Audio276330_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// if showing track info need to load playlist without
				// refreshing
				long maxAge = (showingTrackInfo || hasTrackInfo) ? 0L
						: 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.id = "Audio276330/playlist_760568_710560_276330";
				// fromResources returns the expander that is then configured and built, so source,
				// modes and owner are set on the returned object, not on expander.
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
						this, R.array.Audio276330_track_files,
						R.array.Audio276330_track_titles,
						R.array.Audio276330_track_descriptions,
						R.array.Audio276330_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				this.setupPlaylistAdapter();
			}
		} else {
			// On a fresh start both flags are computed here; after recreation they were already
			// restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Audio276330_track_types,
								R.array.Audio276330_track_files);
			}
			if (Audio276330_PlaylistManager
					.isExpanding(this)) {
				showRefreshButton();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) this
				.findViewById(R.id.contentAdLayout);
		AdManager.setupBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Records the display rotation at creation time.
			lastRotation = display.getRotation();
		}

		// -1 makes the colours come from the toolbar theme until a swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	int lastRotation = -1;

	/**
	 * The first call creates the adapter with this activity as its listeners; later calls only
	 * hand the existing adapter the new playlist. The scroll position saved by savePlaylistState
	 * under listIndex is then restored.
	 */
	private void setupPlaylistAdapter() {
		if (playlistRecycler != null) {

			// Create an adapter for the list view
			if (playlistRecycler.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio276330);
				playlistRecycler.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int saved = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(saved);
				}
			}
			// A pending start plays the first track when the service is stopped, or when it is
			// paused on a different playlist. The flag is cleared whether or not playback starts.
			if (startProgressPending && (playlist != null)
					&& (audioService != null)) {
				boolean serviceIsSavedPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !serviceIsSavedPlaylist)) {
					playTrack(0);
				}
				startProgressPending = false;
			}
		}
	}

	/**
	 * IDs for managed dialogs shown with showDialog and removed with removeDialog: one for the
	 * progress dialog during a lookup, one for the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The info view is inflated once per dialog creation; its fields are filled in
		// onPrepareDialog every time the dialog is shown. OK and cancel clear showingTrackInfo so
		// the dialog is not restored after recreation.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running lookup and removes the dialog, so
			// the next request creates a new one. With no task running the dialog is only
			// dismissed.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown as an action with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			final MenuItem item = menu
					.findItem(R.id.share);
			// Set an icon in the ActionBar
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// prevent this item from showing
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed. A refresh requested
		// before the menu existed is shown now through showRefreshButton.
		if (needRefreshAction) {
			refreshMenuItem = menu
					.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			// prevent this item from showing
			menu.removeItem(R.id.refresh);
		}

		// Calls the superclass overload that also takes the inflater and a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding has already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Share prefers the service's now-playing text when a track is loaded, ignoring empty text
		// and the no_track placeholder, and appends the uri of a remote item. Without a loaded
		// track it formats the local current item. If the text is still empty, the ArtHelper title
		// is used.
		case R.id.share: {
			String nowPlaying = "";
			if ((audioService != null) && audioService.isTrackLoaded()) {
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0)
						&& !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if ((playingItem != null) && playingItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += playingItem.uri;
				}
			} else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						ArtHelper.getTitle(this, artResId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(sendIntent);

			handled = true;
		}
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat changes from the menu count as handled only when a playlist exists.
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
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio276330.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Saves the list position and track, then asks the manager to rebuild the playlist from
		// resources; the refresh indicator stays expanded until the manager reports back.
		case R.id.refresh: {
			handled = true;
			savePlaylistState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
		}
			break;
		// Always shows the no_current_track toast.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
		}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving on every pause keeps the scroll position and current track stored even if the process
	 * is stopped later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainedForConfig = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible and -1 comes back, plus
	 * the playlist's playback state and current index when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (startIndex == -1) {
				startIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", startIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Fills the info view. The title falls back to track_has_no_title, and each of the artist,
		// album, year, listener-details and description sections is shown only when its text is
		// non-empty and hidden otherwise.
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after layout, when the ScrollView
							// knows its content height; the restored offset would otherwise not
							// apply.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			// Managed dialogs restored after recreation also pass through here, so a trackInfoItem
			// restored from the bundle starts its lookup again.
			if (trackInfoItem != null) {
				// Live streams are looked up with MetadataFetchTask. Files and assets go through a
				// metadata task. The lookup is started here, while the progress dialog is
				// prepared, so every showDialog of this id starts a new lookup.
				final AudioItem item = trackInfoItem;
				boolean isLive = item.type.isLiveStream();
				if (isLive) {
					// A live uri equal to the last failed lookup skips the network request and
					// shows the dialog with empty info.
					if (isTrackInfoChanged(item.uri)) {
						trackInfoItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo ti) {
								// A null result records the uri, so asking again for the same
								// stream goes straight to the empty dialog.
								if (ti == null) lastBadHtml = item.uri;
								showTrackInfo(item, ti);
							}
						};
						MetadataFetchTask lookup = new MetadataFetchTask(callback);
						trackInfoTask = lookup;
						lookup.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final TrackInfo metadata) {
							// For files and assets the callback clears the pending state at once
							// and posts the UI work to the handler. It prefers a non-empty
							// metadata title over the item title and falls back to the item
							// description when no metadata came back.
							trackInfoTask = null;
							trackInfoItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GET_TRACK_INFO);
									if ((metadata != null)
											&& (metadata.title != null)
											&& (metadata.title.length() > 0)) {
										trackInfoTitle = metadata.title;
									} else {
										trackInfoTitle = item.title;
									}
									if (metadata != null) {
										trackInfoArtist = metadata.artist;
										trackInfoAlbum = metadata.album;
										trackInfoYear = metadata.year;
										trackInfoDescription = metadata.description;
									} else {
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
									}
									trackInfoShoutcast = "";
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
									isTrackInfoChanged(item.uri);
								}
							});
						}
					};
					if (item.isAsset()) {
						final AssetMetadataTask metadataTask = new AssetMetadataTask(
								callback);
						trackInfoTask = metadataTask;
						try {
							String uri = item.uri;
							// Asset paths are relative to the playlist folder: folder "audio" and
							// uri "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the
							// uri as it is.
							String prefix = playlist != null ? playlist.folder : null;
							if (prefix != null && !"".equals(prefix)) {
								uri = prefix + "/" + uri;
							}
							metadataTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(uri) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						final FileMetadataTask metadataTask = new FileMetadataTask(
								callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item, for example when the lookup had already finished before
				// recreation, the leftover progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
	 * mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedShuffle = subMenu
						.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (selectedShuffle != null) {
					selectedShuffle.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu
				.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem selectedRepeat = subMenu
						.findItem(menuItemId);
				if (selectedRepeat != null) {
					selectedRepeat.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the sound type. A grant sets that sound for the pending row; a
		// denial does nothing. The pending fields are cleared for every code, including those
		// handed to the superclass.
		switch (requestCode) {
		case FILE_PERMISSION_RINGTONE: // ringtone
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case FILE_PERMISSION_NOTIFICATION: // notification
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case FILE_PERMISSION_ALARM: // alarm
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: EXPANDED triggers a new expansion,
		// SAVED reloads the file with a 24-hour age limit, and any other status leaves the
		// playlist alone.
		if (playlistExpandable) {
			AdManager.refresh();

			// refresh
			PlaylistStatus status = Audio276330_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 24 hours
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
	 * Places a freshly built playlist with this screen's id and modes into the manager's current
	 * slot. It then sends the resource array ids and file name with SAVE_AFTER_EXPANDING true, and
	 * shows the refresh indicator until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio276330_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio276330/playlist_760568_710560_276330";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio276330_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio276330_track_files);
		intent.putExtra(
				"com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio276330_track_titles);
		intent.putExtra(
				"com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio276330_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio276330_track_types);

		intent.putExtra(
				"com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
				"Audio276330_playlist.json");
		intent.putExtra(
				"com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		showRefreshButton();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror those read in onCreate. The pending item is written only while a lookup is
	 * running, and the scroll offset only while the info dialog is showing, read live from its
	 * ScrollView.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * False for a null uri and for the uri of the last failed live lookup; true otherwise. For
	 * example, after a lookup of uri U returned null, a second request for U is answered without
	 * fetching.
	 */
	private boolean isTrackInfoChanged(String uri) {
		boolean trackInfoChanged = (uri != null) && !uri.equals(lastBadHtml);
		return trackInfoChanged;
	}

	/**
	 * Requires a bound cache service and a non-empty uri, and then checks that the file at the
	 * cache service's path for that uri exists on disk.
	 */
	private boolean isCachedFile(String uri) {
		return (audioCacheService != null) && (uri != null)
				&& (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// adopts the new playlist in the service, keeping the service's current track selected
	private void keepSelectedSongVisible(Playlist newPlaylist) {
		// Does nothing unless both the service and the new playlist exist. When the service holds
		// a different list that isSamePlaylist also rejects, it returns early and the service keeps its
		// own playlist.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds the current local playlist, no index is carried
				// over; only the playback state is copied.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's index is unset, or points at a different track than the one
					// actually loaded, the loaded item is looked up in the new list by item and
					// then by uri. A miss yields -1, which leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSameTrack(
									servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// playlist below.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Stops blinking only when the time label is known, and makes it visible so it is not left
	 * hidden halfway through a blink.
	 */
	private void stopBlinker() {
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinker() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED"
						.equals(action)) {
					// state change broadcast
					String stateString = intent
							.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev710560.app760568.extra.PLAYER_TYPE",
							0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateString);
					switch (state) {
					// Preparing shows the new title and the pause button and resets progress to
					// 0:00. Playing refreshes the seek bar, which also starts the one-second
					// progress updates. Paused shows the play button and starts blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinker();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinker();
						break;
					// Stopped resets the bar and time, shows the play button, and blanks the title
					// unless it is already the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinker();
						if (Audio276330.this.statusText != null) {
							if (!Audio276330.this.statusText
									.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
					}
					// Any state change redraws the list so row play states match the service.
					RecyclerView.Adapter adapter = playlistRecycler
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// position changed broadcast
					if (seekBar != null) {
						// The position is in milliseconds, 0 when the extra is missing, and is
						// applied only once the seek bar has been found.
						int seekVal = intent
								.getIntExtra(
										"com.mivorio.dev710560.app760568.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(seekVal);
						setCurrentTimeText(formatTime(seekVal));
					}
				} else if ("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// now playing text changed broadcast
					String nowPlaying = intent
							.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. Non-empty text arriving while
					// the service is stopped and the title is not the placeholder is replaced by
					// an empty title.
					if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null) {
						if ((audioService.getState() == AudioService.PlaybackState.Stopped)
								&& (Audio276330.this.statusText != null)) {
							if (!Audio276330.this.statusText
									.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.mivorio.dev710560.app760568.broadcast.ERROR"
						.equals(action)) {
					// ERROR broadcast
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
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
	 * Each result is applied only when the manager's current playlist is non-null.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// loaded broadcast: use the loaded playlist with the stored
				// shuffle and repeat modes
				boolean shouldSyncService = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = Audio276330.this
						.getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = Audio276330.this
						.getShuffleMode();
				// The loaded list gets the stored repeat and shuffle modes, keeps the service's
				// current track selected, is bound to the adapter and then saved back through the
				// manager.
				Playlist loadedPlaylist = Audio276330_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					keepSelectedSongVisible(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (shouldSyncService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					// A paused service on this playlist restarts blinking, since updateSeekBar
					// only shows the play button.
					if ((audioService != null) && isPlaylistPlaying()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinker();
					}
				}
			} else if ("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// not loaded broadcast
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// expanded broadcast
				boolean shouldSyncService = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = Audio276330.this
						.getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = Audio276330.this
						.getShuffleMode();
				Playlist expandedPlaylist = Audio276330_PlaylistManager
						.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					keepSelectedSongVisible(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldSyncService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshButton();
			} else if ("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// save broadcast: nothing to do
			} else if ("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// ERROR broadcast
				String statusString = intent
						.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name it does not know; only ERROR_EXPANDING
					// changes anything, by collapsing the refresh indicator.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Each tick alternates the current-time label between visible and invisible; the tick interval
	 * belongs to BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			TextView timeText = Audio276330.this.currentTimeText;
			if (timeText != null) {
				if (blinkOn) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Created with the activity, so runnables posted to it run on the thread that constructed the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reads the service position, shows it, and posts itself again on the seek bar 1000 ms later
	 * for as long as the service reports playing; a -1 position shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				SeekBar seekBarObj = Audio276330.this.seekBar;
				if (seekBarObj != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBarObj.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					} else {
						seekBarObj.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBarObj.postDelayed(Audio276330.this.progressUpdater,
								1000);
					}
				}
			}
		}

	};

	/**
	 * On connect, if the service already holds a playlist that isSamePlaylist ours, its instance is
	 * adopted so both sides share one index and state. An empty service is given our playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName klass,
				IBinder service) {
			// The binder is cast to ServiceBinder and its referenced service is read; a different
			// binder type would throw ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused on connect starts the blinking time label.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinker();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// service is already running with the same playlist,
						// use its instance
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				// A pending start begins the first track once the playlist has been handed over.
				if (startProgressPending) {
					playTrack(0);
					startProgressPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName klass) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName klass,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio276330_cache.dat");
		}

		public void onServiceDisconnected(ComponentName klass) {
			cacheServiceBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * Expands the refresh item's action view when the menu item exists; otherwise sets a flag so
	 * onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// flag to show the refresh indicator once the menu is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred flag, even when there is no menu item to collapse.
	 */
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Binds the service once with the START action and player type 0, then registers the three
	 * receivers. Each registration is guarded by a null check, and onStop unregisters and nulls
	 * them, so every start matches one stop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev710560.app760568.audio.action.START",
					null, Audio276330.this, AudioService.class);
			serviceIntent.putExtra(
					"com.mivorio.dev710560.app760568.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app760568.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter); // register
																// receiver
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter); // register
																		// receiver
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter); // register
																			// receiver
			}
		}

		updateSeekBar();
	}

	/**
	 * Looks up the seek bar again on each call because onStop drops the reference. The bar is
	 * enabled only while the service plays this playlist, and a loaded track sets its maximum to
	 * the duration.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// -1 from the service means no duration, shown as 0:00.
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTimeText(formatTime(dur));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the one-second progress loop only while the service reports playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every call. Dragging seeks the service only while this
				// playlist plays, but the time label follows the drag whenever a service reference
				// exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(formatTime(progress));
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
			}
		}
	}

	/**
	 * The check used throughout to tell whether the service is playing this screen's playlist
	 * rather than another one.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * statusText is updated even when the view is missing, so the saved instance state still holds
	 * the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing is true and the service
	 * plays this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving one.
		if (playlistExpandable && !Audio276330_PlaylistManager
				.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only an established connection and then clears both flags, so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlinker();

		// Cached views are dropped so the next start finds them again.
		trackTitleText = null;
		seekBar = null;

		hideRefreshButton();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Puts the current playlist into the manager's current slot, then sends the SAVE action with
	 * the playlist file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app760568.Audio276330.PlaylistManager.action.SAVE",
				null, Audio276330.this, Audio276330_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME",
				"Audio276330_playlist.json");
		Audio276330_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// syncs the cache states of the playlist items with the audio service;
	// returns true if anything changed
	final class CacheSyncTask extends AsyncTask {
		Audio276330 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean somethingChanged = false;
			if ((activity.playlist != null)
					&& (activity.audioCacheService != null)) {
				boolean keepCached = SettingsHelper.isCachingEnabled();
				boolean downloadQueued = SettingsHelper.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean shouldSync = activity.playlist.isSamePlaylist(activity.audioService
							.getPlaylist());
					// When the service plays another list, every row is compared against
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = shouldSync ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int total = activity.playlist.size();
					for (int i = 0; (i < total) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item
									.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								// Items marked downloaded are flagged as not downloaded unless
								// keep-cached is on and the file is really on disk.
								if (cacheItem.downloaded
										&& !(keepCached && activity.isCachedFile(uri))) {
									activity.audioCacheService.setDownloaded(
											uri, false);
									somethingChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED downloadable non-live item
								// starts downloading without autoplay.
								if (downloadQueued
										&& (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.audioCacheService
												.startDownload(item.uri, false,
														false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!shouldSync || !isCurrentItem) {
										activity.audioCacheService.setStatus(
												uri,
												CacheItem.CacheState.STOPPED);
										somethingChanged = true;
									}
								}
							}
							// The current row is set to STREAMING, PLAYING or PAUSED from the live
							// service every run, so such a row always reports a change.
							if (shouldSync && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setStatus(
														uri,
														CacheItem.CacheState.STREAMING);
										somethingChanged = true;
									} else {
										activity.audioCacheService
												.setStatus(
														uri,
														CacheItem.CacheState.PLAYING);
										somethingChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									somethingChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded clean-up runs; no play
					// states are touched.
					int total = activity.playlist.size();
					for (int i = 0; (i < total) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(keepCached && activity.isCachedFile(uri))) {
								activity.audioCacheService.setDownloaded(
										uri, false);
								somethingChanged = true;
							}
						}
					}
				}
			}
			// Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
			return Boolean.valueOf(somethingChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			final Boolean somethingChanged = (Boolean) result;
			// A cancelled task or a false result leaves the list as it is; otherwise the whole
			// list is redrawn.
			if (!isCancelled() && somethingChanged
					&& (activity.playlistRecycler != null)) {
				RecyclerView.Adapter adapter = activity.playlistRecycler
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventKey() {
		String key = "Audio".toLowerCase() + "_event";
		return key;
	}

	/**
	 * Defaulting to OFF's name makes the stored preference win whenever prefs exist, so the
	 * fallback to the playlist or service mode applies only when prefs is null. An unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app760568.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Works like getRepeatMode: the stored PLAYLIST_MODE decides, with SEQUENTIAL as the default
	 * name, and an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app760568.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions are ignored; any other row is played.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Only valid rows get a menu. The group ids match the cases in onContextItemSelected and the
	 * item id carries the row. The info entry is added only for a non-null item, and the ringtone
	 * entry also needs isNonGsmPhone. With the initial flags, only track info and share are
	 * offered.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
		if ((playlist != null) && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
								6,
								listIndex,
								0,
								R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (isNonGsmPhone()) {
					menu.add(
							1,
							listIndex,
							0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(
						2,
						listIndex,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(
						3,
						listIndex,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(
						4,
						listIndex,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}
}
