/*
 * Keeps an in-memory audio cache map and runs the cache's loading, saving and downloading by
 * sending work to three other services, the loader, the saver and the downloader, then listening
 * for their broadcasts. Incoming commands arrive through onStartCommand or through direct calls
 * from bound clients. Results come back to three inner receivers, which update the shared map and
 * the in-progress filenames and then re-broadcast under AudioCache actions. A cache switch saves
 * the current file first and keeps the target in pendingFilename; the saver receiver starts
 * loading it once that save ends, whatever the outcome. onCreate registers the receivers, and
 * onDestroy unregisters them, requests a save of the loaded file and drops the map.
 */
package com.mivorio.dev710560.app760568;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheLoadTask method here forwards to the wrapped cache. When cache is null, as it is after
 * onDestroy, they return neutral values instead: an empty string, false, CacheState.NONE or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheLoadTask
{
    /**
     * Handles the three outcomes of a save. Any broadcast whose filename differs from
     * savingFilename is ignored, so a late result from an earlier save cannot clear the state of
     * the current one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                // savingFilename is "" when idle, so no real filename matches and stray broadcasts
                // are dropped.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
                {
                	AudioCacheService.this.broadcastSaved(filename);
                	AudioCacheService.this.saving = false;
                	AudioCacheService.this.savingFilename = "";
                	// a cache switch waited for this save to finish
                	if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
                    {
                    	// loadCache clears pendingFilename itself when it starts a load. The next
                    	// line also clears it when loadCache declines, for example when that file
                    	// is already in loadingFilename.
                    	AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                    	AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev710560.app760568.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
            	// A cancelled save still ends the save state and releases a pending switch,
            	// exactly as SAVED does.
            	final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
                {
                	AudioCacheService.this.broadcastCancelled(filename);
                	AudioCacheService.this.saving = false;
                	AudioCacheService.this.savingFilename = "";
                	if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
                    {
                    	AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                    	AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev710560.app760568.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
            	final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
                {
                	// Calls the no-argument form, so the relayed ERROR carries an empty FILE
                	// extra.
                	AudioCacheService.this.broadcastError();
                	AudioCacheService.this.saving = false;
                	AudioCacheService.this.savingFilename = "";
                	if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
                    {
                    	AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                    	AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes, matching each broadcast against loadingFilename. The current
     * map stays in use until LOADED actually arrives.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
            	final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                {
                	// loadedFilename changes only here, so switchCache and onDestroy go on working
                	// with the previous file until the load completes.
                	AudioCacheService.this.loadedFilename = filename;
                	// The whole map is replaced by the parcelable sent in the broadcast. It is
                	// cast to AudioCacheMap, which is also the type saveCache sends.
                	AudioCacheService.this.cache = ((AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev710560.app760568.extra.AUDIO_CACHE"));
                    // A switch that targets the file just loaded is now complete.
                    if (filename.equals(AudioCacheService.this.pendingFilename) == true)
                		AudioCacheService.this.pendingFilename = "";
                    // The new map arrives with no listener, so the same forwarding listener that
                    // onCreate attaches is attached again. Without it, status changes would stop
                    // producing STATUS_CHANGE broadcasts.
                    AudioCacheService.this.cache.setListener(new CacheListener()
                    {
                        @Override
                        public final void onStatusChanged(String filename, CacheItem.CacheState status)
                        {
                        	AudioCacheService.this.broadcastStatusChange(filename, status);
                        	if (AudioCacheService.this.listener != null)
                                AudioCacheService.this.listener.onStatusChanged(filename, status);
                        }
                    });
                	// Clients are told about the load before the loading state is cleared.
                	AudioCacheService.this.broadcastLoaded(filename);
                	AudioCacheService.this.loading = false;
                	AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
            	final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                {
                	AudioCacheService.this.broadcastCancelled(filename);
                	AudioCacheService.this.loading = false;
                	AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
            	final String filename = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                {
                	AudioCacheService.this.broadcastError();
                	AudioCacheService.this.loading = false;
                	AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Turns downloader progress into cache status updates and relayed broadcasts. A URI that is
     * missing from the current map is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
            	final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
                // The check runs on the map in use at the time, which may have been swapped by a
                // LOADED broadcast after the download started.
                if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cache.contains(fromUri)))
                {
                	final String toPath = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.TO_PATH");
                	AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                	AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            // This is a plain if rather than else if, but each action string is distinct, so at
            // most one branch runs for any broadcast.
            if ("com.mivorio.dev710560.app760568.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
            	final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cache.contains(fromUri)))
                {
                	final String toPath = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.TO_PATH");
                	// The downloaded flag is set before the status, so anything reacting to the
                	// status change already sees the item as downloaded.
                	AudioCacheService.this.cache.setDownloaded(fromUri, true);
                	AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay flag makes a round trip: startDownload put it on the downloader
                    // intent, and it comes back here to be relayed.
                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            }
            else if ("com.mivorio.dev710560.app760568.FileDownloader.broadcast.CANCELLED".equals(action))
            {
            	// A cancellation updates only the status; this branch sends no AudioCache
            	// broadcast of its own.
            	final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cache.contains(fromUri)))
                	AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
            }
            else if ("com.mivorio.dev710560.app760568.FileDownloader.broadcast.ERROR".equals(action))
            {
            	final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cache.contains(fromUri)) == true)
                {
                	AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                	final String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
                    // A non-empty message goes out through broadcastError(String), which puts the
                    // text into the FILE extra. Without a message, FILE is empty.
                    if ((errorMessage != null) && (errorMessage.length() > 0) == true)
                    	AudioCacheService.this.broadcastError(errorMessage);
                    else
                    	AudioCacheService.this.broadcastError();
                }
            }
        }
    }

    /**
     * External listener. It is called after the STATUS_CHANGE broadcast for each status change in
     * the map.
     */
    private CacheListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Filename whose contents the map currently holds. It is "" until the first LOADED broadcast.
     */
    private String loadedFilename;
    /**
     * Filename being loaded, or "" when idle. It is matched against loader broadcasts and stops
     * duplicate load requests.
     */
    private String loadingFilename;
    /**
     * Target of a switchCache that is waiting for the current save to finish, or "" when no switch
     * is waiting.
     */
    private String pendingFilename;
    /**
     * Set together with loadingFilename, and cleared whenever loadingFilename is cleared.
     */
    private boolean loading;
    private String savingFilename;
    private boolean saving;
    /**
     * Map that all delegating methods use. The loader replaces it, and onDestroy sets it to null.
     */
    private CacheLoadTask cache;
    private final Handler handler;

    /**
     * loadingFilename and savingFilename stay null here; onCreate sets them to "" when it
     * registers the receivers.
     */
    public AudioCacheService()
    {
    	loadedFilename = "";
    	pendingFilename = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    /**
     * Registers a receiver for the app's own broadcasts.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API level 33 the flag argument is available, and RECEIVER_NOT_EXPORTED keeps other
        // apps from delivering to these receivers.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Sends the current map to the saver as a parcelable. The outcome returns through
     * AudioCacheSaverReceiver.
     */
    private void saveCache(String filename)
    {
        // Repeated requests for a file already being saved are skipped. For example, two
        // saveCache("a.dat") calls before SAVED start the saver once.
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFilename)))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast relies on cache being an AudioCacheMap, which both the constructor and the
            // loader receiver provide.
            intent.putExtra("com.mivorio.dev710560.app760568.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev710560.app760568.extra.FILENAME", filename);
            // The state is recorded before startService, so the saver's broadcast always finds
            // savingFilename set.
            saving = true;
            savingFilename = filename;
            startService(intent);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
    	if (cache != null)
    		return cache.getItem(fromUri);
    	return CacheItem.empty();
    }

    @Override
    public final String getCachePath()
    {
    	if (cache != null)
    		return cache.getCachePath();
    	return "";
    }

    @Override
    public final void setListener(CacheListener cacheListener)
    {
        listener = cacheListener;
    }

    /**
     * Like every delegating setter here, this does nothing once cache is null.
     */
    @Override
    public final void setProgress(String filename, int progress)
    {
    	if (cache != null)
    		cache.setProgress(filename, progress);
    }

    @Override
    public final void setStatusWithProgress(String filename, int progress, CacheItem.CacheState status)
    {
    	if (cache != null)
    		cache.setStatusWithProgress(filename, progress, status);
    }

    @Override
    public final void setStatus(String filename, CacheItem.CacheState status)
    {
    	if (cache != null)
    		cache.setStatus(filename, status);
    }

    @Override
    public final void setFilePath(String filename, String filePath)
    {
    	if (cache != null)
    		cache.setFilePath(filename, filePath);
    }

    @Override
    public final void setDownloaded(String filename, boolean downloaded)
    {
    	if (cache != null)
    		cache.setDownloaded(filename, downloaded);
    }

    /**
     * Returns true when the file is served from the cache or a download is queued, and false for
     * an empty URI, a null cache or unwritable storage.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay)
    {
    	if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
    	{
    		// without overwrite, an existing cached file is reused
           	if (!overwrite && (cache.isCached(fromUri) == true))
           	{
           		// A cached entry whose file has since disappeared from disk falls through to a
           		// fresh download.
           		final String toPath = cache.getFilePath(fromUri);
           		if (new File(toPath).exists() == true)
           		{
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath, autoPlay);
                    return true;
           		}
           	}

           	// If storage is not writable, no status changes and the method returns false.
           	if (SettingsHelper.isStorageWritable() == true)
            {
                // QUEUED is set before the downloader starts. cancelDownload ignores items in this
                // state.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before the target path is created in it;
                // the result is not checked.
                new File(cache.getCachePath()).mkdirs();
                // The new path is stored on the item and then read back for TO_PATH, so the
                // downloader and the cache share the same path.
                final String tempPath = cache.createPath(fromUri);
                cache.setFilePath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev710560.app760568.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev710560.app760568.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", autoPlay);
                // The downloader always receives OVERWRITE false; the overwrite parameter only
                // decides whether the cache-hit check above is skipped.
                intent.putExtra("com.mivorio.dev710560.app760568.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev710560.app760568.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                return true;
            }
    	}
    	return false;
    }

    /**
     * Every relayed broadcast is an implicit intent with the DEFAULT category, so the receivers'
     * filters must include that category.
     */
    final void broadcastDownloading(String filename, String savedPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev710560.app760568.extra.TO_PATH", savedPath);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Used when no detail is available; the FILE extra is sent as "".
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String filename, String savedPath, boolean isAutoPlay)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev710560.app760568.extra.TO_PATH", savedPath);
        intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", isAutoPlay);
        sendBroadcast(intent);
    }

    /**
     * The parameter goes into the FILE extra. FileDownloaderReceiver passes an error message here,
     * not a filename.
     */
    final void broadcastError(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FILE", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Only an active download can be cancelled. The status changes later, when the downloader's
     * CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri)
    {
    	if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
    	{
    		// getStatus here comes from the map; a URI that is not in the map presumably yields a
    		// state other than DOWNLOADING, so nothing is sent.
    		final CacheItem.CacheState status = cache.getStatus(fromUri);
            // Combined, the nested conditions reduce to status == DOWNLOADING, so QUEUED and every
            // other state do nothing.
            if (status != CacheItem.CacheState.QUEUED)
            	if (status == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent cancel = new Intent("com.mivorio.dev710560.app760568.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancel.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", fromUri);
                    startService(cancel);
                }
        }
    }

    /**
     * Returns true once the request is accepted, even though the deletion runs asynchronously and
     * may still fail. A failure is reported later as an ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String filename)
    {
    	// An item that is not cached, or storage that is not writable, makes the method return
    	// false with no side effects.
    	if ((cache != null) && (filename != null) && (filename.length() > 0) && (SettingsHelper.isStorageWritable() == true) && (cache.isCached(filename) == true))
    	{
    		final String path = cache.getFilePath(filename);
    		// An empty stored path skips deletion entirely, yet the method still returns true.
    		if ((path != null) && (path.length() > 0))
           	{
               	if (new File(path).exists() == true)
               	{
                    // On success the item goes back to READY and not downloaded, followed by
                    // DELETED. On failure an ERROR broadcast carries both the message and the
                    // file.
                    new FileDeleter(new FileDeleter.DeleteListener()
                    {
                        @Override
                        public final void onDeleteResult(boolean result)
                        {
                            if (result)
                            {
                            	cache.setDownloaded(filename, false);
                            	cache.setStatus(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, path);
                            }
                            else
                            {
                            	// The string resource is formatted with the path as its argument.
                            	final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.ERROR");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE", errorMessage);
                                intent.putExtra("com.mivorio.dev710560.app760568.extra.FILE", filename);
                                sendBroadcast(intent);
                            }
                        }
                	}).execute(path);
               	}
               	else
               	{
               		// A file that is already missing from disk only resets the item's state,
               		// without broadcasting DELETED.
               		cache.setDownloaded(filename, false);
               		cache.setStatus(filename, CacheItem.CacheState.READY);
               	}
           	}
           	// Reached whether the deletion was started, found no file, or had no path.
           	return true;
    	}

    	return false;
    }

    /**
     * Sent in place of DOWNLOADED when startDownload finds an existing file and skips the
     * download.
     */
    final void broadcastAlreadyInCache(String filename, String fullPath, boolean isAutoPlay)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev710560.app760568.extra.TO_PATH", fullPath);
        intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", isAutoPlay);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder holding this service instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public final boolean contains(String fromUri)
    {
    	if (cache != null)
    		return cache.contains(fromUri);
    	return false;
    }

    @Override
    public final boolean isCached(String fromUri)
    {
    	if (cache != null)
    		return cache.isCached(fromUri);
    	return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri)
    {
    	if (cache != null)
    		return cache.getStatus(fromUri);
    	return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri)
    {
    	if (cache != null)
    		return cache.getFilePath(fromUri);
    	return "";
    }

    @Override
    public final String getTempPath(String fromUri)
    {
    	if (cache != null)
    		return cache.getTempPath(fromUri);
    	return "";
    }

    @Override
    public final String createPath(String fromUri)
    {
    	if (cache != null)
    		return cache.createPath(fromUri);
    	return "";
    }

    /**
     * The map is rebuilt when it is null or is the shared AudioCacheMap.EMPTY instance.
     */
    @Override
    public void onCreate()
    {
    	if ((cache == null) || (cache == AudioCacheMap.EMPTY))
    		cache = new AudioCacheMap();
    	// Every status change in the map becomes a STATUS_CHANGE broadcast, and then a call to the
    	// external listener if one is set.
    	cache.setListener(new CacheListener()
	    {
	        @Override
	        public final void onStatusChanged(String filename, CacheItem.CacheState status)
	        {
	        	AudioCacheService.this.broadcastStatusChange(filename, status);
	            if (AudioCacheService.this.listener != null)
	                AudioCacheService.this.listener.onStatusChanged(filename, status);
	        }
	    });
    	// Each receiver is registered only if its field is null. onDestroy nulls the fields, so a
    	// later onCreate registers them again.
    	if (downloaderReceiver == null)
    	{
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app760568.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev710560.app760568.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app760568.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
    	}
    	if (saverReceiver == null)
    	{
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev710560.app760568.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app760568.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
        	saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // The save state is reset only when this receiver is registered, so no save is
                // treated as in progress without a receiver to end it.
                saving = false;
                savingFilename = "";
            }
    	}
    	if (loaderReceiver == null)
    	{
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
        	loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
    	}
    }

    /**
     * Receivers are unregistered first, and the in-progress state is reset with them.
     */
    @Override
    public void onDestroy()
    {
    	if (downloaderReceiver != null)
    	{
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
    	}
    	if (saverReceiver != null)
    	{
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
    	}
    	if (loaderReceiver != null)
    	{
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
    	}
    	// With no file loaded, loadedFilename is "" and saveCache does nothing.
    	saveCache(loadedFilename);
    	// The save runs before cache becomes null, because saveCache needs a non-null map to send.
    	if (cache != null)
    		cache.setListener(null);
    	cache = null;
    }

    /**
     * Dispatches the start intent's action to the matching operation. The intent and its action
     * must be non-null, since the action is compared with equals.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START, and SET_ITEM below, do nothing beyond starting the service, which runs onCreate
        // the first time.
        if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.SAVE_CACHE"))
        {
        	final String requestedFilename = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
            // With no FILENAME extra, or an empty one, this default file is used. LOAD_CACHE
            // applies the same rule.
            String filename = "com.mivorio.dev710560.app760568_cache.dat";
            if ((requestedFilename != null) && (requestedFilename.length() != 0))
            	filename = requestedFilename;
            saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.LOAD_CACHE"))
        {
        	final String requestedFilename = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
            String filename = "com.mivorio.dev710560.app760568_cache.dat";
            if ((requestedFilename != null) && (requestedFilename.length() != 0))
            	filename = requestedFilename;
            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD"))
        {
            final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app760568.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);
        	startDownload(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.DELETE"))
        {
            final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
        	deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still waiting.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Relays a status change from the map's listener.
     */
    final void broadcastStatusChange(String filename, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The state is sent as its enum constant name.
        intent.putExtra("com.mivorio.dev710560.app760568.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FILE", filename);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev710560.app760568.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Asks the loader to read a file. The map and loadedFilename change only when LOADED arrives
     * in AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename)
    {
        // A request for the file already loading is skipped. A different file overwrites
        // loadingFilename, so broadcasts for the earlier load are then ignored.
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(loadingFilename)))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev710560.app760568.extra.FILENAME", filename);
            loading = true;
            // It is recorded before startService so that the loader's broadcast always finds a
            // match.
            loadingFilename = filename;
            startService(intent);
            // Starting a load of the pending target completes the switch request.
            if (filename.equals(pendingFilename) == true)
            	pendingFilename = "";
        }
    }

    /**
     * Switches the cache to another file. The filename must be non-null, since its length is read
     * at once.
     */
    public final void switchCache(String filename)
    {
    	// Trace: with "a" loaded, switchCache("b") sets pending to "b" and saves "a". SAVED for
    	// "a" then calls loadCache("b"), and LOADED sets loadedFilename to "b". If "a" is already
    	// being saved, saveCache skips, and "b" still loads when that save ends.
    	if (filename.length() > 0)
    	{
    		// With nothing loaded there is nothing to save, so the load starts at once.
    		if ((loadedFilename == null) || (loadedFilename.length() == 0))
    			loadCache(filename);
    		else if (filename.equals(loadedFilename) == false)
    		{
    			// the new cache is loaded once the current one has been saved
    			pendingFilename = filename;
    			saveCache(loadedFilename);
    		}
    		else
    			pendingFilename = "";
    	}
    }
}
