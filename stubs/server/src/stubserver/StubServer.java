// Stand-in plumbing shared by the stand-in API servers of this folder (TwitterStubServer and
// MastodonStubServer stand in for the Twitter API and Mastodon servers, which can't be had here):
// a JDK HttpServer on 127.0.0.1 only, a small router table, the parsed request, JSON helpers and
// generated PNG images. No framework; gson is the only library.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Base of a stand-in server: start(port, seed) loads the seed into a fresh {@link StubState} and
 * listens on 127.0.0.1 (port 0 = any free port, see {@link #getPort()}); stop() ends it.
 * Requests are served one at a time against the state.
 */
public abstract class StubServer {
    static final int MAX_BODY = 16 << 20;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private HttpServer server;
    private ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    protected StubState state;
    protected String base;

    public synchronized void start(int port, Path seed) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        state = StubState.load(seed);
        routes.clear();
        addRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 32);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public synchronized int getPort() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String getBaseUrl() {
        return base;
    }

    /** The state the requests read and change (lock it while reading it from another thread). */
    public StubState getState() {
        return state;
    }

    protected abstract void addRoutes();

    /** The answer for a path that no route takes. */
    protected abstract HttpError notFound(Req r);

    /** Called before each routed handler: checks the caller, counts the call, ... */
    protected void before(Req r, Route route) {
    }

    protected List<Route> routes() {
        return routes;
    }

    /** pattern: "/api/v1/statuses/:id/favourite"; ":name" takes one path segment. */
    protected void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void serve(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            Resp resp;
            try {
                r.read();
                Route found = null;
                boolean pathKnown = false;
                for (Route route : routes) {
                    Map<String, String> vars = route.match(r.path);
                    if (vars == null) continue;
                    pathKnown = true;
                    if (!route.method.equals(r.method)) continue;
                    r.vars = vars;
                    found = route;
                    break;
                }
                if (found == null) {
                    if (pathKnown) throw new HttpError(405, JsonParser.parseString("{\"error\":\"Method Not Allowed\"}"));
                    throw notFound(r);
                }
                Object out;
                // Each routed handler, together with its before() check, runs while holding the
                // lock on the one shared state object. Requests therefore change the state one at
                // a time, even though four pool threads accept them. The real services handle
                // requests concurrently.
                synchronized (state) {
                    before(r, found);
                    out = found.handler.handle(r);
                }
                resp = out instanceof Resp ? (Resp) out
                        : out == null ? Resp.empty(204) : Resp.json(200, (JsonElement) out);
            } catch (HttpError e) {
                resp = Resp.json(e.status, e.body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                resp = Resp.json(500, J.o("error", String.valueOf(e)));
            }
            for (Map.Entry<String, String> h : r.outHeaders.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            if (resp.contentType != null) ex.getResponseHeaders().set("Content-Type", resp.contentType);
            boolean noBody = resp.body.length == 0 || r.method.equals("HEAD");
            ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
            if (!noBody) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(resp.body);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    // ---- routing ----

    public interface Handler {
        /** Returns a JsonElement (200), a Resp, or null (204). */
        Object handle(Req r) throws IOException;
    }

    protected static final class Route {
        final String method;
        final String pattern;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.parts = pattern.substring(1).split("/", -1);
            this.handler = handler;
        }

        Map<String, String> match(String path) {
            String[] segs = path.substring(1).split("/", -1);
            if (segs.length != parts.length) return null;
            Map<String, String> vars = new LinkedHashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (p.startsWith(":")) {
                    // ":id.json" takes "123.json"
                    int dot = p.indexOf('.');
                    String suffix = dot < 0 ? "" : p.substring(dot);
                    if (!segs[i].endsWith(suffix) || segs[i].length() == suffix.length()) return null;
                    String raw = segs[i].substring(0, segs[i].length() - suffix.length());
                    vars.put(p.substring(1, dot < 0 ? p.length() : dot), decodePath(raw));
                } else if (!p.equals(decodePath(segs[i]))) {
                    return null;
                }
            }
            return vars;
        }
    }

    /** An error answer, thrown by handlers. */
    public static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonElement body;

        public HttpError(int status, JsonElement body) {
            super(status + " " + body, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    /** A non-200 or non-JSON answer. */
    public static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Resp json(int status, JsonElement json) {
            return new Resp(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Resp text(int status, String contentType, String text) {
            return new Resp(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Resp bytes(String contentType, byte[] data) {
            return new Resp(200, contentType, data);
        }

        static Resp empty(int status) {
            return new Resp(status, null, new byte[0]);
        }

        static Resp redirect(String location) {
            Resp r = text(302, "text/html; charset=utf-8", "<a href=\"" + location.replace("\"", "%22") + "\">continue</a>");
            r.headers.put("Location", location);
            return r;
        }
    }

    /** One uploaded part of a multipart/form-data body. */
    public static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** The request: query, form, JSON or multipart parameters, path variables and headers. */
    public static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, Part> parts = new LinkedHashMap<>();
        final Map<String, String> outHeaders = new LinkedHashMap<>();
        Map<String, String> vars = Map.of();
        JsonElement json;
        byte[] body = new byte[0];
        /** The calling user, when the server found one. */
        StubState.User caller;
        String token;

        Req(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = ex.getRequestURI().getRawPath();
        }

        void read() throws IOException {
            parseForm(ex.getRequestURI().getRawQuery(), params);
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > MAX_BODY) throw new HttpError(413, J.o("error", "body too large"));
                }
                body = out.toByteArray();
            }
            String ct = header("Content-Type");
            ct = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
            if (body.length == 0) return;
            if (ct.startsWith("application/json")) {
                try {
                    json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    throw new HttpError(400, J.o("error", "malformed JSON"));
                }
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        if (v.isJsonPrimitive()) add(params, e.getKey(), v.getAsString());
                        else if (v.isJsonArray()) for (JsonElement x : v.getAsJsonArray()) if (x.isJsonPrimitive()) add(params, e.getKey(), x.getAsString());
                    }
                }
            } else if (ct.startsWith("multipart/form-data")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(header("Content-Type"));
                if (!m.find()) throw new HttpError(400, J.o("error", "no boundary"));
                parseMultipart(body, m.group(1));
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        private void parseMultipart(byte[] data, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(data, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
                start += 2; // CRLF
                int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(data, delim, start);
                if (headEnd < 0 || next < 0) break;
                String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2; // CRLF before the delimiter
                byte[] content = java.util.Arrays.copyOfRange(data, headEnd + 4, Math.max(headEnd + 4, end));
                String name = group(head, "(?i)name=\"([^\"]*)\"");
                String filename = group(head, "(?i)filename=\"([^\"]*)\"");
                String type = group(head, "(?i)content-type:\\s*([^\\r\\n;]+)");
                if (name != null) {
                    if (filename == null) add(params, name, new String(content, StandardCharsets.UTF_8));
                    parts.put(name, new Part(name, filename, type, content));
                }
                pos = next;
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The first value of a parameter (also "name[]"), or null. */
        String p(String name) {
            List<String> v = params.get(name);
            if (v == null) v = params.get(name + "[]");
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String p(String name, String fallback) {
            String v = p(name);
            return v == null || v.isEmpty() ? fallback : v;
        }

        /** All values of "name" and "name[]", and comma-separated values split. */
        List<String> ps(String name) {
            List<String> out = new ArrayList<>();
            for (String key : new String[]{name, name + "[]"}) {
                List<String> v = params.get(key);
                if (v == null) continue;
                for (String s : v) for (String x : s.split(",")) if (!x.isBlank()) out.add(x.trim());
            }
            return out;
        }

        Long pl(String name) {
            String v = p(name);
            if (v == null || v.isEmpty()) return null;
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new HttpError(400, J.o("error", "bad number for " + name + ": " + v));
            }
        }

        long pl(String name, long fallback) {
            Long v = pl(name);
            return v == null ? fallback : v;
        }

        int pi(String name, int fallback, int max) {
            Long v = pl(name);
            return v == null ? fallback : (int) Math.max(1, Math.min(max, v));
        }

        boolean pb(String name) {
            String v = p(name);
            return v != null && (v.equals("true") || v.equals("1") || v.equals("t"));
        }

        String var(String name) {
            return vars.get(name);
        }

        long varLong(String name) {
            try {
                return Long.parseLong(vars.get(name));
            } catch (NumberFormatException e) {
                throw new HttpError(404, J.o("error", "Record not found"));
            }
        }

        void outHeader(String name, String value) {
            outHeaders.put(name, value);
        }
    }

    static String group(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void add(Map<String, List<String>> map, String key, String value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    static void parseForm(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(into, decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Percent-decoding of a path segment ("+" stays "+"). */
    static String decodePath(String s) {
        return decode(s.replace("+", "%2B"));
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---- paging ----

    /**
     * Newest first (by key): newer than sinceId and minId, older than maxExclusive, at most limit.
     * With minId (and no sinceId) the page is the one just above minId.
     */
    static <T> List<T> page(Collection<T> items, ToLongFunction<T> key, Long sinceId, Long maxExclusive, Long minId, int limit) {
        List<T> sorted = new ArrayList<>();
        for (T t : items) {
            long k = key.applyAsLong(t);
            if (sinceId != null && k <= sinceId) continue;
            if (minId != null && k <= minId) continue;
            if (maxExclusive != null && k >= maxExclusive) continue;
            sorted.add(t);
        }
        sorted.sort(Comparator.comparingLong(key).reversed());
        if (minId != null && sinceId == null && sorted.size() > limit) {
            return new ArrayList<>(sorted.subList(sorted.size() - limit, sorted.size()));
        }
        return new ArrayList<>(sorted.subList(0, Math.min(limit, sorted.size())));
    }

    // ---- images ----

    private static final Pattern SIZE = Pattern.compile("-(\\d{1,4})x(\\d{1,4})$");

    /**
     * A PNG for an image path of the state ("/img/alice_normal.png", "/img/sunset-640x480.png"):
     * a square (or WxH) of a colour taken from the name, with a lighter disc.
     */
    static byte[] pngFor(String name) {
        // Image paths that are not uploads get a generated PNG, not a stored picture. The PNG is
        // one flat colour taken from the hash of the name, with a lighter disc in the middle. It
        // is 96x96 unless the name ends in -WxH, and each side is clamped to 1..2048. Size
        // suffixes such as _normal or _bigger are dropped before the hash, so they give the same
        // colour and size.
        String stem = name.replaceAll("\\.[A-Za-z0-9]+$", "").replaceAll("_(normal|bigger|mini|400x400)$", "");
        int w = 96, h = 96;
        Matcher m = SIZE.matcher(stem);
        if (m.find()) {
            w = Math.max(1, Math.min(2048, Integer.parseInt(m.group(1))));
            h = Math.max(1, Math.min(2048, Integer.parseInt(m.group(2))));
        }
        int hash = stem.hashCode();
        return png(w, h, (hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff);
    }

    static byte[] png(int w, int h, int r, int g, int b) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        double cx = w / 2.0, cy = h / 2.0, rad = Math.min(w, h) / 3.0;
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean in = (x - cx) * (x - cx) + (y - cy) * (y - cy) < rad * rad;
                raw.write(in ? (r + 255) / 2 : r);
                raw.write(in ? (g + 255) / 2 : g);
                raw.write(in ? (b + 255) / 2 : b);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = new byte[13];
        int[] vals = {w, h};
        for (int i = 0; i < 2; i++) for (int j = 0; j < 4; j++) ihdr[i * 4 + j] = (byte) (vals[i] >> (24 - 8 * j));
        ihdr[8] = 8;
        ihdr[9] = 2;
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.writeBytes(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** GET of an image path: a generated PNG, or the bytes of an upload. */
    protected Object image(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (r.path.startsWith("/media/")) {
            StubState.Media m = state.media.get(parseIdPrefix(name));
            if (m == null || m.data == null) throw notFound(r);
            return Resp.bytes(m.contentType, m.data);
        }
        return Resp.bytes("image/png", pngFor(name));
    }

    static long parseIdPrefix(String name) {
        String digits = name.replaceAll("^(\\d+).*$", "$1");
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- uploads ----

    static String sniff(byte[] d, String declared) {
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P') return "image/png";
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 12 && d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p') return "video/mp4";
        // When the bytes match none of the four signatures checked above, an absent or
        // application/octet-stream type is treated as image/png.
        return declared == null || declared.equals("application/octet-stream") ? "image/png" : declared;
    }

    /** Width and height of a PNG, GIF or JPEG; {0, 0} when unknown. */
    static int[] dimensions(byte[] d, String type) {
        try {
            if (type.equals("image/png")) return new int[]{be(d, 16), be(d, 20)};
            if (type.equals("image/gif")) return new int[]{(d[6] & 0xff) | (d[7] & 0xff) << 8, (d[8] & 0xff) | (d[9] & 0xff) << 8};
            if (type.equals("image/jpeg")) {
                int i = 2;
                while (i + 9 < d.length) {
                    int marker = d[i + 1] & 0xff, len = (d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff);
                    if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                        return new int[]{(d[i + 7] & 0xff) << 8 | (d[i + 8] & 0xff), (d[i + 5] & 0xff) << 8 | (d[i + 6] & 0xff)};
                    }
                    i += 2 + len;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a short file
        }
        return new int[]{0, 0};
    }

    private static int be(byte[] d, int i) {
        return (d[i] & 0xff) << 24 | (d[i + 1] & 0xff) << 16 | (d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff);
    }

    // ---- JSON ----

    /** Small builders: J.o("key", value, ...) and J.a(values). */
    static final class J {
        static JsonObject o(Object... kv) {
            JsonObject o = new JsonObject();
            for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], v(kv[i + 1]));
            return o;
        }

        static JsonArray a(Iterable<?> items) {
            JsonArray a = new JsonArray();
            for (Object x : items) a.add(v(x));
            return a;
        }

        static JsonArray a(Object... items) {
            return a(java.util.Arrays.asList(items));
        }

        static JsonElement v(Object x) {
            if (x == null) return JsonNull.INSTANCE;
            if (x instanceof JsonElement) return (JsonElement) x;
            if (x instanceof String) return new JsonPrimitive((String) x);
            if (x instanceof Number) return new JsonPrimitive((Number) x);
            if (x instanceof Boolean) return new JsonPrimitive((Boolean) x);
            if (x instanceof Iterable) return a((Iterable<?>) x);
            if (x instanceof long[]) {
                JsonArray a = new JsonArray();
                for (long l : (long[]) x) a.add(l);
                return a;
            }
            if (x instanceof int[]) {
                JsonArray a = new JsonArray();
                for (int l : (int[]) x) a.add(l);
                return a;
            }
            return new JsonPrimitive(x.toString());
        }
    }

    /** main(): PORT [SEED]; runs until killed. */
    static void run(StubServer server, String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/seed.json");
        server.start(port, seed);
        System.out.println(server.getClass().getSimpleName() + " listening on " + server.getBaseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }
}
