/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track and the
 * target sound type, writes the audio into a new media store entry, points the system default of
 * that type at the entry and broadcasts the outcome. onHandleIntent picks the storage path by
 * platform level: from API 29 it inserts the row first and streams into the URI the resolver
 * returns, and on earlier levels it writes a file into the public folder and then registers its
 * path. copy opens the source (asset, remote URL or local file) and pumps it into whichever stream
 * the caller opened. The result broadcast is sent after the try block, whichever way that block
 * ended.
 */
package com.mivorio.dev710560.app760568;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track (extra AUDIO_ITEM; an asset is looked up in AUDIO_FOLDER) to the ringtone,
 * notification or alarm folder of the shared external storage and makes it the device's sound
 * of RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). It broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extras and broadcast actions start with this prefix, so callers and receivers must build
     * the same full names, as the tests do.
     */
    private static final String PREFIX = "com.mivorio.dev710560.app760568.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply carries the requested type on success and on failure, so a receiver can tell
        // which sound the result belongs to.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            // A missing item and a live stream are rejected by throwing, which reaches the same
            // ERROR broadcast as any copy failure.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("not a track that can be copied");
            }
            // Any type other than notification or alarm, unknown values included, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last path segment of the track URI, for example
            // "sounds/bell.mp3" gives "bell.mp3", and both storage branches use it.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types exactly one of these flags is true, matching the folder
            // chosen above, and IS_MUSIC is cleared so the entry is marked as a sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            // From API 29 nothing is written through a File; the row has to exist first, because
            // its output stream is opened from the URI that insert returns.
            if (Build.VERSION.SDK_INT >= 29) {
                // the media store writes the shared storage itself
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert becomes an IOException so that it takes the error path.
                if (uri == null) {
                    throw new IOException("the media store took no " + name);
                }
                // copy closes the stream it is given, so the resolver's stream is not closed here.
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // If the folder is still missing after mkdirs, opening the FileOutputStream throws
                // and the error path runs.
                file.getParentFile().mkdirs();
                copy(item, folder, new FileOutputStream(file));
                // Below API 29 the row is registered only after the bytes are on disk, keyed by
                // the absolute path in DATA, and getContentUriForPath chooses the media table for
                // that path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("the media store took no " + name);
                }
            }
            // Reached only once a row URI exists; the system default of the requested type then
            // points at the copied track.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a failure such as a SecurityException from
            // the resolver or settings still ends in an ERROR broadcast.
            Log.w("SetRingtoneService", "sound not set", e);
            result.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // The intent names no component, so any receiver registered for the action gets it.
        sendBroadcast(result);
    }

    /**
     * Writes the track to out and closes both.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // The connection is kept so that the finally block can disconnect it; in and connection
        // stay null when the source fails to open, which is why they are checked for null.
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // Assets are opened relative to AUDIO_FOLDER when it is non-empty, so folder "tones"
            // and uri "bell.mp3" open "tones/bell.mp3"; otherwise the uri is the asset path.
            // Anything that is neither an asset nor remote is read as a local file path.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else if (item.isRemote()) {
                connection = HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000);
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(item.uri);
            }
            // Copies in 8192-byte chunks until read returns -1, writing only count bytes so that a
            // short last read adds no stale buffer bytes.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed first and always, because the caller handed it over even when the
            // source never opened.
            out.close();
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
