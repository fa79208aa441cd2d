/*
 * Reads tags from a device path or an http(s) URL in the background; readTags is also what
 * AssetMetadataTask uses once its retriever has a source.
 */
package com.mivorio.dev710560.app760568;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file on the device or at a URL.
 */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network sources go through the overload with a header map; an empty map sends no
            // extra headers.
            if (uri[0].startsWith("http://") || uri[0].startsWith("https://")) {
                retriever.setDataSource(uri[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w("FileMetadataTask", "no tags in " + uri[0], e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w("FileMetadataTask", "not released", e);
            }
        }
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, so any of these fields can be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
