/*
 * Runs AudioCacheService against a local HTTP server that serves a complete track, an HTML page
 * under an .mp3 path and an endless audio stream, then checks cache state and broadcasts. Each
 * test sends action intents straight to onStartCommand and waits either on the service's own
 * queries (isCached, getStatus, contains) or on the recorded broadcasts. A fresh server on a free
 * loopback port starts before each test and stops after it. External storage is marked mounted
 * first, so storage checks such as SettingsHelper.isStorageWritable pass.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Twenty thousand zero bytes; only the length matters, so the download test compares file size
     * rather than content.
     */
    private static final byte[] TRACK = new byte[20000];
    private HttpServer http;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port and a backlog of 0 takes the default; the real
        // port is read back once the server has started.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares the exact length, so the client gets a fixed-length body of TRACK.length
            // bytes.
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        // Answers 200 with an HTML content type under an .mp3 path, the case that
        // failedDownloadsLeaveNoFile expects to end in ERROR.
        http.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 selects chunked encoding, so the body size is never announced.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>moved</html>".getBytes());
            exchange.close();
        });
        // Sends 1000-byte chunks every 20 ms until a write fails, so the download stays
        // DOWNLOADING long enough to be cancelled.
        http.createContext("/endless.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(TRACK, 0, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped
            }
        });
        http.start();
        // Paths are appended to this base to form the FROM_URI values the service sees.
        base = "http://localhost:" + http.getAddress().getPort();
        cache = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /**
     * Builds an intent whose action has the form "...AudioCache.action.NAME" and carries the URI
     * in the FROM_URI extra; the prefixes must match the service's own names.
     */
    private Intent action(String name, String uri) {
        Intent intent = new Intent("com.mivorio.dev710560.app760568.AudioCache.action." + name, null, Host.app(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev710560.app760568.extra.FROM_URI", uri);
        return intent;
    }

    /**
     * Scans every broadcast the application has sent so far, so a match may come from an earlier
     * step of the same test; both the action and one string extra must match.
     */
    private boolean broadcastSent(String name, String extra, String value) {
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (("com.mivorio.dev710560.app760568.AudioCache.broadcast." + name).equals(intent.getAction())
                    && value.equals(intent.getStringExtra("com.mivorio.dev710560.app760568.extra." + extra))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends DOWNLOAD with start id 1 and returns the full URI once isCached reports it.
     */
    private String download(String path) throws Exception {
        String uri = base + path;
        cache.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        Host.await(() -> cache.isCached(uri));
        return uri;
    }

    @Test
    public void downloadsIntoTheCacheOnce() throws Exception {
        String uri = download("/track.mp3");

        // The stored file must hold all 20000 bytes and sit under the cache directory.
        File file = new File(cache.getFilePath(uri));
        assertEquals(TRACK.length, file.length());
        assertTrue(file.getPath().startsWith(cache.getCachePath()));
        assertTrue(broadcastSent("DOWNLOADED", "FROM_URI", uri));

        // A second DOWNLOAD of the same URI, with a new start id, must be answered with
        // ALREADY_IN_CACHE.
        cache.onStartCommand(action("DOWNLOAD", uri), 0, 2);
        Host.await(() -> broadcastSent("ALREADY_IN_CACHE", "FROM_URI", uri));
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        // Covers a 404 and a wrong content type: each must end in ERROR, with an ERROR broadcast
        // and no file at the path the service would have used. The path is passed as the assertion
        // message to show which case failed.
        for (String path : new String[]{"/missing.mp3", "/page.mp3"}) {
            String uri = base + path;
            cache.onStartCommand(action("DOWNLOAD", uri), 0, 1);
            Host.await(() -> cache.getStatus(uri) == CacheItem.CacheState.ERROR);
            assertTrue(path, shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(
                    intent -> "com.mivorio.dev710560.app760568.AudioCache.broadcast.ERROR".equals(intent.getAction())));
            assertFalse(path, new File(cache.getFilePath(uri)).exists());
            assertFalse(path, cache.isCached(uri));
        }
    }

    @Test
    public void cancelStopsADownloadInProgressAndTheNextOneRuns() throws Exception {
        String uri = base + "/endless.mp3";
        cache.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        // Waits until the endless body is being read before a second URI is queued.
        Host.await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        String next = base + "/track.mp3";
        // Queued while the first download is still DOWNLOADING; the last wait of the test shows it
        // still completes after the cancel.
        cache.onStartCommand(action("DOWNLOAD", next), 0, 2);
        Host.await(() -> true);

        // cancelDownload is called directly rather than through an intent, and the entry must end
        // CANCELLED with no partial file and no cached mark.
        cache.cancelDownload(uri);
        Host.await(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isCached(uri));
        Host.await(() -> cache.isCached(next));
    }

    @Test
    public void deleteRemovesTheFileAndSwitchCacheKeepsEachCache() throws Exception {
        String uri = download("/track.mp3");
        File file = new File(cache.getFilePath(uri));

        // DELETE must remove the file and the cached mark and answer DELETED for that URI.
        cache.onStartCommand(action("DELETE", uri), 0, 2);
        Host.await(() -> broadcastSent("DELETED", "FROM_URI", uri));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));

        // switchCache loads the named cache file and answers LOADED with its FILENAME, and a
        // QUEUED entry is then set in this first cache.
        cache.switchCache("first_cache.dat");
        Host.await(() -> broadcastSent("LOADED", "FILENAME", "first_cache.dat"));
        cache.setStatus("http://example/one.mp3", CacheItem.CacheState.QUEUED);

        // Switching away saves the current cache under its own name, so SAVED reports
        // first_cache.dat, and the second cache starts without the first cache's entry.
        cache.switchCache("second_cache.dat");
        Host.await(() -> broadcastSent("LOADED", "FILENAME", "second_cache.dat"));
        assertTrue(broadcastSent("SAVED", "FILENAME", "first_cache.dat"));
        assertFalse(cache.contains("http://example/one.mp3"));

        // Switching back reloads the entry with its QUEUED state intact, which shows the state is
        // kept per cache file.
        cache.switchCache("first_cache.dat");
        Host.await(() -> cache.contains("http://example/one.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus("http://example/one.mp3"));
    }
}
