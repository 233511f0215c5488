// Stand-in for the AAC decoder library's player (not served here): it does the real stream work
// (connect, read, icy metadata) but decodes no audio and plays no sound; the audio device is not
// rebuilt.
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class MultiPlayer {
    private static final int BUFFER_CAPACITY_MS = 1500;

    private final PlayerCallback callback;
    private volatile boolean stopped;
    private volatile Socket socket;

    public MultiPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    // Callbacks come on the player's own thread. After playerException no playerStopped follows.
    public void playAsync(final String url) {
        socket = new Socket();
        new Thread("MultiPlayer") {
            @Override
            public void run() {
                Throwable error = null;
                try {
                    play(url);
                } catch (Throwable t) {
                    error = t;
                } finally {
                    close();
                }
                if (error != null && !stopped) {
                    callback.playerException(error);
                } else {
                    // Passes 0 as perf here, while the library passes how much faster decoding ran
                    // than playback, as a percent.
                    callback.playerStopped(0);
                }
            }
        }.start();
    }

    public void stop() {
        stopped = true;
        close();
    }

    private void close() {
        Socket s = socket;
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    // http: and icy: links are both spoken to as HTTP/1.0; the reply may start "HTTP/1.x 200" or
    // "ICY 200".
    private void play(String url) throws Exception {
        URI uri = new URI(url);
        if (!"http".equals(uri.getScheme()) && !"icy".equals(uri.getScheme())) {
            throw new IOException("Unsupported link " + url);
        }
        String file = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            file += "?" + uri.getRawQuery();
        }
        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 15000);
        socket.setSoTimeout(30000);
        OutputStream out = socket.getOutputStream();
        out.write(("GET " + file + " HTTP/1.0\r\nHost: " + uri.getHost()
                + "\r\nIcy-MetaData: 1\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();

        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        String status = readLine(in);
        String[] parts = status.split(" +");
        if (parts.length < 2 || !parts[1].equals("200")) {
            throw new IOException("Reply to " + url + ": " + status);
        }
        int metaint = 0;
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            if (line.toLowerCase().startsWith("icy-metaint:")) {
                metaint = Integer.parseInt(line.substring(12).trim());
            }
        }
        // Buffer fill is reported with fixed values here: empty now, then full once when data
        // arrives. The library's player reports the measured fill while it plays.
        callback.playerPCMFeedBuffer(false, 0, BUFFER_CAPACITY_MS);
        callback.playerStarted();

        byte[] audio = new byte[4096];
        int left = metaint;
        boolean playing = false;
        while (!stopped) {
            int n = in.read(audio, 0, metaint > 0 ? Math.min(audio.length, left) : audio.length);
            if (n < 0) {
                return;
            }
            if (!playing) {
                playing = true;
                callback.playerPCMFeedBuffer(true, BUFFER_CAPACITY_MS, BUFFER_CAPACITY_MS);
            }
            left -= n;
            if (metaint > 0 && left == 0) {
                readMetadata(in);
                left = metaint;
            }
        }
    }

    private void readMetadata(DataInputStream in) throws IOException {
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        String text = new String(block, "UTF-8");
        int start = text.indexOf("StreamTitle='");
        if (start >= 0) {
            start += 13;
            int end = text.indexOf("';", start);
            if (end < 0) {
                end = Math.max(start, text.lastIndexOf('\''));
            }
            callback.playerMetadata("StreamTitle", text.substring(start, end));
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException("Stream closed in the reply head");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
