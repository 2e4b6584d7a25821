// AppServer: a stand-in for the servers of the com.calraren.android app (app server apps.calraren.com,
// EPG server www.calraren.com/epg, streams stream.calraren.com, logos logo.calraren.com and the
// horoscope pages www.gunlukburc.net), used when the app runs on this machine. Not part of the app.
// The app's JVM uses it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); it routes by
// path only and also accepts plain origin-form requests. HTTPS (CONNECT) works when a PKCS12 keystore
// (password "changeit") is given. Data: channels.txt and horoscopes.txt beside this file, re-read per request.
// Run: java stubs/AppServer.java PORT [KEYSTORE.p12]     (JDK 17, no dependencies, no build step)
import java.io.*;
import java.net.*;
import static java.nio.charset.StandardCharsets.*;
import java.nio.file.*;
import java.security.*;
import java.text.Normalizer;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import javax.net.ssl.*;

/**
 * Runs an HTTP/1.1 server on one port with a thread per connection, answering exactly one request
 * per connection and routing by path alone, whatever the host. CONNECT gets 200, and the same
 * socket is then wrapped in server-side TLS from the PKCS12 keystore given as the second argument;
 * without that keystore, CONNECT gets 502. Routes return device registration, channel list,
 * now-playing and three-day schedule JSON, an endless paced silent MP3, solid-colour PNG logos and
 * horoscope HTML. Channel and horoscope data are re-read from tab-separated files per request,
 * while devices, messages and reports persist only in shared in-memory collections.
 */
