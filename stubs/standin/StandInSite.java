// Stand-in for the catalogue site www.loyalbooks.com (listing, author and book pages, search API,
// covers) and the audio host www.archive.org (chapter MP3s). A small HTTP server on 127.0.0.1 that the
// app reaches as an HTTP proxy (http.proxyHost/http.proxyPort); it makes everything from catalogue.txt.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StandInSite {

    public static final String SITE_HOST = "www.loyalbooks.com";
    public static final String AUDIO_HOST = "www.archive.org";

    static class Book {
        String slug, title, author, genre, language, flag = "";
        int[] seconds;
        final Set<Integer> missing = new HashSet<>();
    }

    private final List<Book> books = new ArrayList<>();
    private final Map<String, Book> bySlug = new HashMap<>();
    private int pageSize = 10;
    private HttpServer server;
    private ExecutorService executor;

    /** Loads the catalogue and starts serving on a free loopback port. */
    public static StandInSite start() throws IOException {
        StandInSite site = new StandInSite();
        site.load();
        site.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-site");
            t.setDaemon(true);
            return t;
        });
        site.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.server.createContext("/", site::handle);
        site.server.setExecutor(site.executor);
        // The server's dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(site.server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return site;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's standard HTTP proxy settings at this server. */
    public StandInSite usePropertiesProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    /** Stops serving. The proxy settings stay, so later requests fail instead of going out. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInSite site = start();
        System.out.println("stand-in site on 127.0.0.1:" + site.getPort());
        Thread.currentThread().join();
    }

    private void load() throws IOException {
        InputStream in = StandInSite.class.getResourceAsStream("catalogue.txt");
        if (in == null) throw new IOException("standin/catalogue.txt not on the classpath");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|");
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                if (f[0].equals("pagesize")) {
                    pageSize = Integer.parseInt(f[1]);
                } else if (f[0].equals("book")) {
                    Book b = new Book();
                    b.slug = f[1];
                    b.title = f[2];
                    b.author = f[3];
                    b.genre = f[4];
                    b.language = f[5];
                    String[] s = f[6].split("\\s+");
                    b.seconds = new int[s.length];
                    for (int i = 0; i < s.length; i++) b.seconds[i] = Integer.parseInt(s[i]);
                    if (f.length > 7) b.flag = f[7];
                    books.add(b);
                    bySlug.put(b.slug, b);
                } else if (f[0].equals("missing")) {
                    bySlug.get(f[1]).missing.add(Integer.parseInt(f[2]));
                }
            }
        }
    }

    // ---- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
                if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
            }
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            if (SITE_HOST.equalsIgnoreCase(host)) {
                site(ex, path, q);
            } else if (AUDIO_HOST.equalsIgnoreCase(host)) {
                audio(ex, path);
            } else {
                // Any other host gets a 404 here instead of being forwarded, as a real HTTP proxy
                // would do.
                notFound(ex);
            }
        } finally {
            ex.close();
        }
    }

    private void site(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        } catch (NumberFormatException ignored) {
        }
        if (path.equals("/")) {
            List<Book> rows = new ArrayList<>(books);
            Collections.reverse(rows);
            send(ex, 200, "text/html; charset=utf-8", listing(rows, page));
        } else if (path.equals("/Top_100")) {
            send(ex, 200, "text/html; charset=utf-8", listing(books, page));
        } else if (path.startsWith("/genre/") || path.startsWith("/language/")) {
            boolean genre = path.startsWith("/genre/");
            String name = path.substring(path.indexOf('/', 1) + 1);
            List<Book> rows = new ArrayList<>();
            for (Book b : books) if (name.equals(genre ? b.genre : b.language)) rows.add(b);
            send(ex, 200, "text/html; charset=utf-8", listing(rows, page));
        } else if (path.equals("/author")) {
            send(ex, 200, "text/html; charset=utf-8", authorPage(q.getOrDefault("author", ""), page));
        } else if (path.startsWith("/book/") && bySlug.containsKey(path.substring(6))) {
            send(ex, 200, "text/html; charset=utf-8", bookPage(bySlug.get(path.substring(6))));
        } else if (path.equals("/api/") || path.equals("/api")) {
            send(ex, 200, "application/json; charset=utf-8", search(q.getOrDefault("search", "")));
        } else if (path.startsWith("/covers/") && path.endsWith(".png") && bySlug.containsKey(path.substring(8, path.length() - 4))) {
            // Each cover is a flat one-colour 40x60 image whose colour comes from the slug's hash,
            // not a picture of the book.
            send(ex, 200, "image/png", png(path.substring(8, path.length() - 4).hashCode() & 0xffffff));
        } else if (path.equals("/images/default-book-small.png") || path.equals("/images/bullet.png")) {
            send(ex, 200, "image/png", png(0xc0c0c0));
        } else {
            notFound(ex);
        }
    }

    // ---- pages

    private static String imageOf(Book b) {
        if (b.flag.equals("nocover")) return "/images/default-book-small.png";
        if (b.flag.equals("bullet")) return "/images/bullet.png";
        return "/covers/" + b.slug + ".png";
    }

    private static String linkOf(Book b) {
        return (b.flag.equals("paid") ? "/paid/" : "/book/") + b.slug;
    }

    private String listing(List<Book> rows, int page) {
        int pages = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><title>Loyal Books</title></head><body>\n");
        for (int i = (page - 1) * pageSize; i < Math.min(rows.size(), page * pageSize); i++) {
            Book b = rows.get(i);
            sb.append("<a class=\"list-link\" href=\"").append(linkOf(b)).append("\"><img src=\"").append(imageOf(b))
                    .append("\" alt=\"\"><br><font class=\"title\">").append(esc(b.title))
                    .append("</font><br><font class=\"author\">").append(esc(b.author)).append("</font></a>\n");
        }
        if (pages > 1) sb.append("<p class=\"paginate-bar bold\">Page ").append(page).append(" of ").append(pages).append("</p>\n");
        return sb.append("</body></html>\n").toString();
    }

    /** The author's books in pages of pageSize, as the listings. */
    private String authorPage(String author, int page) {
        List<Book> rows = new ArrayList<>();
        for (Book b : books) if (b.author.equalsIgnoreCase(author)) rows.add(b);
        int pages = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><title>").append(esc(author)).append("</title></head><body>\n");
        for (int i = (page - 1) * pageSize; i < Math.min(rows.size(), page * pageSize); i++) {
            Book b = rows.get(i);
            sb.append("<a class=\"list-author\" href=\"").append(linkOf(b)).append("\"><img src=\"").append(imageOf(b))
                    .append("\" alt=\"\"><p>").append(esc(b.title)).append("</p></a>\n");
        }
        if (pages > 1) sb.append("<p class=\"paginate-bar bold\">Page ").append(page).append(" of ").append(pages).append("</p>\n");
        return sb.append("</body></html>\n").toString();
    }

    private String bookPage(Book b) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><title>").append(esc(b.title)).append("</title></head><body>\n")
                .append("<div class=\"s-title\">Title</div><h1>").append(esc(b.title)).append("</h1>\n")
                .append("<font class=\"book-author\">By <a href=\"/author?author=").append(b.author.replace(' ', '+')).append("\">")
                .append(esc(b.author)).append("</a></font>\n")
                .append("<img class=\"cover\" src=\"").append(imageOf(b)).append("\" alt=\"\">\n<ul id=\"book-play-ul\">\n");
        for (int i = 1; i <= b.seconds.length; i++) {
            sb.append("<li><a href=\"").append(audioUrl(b, i)).append("\">Chapter ").append(i).append("</a></li>\n");
        }
        return sb.append("</ul>\n</body></html>\n").toString();
    }

    private static String audioUrl(Book b, int chapter) {
        return "http://" + AUDIO_HOST + "/download/" + b.slug + "/" + b.slug + "_" + (chapter < 10 ? "0" : "") + chapter + ".mp3";
    }

    /** Books (no paid rows) whose title or author holds every word of q, ignoring case. */
    private String search(String q) {
        String[] words = q.toLowerCase(Locale.ROOT).split("[\\s+]+");
        StringBuilder sb = new StringBuilder("{\"search\":[");
        boolean first = true;
        for (Book b : books) {
            if (b.flag.equals("paid")) continue;
            boolean all = true;
            for (String w : words) {
                if (!w.isEmpty() && !b.title.toLowerCase(Locale.ROOT).contains(w) && !b.author.toLowerCase(Locale.ROOT).contains(w)) all = false;
            }
            if (!all) continue;
            if (!first) sb.append(',');
            first = false;
            // an anonymous book's author is null
            sb.append("{\"author\":").append(b.author.isEmpty() ? "null" : json(b.author)).append(",\"title\":").append(json(b.title))
                    .append(",\"bookUrl\":").append(json("/book/" + b.slug)).append(",\"image\":").append(json(imageOf(b))).append('}');
        }
        return sb.append("]}").toString();
    }

    // ---- audio host: /download/<slug>/<slug>_NN.mp3

    private void audio(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");
        Book b = p.length == 4 && p[1].equals("download") ? bySlug.get(p[2]) : null;
        int chapter = -1;
        if (b != null && p[3].startsWith(b.slug + "_") && p[3].endsWith(".mp3")) {
            try {
                chapter = Integer.parseInt(p[3].substring(b.slug.length() + 1, p[3].length() - 4));
            } catch (NumberFormatException ignored) {
            }
        }
        if (b == null || chapter < 1 || chapter > b.seconds.length || b.missing.contains(chapter)) {
            notFound(ex);
            return;
        }
        // Every chapter is silence of the catalogue's length, not a recording.
        byte[] data = silentMp3(b.seconds[chapter - 1]);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, "audio/mpeg", data);
            return;
        }
        String[] r = range.substring(6).split(",")[0].trim().split("-", -1);
        long len = data.length, start, end;
        try {
            if (r[0].isEmpty()) {
                start = Math.max(0, len - Long.parseLong(r[1]));
                end = len - 1;
            } else {
                start = Long.parseLong(r[0]);
                end = r[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(r[1]));
            }
        } catch (NumberFormatException e) {
            start = len;
            end = -1;
        }
        if (start >= len || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, "audio/mpeg", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(ex, 206, "audio/mpeg", part);
    }

    /**
     * MPEG-1 Layer III, 32 kHz, 32 kbit/s, mono: every frame is 144 bytes (4-byte header, zeroed side
     * info and main data, which decodes as silence) and holds 1152 samples, 36 ms.
     */
    static byte[] silentMp3(int seconds) {
        int frames = (seconds * 1000 + 35) / 36;
        byte[] out = new byte[frames * 144];
        for (int i = 0; i < frames; i++) {
            out[i * 144] = (byte) 0xFF;
            out[i * 144 + 1] = (byte) 0xFB;
            out[i * 144 + 2] = (byte) 0x18;
            out[i * 144 + 3] = (byte) 0xC0;
        }
        return out;
    }

    /** A 40x60 PNG of one colour. */
    static byte[] png(int rgb) {
        int w = 40, h = 60;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = y * (1 + w * 3) + 1 + x * 3;
                raw[o] = (byte) (rgb >> 16);
                raw[o + 1] = (byte) (rgb >> 8);
                raw[o + 2] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) deflated.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---- helpers

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
        }
    }
}
