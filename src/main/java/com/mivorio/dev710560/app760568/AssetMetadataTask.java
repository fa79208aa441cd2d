/*
 * Reads the title, artist, album and year tags of an asset on a background thread and passes them
 * to the listener through TrackInfoTask; the tag reading itself is shared with FileMetadataTask.
 */
package com.mivorio.dev710560.app760568;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; the descriptor is closed afterwards.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes within the
            // descriptor.
            retriever.setDataSource(asset[0].getFileDescriptor(), asset[0].getStartOffset(), asset[0].getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            Log.w("AssetMetadataTask", "no tags", e);
            // A source the retriever cannot read gives the caller null rather than an exception.
            return null;
        } finally {
            try {
                retriever.release();
                asset[0].close();
            } catch (IOException e) {
                Log.w("AssetMetadataTask", "not closed", e);
            }
        }
    }
}
