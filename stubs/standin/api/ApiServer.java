/*
 * Stand-in for the dating site's HTTP API server that ru.zendavex.backend.AccountService talks to
 * (production: https://<host>/api/, here http://127.0.0.1:<port>/datingsite.example/api/). It
 * answers every "a-<action>" request from the rules and data in Store, serves uploaded photos,
 * sticker and cover pictures and captcha pictures, and keeps sessions in the ext_session cookie.
 * The app reaches it only through its saved base URL (Settings.setLastBaseUrl(getBaseUrl())).
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Usage: {@code ApiServer s = new ApiServer(); s.start(); Settings.setLastBaseUrl(s.getBaseUrl());}
 * and {@code s.stop()} at the end. Binds the loopback interface on a free port.
 */
public class ApiServer {

    /** The path every API URL starts with: the REFERRER string followed by "/api/". */
    public static final String PREFIX = "/datingsite.example/api/";
    private static final String COOKIE = "ext_session";

    private final Store store = new Store();
    private HttpServer http;
    private ExecutorService pool;

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        store.baseUrl = getBaseUrl();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            store.wakeAll();
            pool.shutdownNow();
            http = null;
        }
    }

    /** e.g. "http://127.0.0.1:41234/datingsite.example/api/" */
    public String getBaseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + PREFIX;
    }

    /** The WebSocket URL of the signalling server handed out with every video call. */
    public void setSignalUrl(String url) {
        store.signalUrl = url;
    }

    /** While on, every action answers errno 1000 (technical works on the server). */
    public void setMaintenance(boolean on) {
        store.maintenance = on;
    }

    public Store getStore() {
        return store;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer();
        server.start();
        if (args.length > 0) {
            server.setSignalUrl(args[0]);
        }
        System.out.println(server.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith(PREFIX)) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String rest = path.substring(PREFIX.length());
            if (rest.startsWith("img/")) {
                byte[] data = store.photoData(trailingNumber(rest));
                if (data == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, data[1] == 'P' ? "image/png" : "image/jpeg", data);
                }
                return;
            }
            if (rest.startsWith("static/")) {
                CRC32 crc = new CRC32();
                crc.update(rest.getBytes(StandardCharsets.UTF_8));
                send(ex, 200, "image/png", solidPng(64, 64, (int) crc.getValue() & 0xffffff));
                return;
            }
            if (rest.startsWith("captcha/")) {
                String code = store.captchaCode(rest.substring(8).replace(".png", ""));
                if (code == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "image/png", captchaPng(code));
                }
                return;
            }
            if (!rest.startsWith("a-")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String action = rest.substring(2);
            while (action.endsWith("/")) {
                action = action.substring(0, action.length() - 1);
            }
            Store.Req req = new Store.Req();
            parseForm(ex.getRequestURI().getRawQuery(), req);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), req);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), req);
            }
            req.session = findSession(ex);
            if (req.session == null) {
                req.session = store.newSession();
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + req.session.id + "; Path=/");
            }
            if ("social_web".equals(action)) {
                ex.getResponseHeaders().add("Location", store.socialWeb(req));
                send(ex, 302, "text/html", "<html><body>Redirecting</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("social_done".equals(action)) {
                send(ex, 200, "text/html", "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject answer = store.handle(action, req);
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The first ext_session cookie that names a live session, preferring a signed-in one. */
    private Store.Session findSession(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        Store.Session found = null;
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE)) {
                        Store.Session s = store.session(kv[1]);
                        if (s != null && (found == null || found.account == 0)) {
                            found = s;
                        }
                    }
                }
            }
        }
        return found;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Photo paths end with the photo id after a size prefix: img/@12.jpg, img/b_12.jpg&0 ... */
    private static int trailingNumber(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int start = Math.max(name.lastIndexOf('_'), name.lastIndexOf('@')) + 1;
        int end = start;
        while (end < name.length() && Character.isDigit(name.charAt(end))) {
            end++;
        }
        return end > start ? Integer.parseInt(name.substring(start, end)) : -1;
    }

    private static void parseForm(String s, Store.Req req) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                req.params.add(new String[]{URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")});
            } catch (IOException | IllegalArgumentException ignored) {
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Store.Req req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2;
            String name = attribute(headers, "name");
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            if (attribute(headers, "filename") != null) {
                req.files.put(name, data);
            } else if (name != null) {
                req.params.add(new String[]{name, new String(data, StandardCharsets.UTF_8)});
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = headers.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- pictures

    /** 3x5 pixel digits 0-9, rows top to bottom, 3 bits per row. */
    private static final int[][] DIGITS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 2, 2, 2}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

    static byte[] captchaPng(String code) {
        int scale = 6;
        int w = code.length() * 4 * scale + scale;
        int h = 7 * scale;
        int[] rgb = new int[w * h];
        java.util.Arrays.fill(rgb, 0xf0f0f0);
        for (int c = 0; c < code.length(); c++) {
            int[] glyph = DIGITS[code.charAt(c) - '0'];
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((glyph[row] >> (2 - col) & 1) != 0) {
                        for (int dy = 0; dy < scale; dy++) {
                            for (int dx = 0; dx < scale; dx++) {
                                rgb[(scale + row * scale + dy) * w + scale + c * 4 * scale + col * scale + dx] = 0x202060;
                            }
                        }
                    }
                }
            }
        }
        return png(w, h, rgb);
    }

    static byte[] solidPng(int w, int h, int color) {
        int[] rgb = new int[w * h];
        java.util.Arrays.fill(rgb, color);
        return png(w, h, rgb);
    }

    /** A minimal 8-bit RGB PNG encoder. */
    static byte[] png(int w, int h, int[] rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int p = rgb[y * w + x];
                raw.write(p >> 16 & 255);
                raw.write(p >> 8 & 255);
                raw.write(p & 255);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.write('P');
        out.write('N');
        out.write('G');
        out.write(new byte[]{13, 10, 26, 10}, 0, 4);
        chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }
}
