/*
 * Each connection gets its own daemon thread, so a /stream listener that loops forever never holds
 * up a status request; the shared listeners set is what /7.html counts.
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a SHOUTcast radio server, which this machine does not have. It streams one MP3 file
 * over and over at its bitrate to each listener on /stream, and serves /listen.pls, which points
 * at that stream, and the status page /7.html, computed from its own state: the listeners connected
 * now, the peak, the maximum it admits, the distinct listener addresses, the file's bitrate and the
 * file's title tag. Run it with: java stubs/server/stubs/ShoutcastServer.java [port] [mp3 file]
 */
public final class ShoutcastServer implements Closeable {
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final ServerSocket server;
    private final byte[] audio;
    private final String title;
    private final int bitrate;
    private final int maxListeners;
    private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();
    private final Thread acceptor;
    private volatile int peakListeners;

    public ShoutcastServer(int port, File mp3, int maxListeners) throws IOException {
        byte[] file = Files.readAllBytes(mp3.toPath());
        int start = id3Length(file);
        audio = Arrays.copyOfRange(file, start, file.length);
        String tagTitle = readId3(file).get("TIT2");
        title = tagTitle != null ? tagTitle : mp3.getName();
        bitrate = BITRATES[(audio[2] & 0xff) >> 4];
        this.maxListeners = maxListeners;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::accept, "shoutcast-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File mp3 = new File(args.length > 1 ? args[1] : "src/main/assets/evening_chime.mp3");
        ShoutcastServer server = new ShoutcastServer(port, mp3, 32);
        System.out.println("Streaming \"" + server.title + "\" at " + server.bitrate + " kbit/s on http://localhost:" + port + "/stream");
        System.out.println("Playlist http://localhost:" + port + "/listen.pls, status http://localhost:" + port + "/7.html");
        Thread.sleep(Long.MAX_VALUE);
    }

    /**
     * The size of the ID3v2 tag at the start of an MP3 file; 0 without one.
     */
    static int id3Length(byte[] file) {
        if (file.length < 10 || file[0] != 'I' || file[1] != 'D' || file[2] != '3') {
            return 0;
        }
        return 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
    }

    /**
     * The text frames (TIT2, TPE1, TALB, TYER, ...) of an ID3v2.3 tag, by frame id.
     */
    public static Map<String, String> readId3(byte[] file) {
        Map<String, String> frames = new HashMap<>();
        int end = id3Length(file);
        for (int at = 10; at + 10 <= end && file[at] != 0; ) {
            String id = new String(file, at, 4, StandardCharsets.ISO_8859_1);
            int size = (file[at + 4] & 0xff) << 24 | (file[at + 5] & 0xff) << 16 | (file[at + 6] & 0xff) << 8 | (file[at + 7] & 0xff);
            if (id.startsWith("T") && size > 1) {
                frames.put(id, new String(file, at + 11, size - 1, StandardCharsets.ISO_8859_1));
            }
            at += 10 + size;
        }
        return frames;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        // the port is free only once the accepting thread has left accept()
        try {
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket listener : listeners) {
            listener.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                if (server.isClosed()) {
                    client.close();
                    return;
                }
                Thread handler = new Thread(() -> handle(client), "shoutcast-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                // the request headers are not needed
            }
            // Request headers are read and dropped, so a client asking for Icy-MetaData gets no
            // icy-metaint or in-stream titles here, where a SHOUTcast server would interleave
            // them.
            String path = request != null && request.split(" ").length > 1 ? request.split(" ")[1] : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                reply(out, "200 OK", "text/html", "<html><body>" + status() + "</body></html>");
            } else if (path.equals("/listen.pls")) {
                String host = "http://localhost:" + getPort();
                reply(out, "200 OK", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + host + "/stream\nTitle1="
                        + title + "\nLength1=-1\nVersion=2\n");
            } else if (path.equals("/stream")) {
                stream(socket, out);
            } else {
                reply(out, "404 Not Found", "text/plain", "not found\n");
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /**
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     */
    private String status() {
        Set<InetAddress> unique = new HashSet<>();
        for (Socket listener : listeners) {
            unique.add(listener.getInetAddress());
        }
        // streamstatus is always 1 here, where a SHOUTcast server reports 0 while no source feeds
        // it.
        return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + unique.size() + "," + bitrate + "," + title;
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        if (listeners.size() >= maxListeners) {
            reply(out, "503 Service Unavailable", "text/plain", "server full\n");
            return;
        }
        listeners.add(socket);
        peakListeners = Math.max(peakListeners, listeners.size());
        try {
            // The stream reply starts with HTTP/1.0 200 OK, where a SHOUTcast 1 server answers ICY
            // 200 OK.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + title + "\r\nicy-br: " + bitrate + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            int chunk = bitrate * 1000 / 8 / 4;
            for (int at = 0; ; at = (at + chunk) % audio.length) {
                out.write(audio, at, Math.min(chunk, audio.length - at));
                out.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.remove(socket);
        }
    }

    private static void reply(OutputStream out, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
