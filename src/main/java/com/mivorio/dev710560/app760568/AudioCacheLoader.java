/*
 * Loads the saved audio cache on the IntentService's worker thread and reports the result by
 * broadcast. The whole file is read into memory, decoded as UTF-8 JSON and rebuilt by
 * AudioCacheMap.fromJson. The reply always carries the requested file name, so a receiver can tell
 * which load finished.
 */
package com.mivorio.dev710560.app760568;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into an AudioCacheMap and broadcasts
 * AudioCacheLoader.broadcast.LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME. A
 * missing file loads as a new, empty cache.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app760568.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        try {
            AudioCacheMap cache;
            try {
                InputStream in = openFileInput(filename);
                // Bytes are gathered first and decoded once, so a multibyte UTF-8 character that
                // is split across two reads stays whole.
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                cache = AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8")));
            } catch (FileNotFoundException e) {
                // A file that was never saved counts as success: the reply is LOADED with an empty
                // cache.
                cache = new AudioCacheMap();
            }
            reply.setAction("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra(EXTRA_PREFIX + "AUDIO_CACHE", cache);
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w("AudioCacheLoader", "not loaded: " + filename, e);
            reply.setAction("com.mivorio.dev710560.app760568.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
