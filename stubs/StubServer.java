// Stand-in for the app's backend and radio streams, for development and for starting the app here.
// Not the real service: station data comes from stubs/stations.json, streams are filler bytes with ICY titles.
// Run from the project root: java stubs/StubServer.java <port>   (listens on 127.0.0.1 only)
//   GET  .../v1/stations.json  station list, "{BASE}" replaced by "http://" + Host header
//   POST any path              prints path and form fields, answers {}
//   GET  .../stream/<n>        endless-ish ICY stream (station 5 answers 404, like an offline station)
//   GET  .../icon/<n>.png      small generated PNG

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer {

    static final int OFFLINE_STATION = 5;
    static final int STREAM_COUNT = 4;
    static final int METAINT = 8000;
    static final long BLOCK_SLEEP_MS = 500;          // 8000 bytes / 0.5 s = ~16 KB/s
    static final long TITLE_PERIOD_MS = 5000;
    static final long MAX_STREAM_MS = 10 * 60 * 1000;
    static final String[] TITLES = {"Song 1 - Artist", "Song 2 - Artist", "Song 3 - Artist"};
    static final Color[] COLORS = {Color.RED, Color.ORANGE, Color.GREEN, Color.BLUE, Color.GRAY};

    static final Pattern STREAM = Pattern.compile(".*/stream/(\\d+)$");
    static final Pattern ICON = Pattern.compile(".*/icon/(\\d+)\\.png$");

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (IOException e) {
                    // client went away; nothing to do
                } finally {
                    ex.close();
                }
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("StubServer listening on http://127.0.0.1:" + port + "/");
    }

    static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("POST")) {
            handlePost(ex, path);
            return;
        }
        if (path.endsWith("v1/stations.json")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            }
            String json = new String(Files.readAllBytes(Paths.get("stubs", "stations.json")), StandardCharsets.UTF_8);
            send(ex, 200, "application/json", json.replace("{BASE}", "http://" + host).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher m = STREAM.matcher(path);
        if (m.matches()) {
            int n = Integer.parseInt(m.group(1));
            if (n < 1 || n > STREAM_COUNT) {
                send(ex, 404, "text/plain", "station offline\n".getBytes(StandardCharsets.UTF_8));
            } else {
                handleStream(ex, n);
            }
            return;
        }
        m = ICON.matcher(path);
        if (m.matches()) {
            send(ex, 200, "image/png", icon(Integer.parseInt(m.group(1))));
            return;
        }
        send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    static void handlePost(HttpExchange ex, String path) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder("POST " + path);
        for (String pair : body.split("&")) {
            if (pair.length() > 0) {
                line.append(' ').append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            }
        }
        System.out.println(line);
        send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    static void handleStream(HttpExchange ex, int n) throws IOException {
        boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/aac");
        ex.getResponseHeaders().set("icy-name", "Stub station " + n);
        if (meta) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        byte[] filler = new byte[METAINT];
        long start = System.currentTimeMillis();
        String lastTitle = null;
        // Unlike a live station, the stream stops after MAX_STREAM_MS and the body is closed.
        while (System.currentTimeMillis() - start < MAX_STREAM_MS) {
            out.write(filler);
            if (meta) {
                int index = (int) (((System.currentTimeMillis() - start) / TITLE_PERIOD_MS) % TITLES.length);
                String title = TITLES[index];
                if (title.equals(lastTitle)) {
                    out.write(0);
                } else {
                    out.write(metadataBlock(title));
                    lastTitle = title;
                }
            }
            out.flush();
            try {
                Thread.sleep(BLOCK_SLEEP_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        out.close();
    }

    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int length = (text.length + 15) / 16;
        byte[] block = new byte[1 + length * 16];     // zero padded
        block[0] = (byte) length;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    static byte[] icon(int n) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(COLORS[Math.abs(n) % COLORS.length]);
        g.fillOval(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
