/*
 * Covers shared helpers under Robolectric: HttpHelper's redirects, content-type checks and errors
 * against a local server, MetadataFetchTask's null result on failure, AudioCacheMap's listener and
 * parceling, and SetRingtoneService's error broadcast. Each test builds its own fixtures. The HTTP
 * test stops its server in a finally block, so a failing assertion does not leave the server
 * running.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void httpFollowsRedirectsChecksTheMediaTypeAndRefusesErrors() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A 302 with no body (length -1) and a relative Location; the connection's final URL must
        // be the resolved /page.
        http.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/page");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        http.createContext("/page", exchange -> {
            // The mixed-case type with a charset shows that matching ignores case and parameters:
            // the set holding text/html flags it, and the set holding audio/mpeg does not.
            exchange.getResponseHeaders().add("Content-Type", "Text/HTML; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html><body>not a status line</body></html>".getBytes());
            exchange.close();
        });
        http.start();
        String base = "http://localhost:" + http.getAddress().getPort();
        try {
            HttpURLConnection connection = HttpHelper.openConnection(base + "/moved", "audio/*", null, 5000, 5000);
            assertEquals(base + "/page", connection.getURL().toString());
            assertTrue(HttpHelper.hasUnacceptableContentType(connection, Collections.singleton("text/html")));
            assertFalse(HttpHelper.hasUnacceptableContentType(connection, Collections.singleton("audio/mpeg")));
            connection.disconnect();

            // A non-HTTP scheme gives null rather than an exception.
            assertNull(HttpHelper.openConnection("ftp://localhost/track.mp3", null, null, 5000, 5000));
            try {
                // An unknown path gets the server's 404, which must surface as
                // FileNotFoundException; the AssertionError fires only if openConnection returns
                // normally.
                HttpHelper.openConnection(base + "/missing", null, null, 5000, 5000);
                throw new AssertionError("a 404 opens");
            } catch (FileNotFoundException expected) {
                // the download reports it as an error
            }

            // a status page that is not one, or no server at all, gives no track info
            assertNull(new MetadataFetchTask(info -> { }).doInBackground(base + "/stream"));
            // Like the call above, doInBackground runs directly on the test thread; here nothing
            // on port 1 answers the request, and the result must be null.
            assertNull(new MetadataFetchTask(info -> { }).doInBackground("http://localhost:1/stream"));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void theCacheMapParcelsWithItsItemsAndReportsOnlyChanges() {
        // The listener fires only on a change of state: the repeated QUEUED is dropped, and
        // setFilePath and setDownloaded add nothing, which leaves two entries.
        AudioCacheMap map = new AudioCacheMap();
        List<String> changes = new ArrayList<>();
        map.setListener((uri, status) -> changes.add(uri + " " + status));
        map.setStatus("http://a/one.mp3", CacheItem.CacheState.QUEUED);
        map.setStatus("http://a/one.mp3", CacheItem.CacheState.QUEUED);
        map.setStatusWithProgress("http://a/one.mp3", 1500, CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("http://a/one.mp3", map.createPath("http://a/one.mp3"));
        map.setDownloaded("http://a/one.mp3", true);
        assertEquals(List.of("http://a/one.mp3 QUEUED", "http://a/one.mp3 DOWNLOADED"), changes);
        // createPath keeps the file name but must differ between hosts, so tracks with the same
        // name from two servers do not share a file.
        assertTrue(map.createPath("http://a/one.mp3").endsWith("one.mp3"));
        assertFalse(map.createPath("http://a/one.mp3").equals(map.createPath("http://b/one.mp3")));

        // Written to a Parcel and read back after the data position is reset to 0; the copy must
        // keep the state, the file path and the cache path.
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isCached("http://a/one.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, copy.getStatus("http://a/one.mp3"));
        assertEquals(map.getFilePath("http://a/one.mp3"), copy.getFilePath("http://a/one.mp3"));
        assertEquals(map.getCachePath(), copy.getCachePath());
        // An unknown URI is absent and reports NONE rather than null.
        assertFalse(copy.contains("http://a/two.mp3"));
        assertEquals(CacheItem.CacheState.NONE, copy.getStatus("http://a/two.mp3"));
    }

    @Test
    public void aTrackThatCannotBeCopiedIsReportedAndSetsNoSound() {
        // The test expects the asset gone.mp3 to be unavailable, and with no AUDIO_FOLDER the uri
        // is the asset path itself; onHandleIntent is called directly, the alarm sound must stay
        // unset, and ERROR must be broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(Host.app(), SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("gone.mp3", "Gone", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.mivorio.dev710560.app760568.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Host.service(SetRingtoneService.class).onHandleIntent(intent);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM));
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(sent ->
                "com.mivorio.dev710560.app760568.SetRingtoneService.ERROR".equals(sent.getAction())));
    }
}