public class AppServer {
    static final String HOST = "calraren.com", SECRET = "calraren-stub-secret";
    static final Path DIR = dataDir();
    static final Map<Long, String> devices = new ConcurrentHashMap<>();
    static final AtomicLong lastDevice = new AtomicLong(0);
    static final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<>());
    static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    static SSLSocketFactory ssl;

    record Prog(int start, String name) {}
    record Channel(String id, String name, String description, String categories, String type, List<Prog> grid) {}
    record Req(String method, String host, String path, Map<String, String> headers, Map<String, String> params) {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(args[1]))) { ks.load(in, "changeit".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            ssl = ctx.getSocketFactory();
        }
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("AppServer on port " + port + ", data " + DIR.toAbsolutePath() + (ssl != null ? ", CONNECT with TLS" : ", CONNECT refused"));
            while (true) {
                Socket s = server.accept();
                new Thread(() -> handle(s)).start();
            }
        }
    }

    static Path dataDir() {
        String d = System.getProperty("appserver.dir");
        if (d != null) return Path.of(d);
        for (String a : ProcessHandle.current().info().arguments().orElse(new String[0]))
            if (a.endsWith("AppServer.java")) return Path.of(a).toAbsolutePath().getParent();
        return Files.isDirectory(Path.of("stubs")) ? Path.of("stubs") : Path.of(".");
    }

    // ---- connection handling and a small HTTP/1.1 parser ----
    static void handle(Socket s) {
        try (s) {
            Req r = read(s.getInputStream(), "");
            if (r == null) return;
            OutputStream out = s.getOutputStream();
            if (!r.method.equals("CONNECT")) { serve(r, out); return; }
            if (ssl == null) { log(r, 502); send(out, 502, "text/plain", "no keystore, CONNECT refused"); return; }
            log(r, 200);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
            out.flush();
            String host = r.path.contains(":") ? r.path.substring(0, r.path.lastIndexOf(':')) : r.path;
            try (SSLSocket t = (SSLSocket) ssl.createSocket(s, host, s.getPort(), true)) {
                t.setUseClientMode(false);
                Req inner = read(t.getInputStream(), host);
                if (inner != null) serve(inner, t.getOutputStream());
            }
        } catch (Exception e) {
            if (!(e instanceof SocketException || e instanceof SSLException || e instanceof EOFException)) e.printStackTrace();
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString(UTF_8);
    }

    // Reads byte by byte (no buffering), so nothing of a following TLS handshake is swallowed after CONNECT.
    static Req read(InputStream in, String tlsHost) throws IOException {
        String first = line(in);
        if (first == null || first.isBlank()) return null;
        String[] p = first.split(" ");
        if (p.length < 2) return null;
        Map<String, String> headers = new LinkedHashMap<>();
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int i = h.indexOf(':');
            if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
        }
        String target = p[1], host = headers.getOrDefault("host", tlsHost);
        Matcher m = Pattern.compile("^https?://([^/]*)(.*)$").matcher(target);
        if (m.matches()) { host = m.group(1); target = m.group(2).isEmpty() ? "/" : m.group(2); }
        if (p[0].equalsIgnoreCase("CONNECT")) host = "";
        Map<String, String> params = new LinkedHashMap<>();
        int q = target.indexOf('?');
        if (q >= 0) { form(target.substring(q + 1), params); target = target.substring(0, q); }
        int len = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        if (len > 0) form(new String(in.readNBytes(len), UTF_8), params);
        return new Req(p[0].toUpperCase(Locale.ROOT), host, target, headers, params);
    }

    static void form(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
    }

    static void log(Req r, int status) {
        System.out.println(LocalTime.now().withNano(0) + " " + r.method + " " + r.host + r.path
                + (r.params.isEmpty() ? "" : " " + r.params.keySet()) + " -> " + status);
    }

    static void send(OutputStream out, int code, String type, String body) throws IOException { send(out, code, type, body.getBytes(UTF_8)); }

    static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        String reason = Map.of(200, "OK", 404, "Not Found", 502, "Bad Gateway").getOrDefault(code, "Error");
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // ---- routing (by path only) ----
    static void serve(Req r, OutputStream out) throws Exception {
        String p = r.path;
        Matcher m;
        int status = 200;
        if (p.endsWith("/appStart.php")) send(out, 200, "application/json; charset=utf-8", appStart(r));
        else if (p.endsWith("/sendMessage.php")) send(out, 200, "text/plain; charset=utf-8", sendMessage(r));
        else if (p.endsWith("/media.php")) send(out, 200, "application/json; charset=utf-8", media());
        else if (p.endsWith("/report.php")) {
            reports.add(r.params);
            System.out.println("  report #" + reports.size() + ": " + r.params);
            send(out, 200, "text/plain; charset=utf-8", "ok");
        } else if (p.equals("/epg/api.php")) {
            String no = r.params.get("mediaNo");
            send(out, 200, "application/json; charset=utf-8", no == null ? epgNow() : epgSchedule(no));
        } else if ((m = Pattern.compile("^/stream/([^/]+)\\.mp3$").matcher(p)).matches() && channel(m.group(1)) != null) {
            log(r, 200);
            stream(r, out, channel(m.group(1)));
            return;
        } else if ((m = Pattern.compile("^/logo/([^/]+)\\.png$").matcher(p)).matches() && channel(m.group(1)) != null)
            send(out, 200, "image/png", logo(m.group(1)));
        else if ((m = Pattern.compile("^/gunluk-burc-yorumlari/([a-z]+)\\.html$").matcher(p)).matches() && table("horoscopes.txt").containsKey(m.group(1)))
            send(out, 200, "text/html; charset=utf-8", horoscope(m.group(1), table("horoscopes.txt").get(m.group(1))[1]));
        else { status = 404; send(out, 404, "text/plain; charset=utf-8", "not found: " + p); }
        log(r, status);
    }

    // ---- data files ----
    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String l : Files.readAllLines(DIR.resolve(file), UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) rows.add(l.split("\t", -1));
        return rows;
    }

    static Map<String, String[]> table(String file) throws IOException {
        Map<String, String[]> t = new LinkedHashMap<>();
        for (String[] r : rows(file)) t.putIfAbsent(r[0], r);
        return t;
    }

    static String col(String[] r, int i) { return i < r.length ? r[i].trim() : ""; }

    static List<Channel> channels() throws IOException {
        List<Channel> list = new ArrayList<>();
        for (String[] r : rows("channels.txt")) {
            if (!r[0].equals("channel")) continue;
            List<Prog> grid = new ArrayList<>();
            for (String e : col(r, 6).split(";")) {
                int i = e.indexOf('=');
                if (i > 0) grid.add(new Prog(LocalTime.parse(e.substring(0, i).trim()).toSecondOfDay() / 60, e.substring(i + 1).trim()));
            }
            grid.sort(Comparator.comparingInt(Prog::start));
            list.add(new Channel(col(r, 1), col(r, 2), col(r, 3), col(r, 4), col(r, 5), grid));
        }
        return list;
    }

    static Channel channel(String id) throws IOException {
        for (Channel c : channels()) if (c.id.equals(id)) return c;
        return null;
    }

    /** Index of the programme running now; before the first start time it is the last one (begun yesterday). */
    static int running(Channel c) {
        int now = LocalTime.now().toSecondOfDay() / 60, idx = c.grid.size() - 1;
        for (int i = 0; i < c.grid.size(); i++) if (c.grid.get(i).start <= now) idx = i;
        return idx;
    }

    // ---- JSON helpers ----
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    static String hm(int min) { return String.format("%02d:%02d", (min / 60) % 24, min % 60); }

    // ---- routes ----
    static String sha(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8))).substring(0, 16);
    }

    static boolean known(Req r) {
        try { return r.params.get("DeviceHash") != null && r.params.get("DeviceHash").equals(devices.get(Long.parseLong(r.params.getOrDefault("DeviceNo", "0")))); }
        catch (NumberFormatException e) { return false; }
    }

    static String appStart(Req r) throws Exception {
        System.out.println("  appStart fields: " + r.params);
        long no;
        String hash;
        if (known(r)) { no = Long.parseLong(r.params.get("DeviceNo")); hash = devices.get(no); }
        else { no = lastDevice.incrementAndGet(); hash = sha(no + ":" + SECRET); devices.put(no, hash); System.out.println("  new device " + no + " " + hash); }
        String[] u = table("channels.txt").getOrDefault("update", new String[0]);
        String base = "https://apps." + HOST + r.path.substring(0, r.path.lastIndexOf('/') + 1);
        return "{\"deviceNo\":" + no + ",\"deviceHash\":" + q(hash) + ",\"deviceStatus\":true,\"updateMessage\":" + q(col(u, 2))
                + ",\"updatePackageName\":" + q(col(u, 4)) + ",\"updateServer\":" + q(col(u, 3)) + ",\"updateStatus\":" + col(u, 1).equalsIgnoreCase("true")
                + ",\"adsPeriod\":0,\"adsTimeout\":0,\"adMobBannerAds\":false,\"adMobInterstitialAds\":false,\"mediaServerUrl\":" + q(base + "media.php")
                + ",\"reportServerUrl\":" + q(base + "report.php") + "}";
    }

    static String sendMessage(Req r) {
        boolean filled = !r.params.getOrDefault("Name", "").isBlank() && !r.params.getOrDefault("Email", "").isBlank()
                && !r.params.getOrDefault("Message", "").isBlank();
        if (!known(r) || !filled) { System.out.println("  sendMessage rejected: " + r.params); return "error"; }
        messages.add(r.params);
        System.out.println("  message #" + messages.size() + " from device " + r.params.get("DeviceNo") + ": " + r.params.get("Name")
                + " <" + r.params.get("Email") + ">: " + r.params.get("Message"));
        return "ok";
    }

    static String logoUrl(Channel c) { return "http://logo." + HOST + "/logo/" + c.id + ".png"; }

    static String media() throws IOException {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Channel c : channels())
            j.add("{\"id\":" + q(c.id) + ",\"name\":" + q(c.name) + ",\"logo\":" + q(logoUrl(c)) + ",\"description\":" + q(c.description)
                    + ",\"categories\":" + q(c.categories) + ",\"url\":" + q("http://stream." + HOST + "/stream/" + c.id + ".mp3")
                    + ",\"type\":" + q(c.type) + ",\"headers\":{\"Referer\":" + q("http://www." + HOST + "/") + "},\"userAgent\":\"CalrarenPlayer\"}");
        return j.toString();
    }

    static String epgNow() throws IOException {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Channel c : channels()) {
            if (c.grid.isEmpty()) continue;
            int i = running(c), start = c.grid.get(i).start;
            int end = i + 1 < c.grid.size() ? c.grid.get(i + 1).start : c.grid.get(0).start + 1440;
            int dur = ((end - start) % 1440 + 1440) % 1440;
            j.add("{\"id\":" + q(c.id) + ",\"name\":" + q(c.name) + ",\"logo\":" + q(logoUrl(c)) + ",\"now\":{\"name\":" + q(c.grid.get(i).name)
                    + ",\"start\":" + q(hm(start)) + ",\"end\":" + q(hm(end)) + ",\"duration\":" + q((dur == 0 ? 1440 : dur) + " dk") + "}}");
        }
        return j.toString();
    }

    static String epgSchedule(String no) throws IOException {
        Channel c = channel(no);
        if (c == null || c.grid.isEmpty()) return "{\"schedule\":[]}";
        int run = running(c);
        boolean wrapped = LocalTime.now().toSecondOfDay() / 60 < c.grid.get(0).start; // running one began yesterday
        StringJoiner days = new StringJoiner(",", "{\"schedule\":[", "]}");
        String[] names = {"{yesterday}", "{today}", "{tomorrow}"};
        for (int d = 0; d < 3; d++) {
            int activeIdx = (d == 1 && !wrapped) || (d == 0 && wrapped) ? run : -1;
            StringJoiner progs = new StringJoiner(",", "[", "]");
            for (int i = 0; i < c.grid.size(); i++)
                progs.add("{\"start\":" + q(hm(c.grid.get(i).start)) + ",\"name\":" + q(c.grid.get(i).name) + ",\"active\":" + (i == activeIdx) + "}");
            days.add("{\"name\":" + q(names[d]) + ",\"active\":" + (d == 1) + ",\"program\":" + progs + "}");
        }
        return days.toString();
    }

    /** Endless silent MP3 (MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, stereo, 417-byte frames), paced at real time, with ICY metadata on request. */
    static void stream(Req r, OutputStream out, Channel c) throws Exception {
        boolean icy = "1".equals(r.headers.get("icy-metadata"));
        String ascii = Normalizer.normalize(c.name.replace('ı', 'i'), Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", "");
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + ascii + "\r\nicy-br: 128\r\n" + (icy ? "icy-metaint: 8192\r\n" : "")
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0x04;
        long t0 = System.nanoTime(), frames = 0;
        int sinceMeta = 0;
        try {
            while (true) {
                for (int off = 0; off < frame.length; ) {
                    int k = icy ? Math.min(frame.length - off, 8192 - sinceMeta) : frame.length - off;
                    out.write(frame, off, k);
                    off += k;
                    sinceMeta += k;
                    if (icy && sinceMeta == 8192) { out.write(meta(c)); sinceMeta = 0; }
                }
                frames++;
                // 1152 samples per frame; the first 2 seconds go out at once so players fill their buffer quickly
                long ahead = frames * 1152 * 1_000_000_000L / 44100 - (System.nanoTime() - t0) - 2_000_000_000L;
                if (ahead > 0) { out.flush(); Thread.sleep(ahead / 1_000_000); }
            }
        } catch (IOException e) {
            System.out.println(LocalTime.now().withNano(0) + " stream " + c.id + " closed after " + frames + " frames");
        }
    }

    static byte[] meta(Channel c) {
        String title = c.grid.isEmpty() ? c.name : c.grid.get(running(c)).name;
        byte[] t = ("StreamTitle='" + title + "';").getBytes(UTF_8);
        int n = Math.min((t.length + 15) / 16, 255);
        byte[] m = new byte[1 + n * 16];
        m[0] = (byte) n;
        System.arraycopy(t, 0, m, 1, Math.min(t.length, n * 16));
        return m;
    }

    static byte[] logo(String id) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((id.hashCode() * 0.618034f) % 1f, 0.65f, 0.85f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static String horoscope(String sign, String text) {
        String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html>\n<html lang=\"tr\"><head><meta charset=\"utf-8\"><title>" + sign + " günlük burç yorumu</title></head>\n<body>\n"
                + "<h1>" + sign + "</h1>\n<h3>Genel Durum </h3><p>" + t + "</p>\n</body></html>\n";
    }
}
