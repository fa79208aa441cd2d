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
 * A service that owns a CacheLoadTask and exposes it through the same interface. Loading, saving
 * and downloading run in other services and report back by broadcast. The results are re-sent as
 * AudioCache broadcasts.
 */
public class AudioCacheService extends Service implements CacheLoadTask
{
    /**
     * Only replies naming the file in savingFilename are acted on, so results from an earlier,
     * superseded save are ignored. A save that is saved, cancelled or fails all release the saving
     * state and start any pending load, so a cache switch goes ahead even when the save did not
     * succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((stringExtra2 != null) && (stringExtra2.equals(AudioCacheService.this.savingFilename)))
                {
                	AudioCacheService.this.broadcastSaved(stringExtra2);
                	AudioCacheService.this.saving = false;
                	AudioCacheService.this.savingFilename = "";
                	// a cache switch waited for this save to finish
                	if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
                    {
                    	AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                    	AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev710560.app760568.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
            	final String stringExtra3 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((stringExtra3 != null) && (stringExtra3.equals(AudioCacheService.this.savingFilename)))
                {
                	AudioCacheService.this.broadcastCancelled(stringExtra3);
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
            	final String stringExtra4 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((stringExtra4 != null) && (stringExtra4.equals(AudioCacheService.this.savingFilename)))
                {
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
     * Replies count only when they name the file in loadingFilename. If a second load starts
     * before the first replies, the first one's result is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
            	final String stringExtra2 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((stringExtra2 != null) && (stringExtra2.equals(AudioCacheService.this.loadingFilename)))
                {
                	AudioCacheService.this.loadedFilename = stringExtra2;
                	// The whole cache is replaced by the map sent back from the loader. The
                	// listener attached in onCreate belongs to the old map, so the new one gets
                	// its own listener below. The item states and paths held in the old map are
                	// gone from here on.
                	AudioCacheService.this.cache = ((AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev710560.app760568.extra.AUDIO_CACHE"));
                    // A switch waiting for this same file is already satisfied.
                    if (stringExtra2.equals(AudioCacheService.this.pendingFilename) == true)
                		AudioCacheService.this.pendingFilename = "";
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
                	// LOADED goes out only after the new map and its listener are in place, so
                	// receivers querying the service see the new cache.
                	AudioCacheService.this.broadcastLoaded(stringExtra2);
                	AudioCacheService.this.loading = false;
                	AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
            	final String stringExtra3 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((stringExtra3 != null) && (stringExtra3.equals(AudioCacheService.this.loadingFilename)))
                {
                	AudioCacheService.this.broadcastCancelled(stringExtra3);
                	AudioCacheService.this.loading = false;
                	AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
            	final String stringExtra4 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
                if ((stringExtra4 != null) && (stringExtra4.equals(AudioCacheService.this.loadingFilename)))
                {
                	AudioCacheService.this.broadcastError();
                	AudioCacheService.this.loading = false;
                	AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Download events for URIs that the current cache does not contain are ignored. This includes
     * entries of a cache that was replaced by a load.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app760568.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
            	final String stringExtra2 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
                if ((stringExtra2 != null) && (stringExtra2.length() > 0) && (AudioCacheService.this.cache.contains(stringExtra2)))
                {
                	final String stringExtra3 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.TO_PATH");
                	AudioCacheService.this.cache.setStatus(stringExtra2, CacheItem.CacheState.DOWNLOADING);
                	AudioCacheService.this.broadcastDownloading(stringExtra2, stringExtra3);
                }
            }
            if ("com.mivorio.dev710560.app760568.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
            	final String stringExtra4 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
                if ((stringExtra4 != null) && (stringExtra4.length() > 0) && (AudioCacheService.this.cache.contains(stringExtra4)))
                {
                	final String stringExtra5 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.TO_PATH");
                	// The flag is set before the status change, so anything reacting to DOWNLOADED
                	// already finds the item marked as downloaded.
                	AudioCacheService.this.cache.setDownloaded(stringExtra4, true);
                	AudioCacheService.this.cache.setStatus(stringExtra4, CacheItem.CacheState.DOWNLOADED);
                    // AUTOPLAY is carried through from the startDownload request and defaults to
                    // false.
                    final boolean booleanExtra = intent.getBooleanExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);
                    AudioCacheService.this.broadcastDownloaded(stringExtra4, stringExtra5, booleanExtra);
                }
            }
            else if ("com.mivorio.dev710560.app760568.FileDownloader.broadcast.CANCELLED".equals(action))
            {
            	final String stringExtra6 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
                if ((stringExtra6 != null) && (stringExtra6.length() > 0) && (AudioCacheService.this.cache.contains(stringExtra6)))
                	AudioCacheService.this.cache.setStatus(stringExtra6, CacheItem.CacheState.CANCELLED);
            }
            else if ("com.mivorio.dev710560.app760568.FileDownloader.broadcast.ERROR".equals(action))
            {
            	final String stringExtra7 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
                if ((stringExtra7 != null) && (stringExtra7.length() > 0) && (AudioCacheService.this.cache.contains(stringExtra7)) == true)
                {
                	AudioCacheService.this.cache.setStatus(stringExtra7, CacheItem.CacheState.ERROR);
                	final String stringExtra8 = intent.getStringExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE");
                    // Without a message, the plain error broadcast goes out with an empty FILE
                    // extra.
                    if ((stringExtra8 != null) && (stringExtra8.length() > 0) == true)
                    	AudioCacheService.this.broadcastError(stringExtra8);
                    else
                    	AudioCacheService.this.broadcastError();
                }
            }
        }
    }

    private CacheListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private String loadedFilename;
    private String loadingFilename;
    private String pendingFilename;
    private boolean loading;
    private String savingFilename;
    private boolean saving;
    private CacheLoadTask cache;
    private final Handler handler;

    public AudioCacheService()
    {
    	loadedFilename = "";
    	pendingFilename = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    /**
     * On API 33 and up the receiver is registered as not exported, so only broadcasts from this
     * app reach it. Older releases do not have the flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * A second request to save the file already being saved is skipped. The map travels to
     * AudioCacheSaver as a parcelable extra, so cache must be an AudioCacheMap. The saving state
     * stays set until the saver receiver hears back.
     */
    private void saveCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFilename)))
        {
            Intent Intent = new Intent(this, AudioCacheSaver.class);
            Intent.putExtra("com.mivorio.dev710560.app760568.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            Intent.putExtra("com.mivorio.dev710560.app760568.extra.FILENAME", filename);
            saving = true;
            savingFilename = filename;
            startService(Intent);
        }
    }

    /**
     * Like the other delegating methods, this returns a neutral default once onDestroy has cleared
     * cache.
     */
    @Override
    public final CacheItem getItem(String paramString)
    {
    	if (cache != null)
    		return cache.getItem(paramString);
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
    public final void setListener(CacheListener paramCacheListener)
    {
        listener = paramCacheListener;
    }

    @Override
    public final void setProgress(String filename, int paramInt)
    {
    	if (cache != null)
    		cache.setProgress(filename, paramInt);
    }

    @Override
    public final void setStatusWithProgress(String filename, int paramInt, CacheItem.CacheState paramFileCacheState)
    {
    	if (cache != null)
    		cache.setStatusWithProgress(filename, paramInt, paramFileCacheState);
    }

    @Override
    public final void setStatus(String filename, CacheItem.CacheState paramFileCacheState)
    {
    	if (cache != null)
    		cache.setStatus(filename, paramFileCacheState);
    }

    @Override
    public final void setFilePath(String filename, String paramString2)
    {
    	if (cache != null)
    		cache.setFilePath(filename, paramString2);
    }

    @Override
    public final void setDownloaded(String filename, boolean paramBoolean)
    {
    	if (cache != null)
    		cache.setDownloaded(filename, paramBoolean);
    }

    /**
     * paramBoolean1 is read as overwrite and paramBoolean2 as autoplay, as the DOWNLOAD action
     * passes them. The method returns true when the file is served from the cache or a download is
     * queued. It returns false for an empty URI, a null cache or unwritable storage.
     */
    public final boolean startDownload(String fromUri, boolean paramBoolean1, boolean paramBoolean2)
    {
    	if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
    	{
    		// without overwrite, an existing cached file is reused
           	if (!paramBoolean1 && (cache.isCached(fromUri) == true))
           	{
           		final String toPath = cache.getFilePath(fromUri);
           		// The entry may still be marked cached after its file was removed. In that case
           		// the code falls through and downloads again.
           		if (new File(toPath).exists() == true)
           		{
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath, paramBoolean2);
                    return true;
           		}
           	}

           	if (SettingsHelper.isStorageWritable() == true)
            {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory must exist before the downloader writes into it.
                new File(cache.getCachePath()).mkdirs();
                final String tempPath = cache.createPath(fromUri);
                cache.setFilePath(fromUri, tempPath);
                Intent Intent = new Intent(this, FileDownloader.class);
                Intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", fromUri);
                // The path is read back from the cache after setFilePath, so the downloader gets
                // the same path the cache holds.
                Intent.putExtra("com.mivorio.dev710560.app760568.extra.TO_PATH", cache.getFilePath(fromUri));
                Intent.putExtra("com.mivorio.dev710560.app760568.extra.ACCEPT_HEADER", "audio/*");
                Intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", paramBoolean2);
                // The downloader is always sent false here. The caller's overwrite flag only
                // decides whether the shortcut above is skipped.
                Intent.putExtra("com.mivorio.dev710560.app760568.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                Intent.putStringArrayListExtra("com.mivorio.dev710560.app760568.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(Intent);
                return true;
            }
    	}
    	return false;
    }

    final void broadcastDownloading(String filename, String savedPath)
    {
        Intent Intent = new Intent();
        Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.DOWNLOADING");
        Intent.addCategory("android.intent.category.DEFAULT");
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", filename);
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.TO_PATH", savedPath);
        sendBroadcast(Intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent Intent = new Intent();
        Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.SAVED");
        Intent.addCategory("android.intent.category.DEFAULT");
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.FILENAME", filename);
        sendBroadcast(Intent);
    }

    final void broadcastError()
    {
        Intent Intent = new Intent();
        Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.ERROR");
        Intent.addCategory("android.intent.category.DEFAULT");
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.FILE", "");
        sendBroadcast(Intent);
    }

    final void broadcastDownloaded(String filename, String savedPath, boolean isAutoPlay)
    {
        Intent Intent = new Intent();
        Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.DOWNLOADED");
        Intent.addCategory("android.intent.category.DEFAULT");
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", filename);
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.TO_PATH", savedPath);
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", isAutoPlay);
        sendBroadcast(Intent);
    }

    final void broadcastError(String filename)
    {
        Intent Intent = new Intent();
        Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.ERROR");
        Intent.addCategory("android.intent.category.DEFAULT");
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.FILE", filename);
        sendBroadcast(Intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent Intent = new Intent();
        Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.CANCELLED");
        Intent.addCategory("android.intent.category.DEFAULT");
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.FILENAME", filename);
        sendBroadcast(Intent);
    }

    /**
     * Only an item in DOWNLOADING gets a cancel request. A QUEUED item or any other state is left
     * as it is. The CANCELLED status is set later, when the downloader reports back.
     */
    public final void cancelDownload(String fromUri)
    {
    	if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
    	{
    		final CacheItem.CacheState status = cache.getStatus(fromUri);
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
     * Returns true as soon as the item is cached and storage is writable, before the deletion
     * finishes and even when the path is empty. The outcome arrives later as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCachedFile(final String filename)
    {
    	if ((cache != null) && (filename != null) && (filename.length() > 0) && (SettingsHelper.isStorageWritable() == true) && (cache.isCached(filename) == true))
    	{
    		final String path = cache.getFilePath(filename);
    		if ((path != null) && (path.length() > 0))
           	{
               	if (new File(path).exists() == true)
               	{
                    new FileDeleter(new FileDeleter.DeleteListener()
                    {
                        @Override
                        public final void onDeleteResult(boolean result)
                        {
                            // On success the entry remains in the cache but is no longer
                            // downloaded, and it is marked READY.
                            if (result)
                            {
                            	cache.setDownloaded(filename, false);
                            	cache.setStatus(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, path);
                            }
                            else
                            {
                            	final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                Intent Intent = new Intent();
                                Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.ERROR");
                                Intent.addCategory("android.intent.category.DEFAULT");
                                Intent.putExtra("com.mivorio.dev710560.app760568.extra.ERROR_MESSAGE", errorMessage);
                                Intent.putExtra("com.mivorio.dev710560.app760568.extra.FILE", filename);
                                sendBroadcast(Intent);
                            }
                        }
                	}).execute(path);
               	}
               	else
               	{
               		cache.setDownloaded(filename, false);
               		cache.setStatus(filename, CacheItem.CacheState.READY);
               	}
           	}
           	return true;
    	}

    	return false;
    }

    final void broadcastAlreadyInCache(String filename, String fullPath, boolean isAutoPlay)
    {
        Intent Intent = new Intent();
        Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.ALREADY_IN_CACHE");
        Intent.addCategory("android.intent.category.DEFAULT");
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", filename);
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.TO_PATH", fullPath);
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", isAutoPlay);
        sendBroadcast(Intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent Intent = new Intent();
        Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.LOADED");
        Intent.addCategory("android.intent.category.DEFAULT");
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.FILENAME", filename);
        sendBroadcast(Intent);
    }

    @Override
    public IBinder onBind(Intent paramIntent)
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
     * The constructor already created a map, so a new one is made only if it is missing or is the
     * EMPTY map. Each receiver is registered only once, and its busy flag is reset when it is
     * registered.
     */
    @Override
    public void onCreate()
    {
    	if ((cache == null) || (cache == AudioCacheMap.EMPTY))
    		cache = new AudioCacheMap();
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
     * Receivers are unregistered before the final save starts, so this service never handles that
     * save's result. The save must run while cache is still set, and saveCache does nothing if no
     * cache file was ever loaded.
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
    	saveCache(loadedFilename);
    	if (cache != null)
    		cache.setListener((CacheListener)null);
    	cache = null;
    }

    /**
     * Every start intent must carry an action, or this throws. START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        String action = paramIntent.getAction();
        if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.SAVE_CACHE"))
        {
        	final String stringExtra = paramIntent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
            // Used when the intent has no FILENAME extra or an empty one.
            String filename = "com.mivorio.dev710560.app760568_cache.dat";
            if ((stringExtra != null) && (stringExtra.length() != 0))
            	filename = stringExtra;
            saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.LOAD_CACHE"))
        {
        	final String stringExtra = paramIntent.getStringExtra("com.mivorio.dev710560.app760568.extra.FILENAME");
            String filename = "com.mivorio.dev710560.app760568_cache.dat";
            if ((stringExtra != null) && (stringExtra.length() != 0))
            	filename = stringExtra;
            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.DOWNLOAD"))
        {
            final String stringExtra = paramIntent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
            final boolean overwrite = paramIntent.getBooleanExtra("com.mivorio.dev710560.app760568.extra.OVERWRITE", false);
            final boolean autoplay = paramIntent.getBooleanExtra("com.mivorio.dev710560.app760568.extra.AUTOPLAY", false);
        	startDownload(stringExtra, overwrite, autoplay);
        }
        else if (action.equals("com.mivorio.dev710560.app760568.AudioCache.action.DELETE"))
        {
            final String stringExtra = paramIntent.getStringExtra("com.mivorio.dev710560.app760568.extra.FROM_URI");
        	deleteCachedFile(stringExtra);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent paramIntent)
    {
        return true;
    }

    final void broadcastStatusChange(String filename, CacheItem.CacheState status)
    {
        Intent Intent = new Intent();
        Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.STATUS_CHANGE");
        Intent.addCategory("android.intent.category.DEFAULT");
        // status must not be null.
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.STATUS", status.name());
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.FILE", filename);
        sendBroadcast(Intent);
    }

    final void broadcastDeleted(String filename, String paramString2)
    {
        Intent Intent = new Intent();
        Intent.setAction("com.mivorio.dev710560.app760568.AudioCache.broadcast.DELETED");
        Intent.addCategory("android.intent.category.DEFAULT");
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", filename);
        Intent.putExtra("com.mivorio.dev710560.app760568.extra.TO_PATH", paramString2);
        sendBroadcast(Intent);
    }

    /**
     * A second request for the file already loading is skipped. A different file starts another
     * loader, and the earlier load's reply is then ignored by the loader receiver.
     */
    final void loadCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(loadingFilename)))
        {
            Intent Intent = new Intent(this, AudioCacheLoader.class);
            Intent.putExtra("com.mivorio.dev710560.app760568.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(Intent);
            // A pending switch to this file has now been started, so it is not repeated after the
            // next save.
            if (filename.equals(pendingFilename) == true)
            	pendingFilename = "";
        }
    }

    /**
     * filename must not be null. With nothing loaded the file is loaded at once. For a different
     * file the current cache is saved first, and the saver receiver then starts the pending load.
     * Asking for the file already loaded cancels any pending switch.
     */
    public final void switchCache(String filename)
    {
    	if (filename.length() > 0)
    	{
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
