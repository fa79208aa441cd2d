/*
 * Runs one MediaPlayer at a time over the tracks of a Playlist that a bound client hands over, and
 * reports every change by broadcast. Commands arrive as start intents or as direct calls through
 * the binder. Play, next and previous all end in playTrack, which releases the old player, sets
 * the new source and prepares it asynchronously. onPrepared starts playback, onCompletion picks
 * what follows from the repeat mode, and failures go through fail. setState and releasePlayer keep
 * the state, the prepared flag and the playlist's mirror in step.
 */
package com.mivorio.dev710560.app760568;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of the shared Playlist with a MediaPlayer. Start intents carry the commands
 * (get*Action(), with the extra TRACK_INDEX for play), and every change goes out as a broadcast in
 * category DEFAULT: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
 * ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel in the STATE extra.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app760568.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev710560.app760568.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app760568.extra.";

    /**
     * Errors since a client last handed over a playlist.
     */
    public int errorCount;

    private Playlist playlist;
    /**
     * Used until a playlist is set; once one is set, the playlist's own mode wins in
     * getRepeatMode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; the position and duration getters
     * touch the player only while it is true.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from each command intent's PLAYER_TYPE extra, keeping the last value when the extra is
     * absent, and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or null action counts as no command.
        String action = intent != null ? intent.getAction() : null;
        if (action != null && action.startsWith(ACTION_PREFIX)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while playing; in Preparing or Paused it does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // Next and previous move the list first and then load whatever index it reports;
                // playTrack ignores an index with no item.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it, so playback must be requested
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-play set, a handed-over list starts its current track while nothing plays.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a stopped service starts the list, so handing over a list while a track is playing
        // or paused leaves that track alone.
        if (autoPlay && playlist != null && state == PlaybackState.Stopped && playlist.getCurrentItem() != null) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The current track comes over the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * Duration, position and now-playing text are those of a prepared track.
     */
    public boolean isTrackLoaded() {
        return prepared;
    }

    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 while no track is prepared or when the track has no end.
     */
    public int getDuration() {
        // A zero or negative duration, as MediaPlayer reports for live content, reads as -1.
        return prepared && player.getDuration() > 0 ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = broadcast("POSITION_CHANGED");
            // The broadcast carries the requested position, not one read back from the player.
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // The list keeps its own copy of the mode, and getRepeatMode reads that copy first.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * -1 plays the list's current track, or its first. A paused track resumes, and a playing one
     * plays on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: a list whose current index is -1 plays track 0, and one at 3 plays track 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // The item is compared by identity: the same object already loaded is reused rather than
        // reloaded. While it is still preparing, prepared is false, so the track loads again.
        if (item != null && item == currentItem && prepared) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The list's index moves before the load, so it points at the new track even if loading
        // fails.
        playlist.setCurrentIndex(index);
        // Only one player exists at a time; the old one is released and prepared is cleared before
        // the new item is set.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset names are relative to the list's folder when it has one; for example,
                // folder songs and uri a.mp3 open songs/a.mp3.
                String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor asset = getAssets().openFd(name);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "cannot play " + item.uri, e);
            fail();
            return;
        }
        // Listeners hear TRACK_CHANGED, then Preparing, then the now-playing text, all before
        // preparation starts; playback itself begins in onPrepared.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        // The player is released in any state, but the broadcasts go out only on a real change, so
        // repeated stops send nothing more.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
    }

    private void releasePlayer() {
        // Cleared first so that no getter reaches a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
        sendNowPlayingText();
    }

    /**
     * One track repeats it; otherwise the next track follows, and after the last one only when
     * all tracks repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode repeat = getRepeatMode();
        if (repeat == Playlist.RepeatMode.ONE_TRACK) {
            // The same player replays from the start, with no new track and no TRACK_CHANGED
            // broadcast.
            mp.seekTo(0);
            mp.start();
        } else if (playlist != null && (repeat == Playlist.RepeatMode.ALL_TRACKS || playlist.getCurrentIndex() < playlist.size() - 1)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // Counted once for every failure, whether it comes from onError or from a source that
        // could not be set.
        errorCount++;
        Intent intent = broadcast("ERROR");
        // The message is built before the player is released; currentItem stays set afterwards.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "Unable to play " + (currentItem != null ? currentItem.uri : ""));
        releasePlayer();
        // ERROR is sent before the Stopped state change.
        sendBroadcast(intent);
        setState(PlaybackState.Stopped);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state so that whoever holds the list can read it.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // Only Paused broadcasts carry the current item.
        if (newState == PlaybackState.Paused) {
            intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        }
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
