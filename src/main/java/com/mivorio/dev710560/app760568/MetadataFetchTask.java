/*
 * Runs on the task's background thread: it turns the stream address into its server's status page,
 * reads the whole page and parses it into a TrackInfo. Any failure, from connecting to parsing, is
 * logged and gives null to the listener's side.
 */
package com.mivorio.dev710560.app760568;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Fetches a live stream's SHOUTcast status page (/7.html on the stream's server) and reads its
 * comma-separated line: current listeners, stream status, peak listeners, maximum listeners,
 * unique listeners, bitrate and song title.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public MetadataFetchTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... streamUri) {
        Uri stream = Uri.parse(streamUri[0]);
        String statusPage = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            // SHOUTcast servers give the status page to browsers only
            HttpURLConnection connection = HttpHelper.openConnection(statusPage, "text/html",
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
            // No connection means no status, so no TrackInfo.
            if (connection == null) {
                return null;
            }
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with nothing between them.
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
            // On an unexpected page, parse throws NumberFormatException or
            // ArrayIndexOutOfBoundsException; both are RuntimeExceptions and end in the catch
            // below.
            return parse(page.toString());
        } catch (IOException | RuntimeException e) {
            Log.w("MetadataFetchTask", "no status from " + statusPage, e);
            return null;
        }
    }

    private static TrackInfo parse(String page) {
        // Tags are stripped first. The split then stops at seven fields so that commas in the
        // title survive: "<body>3,1,10,100,2,128,Live, Part 2</body>" gives the title "Live, Part
        // 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        TrackInfo info = new TrackInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        // online keeps the status field's number as given.
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        // A page with only six fields gives an empty title.
        info.streamTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
