/*
 * Saves an audio cache on the IntentService's worker thread in the same JSON form that
 * AudioCacheLoader reads, then reports by broadcast. The reply carries the file name in both
 * outcomes.
 */
package com.mivorio.dev710560.app760568;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap of the extra AUDIO_CACHE to the private file FILENAME, as JSON, and
 * broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app760568.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_PREFIX + "AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(cache.toJson().toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w("AudioCacheSaver", "not saved: " + filename, e);
            result = "ERROR";
        }
        // result supplies the action suffix, SAVED or ERROR.
        Intent reply = new Intent("com.mivorio.dev710560.app760568.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        sendBroadcast(reply);
    }
}
