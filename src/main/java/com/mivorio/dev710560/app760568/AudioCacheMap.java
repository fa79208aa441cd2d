/*
 * Keeps the download and playback record of each audio URI in memory and hands out paths for its
 * cached files under one directory. Setters create a record on first use, while getters fall back
 * to a shared empty record and never add one. Status changes reach the listener only when the
 * state actually differs. The whole map is turned into JSON both for the save file and for
 * parcelling, so the parcel and the file share one format and the listener never travels with
 * either.
 */
package com.mivorio.dev710560.app760568;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory cache: one CacheItem per URI. It is parcelled to AudioCacheSaver, which keeps it
 * as JSON, and comes back from AudioCacheLoader. The listener hears of each status change.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

    /**
     * Stands for "no cache", compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so the JSON lists URIs in the order they were first touched, and
     * fromJson restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private String cachePath;
    private CacheListener listener;

    public AudioCacheMap() {
        // This is the default directory; fromJson replaces it with the saved one.
        cachePath = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev710560.app760568/cache/audio").getPath();
    }

    /**
     * Unlike getItem, this adds a new record for an unknown URI, so every setter grows the map.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback is one shared object, so writing to it would change what every unknown URI
        // reports.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int position) {
        itemFor(uri).progress = position;
    }

    @Override
    public void setStatusWithProgress(String uri, int position, CacheItem.CacheState status) {
        // Progress is stored before the status, so a listener that reads the record when notified
        // already sees the new position.
        setProgress(uri, position);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = itemFor(uri);
        // Setting the same state again does nothing and notifies nobody; setProgress and the other
        // setters never notify.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setFilePath(String uri, String path) {
        itemFor(uri).filePath = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getTempPath(String uri) {
        return createPath(uri) + ".part";
    }

    /**
     * The URL's file name, after a hash of the whole URI so that equal names do not collide.
     */
    @Override
    public String createPath(String uri) {
        // Example: a URI whose hashCode() is 255 and whose guessed name is song.mp3 gives
        // cachePath/ff_song.mp3; a negative hash gives eight hex digits.
        return new File(cachePath, Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            list.put(new JSONObject().put("uri", entry.getKey()).put("path", item.filePath)
                    .put("state", item.state.name()).put("downloaded", item.downloaded).put("progress", item.progress));
        }
        return new JSONObject().put("cachePath", cachePath).put("items", list);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        map.cachePath = json.getString("cachePath");
        JSONArray list = json.getJSONArray("items");
        // Every key is required, so a missing field throws JSONException, and an unknown state
        // name makes valueOf throw IllegalArgumentException. A URI listed twice keeps the values
        // of its last entry.
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            CacheItem item = map.itemFor(entry.getString("uri"));
            item.filePath = entry.getString("path");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            // writeToParcel cannot throw checked exceptions, so a JSON failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
