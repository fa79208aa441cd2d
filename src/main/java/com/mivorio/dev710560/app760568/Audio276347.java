/*
 * Runs a playlist screen that drives a separately running audio playback service and mirrors that
 * service's state in the UI. onCreate builds the track list from resource arrays, or asks the
 * playlist manager service to load or expand a saved one. onStart binds to the player and
 * registers receivers whose broadcasts update the title, seek bar, play and pause buttons and list
 * rows; onStop undoes both. The playlist field is reconciled with the service's copy on connect
 * and on every load, and shuffle and repeat choices persist in shared preferences. Set-as actions
 * chain permission requests through pendingSetType and pendingTrackIndex.
 */
package com.mivorio.dev710560.app760568;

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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click and row context-menu
 * callbacks for the PlaylistAdapter built in populateList.
 */
public class Audio276347 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator
{

  /**
   * Reconciles the cache service's per-track records with the files on disk and with the player's
   * state, off the main thread, then refreshes the list if any record changed. Every value it
   * reads or writes goes through the activity field, which must point at this activity before the
   * task runs.
   */
  final class CacheSyncTask extends AsyncTask
  {

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      // Both the playlist and the cache service are needed; without either, the else branch below
      // reports no change.
      if(activity.playlist != null && activity.audioCacheService != null)
      {
        // With caching checks off, every record marked downloaded is cleared below because the
        // file test is then skipped; with them on, only records whose file no longer exists are
        // cleared.
        boolean checkCachedFiles = SettingsHelper.isCachingEnabled();
        boolean autoDownload = SettingsHelper.isAutoDownloadEnabled();
        if(activity.audioService != null)
        {
          // The service's current item counts only when the service holds this same playlist;
          // otherwise an empty item is used, so no row is treated as current.
          boolean playingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is tested on each row so a cancel from onStop ends the walk early; changes
          // already made to the cache service stay in place.
          for(int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if(track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.isSameTrack(currentItem);
              if(activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if(cacheItem.downloaded && !(checkCachedFiles && activity.isCachedFileAvailable(uri)))
                {
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // A queued record starts downloading only when auto-download is on and the track
                // is a downloadable, non-live file; other queued records are left queued.
                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                {
                  if(track.isDownloadable() && !track.type.isLiveStream())
                    activity.audioCacheService.startDownload(track.uri, false, false);
                } else
                if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingOurPlaylist || !isCurrent))
                {
                  // A record still marked playing or streaming that is not the current track of
                  // this playlist is stale, so it is reset to stopped.
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record is then set from the live player: streaming or playing
              // while it plays, paused while paused, and untouched when neither. This runs after
              // the stale check, so a playing or paused current row ends with the player's real
              // state.
              if(playingOurPlaylist && isCurrent)
              {
                if(activity.audioService.isPlaying())
                {
                  if(activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else
                if(activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else
        {
          // Without a bound player only the downloaded flags are reconciled; playback states are
          // left as they are.
          int count = activity.playlist.size();
          changed = false;
          for(int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if(track != null)
            {
              String uri = track.uri;
              if(activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                  && !(checkCachedFiles && activity.isCachedFileAvailable(uri)))
              {
                activity.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      } else
      {
        if(activity.playlist != null)
        {
          AudioCacheService service = activity.audioCacheService;
        }
        changed = false;
      }
      // Boxed because the raw AsyncTask hands its result to onPostExecute as an Object.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Skips the refresh when cancelled or when nothing changed; notifyDataSetChanged rebinds
      // every row, not just the changed ones.
      if(!isCancelled() && changed && activity.recycler != null)
      {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    /**
     * Source of every field the task touches; the task keeps no other state.
     */
    Audio276347 activity;
  }

  /**
   * Turns player broadcasts into UI updates, but only while the service holds this activity's
   * playlist; broadcasts about any other playlist are dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(isPlayingOurPlaylist())
      {
        if("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.STATE");
          intent.getIntExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
          // PlaybackState.valueOf throws if the STATE extra is missing or is not a constant name,
          // so every STATE_CHANGED broadcast must carry one.
          switch(AudioService.PlaybackState.valueOf(state))
          {
          // A new track is loading: show its title, show the pause button and reset the time to
          // zero before the first position arrives.
          case Preparing:
            if(audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if(seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          // The title is cleared unless it already holds the no-track text; a null statusText is
          // left as it is.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          // updateSeekBar also restarts the one-second progress loop, because the player now
          // reports playing.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused keeps the position shown but makes the current time blink.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
          }
          // Every state change rebinds the list so each row's icon follows the new state.
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if(adapter != null)
            adapter.notifyDataSetChanged();
        } else
        if("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED".equals(action))
        {
          if(seekBar != null)
          {
            // The position is fed to the seek bar unchanged, so it must be in the same unit as
            // getDuration, which sets the bar's maximum.
            int position = intent.getIntExtra("com.mivorio.dev710560.app760568.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        } else
        if("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.NOW_PLAYING_TEXT");
          // A missing or empty text becomes the no-track string. A real text is blanked instead
          // when the player is stopped and the title holds something other than no-track, keeping
          // a stopped player's title empty.
          if(nowPlaying != null && nowPlaying.length() != 0)
          {
            if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
              nowPlaying = "";
          } else
          {
            nowPlaying = getString(R.string.no_track);
          }
          setTrackTitle(nowPlaying);
        } else
        if(!"com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev710560.app760568.broadcast.ERROR".equals(action))
        {
          // TRACK_CHANGED falls through with no action; ERROR shows its message in the title line,
          // and a missing message changes nothing.
          String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
          if(errorMessage != null)
            setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Applies results from the playlist manager service. LOADED and EXPANDED both replace the
   * playlist with the one the manager holds in its static slot and reapply the saved shuffle and
   * repeat modes; LOADED also saves it back. NOT_LOADED falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean assignToService = true;
      String action = intent.getAction();
      if("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The new list goes to the service only when a service is bound and it either has no
        // playlist or already holds this one; a service busy with another playlist keeps it. The
        // test runs before the field is replaced, so it compares against the old list.
        if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          assignToService = false;
        // Read from preferences before the swap, because the loaded playlist's own saved modes are
        // overwritten with them just below.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio276347_PlaylistManager.getLoadedPlaylist();
        if(loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Lets the service keep its current track selected within the new list before the list
          // is rebound.
          adoptServicePlaylist(playlist);
          populateList();
          updateIndicators();
          savePlaylist();
          if(assignToService)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          updateSeekBar();
          // A paused player of this playlist gets the blinking time again after the reload rebuilt
          // the seek bar.
          if(audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startBlinking();
        }
      } else
      if("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist was usable, so one is built from the resource arrays; expandPlaylist
        // also shows refresh progress until EXPANDED or an expansion error arrives.
        expandPlaylist();
      } else
      if("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same rule as for LOADED; no save follows here because the expand request itself carries
        // SAVE_AFTER_EXPANDING.
        if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          assignToService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio276347_PlaylistManager.getLoadedPlaylist();
        if(loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptServicePlaylist(playlist);
          populateList();
          updateIndicators();
          if(assignToService)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        // Runs even when no playlist was delivered, so the refresh progress is collapsed after
        // every EXPANDED broadcast.
        hideRefreshItem();
      } else
      if(!"com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // PLAYLIST_SAVED is ignored. For ERROR, PlaylistStatus.valueOf throws on an unknown status
        // name, and only ERROR_EXPANDING has a reaction, which stops the refresh progress.
        String status = intent.getStringExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.STATUS");
        if(status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch(playlistStatus)
          {
          case ERROR_EXPANDING:
            hideRefreshItem();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(!"com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev710560.app760568.SetRingtoneService.ERROR".equals(action);
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }


  /**
   * Sets -1 sentinels: for pendingSetType and pendingTrackIndex it means no set-as request is
   * waiting, for displayRotation that the rotation has not been read. Both colours start at the
   * same fixed ARGB value until applyColors derives them from the toolbar theme.
   */
  public Audio276347()
  {
    defaultStringRes = -1;
    pendingSetType = -1;
    pendingTrackIndex = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    activeColor = 0xdfffffff;
    inactiveColor = 0xdfffffff;
    serviceBound = false;
    bindRequested = false;
    ringtoneEnabled = false;
    notificationEnabled = false;
    alarmEnabled = false;
    shareEnabled = true;
    shareMenuVisible = true;
    blinkVisible = false;
    displayRotation = -1;
    // Keeps audioService and serviceBound current; onServiceDisconnected only clears the flag and
    // leaves the last service reference in place.
    playerConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        // The binder must be a ServiceBinder wrapping the AudioService; any other binder fails
        // this cast.
        audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
        serviceBound = true;
        updateSeekBar();
        if(audioService.getState() == AudioService.PlaybackState.Paused)
          startBlinking();
        // Reconciles the two playlists: if the service holds a non-empty copy of this playlist,
        // the activity adopts the service's instance so its current index and state show here; if
        // the service holds nothing, it receives ours. A different non-empty playlist in the
        // service is left alone.
        if(playlist != null && audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          if(servicePlaylist != null && servicePlaylist.size() != 0)
          {
            if(playlist.isSamePlaylist(servicePlaylist))
            {
              playlist = servicePlaylist;
              audioService.errorCount = 0;
              // Auto-play is switched off whenever the activity hands over or adopts a playlist,
              // matching playTrack and the context actions.
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
              if(adapter != null)
                adapter.setPlaylist(servicePlaylist);
            }
          } else
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
          }
          // When refreshOnConnect is set, playback starts from the first track once and the flag
          // is cleared.
          if(refreshOnConnect)
          {
            playTrack(0);
            refreshOnConnect = false;
          }
        }
        updateIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        serviceBound = false;
      }
    };
    // On connect, points the cache service at this screen's own cache file; on disconnect, clears
    // the bound flag and drops the cache worker reference.
    cacheConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        cacheBound = true;
        audioCacheService.switchCache("Audio276347_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        cacheBound = false;
        cacheWorker = null;
      }
    };
    // Each tick shows or hides the current-time label according to blinkVisible and then flips
    // that flag, so the label alternates; stopBlinking forces it visible again.
    blinkController = new BlinkTimer(new Runnable() {

      @Override
      public final void run()
      {
        boolean visible = false;
        if(currentTimeView != null)
        {
          if(blinkVisible)
            currentTimeView.setVisibility(View.VISIBLE);
          else
            currentTimeView.setVisibility(View.INVISIBLE);
          blinkVisible = !blinkVisible ? true : visible;
        }
      }
    });
    // Refreshes the seek bar and time, then reposts itself every second while the player is
    // playing; the loop ends on the first tick after playback stops, or when onStop has dropped
    // the seek bar.
    progressUpdater = new Runnable() {

      @Override
      public final void run()
      {
        if(audioService != null)
        {
          if(seekBar != null)
          {
            int position = audioService.getCurrentPosition();
            // A position of -1 means none is known, and the label then shows 0:00.
            if(position != -1)
            {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            } else
            {
              seekBar.setProgress(position);
              setCurrentTime("0:00");
            }
            if(audioService.isPlaying())
              seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    };
  }

  private void playTrackFromStart()
  {
    playTrack(0);
  }

  /**
   * Builds share text as the listening_to string around the title, then any of artist, album and
   * year in parentheses joined by commas, then the URI for remote tracks. For title Song, artist
   * Band, year 1999 and no album the inner text is Song (Band, 1999); with no title it is the URI
   * alone, and a null item or URI gives an empty inner text.
   */
  private String trackDescription(AudioItem item)
  {
    String text;
    if(item != null)
    {
      text = item.title;
      if(text != null && text.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if(hasArtist || hasAlbum || hasYear)
        {
          String details = text + " (";
          if(hasArtist)
          {
            details = details + artist;
            if(hasAlbum)
              details = details + ", " + album;
            if(hasYear)
              details = details + ", " + year;
          } else
          if(hasAlbum)
          {
            details = details + album;
            if(hasYear)
              details = details + ", " + year;
          } else
          if(hasYear)
            details = details + year;
          text = details + ")";
        }
        // Remote tracks get their URI appended after a space, so the shared text also says where
        // the track comes from.
        if(item.isRemote())
        {
          if(text.length() > 0)
            text = text + " ";
          text = text + item.uri;
        }
      } else
      {
        String uri = item.uri;
        if(uri != null && uri.length() > 0)
          text = item.uri;
        else
          text = "";
      }
    } else
    {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Second step of the set-as chain, after write settings. storageRequest is 1, 2 or 3 for
   * ringtone, notification or alarm and doubles as the permission request code, so
   * onRequestPermissionsResult can finish with the stored track index. If permission is already
   * held, setTrackAs runs at once and the pending values are cleared.
   */
  private void requestStoragePermission(int storageRequest, int storageRequestTrackIndex)
  {
    // Stored first so that the dialog callback and onRequestPermissionsResult can read them after
    // this method returns.
    pendingSetType = storageRequest;
    pendingTrackIndex = storageRequestTrackIndex;
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system asks for a rationale, the explanation dialog comes first and only its
      // positive button issues the request.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch(which)
            {
            // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; the negative
            // button and any other choice drop the pending request.
            case -2:
              pendingSetType = -1;
              pendingTrackIndex = -1;
              break;

            case -1:
              // Uses pendingSetType as the request code so the result maps back to the same
              // ringtone type.
              ActivityCompat.requestPermissions(Audio276347.this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
              }, pendingSetType);
              break;

            default:
              pendingSetType = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingSetType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else
      {
        ActivityCompat.requestPermissions(this, new String[] {
          "android.permission.WRITE_EXTERNAL_STORAGE"
        }, storageRequest);
      }
    } else
    {
      switch(storageRequest)
      {
      case 1:
        setTrackAs(storageRequestTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setTrackAs(storageRequestTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setTrackAs(storageRequestTrackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
      }
      pendingSetType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis; onCreate
   * and onRestart pass 86400000, one day, and onCreate passes 0 while restoring the track info
   * dialog. The result arrives as a PlaylistManagerReceiver broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.action.LOAD", null, this, Audio276347_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276347_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  // Fills the track info dialog fields from the item and its fetched stream metadata
  private void applyTrackInfo(AudioItem item, TrackInfo trackInfo)
  {
    // Stream statistics are shown only for live streams with a result other than
    // TrackInfo.empty(), compared by identity; the stream's current title, when present, goes two
    // line breaks below the item title.
    if(trackInfo != null && trackInfo != TrackInfo.empty() && item.type.isLiveStream())
    {
      String lineSeparator = System.getProperty("line.separator");
      if(trackInfo.getStreamTitle().length() > 0)
        trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle();
      else
        trackInfoTitle = item.title;
      // A non-zero online value reads as online.
      trackInfoShoutcast = new StringBuilder()
          .append(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
          .toString();
    } else
    {
      // Otherwise the stream section is emptied so onPrepareDialog hides its rows.
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // A file's tags; without them their rows stay hidden in onPrepareDialog.
    trackInfoArtist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
    trackInfoAlbum = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
    trackInfoYear = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
    // Taken from the playlist item rather than the fetched metadata, so it shows even when
    // fetching failed.
    trackInfoDescription = item.description;
  }

  /**
   * Reached from the fetch listeners and the asset-open failure path: clears the in-flight task
   * and item, then on the main handler swaps progress dialog 3 for info dialog 2, with the scroll
   * reset to the top for each new result.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
  {
    trackInfoTask = null;
    gettingTrackItem = null;
    if(handler != null)
      handler.post(new Runnable() {

        @Override
        public final void run()
        {
          // removeDialog discards the cached progress dialog rather than only hiding it.
          removeDialog(3);
          applyTrackInfo(item, trackInfo);
          trackInfoScrollY = 0;
          // Must be set before showDialog, because onPrepareDialog fills the fields only while
          // showingTrackInfo is true.
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
  }

  /**
   * SHUFFLE gets the active tint; SEQUENTIAL and any other value restore the shuffle icon with the
   * inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null)
    {
      switch(shuffleMode)
      {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies the mode to this activity's playlist and to the service's playlist, reshuffling on
   * SHUFFLE, then saves its name under PLAYLIST_MODE for getShuffleMode and shows the message, if
   * non-empty, as a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if(playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist;
    if(audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if(servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service copy is reshuffled only when its order differs from ours, so a service holding
      // this same instance is not shuffled a second time.
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
    if(sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if(editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes the preference synchronously before returning.
        editor.commit();
      }
    }
    if(message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon; ONE_TRACK and
   * ALL_TRACKS end with the active tint, OFF and unknown values with the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatView != null)
    {
      switch(repeatMode)
      {
      case OFF:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Sets the mode on the service and on the playlist, saves its name under REPEAT_MODE so
   * getRepeatMode returns it, and toasts a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if(audioService != null)
      audioService.setRepeatMode(repeatMode);
    if(playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
    if(sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if(editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if(message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Both buttons share one listener that tells them apart by its which argument; a dismissal by
   * back or outside touch goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible; pause shows only when playing is true and the
   * service holds this playlist, so playback started by another screen leaves play visible here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingOurPlaylist();
    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if(playButton != null)
    {
      if(showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null)
    {
      if(showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when the cache service maps the URI to a path whose file exists; a null service or
   * empty URI gives false without touching the file system.
   */
  private boolean isCachedFileAvailable(String uri)
  {
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Returns false for the URI whose live-stream metadata fetch last returned null, so
   * onPrepareDialog shows empty info instead of fetching again; any other non-null value gives
   * true.
   */
  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * First step of the set-as chain when the app cannot write system settings: the positive button
   * opens the system write-settings screen with request code 50, and onActivityResult moves on to
   * the storage step if access was granted. The negative button or a cancel drops the pending
   * request.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
  {
    pendingSetType = ringtoneType;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch(which)
        {
        case -2:
          pendingSetType = -1;
          pendingTrackIndex = -1;
          break;

        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI opens the write-settings page for this application directly.
          intent.setData(Uri.parse("package:com.mivorio.dev710560.app760568"));
          startActivityForResult(intent, 50);
          break;

        default:
          pendingSetType = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingSetType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands a freshly loaded playlist to the service, keeping the service's current track selected
  private void adoptServicePlaylist(Playlist newPlaylist)
  {
    if(audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service's list matches the current one, the index search is skipped and only
        // the playback state is copied; when it matches neither the current nor the new list, the
        // service is left untouched.
        if(!servicePlaylist.matches((Object)playlist))
        {
          if(!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          // The service's index is reused only if it still points at the service's current item,
          // e.g. index 4 holding that item becomes index 4 in the new list; otherwise the item is
          // looked up by equality and then by URI.
          int index = servicePlaylist.getCurrentIndex();
          if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if(index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            } else
            {
              index = -1;
            }
          }
          // isValidIndex rejects -1 and out-of-range results, leaving the new list's own current
          // index in place.
          if(newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list reports the same playback state as the service before it is handed over.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  /**
   * Reuses one Toast, so a new message replaces the text of one still showing instead of queueing
   * another.
   */
  private void showToast(String message)
  {
    if(message != null && message.length() > 0)
    {
      if(toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if(toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A color of -1 means take the text colour of the toolbar theme; any other value is used
   * directly. The inactive colour is the theme's secondary text colour derived from the active
   * one, or equals the active colour when the theme attribute is missing. Transport icons and
   * labels get the active colour, shuffle and repeat the inactive one.
   */
  private void applyColors(int color)
  {
    if(color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0)
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    } else
    {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if(themeResId != 0)
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
    ImageView playView = (ImageView)findViewById(R.id.play);
    if(playView != null)
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if(pauseView != null)
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if(trackTitleView != null)
      trackTitleView.setTextColor(activeColor);
    TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
    if(timeCurrentView != null)
      timeCurrentView.setTextColor(activeColor);
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if(prevView != null)
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if(nextView != null)
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if(shuffleView != null)
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatView != null)
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotalView = (TextView)findViewById(R.id.time_total);
    if(timeTotalView != null)
      timeTotalView.setTextColor(activeColor);
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and telephony for ringtones; each failure shows a long toast. On success
   * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
   */
  private void setTrackAs(int trackIndex, int ringtoneType)
  {
    if("mounted".equals(Environment.getExternalStorageState()))
    {
      if(playlist != null)
      {
        AudioItem item;
        if(playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        else
          item = null;
        if(item != null)
        {
          if(item.type.isLiveStream())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          else
          if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String text)
  {
    if(totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if(totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Selects trackIndex in the playlist, then, only if the adapter has an item there and a service
   * exists, hands the playlist over and sends the play action with that index. An unbound service
   * is bound with the same intent; a bound one has its seek bar refreshed at once.
   */
  private void playTrack(int trackIndex)
  {
    if(playlist != null)
      playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    if((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the cached title view makes the next updateSeekBar fetch the now-playing text
      // again, since it sets the title only while titleView is null.
      titleView = null;
      if(!serviceBound)
      {
        // bindRequested stops onStart from issuing a second bind while this one is pending.
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else
      {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTime(String text)
  {
    if(currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if(currentTimeView != null)
      currentTimeView.setText(text);
  }

  private static String getAnalyticsEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the ringtone, notification and alarm types are valid; anything else throws.
   */
  private String getTypeName(int ringtoneType)
  {
    String typeName;
    switch(ringtoneType)
    {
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
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  /**
   * statusText keeps the text even when the view is missing, so the receivers can compare against
   * it and onSaveInstanceState can restore it.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if(titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if(titleView != null)
      titleView.setText(text);
  }

  /**
   * Builds an empty playlist shell with this screen's id, the saved modes and this class name, and
   * asks the manager to fill it from the four resource arrays and save it to the JSON file. The
   * refresh item shows progress until an EXPANDED or expansion-error broadcast hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276347_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio276347/playlist_760568_710560_276347";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // Placed in the manager's static slot before startService, because the request carries only
    // resource ids and the file name, not the playlist.
    Audio276347_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276347_track_files);
    intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276347_track_titles);
    intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276347_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276347_track_types);
    intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276347_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
   * row saved by savePlaylistState. With refreshOnConnect set and a service present, it starts
   * track 0 when the player is stopped, or paused on another playlist, then clears the flag.
   */
  private void populateList()
  {
    if(recycler != null)
    {
      if(recycler.getAdapter() == null)
      {
        recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276347));
      } else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if(adapter != null)
          adapter.setPlaylist(playlist);
      }
      // getPreferences is private to this activity, separate from the shared file that holds the
      // modes.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if(preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if(layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }
      if(refreshOnConnect && playlist != null && audioService != null)
      {
        boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if(audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist)
          playTrack(0);
        refreshOnConnect = false;
      }
    }
  }

  /**
   * Reads the saved mode name with OFF as the default; a stored name that is not a RepeatMode
   * constant makes valueOf throw. The playlist, service and OFF fallbacks apply only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
    if(sharedPreferences != null)
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if(repeatMode == null)
    {
      if(playlist != null)
        repeatMode = playlist.repeatMode;
      else
      if(audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same pattern as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", Context.MODE_PRIVATE);
    if(sharedPreferences != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if(shuffleMode == null)
    {
      if(playlist != null)
        shuffleMode = playlist.shuffleMode;
      else
      if(audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, storing 0 when there is none, plus the playlist's playback
   * state name and current index; populateList reads listIndex back. Nothing is saved before the
   * layout manager exists.
   */
  private void savePlaylistState()
  {
    if(layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstVisible == -1)
        firstVisible = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if(preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if(playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The test every UI path uses to decide whether the service's state belongs to this screen;
   * false without a service or playlist.
   */
  private boolean isPlayingOurPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before Android 6.0 there is no runtime grant for writing system settings, so the answer there
   * is true.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Forces the label visible after stopping, since the last tick may have left it hidden.
   */
  private void stopBlinking()
  {
    if(blinkController != null && currentTimeView != null)
    {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A device counts as able to take calls unless it has no phone type.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the options menu is not built yet, the request is remembered in startProgressWhenReady and
   * onCreateOptionsMenu expands the item later.
   */
  private void showRefreshItem()
  {
    if(refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else
    {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears the pending flag, so a later menu build does not show progress.
   */
  private void hideRefreshItem()
  {
    if(refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  private void resetSeekBar()
  {
    if(seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if(seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Binds the seek bar to the player: enabled only while the service holds this playlist, with the
   * maximum set to the duration and position and times filled in when a track is loaded, where -1
   * shows as 0:00. While playing it starts the one-second progressUpdater loop; otherwise the bar
   * is only disabled.
   */
  private void updateSeekBar()
  {
    // Looked up on every call because onStop nulls the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if(seekBar != null)
    {
      if(audioService != null && isPlayingOurPlaylist())
      {
        seekBar.setEnabled(true);
        if(audioService.isTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          if(titleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          int position = audioService.getCurrentPosition();
          if(position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if(duration != -1)
            setTotalTime(TimeFormatter.format(duration));
          else
            setTotalTime("0:00");
          if(audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        } else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service holds this playlist; the label
            // follows the drag either way.
            if(fromUser && audioService != null)
            {
              if(isPlayingOurPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        // Also corrects the play and pause buttons for the current state.
        updatePlayPauseButtons(audioService.isPlaying());
      } else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The intent carries only the file name, so the current playlist is placed in the manager's
   * static slot before startService.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.action.SAVE", null, this, Audio276347_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app760568.PlaylistManager.extra.FILENAME", "Audio276347_playlist.json");
    Audio276347_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if(blinkController != null)
      blinkController.start();
  }

  /**
   * Uses the saved modes from preferences, not the playlist's fields.
   */
  private void updateIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative positions are ignored; any other row starts playing that track.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if(position >= 0)
    {
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * The group id selects the action in onContextItemSelected and the item id carries the row
   * position: 6 track info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share,
   * each behind its enabled flag. A null item gets no track info entry but keeps the others.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if(playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if(item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if(ringtoneEnabled && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if(notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if(alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if(shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio276347_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return sActivityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request 50 returns from the write-settings screen: if access is now granted and a request is
   * pending, the chain continues to the storage step; otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(requestCode == 50)
    {
      if(canWriteSettings())
      {
        if(pendingSetType != -1 && pendingTrackIndex != -1)
          requestStoragePermission(pendingSetType, pendingTrackIndex);
      } else
      {
        pendingSetType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
   * pause and stop send their actions. Previous and next go to the service while it holds this
   * playlist, and otherwise only move the selection in the local list.
   */
  @Override
  public void onClick(View view)
  {
    if(view == null)
      return;
    int id = view.getId();
    if(id == R.id.play)
    {
      if(audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev710560.app760568.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    } else
    if(id == R.id.pause)
    {
      if(audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    } else
    if(id == R.id.stop)
    {
      if(audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    } else
    if(id == R.id.prev)
    {
      if(isPlayingOurPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else
      if(playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      } else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else
    if(id == R.id.next)
    {
      if(isPlayingOurPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else
      if(playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      } else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else
    if(id == R.id.indicator_shuffle)
    {
      // Toggles between the two modes and toasts the new one.
      if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else
    if(id == R.id.indicator_repeat)
    {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a tap while ALL_TRACKS is
      // saved sets OFF and toasts repeat_is_off.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch(repeatMode)
      {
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

  /**
   * Groups 1 to 4, 6 and 11 to 19 are handled here and return true even when their guard lets
   * nothing happen; other groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id is the track position set in onCreateTrackContextMenu, and -1 is passed to super.
    int itemId = menuItem.getItemId();
    boolean handled;
    if(itemId != -1)
    {
      switch(menuItem.getGroupId())
      {
      case 1:
        // With settings writable the chain goes straight to the storage step, otherwise write
        // settings are requested first; the group number is the type code the chain carries.
        // Groups 2 and 3 follow the same pattern.
        if(ringtoneEnabled)
        {
          if(canWriteSettings())
          {
            requestStoragePermission(1, itemId);
            break;
          }
          requestWriteSettingsPermission(1, itemId);
        }
        break;

      case 2:
        if(notificationEnabled)
        {
          if(canWriteSettings())
          {
            requestStoragePermission(2, itemId);
            break;
          }
          requestWriteSettingsPermission(2, itemId);
        }
        break;

      case 3:
        if(alarmEnabled)
        {
          if(canWriteSettings())
          {
            requestStoragePermission(3, itemId);
            break;
          }
          requestWriteSettingsPermission(3, itemId);
        }
        break;

      case 4:
        if(shareEnabled)
        {
          Intent intent;
          if(playlist != null)
          {
            AudioItem track = playlist.getItem(itemId);
            if(track != null)
            {
              String description = trackDescription(track);
              // An empty description falls back to listening_to with a title from ArtHelper for
              // defaultStringRes.
              String shareText = description.length() == 0 ? getString(R.string.listening_to, ArtHelper.getTitle(this, defaultStringRes)) : description;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            } else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          } else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if(intent != null)
            startActivity(intent);
        }
        break;

      case 6:
        if(playlist != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if(track != null)
          {
            track.type.isLiveStream();
            // Kept in gettingTrackItem because the fetch starts in onPrepareDialog for dialog 3,
            // which receives no item.
            gettingTrackItem = track;
            showDialog(3);
          }
        }
        break;

      case 11:
        if(playlist != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if(track != null && track.isDownloadable() && !track.type.isLiveStream())
          {
            if(audioCacheService != null)
            {
              // Without a bound cache service the download goes through an intent to
              // AudioCacheService with AUTOPLAY true; group 12 does the same with false.
              audioCacheService.startDownload(track.uri, false, true);
            } else
            {
              Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", true);
              startService(intent);
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
          }
        }
        break;

      case 12:
        if(playlist != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if(track != null && track.isDownloadable() && !track.type.isLiveStream())
          {
            if(audioCacheService != null)
            {
              audioCacheService.startDownload(track.uri, false, false);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", track.uri);
            intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;

      case 13:
        // Cancelling needs a bound cache service; there is no intent fallback.
        if(playlist != null && audioCacheService != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if(track != null)
            audioCacheService.cancelDownload(track.uri);
        }
        break;

      case 14:
        // Groups 14 and 15 both play the row's track.
        playTrack(itemId);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;

      case 15:
        playTrack(itemId);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause, and stop below, act only when the row is the current track of the playlist the
        // service holds; any other row does nothing.
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case 18:
        if(audioService != null && playlist != null)
        {
          boolean changed;
          // On the current track of our playlist it seeks to 0 and also resets the cached
          // progress; on other rows only the cached progress is reset, which needs the cache
          // service. The list refreshes only when something was reset.
          if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if(audioCacheService != null)
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          } else
          if(audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          } else
          {
            changed = false;
          }
          if(changed)
          {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      case 19:
        if(playlist != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if(track != null)
          {
            if(audioCacheService != null)
            {
              // Deletes through the bound cache service, or through a DELETE intent when none is
              // bound.
              audioCacheService.deleteCachedFile(track.uri);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", track.uri);
            startService(intent);
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
      }
      handled = true;
    } else
    {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * Inflates the controls, wires the listeners and list, restores saved dialog and title state,
   * then obtains the playlist: an expandable one through the manager, otherwise one built
   * synchronously from resource arrays and shown at once.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio276347_activity_title);
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if(musicControlsStub != null)
    {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      musicControlsStub.setInflatedId(View.NO_ID);
      if(musicControlsStub.inflate() == null)
        musicControlsStub.setVisibility(View.GONE);
    }
    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if(playButton != null)
      playButton.setOnClickListener(this);
    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if(prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if(nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if(repeatButton != null)
      repeatButton.setOnClickListener(this);
    recycler = (RecyclerView)findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    boolean restoringTrackInfo;
    if(bundle != null)
    {
      // restoringTrackInfo becomes true when the info dialog was open or a fetch was in flight.
      boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      // Each key must match the spelling used in onSaveInstanceState.
      lastBadHtml = bundle.getString("LastBad7Html");
      gettingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      restoringTrackInfo = gettingTrackItem != null ? true : wasShowingTrackInfo;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if(statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else
    {
      restoringTrackInfo = false;
    }
    refreshOnConnect = false;
    // While the manager is already loading or expanding, no new request is sent and only the flags
    // are set.
    if(!Audio276347_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio276347_track_types, R.array.Audio276347_track_files);
      if(playlistExpandable)
      {
        needRefreshAction = true;
        // Max age is one day, 86400000 ms, or 0 while the track info dialog is being restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276347/playlist_760568_710560_276347";
        Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio276347_track_files, R.array.Audio276347_track_titles, R.array.Audio276347_track_descriptions, R.array.Audio276347_track_types);
        loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        loadedExpander.shuffleMode = getShuffleMode();
        loadedExpander.repeatMode = getRepeatMode();
        loadedExpander.ownerClassName = getClass().getName();
        playlist = loadedExpander.build();
        populateList();
      }
    } else
    {
      // Only a fresh start recomputes the flags here; after recreation the bundle already supplied
      // them.
      if(bundle == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio276347_track_types, R.array.Audio276347_track_files);
      if(Audio276347_PlaylistManager.isExpanding(this))
        showRefreshItem();
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if(display != null)
      displayRotation = display.getRotation();
    // -1 tells applyColors to use the toolbar theme's text colour.
    applyColors(-1);
  }

  /**
   * Dialog 2 is the track info view, and both OK and cancel clear showingTrackInfo; dialog 3 is an
   * indeterminate progress dialog whose cancel stops the fetch and discards itself.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch(id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;

    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // With no fetch running, cancelling only closes the dialog.
          if(trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackItem = null;
            removeDialog(3);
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
   * The refresh item is kept only when needRefreshAction is set, and progress requested before the
   * menu existed is applied here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if(shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
    {
      menu.removeItem(R.id.share);
    }
    if(needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if(startProgressWhenReady)
        showRefreshItem();
    } else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Cancels any running metadata fetch and drops the service reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if(trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
  }

  /**
   * Refresh saves the list position and expands the playlist again. The repeat items need a
   * playlist, otherwise they fall to super; the shuffle items set the mode and still pass to
   * super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch(menuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.refresh:
      savePlaylistState();
      expandPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      handled = true;
      break;

    case R.id.repeat_mode_all:
      if(playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;

    case R.id.repeat_mode_off:
      if(playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;

    case R.id.repeat_mode_single:
      if(playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;

    case R.id.share:
      // Prefers the player's now-playing text while a track is loaded, ignoring the no-track text,
      // plus a remote URI; then the current playlist item's description; then a title from
      // ArtHelper.
      String text = "";
      if(audioService != null && audioService.isTrackLoaded())
      {
        String nowPlaying = audioService.getNowPlayingText();
        if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = audioService.getCurrentItem();
        if(currentItem != null && currentItem.isRemote())
        {
          if(text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      } else
      if(playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = trackDescription(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, ArtHelper.getTitle(this, defaultStringRes)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;

    case R.id.stop:
      if(audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      handled = true;
      break;

    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  /**
   * Saves the scroll position and current track on every pause.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    retainingConfig = false;
  }

  /**
   * Runs on every showDialog. For 2 it fills the info view from the trackInfo fields and hides
   * each heading, divider and text trio whose value is empty; for 3 it starts the metadata fetch
   * that ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if(id == 2)
    {
      // Fields are written only while showingTrackInfo is set.
      if(showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if(titleText != null)
        {
          if(trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if(artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if(artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if(artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if(artistLine != null)
            artistLine.setVisibility(View.GONE);
          if(artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if(albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if(albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if(albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if(albumLine != null)
            albumLine.setVisibility(View.GONE);
          if(albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if(yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if(yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if(yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if(yearLine != null)
            yearLine.setVisibility(View.GONE);
          if(yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if(shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if(shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if(shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if(shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if(shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if(descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if(descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if(descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after layout, when the text's height is known;
            // trackInfoScrollY may come from the saved bundle.
            if(scrollView != null)
              scrollView.post(new Runnable() {

                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        } else
        {
          if(descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if(descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if(descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else
    if(id == 3)
    {
      final AudioItem item = gettingTrackItem;
      if(item != null)
      {
        // Live streams are fetched from their URI by MetadataFetchTask, unless this URI last
        // produced no result, in which case empty info is shown at once.
        if(item.type.isLiveStream())
        {
          if(isNewHtml(item.uri))
          {
            gettingTrackItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

              @Override
              public void onTrackInfo(TrackInfo trackInfo)
              {
                // A null result records the URI so the next request for it skips the fetch through
                // isNewHtml.
                if(trackInfo == null) lastBadHtml = item.uri;
                showTrackInfo(item, trackInfo);
              }
            };
            MetadataFetchTask fetcher = new MetadataFetchTask(listener);
            trackInfoTask = fetcher;
            fetcher.execute(new String[] {
              item.uri
            });
          } else
          {
            showTrackInfo(item, TrackInfo.empty());
          }
        } else
        {
          gettingTrackItem = item;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

            @Override
            public void onTrackInfo(TrackInfo trackInfo)
            {
              showTrackInfo(item, trackInfo);
            }
          };
          // Assets are opened under the playlist folder, e.g. folder audio and uri a.mp3 give
          // audio/a.mp3; with a null or empty folder the uri is used as is.
          if(item.isAsset())
          {
            AssetMetadataTask fetcher = new AssetMetadataTask(listener);
            trackInfoTask = fetcher;
            try
            {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              fetcher.execute(new AssetFileDescriptor[] {
                getAssets().openFd(path)
              });
            }
            catch(IOException e)
            {
              // If the asset cannot be opened the task never starts, and empty info is shown
              // instead.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackItem = null;
              if(handler != null)
                handler.post(new Runnable() {

                  @Override
                  public final void run()
                  {
                    showTrackInfo(item, TrackInfo.empty());
                  }
                });
            }
          } else
          {
            // Anything else is handed to FileMetadataTask by its URI.
            FileMetadataTask fetcher = new FileMetadataTask(listener);
            trackInfoTask = fetcher;
            fetcher.execute(new String[] {
              item.uri
            });
          }
        }
      } else
      if(handler != null)
      {
        // With no item to fetch, the progress dialog is discarded.
        handler.post(new Runnable() {

          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries matching the saved shuffle and repeat modes before each menu
   * display.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if(shuffleMenu != null)
      {
        MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if(checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if(repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId;
        switch(repeatMode)
        {
        case OFF:
          checkedId = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;

        default:
          checkedId = R.id.repeat_mode_off;
          break;
        }
        MenuItem checkedItem = repeatMenu.findItem(checkedId);
        if(checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the types set in requestStoragePermission; on a grant the stored
   * track is set, and the pending values are cleared for every result, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch(requestCode)
    {
    case 1:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;

    case 2:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;

    case 3:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingSetType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For an expandable playlist it rereads the manager's saved status: EXPANDED triggers a new
   * expansion, SAVED a load with a one-day max age, and other statuses nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if(playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio276347_PlaylistManager.readStatus(this);
      if(playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else
      if(playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * retainingConfig is set here and cleared in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog, title and refresh-flag state that onCreate restores under the same keys; the
   * scroll offset is captured only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if(gettingTrackItem != null)
      bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds to the player unless a bind is done or pending, and registers each receiver once,
   * guarded by its null field; onStop unregisters them and nulls the fields so the next start
   * registers again.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if(!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev710560.app760568.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev710560.app760568.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if(audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev710560.app760568.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev710560.app760568.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev710560.app760568.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev710560.app760568.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, filter);
    }
    if(setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev710560.app760568.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if(setRingtoneReceiver != null)
        registerReceiver(setRingtoneReceiver, filter);
    }
    if(playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev710560.app760568.Audio276347.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null)
        registerReceiver(playlistManagerReceiver, filter);
    }
    // With a service still referenced from an earlier binding this fills the bar at once;
    // otherwise the connection callback does it.
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds, unregisters all three receivers and drops the cached title and seek bar
   * views, which later calls look up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if(playlistExpandable && !Audio276347_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if(cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Clearing bindRequested together with serviceBound lets onStart bind again.
    if(serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if(audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if(playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    stopBlinking();
    titleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * A swatch of -1 leaves the controls' background unchanged; textColor is passed on, where -1
   * again means the theme's colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if(swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if(musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }
    applyColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  private static boolean sDefaultFlag = true;
  private static MivorioActivity.ActivityHelper sActivityHelper = new MivorioActivity.ActivityHelper();
  private int toolbarColor;
  private String statusText;
  /**
   * Set from the binder in playerConnection and kept after disconnect or unbind; cleared only in
   * onDestroy.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, captured in onSaveInstanceState and applied in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the info dialog's contents, written by applyTrackInfo and carried
   * across recreation in the bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose metadata is being fetched; set before dialog 3 is shown and cleared when a result
   * or failure arrives.
   */
  AudioItem gettingTrackItem;
  /**
   * The running fetch; cancelled from the progress dialog's cancel and from onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live-stream fetch that returned null; isNewHtml compares against it.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist's resources must be expanded by the manager; selects the load, save and
   * refresh paths.
   */
  private boolean playlistExpandable;
  private boolean refreshOnConnect;
  private boolean retainingConfig;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when progress was requested before the refresh menu item existed.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * This screen's playlist; after reconciliation it may be the same instance the service holds, so
   * changes to one are then seen through the other.
   */
  private Playlist playlist;
  private CacheLoadTask cacheWorker;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Cached title view; null makes the next updateSeekBar refresh the title from the service.
   */
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int defaultStringRes;
  /**
   * Type 1 to 3 and row of a set-as request waiting for a permission answer; -1 means none.
   */
  private int pendingSetType;
  private int pendingTrackIndex;
  private PlayerType playerType;
  private Toast toast;
  private int activeColor;
  private int inactiveColor;
  /**
   * serviceBound holds between connection and unbind; bindRequested also covers a bind still
   * waiting to connect.
   */
  private boolean serviceBound;
  private boolean bindRequested;
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareMenuVisible;
  /**
   * Blink phase read and flipped by blinkController.
   */
  private boolean blinkVisible;
  /**
   * Bound to the thread that constructs the activity, the main thread, so fetch callbacks post
   * their dialog changes there.
   */
  private final Handler handler = new Handler();
  private int displayRotation;
  private ServiceConnection playerConnection;
  private ServiceConnection cacheConnection;
  private BlinkTimer blinkController;
  /**
   * Self-reposting one-second seek bar refresher, started by updateSeekBar.
   */
  private Runnable progressUpdater;
}
