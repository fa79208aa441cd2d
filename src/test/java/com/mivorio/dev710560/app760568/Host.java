/*
 * Stands in for the device and system around the app in Robolectric tests, keeping all its state
 * in static fields that outlive a single test. installMedia must run before the app reads media:
 * it gives every player source a fixed duration and keys the bundled assets, and any descriptor
 * the app opens, by a SHA-1 digest of their leading bytes, so the metadata retriever finds each
 * asset's ID3 tags. service, bindable and runStartedServices keep one live instance per service
 * class and feed it queued start intents. await repeats that delivery, together with the main
 * looper, until a test's condition holds.
 */
package com.mivorio.dev710560.app760568;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.ShoutcastServer;

/**
 * The host's part of the app under Robolectric: it runs the services that the app starts (one
 * instance each, as the system would), hands out their binders, gives the media stand-ins what a
 * device's decoder would read from the bundled files, and runs the stream server on the address of
 * settings.xml.
 */
final class Host {
    /**
     * One controller per service class, valid only for the Application held in servicesOwner;
     * service() clears the map when the test's application changes.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesOwner;
    /**
     * Start id passed to onStartCommand; it is incremented before each use and never reset, so ids
     * start at 1 and keep rising across services and tests.
     */
    private static int startId;
    /**
     * Single stream server, created lazily by startStreamServer and cleared by stopStreamServer.
     */
    private static ShoutcastServer server;
    /** a file is known by its first bytes, which hold its tags */
    private static final int KEY_BYTES = 4096;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Every media source plays as a ten-second track; each asset shows the tags of its file.
     */
    static void installMedia() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // A data source built from a file descriptor is named by the digest of the bytes at its
        // offset, the same key the loop below stores each asset's tags under, so lookups match by
        // content rather than by path.
        DataSource.setFileDescriptorTransform((fd, offset) -> contentKey(fd, offset));
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        for (File asset : new File("src/main/assets").listFiles()) {
            byte[] bytes = Files.readAllBytes(asset.toPath());
            Map<String, String> tags = ShoutcastServer.readId3(bytes);
            // The key takes at most KEY_BYTES bytes, just as contentKey does: a 1000-byte file is
            // hashed whole, a 50000-byte one by its first 4096 bytes.
            DataSource source = DataSource.toDataSource(digest(Arrays.copyOf(bytes, Math.min(KEY_BYTES, bytes.length))));
            ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("TIT2"));
            ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("TPE1"));
            ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("TALB"));
            ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, tags.get("TYER"));
        }
    }

    private static String contentKey(java.io.FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            // Bytes left after the offset, capped at KEY_BYTES, which also keeps the int cast in
            // range.
            ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(KEY_BYTES, channel.size() - offset));
            // A positional read, which leaves the channel's own position unchanged for the app's
            // later reads.
            channel.read(bytes, offset);
            return digest(bytes.array());
        } catch (IOException e) {
            // Wrapped unchecked because the descriptor transform lambda cannot throw IOException.
            throw new IllegalStateException(e);
        }
    }

    private static String digest(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                // Two lowercase hex digits per byte, 40 characters for the 20-byte SHA-1; a byte
                // of -1 formats as ff, since %02x on a Byte adds 256 to negative values.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stream server at the address that settings.xml gives.
     */
    static synchronized ShoutcastServer startStreamServer() throws IOException {
        if (server == null) {
            // Port of the playlist URL in the string resources, so the app's own URL reaches this
            // server.
            int port = android.net.Uri.parse(app().getString(R.string.stream_playlist_url)).getPort();
            server = new ShoutcastServer(port, new File("src/main/assets/evening_chime.mp3"), 32);
        }
        return server;
    }

    static synchronized void stopStreamServer() throws IOException {
        // Clearing the field lets the next startStreamServer bind a new server; calling this when
        // none runs does nothing.
        if (server != null) {
            server.close();
            server = null;
        }
    }

    /**
     * Closes a screen's managed dialog. Android prepares a managed dialog again each time it is
     * shown, but Robolectric prepares it only when it creates it, so the dialog is also dropped:
     * the next show then creates and prepares it.
     */
    static void closeDialog(android.app.Activity activity, int id) {
        // Assumes the dialog with that id is the latest one shown.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(id);
    }

    /**
     * Returns the one live instance of the service class, built and taken through onCreate on
     * first use; the unchecked cast holds because each controller is stored under the class it was
     * built from.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // each test has an app of its own
        if (servicesOwner != app()) {
            // Entries of an earlier application are dropped without being destroyed.
            services.clear();
            servicesOwner = app();
        }
        ServiceController<? extends Service> controller = services.get(type);
        // a service that stopped itself is gone; the next start makes a new one
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Lets the app bind to the service: the binder is the one the service gives.
     */
    static <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        // Every bind to this component then gets the binder from this single onBind call with an
        // empty intent.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type), service.onBind(new Intent()));
        return service;
    }

    /**
     * Delivers the start intents sent so far, each to its service's one instance; an intent
     * service then works on its own thread.
     */
    static void runStartedServices() {
        Intent intent;
        // Drains the shadow's queue of start intents, including any that services queue while this
        // loop runs.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                // The service class comes from the intent's explicit component.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(type);
                // Flags are 0; for example, the third intent delivered in a run gets start id 3 if
                // no earlier test delivered any.
                service.onStartCommand(intent, 0, ++startId);
                // a service that stopped itself is destroyed then, as the system does
                if (shadowOf(service).isStoppedBySelf()) {
                    // Removing the entry makes the next service() call build a fresh instance.
                    services.remove(type).destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the app (services, main looper) until the condition holds, for at most ten seconds.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        // Deadline ten seconds from now, by the wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            // Runs the main looper's tasks that are due, such as handler posts and results handed
            // back from background work.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so one that holds on the last round
            // still passes; exceptions it throws propagate.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Pauses so the threads of intent services and the stream server can progress before
            // the next round.
            Thread.sleep(20);
        }
    }
}
