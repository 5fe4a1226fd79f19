// The PBX replacement for tests and tries; NOT the real PBX. A small HTTPS server on this machine that serves
// the PBX HTTP API the app logs in to and reads (login with password, second-factor code or a Google/Microsoft
// token, session cookies PHPSESSID and __rc, config, colleagues, roster, personal settings, presence, avatar,
// mobility call, call history, phonebooks and contacts, voicemails and their audio, call recordings, fax), plus the outside
// services the app calls (auth tokens, file storage, push test, geo address lookup, feedback, analytics) under the
// same server, also on port 443 at the address that the JVM's hosts file (-Djdk.net.hosts.file) gives their hosts.
// Everything comes from a seed data file (stubs/pbx/seed.json) and changes while it runs; nothing is canned.
// Plain Java 17 + Gson, the JDK's own HttpsServer, a self-signed certificate (CN=localhost) made at start; the
// outside services (and XMPP, stubs/xmpp) have one self-signed certificate per JVM, which the device trusts.
//
// Run:   java -cp <gson-2.10.1.jar> stubs/pbx/src/pbx/PbxServer.java --port 8443 --data stubs/pbx/seed.json
//        (--port 0 takes a free port; the port is printed on stdout; it stops on a signal, when its parent
//        process ends or when its stdin, if a pipe, is closed)
// In-process (tests): PbxServer s = PbxServer.start(0, Path.of("stubs/pbx/seed.json")); s.port(); s.stop();
package pbx;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PbxServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final long SESSION_TTL_MS = 24L * 3600 * 1000;
    private static final long REMEMBER_TTL_MS = 30L * 24 * 3600 * 1000;
    private static final long PERSONAL_TOKEN_TTL_S = 3600;
    private static final long ACCESS_TOKEN_TTL_S = 2L * 86400;
    private static final long REFRESH_TOKEN_TTL_S = 7L * 86400;
    private static final Set<String> VOICEMAIL_FOLDERS = Set.of("INBOX", "Old", "Work", "Family", "Friends", "Urgent");
    private static final Pattern RECORDING = Pattern.compile("(?:R:)?(.+)-\\{n\\}\\.wav\\|(\\d+)"); // a userfield's "R:<name>-{n}.wav|<parts>"
    private static final Set<String> PRESENCE_STATUSES = Set.of("available", "away", "dnd", "mur");

    private final HttpsServer server;
    private final HttpsServer outside; // port 443 for the outside services' hosts; null without a hosts file
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final byte[] tokenKey = new byte[32];

    // ---- state (guarded by this) ----
    private final JsonObject pbx;
    private final JsonObject defaultSettings;
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> settings = new HashMap<>();            // extension -> personal settings
    private final Map<String, Set<String>> rosters = new HashMap<>();            // extension -> roster extensions
    private final Map<String, JsonObject> presence = new HashMap<>();            // extension -> {status,message,until}
    private final Map<String, JsonObject> locations = new HashMap<>();           // extension -> {lat,lng,address}
    private final Map<String, byte[]> avatars = new HashMap<>();                 // extension -> PNG
    private final List<JsonObject> callGroups = new ArrayList<>();
    private final List<JsonObject> history = new ArrayList<>();
    private final List<JsonObject> voicemails = new ArrayList<>();
    private final Map<String, byte[]> voicemailAudio = new HashMap<>();          // msg_id -> WAV
    private final List<JsonObject> phonebooks = new ArrayList<>();
    private final List<JsonObject> contacts = new ArrayList<>();
    private final List<JsonObject> places = new ArrayList<>();
    private final List<JsonObject> originated = new ArrayList<>();               // mobility calls asked for
    private final List<JsonObject> pushTests = new ArrayList<>();                // push tests asked for
    private final List<JsonObject> feedback = new ArrayList<>();                 // feedback posts
    private final List<JsonObject> analytics = new ArrayList<>();                // analytics events posted
    private final Map<String, StoredFile> files = new LinkedHashMap<>();         // file service
    private final Map<String, StoredFile> faxFiles = new LinkedHashMap<>();      // fax documents uploaded, by stored name
    private final Map<String, Session> sessions = new HashMap<>();               // PHPSESSID -> session
    private final Map<String, Remember> remembered = new HashMap<>();            // __rc -> user
    private int nextHistoryId = 1;

    private static final class Session {
        final String id;
        final String extension;
        boolean authenticated;
        boolean remember;
        long expires;

        Session(String id, String extension) {
            this.id = id;
            this.extension = extension;
        }
    }

    private static final class Remember {
        final String extension;
        final long expires;

        Remember(String extension, long expires) {
            this.extension = extension;
            this.expires = expires;
        }
    }

    private static final class StoredFile {
        final String id;
        final String owner;
        final String name;
        final String type;
        final long size;
        byte[] data;

        StoredFile(String id, String owner, String name, String type, long size) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }

    // ================================================================================================
    // start / stop

    /** Starts the server on the given port (0 = a free port) with the state read from the seed file. */
    public static PbxServer start(int port, Path seed) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        PbxServer s = new PbxServer(port, data);
        s.stateDir = seed.toAbsolutePath().getParent();
        return s;
    }

    private PbxServer(int port, JsonObject seed) throws IOException {
        random.nextBytes(tokenKey);
        pbx = obj(seed, "pbx");
        defaultSettings = obj(seed, "defaultSettings");
        loadSeed(seed);

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pbx-http");
            t.setDaemon(true);
            return t;
        });
        server = listen(new InetSocketAddress(port), selfSigned(""));
        List<String> hosts = outsideHosts();
        outside = hosts.isEmpty() ? null : listen(new InetSocketAddress(InetAddress.getByName(hosts.get(0)), 443), keys());
    }

    private HttpsServer listen(InetSocketAddress address, KeyStore keys) throws IOException {
        HttpsServer s = HttpsServer.create(address, 0);
        s.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(keys)));
        s.createContext("/", this::handle);
        s.setExecutor(executor);
        s.start();
        return s;
    }

    /** The host names other than localhost in the JVM's hosts file (-Djdk.net.hosts.file), if it has one. */
    private static List<String> outsideHosts() throws IOException {
        List<String> names = new ArrayList<>();
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null) return names;
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < f.length; i++) if (!f[i].equals("localhost")) names.add(f[i]);
        }
        return names;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** https://localhost:port, the address to type at login is host "localhost" and this port. */
    public String baseUrl() {
        return "https://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
        if (outside != null) outside.stop(0);
        executor.shutdownNow();
    }

    /** Drops every session and remember cookie, so the app's next call gets 401 and logs in again. */
    public synchronized void expireSessions() {
        sessions.clear();
        remembered.clear();
    }

    /** The firmware version that pbxInfo reports from now on (e.g. an older PBX's, below 5). */
    public synchronized void version(String version) {
        pbx.addProperty("version", version);
    }

    /** The whole state as JSON (users, settings, roster, presence, history, voicemails, ...), for checks. */
    public synchronized String stateJson() {
        return GSON.toJson(stateObject());
    }

    // The SIP devices' signalling goes to the XMPP module (stubs/xmpp/mod_belribex.lua) and its BYEs come back,
    // as lines in files of its state dir, which is the seed's folder when start.sh wrote the seed (the module makes sip.events).
    private Path stateDir;

    /** What a device's INVITE, answer or BYE tells the PBX: call id, from, to, invite/ringing/answered/bye. */
    public void sip(String callId, String from, String to, String state) {
        Path events = stateDir.resolve("sip.events");
        if (!Files.exists(events)) return;
        try {
            Files.writeString(events, String.join("\t", callId, from, to, state) + "\n", java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Hands each BYE that the module sends (the call id of a device's call it ends) to the device. */
    public void onSipBye(java.util.function.Consumer<String> device) {
        executor.submit(() -> {
            Path byes = stateDir.resolve("sip.bye");
            for (int done = 0; ; Thread.sleep(100)) {
                String text = Files.exists(byes) ? Files.readString(byes) : "";
                List<String> ids = text.substring(0, text.lastIndexOf('\n') + 1).lines().toList();
                for (; done < ids.size(); done++) device.accept(ids.get(done));
            }
        });
    }

    public static void main(String[] args) throws Exception {
        int port = 8443;
        Path data = Paths.get("stubs/pbx/seed.json");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--data": data = Paths.get(args[++i]); break;
                default:
                    System.err.println("usage: PbxServer [--port N] [--data seed.json]");
                    System.exit(2);
            }
        }
        final PbxServer s = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop, "pbx-stop"));
        System.out.println("pbx: listening on https://localhost:" + s.port() + " port " + s.port());
        System.out.flush();
        watchParent();
        Thread.currentThread().join();
    }

    /** Ends the process when the parent process ends, or when stdin (if it is a pipe) reaches its end. */
    private static void watchParent() {
        final ProcessHandle parent = ProcessHandle.current().parent().orElse(null);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                if (parent == null || !parent.isAlive()) System.exit(0);
            }
        }, "pbx-parent-watch");
        t.setDaemon(true);
        t.start();
        boolean stdinIsPipe = false;
        try {
            String target = Files.readSymbolicLink(Paths.get("/proc/self/fd/0")).toString();
            stdinIsPipe = target.startsWith("pipe:") || target.startsWith("socket:");
        } catch (Exception ignored) {
            // no /proc: only the parent watch applies
        }
        if (stdinIsPipe) {
            Thread in = new Thread(() -> {
                try {
                    InputStream is = System.in;
                    byte[] buf = new byte[256];
                    while (is.read(buf) >= 0) {
                        // keep reading until the parent closes the pipe
                    }
                } catch (IOException ignored) {
                }
                System.exit(0);
            }, "pbx-stdin-watch");
            in.setDaemon(true);
            in.start();
        }
    }

    private static final char[] PASS = "pbxstub".toCharArray();
    private static KeyStore keys;

    /** The outside services' certificate (XMPP's too through {@link #writePem}), which the device trusts. */
    public static java.security.cert.X509Certificate certificate() throws Exception {
        return (java.security.cert.X509Certificate) keys().getCertificate("pbx");
    }

    /** Writes the certificate and its key as cert.pem and key.pem into dir (stubs/xmpp/start.sh keeps those it finds). */
    public static void writePem(Path dir) throws Exception {
        Base64.Encoder b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        Files.writeString(dir.resolve("cert.pem"), "-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(certificate().getEncoded()) + "\n-----END CERTIFICATE-----\n");
        Files.writeString(dir.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n" + b64.encodeToString(keys().getKey("pbx", PASS).getEncoded()) + "\n-----END PRIVATE KEY-----\n");
    }

    private static SSLContext selfSignedContext(KeyStore keys) throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASS);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException("cannot make the certificate", e);
        }
    }

    /** The outside services' key and certificate (their hosts' names), one for the JVM's life so a trust set up once holds. */
    private static synchronized KeyStore keys() throws IOException {
        if (keys != null) return keys;
        StringBuilder san = new StringBuilder();
        for (String h : outsideHosts()) san.append(",dns:").append(h);
        return keys = selfSigned(san.toString());
    }

    /** A self-signed certificate for localhost/127.0.0.1/::1 and more names, made by the JDK's keytool into a temp PKCS12. */
    private static KeyStore selfSigned(String moreNames) throws IOException {
        Path dir = Files.createTempDirectory("pbx-cert");
        Path ks = dir.resolve("pbx.p12");
        char[] pass = PASS;
        try {
            String san = "SAN=dns:localhost,ip:127.0.0.1,ip:0:0:0:0:0:0:0:1" + moreNames;
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "pbx", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost",
                    "-ext", san, "-ext", "BC:c=ca:true",
                    "-storetype", "PKCS12", "-keystore", ks.toString(),
                    "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) {
                store.load(in, pass);
            }
            return store;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot make the certificate", e);
        } finally {
            try {
                Files.deleteIfExists(ks);
                Files.deleteIfExists(dir);
            } catch (IOException ignored) {
            }
        }
    }

    // ================================================================================================
    // seed

    private void loadSeed(JsonObject seed) {
        for (JsonElement e : arr(seed, "users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            String ext = str(u, "extension");
            if (!u.has("jid")) u.addProperty("jid", ext + "@" + str(obj(pbx, "xmpp"), "domain"));
            users.add(u);
            JsonObject s = defaultSettings.deepCopy();
            if (u.has("settings")) merge(s, u.getAsJsonObject("settings"));
            settings.put(ext, s);
            Set<String> roster = new LinkedHashSet<>();
            for (JsonElement r : arr(u, "roster")) roster.add(r.getAsString());
            rosters.put(ext, roster);
            JsonObject pr = new JsonObject();
            pr.addProperty("status", "available");
            pr.addProperty("message", "");
            pr.addProperty("until", "");
            presence.put(ext, pr);
        }
        for (JsonElement e : arr(seed, "callGroups")) callGroups.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : arr(seed, "history")) {
            JsonObject h = e.getAsJsonObject().deepCopy();
            history.add(h);
            nextHistoryId = Math.max(nextHistoryId, Integer.parseInt(str(h, "id")) + 1);
        }
        for (JsonElement e : arr(seed, "voicemails")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            voicemails.add(v);
            int seconds = Math.max(1, Math.min(30, v.has("duration") ? v.get("duration").getAsInt() : 1));
            int tone = v.has("tone") ? v.get("tone").getAsInt() : 440;
            voicemailAudio.put(str(v, "msg_id"), wav(seconds, tone));
        }
        for (JsonElement e : arr(seed, "phonebooks")) phonebooks.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : arr(seed, "contacts")) contacts.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : arr(seed, "places")) places.add(e.getAsJsonObject().deepCopy());
    }

    private JsonObject stateObject() {
        JsonObject o = new JsonObject();
        JsonArray us = new JsonArray();
        for (JsonObject u : users) {
            JsonObject c = u.deepCopy();
            c.remove("settings");
            String ext = str(u, "extension");
            c.add("settings", settings.get(ext));
            c.add("roster", GSON.toJsonTree(rosters.get(ext)));
            c.add("presence", presence.get(ext));
            if (locations.containsKey(ext)) c.add("location", locations.get(ext));
            c.addProperty("hasAvatar", avatars.containsKey(ext));
            us.add(c);
        }
        o.add("users", us);
        o.add("history", GSON.toJsonTree(history));
        o.add("voicemails", GSON.toJsonTree(voicemails));
        o.add("phonebooks", GSON.toJsonTree(phonebooks));
        o.add("contacts", GSON.toJsonTree(contacts));
        o.add("originated", GSON.toJsonTree(originated));
        o.add("pushTests", GSON.toJsonTree(pushTests));
        o.add("feedback", GSON.toJsonTree(feedback));
        o.add("analytics", GSON.toJsonTree(analytics));
        JsonArray fs = new JsonArray();
        for (StoredFile f : files.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", f.id);
            j.addProperty("owner", f.owner);
            j.addProperty("name", f.name);
            j.addProperty("type", f.type);
            j.addProperty("size", f.size);
            j.addProperty("uploaded", f.data != null ? f.data.length : -1);
            fs.add(j);
        }
        o.add("files", fs);
        JsonObject faxes = new JsonObject();
        for (StoredFile f : faxFiles.values()) faxes.addProperty(f.id, Base64.getEncoder().encodeToString(f.data));
        o.add("faxFiles", faxes);
        o.addProperty("sessions", sessions.size());
        return o;
    }

    // ================================================================================================
    // HTTP plumbing

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        HttpError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    private static HttpError error(int status, String reason) {
        JsonObject b = new JsonObject();
        b.addProperty("type", "error");
        b.addProperty("reason", reason);
        return new HttpError(status, b);
    }

    private static HttpError unauthorized() {
        return error(401, "Unauthorized");
    }

    private static HttpError forbidden(String text) {
        HttpError e = error(403, text);
        e.body.addProperty("localizedErrorText", text);
        return e;
    }

    private static final class Response {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
    }

    private static final class Req {
        final String method;
        final String path;
        final String rawQuery;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final List<String> setCookies = new ArrayList<>();
        final String host;
        final String authorization;
        final String contentType;
        final byte[] body;
        Matcher m;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = ex.getRequestURI().getRawPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            body = ex.getRequestBody().readAllBytes();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null && !h.isEmpty() ? h : "localhost:" + ex.getLocalAddress().getPort();
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = ct == null ? "" : ct;
            parseForm(rawQuery);
            if (contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String header : cookieHeaders) {
                    for (String part : header.split("[;,]")) {
                        int eq = part.indexOf('=');
                        if (eq <= 0) continue;
                        String name = part.substring(0, eq).trim();
                        String value = decode(part.substring(eq + 1).trim());
                        if (!cookies.containsKey(name)) cookies.put(name, value);
                    }
                }
            }
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> params(String name) {
            List<String> v = params.get(name);
            return v == null ? List.of() : v;
        }

        String bearer() {
            if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
                return authorization.substring(7).trim();
            }
            return null;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A name from a URL path: only %xx is decoded there, a "+" is itself. */
    private static String decodePath(String s) {
        return decode(s.replace("+", "%2B"));
    }

    private interface Handler {
        Response handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.handler = handler;
        }
    }

    private final List<Route> routes = buildRoutes();

    private List<Route> buildRoutes() {
        List<Route> r = new ArrayList<>();
        // PBX API
        r.add(new Route("GET", "/api/v1/PBX/ping/?", this::ping));
        r.add(new Route("POST", "/api/v1/personal/login/?", this::login));
        r.add(new Route("GET", "/api/v1/personal/token/?", this::personalToken));
        r.add(new Route("GET", "/api/v1/ios/config/?", this::config));
        r.add(new Route("GET", "/api/v1/Colleagues/?", this::colleagues));
        r.add(new Route("GET", "/api/v1/personal/roster/?", this::getRoster));
        r.add(new Route("PUT", "/api/v1/personal/roster/?", this::putRoster));
        r.add(new Route("GET", "/api/v1/personal/settings/?", this::getSettings));
        r.add(new Route("PUT", "/api/v1/personal/settings/?", this::putSettings));
        r.add(new Route("GET", "/api/v1/personal/presence/location/?", this::getLocation));
        r.add(new Route("PUT", "/api/v1/personal/presence/location/?", this::putLocation));
        r.add(new Route("GET", "/api/v1/personal/presence/?", this::getPresence));
        r.add(new Route("PUT", "/api/v1/personal/presence/?", this::putPresence));
        r.add(new Route("POST", "/collaboration/index\\.php", this::collaboration));
        r.add(new Route("GET", "/collaboration/lua/avatar\\.lua", this::avatar));
        r.add(new Route("POST", "/api/v1/originate/mobility/?", this::mobility));
        r.add(new Route("GET", "/api/v1/CallHistory/?", this::listHistory));
        r.add(new Route("PUT", "/api/v1/CallHistory/([^/]+)/?", this::archiveHistory));
        r.add(new Route("DELETE", "/api/v1/CallHistory/([^/]+)/?", this::deleteHistory));
        r.add(new Route("GET", "/api/v1/Phonebooks/?", this::listPhonebooks));
        r.add(new Route("GET", "/api/v1/Phonebooks/([^/]+)/Contacts/?", this::listContacts));
        r.add(new Route("GET", "/api/v1/Contacts/?", this::listContacts));
        r.add(new Route("GET", "/api/v1/VoiceMail/?", this::listVoicemails));
        r.add(new Route("PUT", "/api/v1/VoiceMail/([^/]+)/?", this::moveVoicemails));
        r.add(new Route("DELETE", "/api/v1/VoiceMail/([^/]+)/?", this::deleteVoicemails));
        r.add(new Route("GET", "/api/v1/user/([^/]+)/VoiceMail/?", this::listVoicemails));
        r.add(new Route("PUT", "/api/v1/user/([^/]+)/VoiceMail/([^/]+)/?", this::moveVoicemails));
        r.add(new Route("DELETE", "/api/v1/user/([^/]+)/VoiceMail/([^/]+)/?", this::deleteVoicemails));
        r.add(new Route("GET", "/spoolview/voicemail/(.+)", this::voicemailAudio));
        r.add(new Route("GET", "/spoolview/fax(in|out)/(.+)", this::faxDocument));
        r.add(new Route("GET", "/spoolview/recordings/(.+)", this::recording));
        r.add(new Route("POST", "/api/v1/Fax/?", this::sendFax));
        r.add(new Route("POST", "/api/v1/fax/file/?", this::uploadFaxFile));
        // outside services (auth, file storage, geo, push test, feedback, analytics)
        r.add(new Route("GET", "/api/v[12]/Token/?", this::tokenPair));
        r.add(new Route("GET", "/api/v[12]/Token/([^/]+)/?", this::serviceToken));
        r.add(new Route("GET", "/api/v2/File/ResourceToken/?", this::resourceToken));
        r.add(new Route("POST", "/api/v2/File/?", this::newFile));
        r.add(new Route("POST", "/api/v2/File/([^/]+)/?", this::uploadFile));
        r.add(new Route("GET", "/api/v2/File/([^/]+)/?(thumbnail/?)?", this::downloadFile));
        r.add(new Route("GET", "/api/v2/location/latlng/address/?", this::address));
        r.add(new Route("POST", "/api/v1/Test/Notifications/?", this::pushTest));
        r.add(new Route("POST", "/api/v1/Feedback/Android/?", this::postFeedback));
        r.add(new Route("POST", "/v1/mobile/?", req -> {
            analytics.add(JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject());
            return ok();
        }));
        // control for tests
        r.add(new Route("POST", "/_test/expire-sessions", req -> {
            expireSessions();
            return json(result(new JsonPrimitive("success")));
        }));
        r.add(new Route("GET", "/_test/state", req -> json(stateObject())));
        return r;
    }

    private void handle(HttpExchange ex) {
        Response resp;
        Req req = null;
        try {
            req = new Req(ex);
            resp = dispatch(req);
        } catch (HttpError e) {
            resp = json(e.body);
            resp.status = e.status;
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(errorBody("Internal error: " + e));
            resp.status = 500;
        }
        try {
            if (req != null) {
                for (String c : req.setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
            }
            if (resp.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"pbx\"");
            ex.getResponseHeaders().set("Content-Type", resp.contentType);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            if (resp.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(resp.body);
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Response dispatch(Req req) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(req.method)) continue;
            req.m = m;
            synchronized (this) {
                return route.handler.handle(req);
            }
        }
        if (pathKnown) throw error(405, "Method not allowed");
        throw error(404, "Not found: " + req.path);
    }

    private static Response json(JsonElement body) {
        Response r = new Response();
        r.body = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Response bytes(String contentType, byte[] data) {
        Response r = new Response();
        r.contentType = contentType;
        r.body = data;
        return r;
    }

    private static JsonObject result(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "result");
        o.add("result", result);
        return o;
    }

    private static Response ok() {
        return json(result(new JsonPrimitive("success")));
    }

    private static JsonObject errorBody(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "error");
        o.addProperty("reason", reason);
        return o;
    }

    // ================================================================================================
    // sessions

    private String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String cookie(String name, String value, long expiresMs) {
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(expiresMs), ZoneOffset.UTC));
        return name + "=" + value + "; Expires=" + date + "; Path=/; Secure; HttpOnly";
    }

    private Session newSession(Req r, String ext, boolean authenticated, boolean remember) {
        Session s = new Session(newId(16), ext);
        s.authenticated = authenticated;
        s.remember = remember;
        s.expires = System.currentTimeMillis() + SESSION_TTL_MS;
        sessions.put(s.id, s);
        r.setCookies.add(cookie("PHPSESSID", s.id, s.expires));
        if (authenticated && remember) {
            String rc = newId(24);
            long exp = System.currentTimeMillis() + REMEMBER_TTL_MS;
            remembered.put(rc, new Remember(ext, exp));
            r.setCookies.add(cookie("__rc", rc, exp));
        }
        return s;
    }

    private Session cookieSession(Req r) {
        String id = r.cookies.get("PHPSESSID");
        if (id == null) return null;
        Session s = sessions.get(id);
        if (s == null) return null;
        if (s.expires < System.currentTimeMillis()) {
            sessions.remove(id);
            return null;
        }
        return s;
    }

    /** The logged-in user of the request's PHPSESSID, or of its __rc (a new session is then set); else 401. */
    private JsonObject requireUser(Req r) {
        Session s = cookieSession(r);
        if (s != null && s.authenticated) {
            s.expires = System.currentTimeMillis() + SESSION_TTL_MS;
            return user(s.extension);
        }
        String rc = r.cookies.get("__rc");
        Remember rem = rc == null ? null : remembered.get(rc);
        if (rem != null && rem.expires > System.currentTimeMillis() && user(rem.extension) != null) {
            Session ns = new Session(newId(16), rem.extension);
            ns.authenticated = true;
            ns.remember = true;
            ns.expires = System.currentTimeMillis() + SESSION_TTL_MS;
            sessions.put(ns.id, ns);
            r.setCookies.add(cookie("PHPSESSID", ns.id, ns.expires));
            return user(rem.extension);
        }
        throw unauthorized();
    }

    // ================================================================================================
    // tokens (JWT-shaped, HS256 with a key made at start)

    private String makeToken(String kind, JsonObject u, String service, long ttlSeconds) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject p = new JsonObject();
        p.addProperty("iss", str(pbx, "pbxDn"));
        p.addProperty("sub", str(u, "extension"));
        p.addProperty("email", str(u, "email"));
        p.addProperty("name", str(u, "name"));
        p.addProperty("kind", kind);
        p.addProperty("service", service);
        p.addProperty("iat", now);
        p.addProperty("exp", now + ttlSeconds);
        p.addProperty("jti", newId(8));
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String signing = enc.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(p.toString().getBytes(StandardCharsets.UTF_8));
        return signing + "." + enc.encodeToString(hmac(signing));
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payload of one of this server's tokens if it is valid, unexpired and of one of the kinds; else null. */
    private JsonObject checkToken(String token, String... kinds) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        byte[] expected = hmac(parts[0] + "." + parts[1]);
        byte[] given;
        try {
            given = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(expected, given)) return null;
        JsonObject p = jwtPayload(token);
        if (p == null || !p.has("exp") || p.get("exp").getAsLong() < System.currentTimeMillis() / 1000) return null;
        if (user(str(p, "sub")) == null) return null;
        if (kinds.length > 0 && !Arrays.asList(kinds).contains(str(p, "kind"))) return null;
        return p;
    }

    /** The payload of any JWT-shaped token (unsigned ones too), or null. */
    private static JsonObject jwtPayload(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return null;
            String json = new String(Base64.getUrlDecoder().decode(parts[1].replace('=', ' ').trim()), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The user of a Bearer token (of the kinds), of a token= query parameter, or of the session; else 401. */
    private JsonObject requireTokenUser(Req r, boolean sessionToo, String... kinds) {
        JsonObject p = checkToken(r.bearer(), kinds);
        if (p == null) p = checkToken(r.param("token"), kinds);
        if (p != null) return user(str(p, "sub"));
        if (sessionToo) return requireUser(r);
        throw unauthorized();
    }

    // ================================================================================================
    // users

    private JsonObject user(String ext) {
        if (ext == null) return null;
        for (JsonObject u : users) if (ext.equals(str(u, "extension"))) return u;
        return null;
    }

    private JsonObject userByLogin(String login) {
        if (login == null) return null;
        String l = login.trim();
        for (JsonObject u : users) {
            if (l.equals(str(u, "extension")) || l.equalsIgnoreCase(str(u, "email"))) return u;
        }
        return null;
    }

    private JsonObject colleagueRecord(JsonObject u) {
        JsonObject c = new JsonObject();
        c.addProperty("id", str(u, "id"));
        c.addProperty("name", str(u, "name"));
        c.addProperty("extension", str(u, "extension"));
        c.addProperty("mobilePhone", str(u, "mobilePhone"));
        c.addProperty("email", str(u, "email"));
        c.addProperty("groupDn", str(u, "groupDn"));
        c.addProperty("jid", str(u, "jid"));
        c.addProperty("department", str(u, "department"));
        c.addProperty("officePhone", str(u, "officePhone"));
        return c;
    }

    private boolean mayReadMailbox(JsonObject u, String mailbox) {
        String ext = str(u, "extension");
        if (ext.equals(mailbox)) return true;
        for (JsonObject g : callGroups) {
            if (mailbox.equals(str(g, "extension"))) {
                for (JsonElement m : arr(g, "members")) if (ext.equals(m.getAsString())) return true;
            }
        }
        return false;
    }

    // ================================================================================================
    // PBX API handlers

    private Response ping(Req r) {
        return json(result(new JsonPrimitive("Pong")));
    }

    private Response login(Req r) {
        String type = r.param("type");
        String login = r.param("login");
        boolean remember = "1".equals(r.param("remember"));

        if ("next".equalsIgnoreCase(type)) {
            // second step: the code, on the pending session of the first step
            Session pending = cookieSession(r);
            if (pending == null || pending.authenticated) throw unauthorized();
            JsonObject u = user(pending.extension);
            JsonObject factor = obj(u, "secondFactor");
            String code = r.param("code");
            if (code == null || !code.trim().equals(str(factor, "code"))) throw error(401, "Invalid code");
            sessions.remove(pending.id);
            newSession(r, pending.extension, true, remember || pending.remember);
            return json(result(new JsonPrimitive(true)));
        }

        if (type == null && login == null) {
            // logout: the app posts to the login address with its cookies and nothing else
            Session s = cookieSession(r);
            if (s != null) sessions.remove(s.id);
            String rc = r.cookies.get("__rc");
            if (rc != null) remembered.remove(rc);
            r.setCookies.add("PHPSESSID=deleted; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
            r.setCookies.add("__rc=deleted; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
            return ok();
        }

        JsonObject u;
        if (type == null) {
            u = userByLogin(login);
            String password = r.param("password");
            if (u == null || password == null || !password.equals(str(u, "password"))) {
                throw error(401, "Invalid login or password");
            }
        } else if ("google".equalsIgnoreCase(type) || "microsoft".equalsIgnoreCase(type)) {
            // the sign-in stand-ins give a JWT-shaped ID token whose payload names the account's email
            String idToken = r.param("token[id_token]");
            JsonObject payload = idToken == null ? null : jwtPayload(idToken);
            String email = payload == null ? "" : str(payload, "email");
            if (email.isEmpty() && payload != null) email = str(payload, "preferred_username");
            if (payload != null && payload.has("exp")
                    && payload.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
                throw error(401, "Token expired");
            }
            u = email.isEmpty() ? null : userByLogin(email);
            if (u == null || str(u, "email").isEmpty() || (login != null && !login.trim().equalsIgnoreCase(email))) {
                throw error(401, "Unknown account");
            }
        } else {
            throw error(400, "Unsupported login type: " + type);
        }

        if (u.has("loginForbidden")) throw forbidden(str(u, "loginForbidden"));

        JsonObject factor = obj(u, "secondFactor");
        if (factor.has("code")) {
            newSession(r, str(u, "extension"), false, remember);
            JsonObject next = new JsonObject();
            next.addProperty("next", factor.has("name") ? str(factor, "name") : "code");
            return json(result(next));
        }
        newSession(r, str(u, "extension"), true, remember);
        return json(result(new JsonPrimitive(true)));
    }

    private Response personalToken(Req r) {
        JsonObject u = requireUser(r);
        String type = r.param("type");
        if (type != null && !"JWT".equalsIgnoreCase(type)) throw error(400, "Unsupported token type: " + type);
        String service = r.param("service");
        if (service == null || service.isEmpty()) service = "auth";
        JsonObject t = new JsonObject();
        t.addProperty("token", makeToken("personal", u, service, PERSONAL_TOKEN_TTL_S));
        return json(result(t));
    }

    private Response config(Req r) {
        JsonObject u = requireUser(r);
        String fieldsParam = r.param("fields");
        if (fieldsParam == null) {
            // legacy roster: the colleagues under "colleagues"
            JsonArray list = new JsonArray();
            for (JsonObject c : users) list.add(colleagueRecord(c));
            JsonObject res = new JsonObject();
            res.add("colleagues", list);
            res.addProperty("total", list.size());
            return json(result(res));
        }
        Set<String> fields = new LinkedHashSet<>();
        for (String f : fieldsParam.split(",")) if (!f.trim().isEmpty()) fields.add(f.trim());

        JsonObject res = new JsonObject();
        if (fields.contains("personalInfo")) {
            JsonObject pi = new JsonObject();
            pi.addProperty("id", str(u, "id"));
            pi.addProperty("name", str(u, "name"));
            pi.addProperty("extension", str(u, "extension"));
            pi.addProperty("sipPassword", str(u, "sipPassword"));
            pi.addProperty("groupDn", str(u, "groupDn"));
            pi.addProperty("jid", str(u, "jid"));
            pi.addProperty("xmppPassword", str(u, "xmppPassword"));
            pi.addProperty("role", str(u, "role"));
            pi.addProperty("faxNumber", str(u, "faxNumber"));
            pi.addProperty("pbxDn", str(pbx, "pbxDn"));
            pi.addProperty("department", str(u, "department"));
            pi.addProperty("licenseType", str(u, "licenseType"));
            pi.addProperty("officePhone", str(u, "officePhone"));
            pi.addProperty("mobilePhone", str(u, "mobilePhone"));
            pi.addProperty("email", str(u, "email"));
            pi.addProperty("language", str(u, "language"));
            res.add("personalInfo", pi);
        }
        if (fields.contains("pbxInfo")) {
            JsonObject pi = new JsonObject();
            pi.addProperty("version", str(pbx, "version"));
            pi.addProperty("externalLinePrefix", str(pbx, "externalLinePrefix"));
            pi.add("failovers", arr(pbx, "failovers").deepCopy());
            pi.add("networkAddresses", arr(pbx, "networkAddresses").deepCopy());
            // the app tries its chat (XMPP) on 443, the login port, then these ports: the XMPP port is one of them
            JsonArray ports = arr(pbx, "ports").deepCopy();
            String xmppPort = str(obj(pbx, "xmpp"), "port");
            if (!xmppPort.isEmpty() && !ports.contains(new JsonPrimitive(xmppPort))) ports.add(xmppPort);
            pi.add("ports", ports);
            res.add("pbxInfo", pi);
        }
        if (fields.contains("wideband")) res.addProperty("wideband", pbx.has("wideband") && pbx.get("wideband").getAsBoolean());
        if (fields.contains("cdrSettings")) res.add("cdrSettings", obj(pbx, "cdrSettings").deepCopy());
        if (fields.contains("sip-rtp") && pbx.has("sip-rtp")) res.add("sip-rtp", obj(pbx, "sip-rtp").deepCopy());
        if (fields.contains("conference")) res.add("conference", obj(pbx, "conference").deepCopy());
        if (fields.contains("acl")) {
            JsonObject acl = obj(pbx, "acl").deepCopy();
            if (u.has("acl")) merge(acl, u.getAsJsonObject("acl"));
            JsonObject out = new JsonObject();
            for (String kind : List.of("yesno", "canset", "canuse")) {
                JsonObject all = obj(acl, kind);
                String wanted = r.param("filter[" + kind + "]");
                JsonObject part = new JsonObject();
                for (Map.Entry<String, JsonElement> e : all.entrySet()) {
                    if (wanted == null || Arrays.asList(wanted.split(",")).contains(e.getKey())) {
                        part.add(e.getKey(), e.getValue().deepCopy());
                    }
                }
                out.add(kind, part);
            }
            res.add("acl", out);
        }
        if (fields.contains("env")) res.add("env", obj(pbx, "env").deepCopy());
        return json(result(res));
    }

    private Response colleagues(Req r) {
        requireUser(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : users) list.add(colleagueRecord(u));
        return json(result(listResult(list, r, List.of("name", "extension", "email", "department", "mobilePhone"))));
    }

    private Response getRoster(Req r) {
        JsonObject u = requireUser(r);
        JsonObject res = new JsonObject();
        res.add("users", GSON.toJsonTree(rosters.get(str(u, "extension"))));
        return json(result(res));
    }

    private Response putRoster(Req r) {
        JsonObject u = requireUser(r);
        Set<String> roster = new LinkedHashSet<>();
        for (String ext : r.params("users[]")) {
            // numbers that are no user's extension are left out
            if (user(ext) != null && !ext.equals(str(u, "extension"))) roster.add(ext);
        }
        rosters.put(str(u, "extension"), roster);
        return ok();
    }

    private Response getSettings(Req r) {
        JsonObject u = requireUser(r);
        JsonObject s = settings.get(str(u, "extension")).deepCopy();
        JsonObject personal = new JsonObject();
        personal.addProperty("email", str(u, "email"));
        personal.addProperty("mobilePhone", str(u, "mobilePhone"));
        JsonObject res = new JsonObject();
        res.add("personal", personal);
        for (Map.Entry<String, JsonElement> e : s.entrySet()) res.add(e.getKey(), e.getValue());
        return json(result(res));
    }

    private Response putSettings(Req r) {
        JsonObject u = requireUser(r);
        String raw = r.param("settings");
        JsonObject change;
        try {
            change = JsonParser.parseString(raw == null ? "" : raw).getAsJsonObject();
        } catch (RuntimeException e) {
            throw error(400, "Invalid settings");
        }
        JsonObject s = settings.get(str(u, "extension"));
        for (Map.Entry<String, JsonElement> e : change.entrySet()) {
            if (e.getKey().equals("personal")) {
                if (!e.getValue().isJsonObject()) throw error(400, "Invalid personal settings");
                JsonObject p = e.getValue().getAsJsonObject();
                if (p.has("email")) u.addProperty("email", p.get("email").getAsString());
                if (p.has("mobilePhone")) u.addProperty("mobilePhone", p.get("mobilePhone").getAsString());
            } else if (e.getKey().equals("contactCenter") && e.getValue().isJsonObject()) {
                mergeContactCenter(obj(s, "contactCenter"), e.getValue().getAsJsonObject());
                if (!s.has("contactCenter")) s.add("contactCenter", e.getValue());
            } else if (e.getKey().equals("features") || s.has(e.getKey())) {
                // features, fkeys, sharedvm and cwtone hold strings only (the app reads them as strings)
                JsonObject one = new JsonObject();
                one.add(e.getKey(), stringLeaves(e.getValue()));
                merge(s, one);
            } else {
                throw error(400, "Unknown setting: " + e.getKey());
            }
        }
        return ok();
    }

    /** enable/statusSync replace; callGroups merge by id (the app sends only the dynamic groups). */
    private static void mergeContactCenter(JsonObject cc, JsonObject change) {
        for (Map.Entry<String, JsonElement> e : change.entrySet()) {
            if (!e.getKey().equals("callGroups")) {
                cc.add(e.getKey(), e.getValue());
                continue;
            }
            JsonArray groups = cc.has("callGroups") ? cc.getAsJsonArray("callGroups") : new JsonArray();
            for (JsonElement g : e.getValue().getAsJsonArray()) {
                JsonObject in = g.getAsJsonObject();
                String id = in.has("id") ? in.get("id").getAsString() : "";
                JsonObject target = null;
                for (JsonElement old : groups) {
                    if (id.equals(str(old.getAsJsonObject(), "id"))) target = old.getAsJsonObject();
                }
                if (target == null) {
                    target = new JsonObject();
                    groups.add(target);
                }
                for (Map.Entry<String, JsonElement> f : in.entrySet()) {
                    // ids stay strings, the way the app reads them
                    target.add(f.getKey(), f.getKey().equals("id") ? new JsonPrimitive(id) : f.getValue());
                }
            }
            cc.add("callGroups", groups);
        }
    }

    private Response getPresence(Req r) {
        JsonObject u = requireUser(r);
        return json(result(presence.get(str(u, "extension")).deepCopy()));
    }

    private Response putPresence(Req r) {
        JsonObject u = requireUser(r);
        String status = r.param("status");
        if (status == null || !PRESENCE_STATUSES.contains(status)) throw error(400, "Invalid status: " + status);
        JsonObject p = new JsonObject();
        p.addProperty("status", status);
        p.addProperty("message", r.param("message") == null ? "" : r.param("message"));
        p.addProperty("until", r.param("until") == null ? "" : r.param("until"));
        presence.put(str(u, "extension"), p);
        return ok();
    }

    private Response getLocation(Req r) {
        JsonObject u = requireUser(r);
        JsonObject l = locations.get(str(u, "extension"));
        return json(result(l == null ? JsonNull.INSTANCE : l.deepCopy()));
    }

    private Response putLocation(Req r) {
        JsonObject u = requireUser(r);
        JsonObject l = new JsonObject();
        try {
            l.addProperty("lat", Double.parseDouble(r.param("lat")));
            l.addProperty("lng", Double.parseDouble(r.param("lng")));
        } catch (RuntimeException e) {
            throw error(400, "Invalid coordinates");
        }
        l.addProperty("address", r.param("address") == null ? "" : r.param("address"));
        locations.put(str(u, "extension"), l);
        return ok();
    }

    private Response collaboration(Req r) {
        JsonObject u = requireUser(r);
        if (!"UPLOAD_AVATAR".equals(r.param("event")) || !"Settings".equals(r.param("module_name"))) {
            throw error(400, "Unknown event: " + r.param("event"));
        }
        String b64 = r.param("data[filebase64]");
        byte[] png;
        try {
            png = Base64.getMimeDecoder().decode(b64 == null ? "" : b64);
        } catch (IllegalArgumentException e) {
            throw error(400, "Invalid image data");
        }
        if (png.length < 8 || (png[0] & 0xff) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            throw error(400, "The avatar must be a PNG image");
        }
        avatars.put(str(u, "extension"), png);
        return ok();
    }

    private Response avatar(Req r) throws IOException {
        String ext = r.rawQuery == null ? "" : decode(r.rawQuery);
        int amp = ext.indexOf('&');
        if (amp >= 0) ext = ext.substring(0, amp);
        if (ext.endsWith("=")) ext = ext.substring(0, ext.length() - 1);
        byte[] png = avatars.get(ext);
        if (png == null) png = defaultAvatar(ext);
        return bytes("image/png", png);
    }

    private Response mobility(Req r) {
        JsonObject u = requireUser(r);
        String number = r.param("number");
        if (number == null || number.trim().isEmpty()) throw error(400, "Number is empty");
        if (str(u, "mobilePhone").isEmpty()) throw error(400, "Mobile phone number is not set");
        JsonObject call = new JsonObject();
        call.addProperty("extension", str(u, "extension"));
        call.addProperty("mobile", str(u, "mobilePhone"));
        call.addProperty("number", number.trim());
        call.addProperty("time", System.currentTimeMillis());
        originated.add(call);
        return ok();
    }

    private Response listHistory(Req r) {
        JsonObject u = requireUser(r);
        String ext = str(u, "extension");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject h : history) {
            if (!ext.equals(str(h, "owner"))) continue;
            JsonObject rec = new JsonObject();
            rec.addProperty("id", str(h, "id"));
            for (String f : List.of("from_number", "to_number", "from_name", "to_name", "start", "timezone",
                    "billsec", "disposition", "organization", "type", "faxdata", "userfield", "dcontext")) {
                rec.addProperty(f, str(h, f));
            }
            rec.addProperty("archived", h.has("archived") && h.get("archived").getAsBoolean());
            mine.add(rec);
        }
        if (r.param("sort") == null) {
            mine.sort(Comparator.comparing((JsonObject h) -> str(h, "start")).reversed());
        }
        return json(result(listResult(mine, r, List.of("from_number", "to_number", "from_name", "to_name", "organization"))));
    }

    private JsonObject ownHistory(JsonObject u, String id) {
        for (JsonObject h : history) {
            if (str(h, "id").equals(id) && str(u, "extension").equals(str(h, "owner"))) return h;
        }
        return null;
    }

    private Response archiveHistory(Req r) {
        JsonObject u = requireUser(r);
        String value = r.param("data[archived]");
        if (value == null) throw error(400, "data[archived] is missing");
        boolean archived = "true".equalsIgnoreCase(value) || "1".equals(value);
        int changed = 0;
        for (String id : r.m.group(1).split(",")) {
            JsonObject h = ownHistory(u, id);
            if (h != null && (!h.has("archived") || h.get("archived").getAsBoolean() != archived)) {
                h.addProperty("archived", archived);
                changed++;
            }
        }
        JsonObject res = new JsonObject();
        res.addProperty("changed", changed);
        return json(result(res));
    }

    private Response deleteHistory(Req r) {
        JsonObject u = requireUser(r);
        int deleted = 0;
        for (String id : r.m.group(1).split(",")) {
            JsonObject h = ownHistory(u, id);
            if (h != null) {
                history.remove(h);
                deleted++;
            }
        }
        JsonObject res = new JsonObject();
        res.addProperty("deleted", deleted);
        return json(result(res));
    }

    private List<JsonObject> visiblePhonebooks(JsonObject u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject pb : phonebooks) {
            String owner = str(pb, "owner_id");
            if (owner.isEmpty() || owner.equals("0") || owner.equals(str(u, "id"))) list.add(pb);
        }
        return list;
    }

    private Response listPhonebooks(Req r) {
        JsonObject u = requireUser(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject pb : visiblePhonebooks(u)) {
            JsonObject rec = new JsonObject();
            for (String f : List.of("id", "name", "owner_id", "type")) rec.addProperty(f, str(pb, f));
            list.add(rec);
        }
        return json(result(listResult(list, r, List.of("name"))));
    }

    private Response listContacts(Req r) {
        JsonObject u = requireUser(r);
        String only = r.m.groupCount() >= 1 ? r.m.group(1) : null;
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject pb : visiblePhonebooks(u)) {
            String pbId = str(pb, "id");
            if (only != null && !only.equals(pbId)) continue;
            if (pb.has("fromUsers") && pb.get("fromUsers").getAsBoolean()) {
                // the directory phonebook: the PBX's users
                for (JsonObject x : users) {
                    JsonObject c = new JsonObject();
                    c.addProperty("id", String.valueOf(1000 + Integer.parseInt(str(x, "id"))));
                    c.addProperty("phonebook_id", pbId);
                    c.addProperty("name", str(x, "name"));
                    c.addProperty("organization", str(x, "department"));
                    c.addProperty("email", str(x, "email"));
                    c.addProperty("extension", str(x, "extension"));
                    c.addProperty("phone", str(x, "officePhone"));
                    c.addProperty("mobile", str(x, "mobilePhone"));
                    c.addProperty("home", "");
                    c.addProperty("home_mobile", "");
                    c.addProperty("fax", str(x, "faxNumber"));
                    c.addProperty("office", str(x, "officePhone"));
                    all.add(c);
                }
            }
            for (JsonObject c : contacts) {
                if (!pbId.equals(str(c, "phonebook_id"))) continue;
                JsonObject rec = new JsonObject();
                for (String f : List.of("id", "phonebook_id", "name", "organization", "email", "extension", "phone",
                        "mobile", "home", "home_mobile", "fax", "office")) {
                    rec.addProperty(f, str(c, f));
                }
                all.add(rec);
            }
        }
        return json(result(listResult(all, r, List.of("name", "organization", "email", "extension", "phone",
                "mobile", "home", "home_mobile", "fax", "office"))));
    }

    private static final SimpleDateFormat VM_DATE = new SimpleDateFormat("EEE MMM d hh:mm:ss a z yyyy", Locale.US);

    static {
        VM_DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static String vmPath(JsonObject v) {
        return str(v, "mailbox") + "/" + str(v, "folder") + "/" + str(v, "msg_id") + ".wav";
    }

    private JsonObject voicemailRecord(JsonObject v) {
        JsonObject rec = new JsonObject();
        long t = v.get("origtime").getAsLong();
        rec.addProperty("msg_id", str(v, "msg_id"));
        rec.addProperty("mailbox", str(v, "mailbox"));
        rec.addProperty("origmailbox", str(v, "mailbox"));
        rec.addProperty("exten", str(v, "mailbox"));
        rec.addProperty("context", "default");
        rec.addProperty("callerid", str(v, "callerid"));
        synchronized (VM_DATE) {
            rec.addProperty("origdate", VM_DATE.format(new Date(t * 1000)));
        }
        rec.addProperty("origtime", String.valueOf(t));
        rec.addProperty("duration", str(v, "duration"));
        rec.addProperty("folder", str(v, "folder"));
        rec.addProperty("path", vmPath(v));
        return rec;
    }

    /** The mailbox of the request: /user/<ext>/VoiceMail names it, /VoiceMail is the user's own. */
    private String mailboxOf(Req r, JsonObject u) {
        boolean group = r.path.toLowerCase(Locale.ROOT).contains("/user/");
        String mailbox = group ? r.m.group(1) : str(u, "extension");
        if (!mayReadMailbox(u, mailbox)) throw forbidden("No access to the voicemail box " + mailbox);
        return mailbox;
    }

    private Response listVoicemails(Req r) {
        JsonObject u = requireUser(r);
        String mailbox = mailboxOf(r, u);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : voicemails) if (mailbox.equals(str(v, "mailbox"))) list.add(voicemailRecord(v));
        list.sort(Comparator.comparing((JsonObject v) -> Long.parseLong(str(v, "origtime"))).reversed());
        return json(result(listResult(list, r, List.of("callerid"))));
    }

    private List<JsonObject> selectVoicemails(Req r, String mailbox) {
        String ids = r.m.group(r.m.groupCount());
        List<JsonObject> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            for (JsonObject v : voicemails) {
                if (mailbox.equals(str(v, "mailbox")) && id.trim().equals(str(v, "msg_id"))) list.add(v);
            }
        }
        return list;
    }

    private Response moveVoicemails(Req r) {
        JsonObject u = requireUser(r);
        String mailbox = mailboxOf(r, u);
        String folder = r.param("data[folder]");
        if (folder == null || !VOICEMAIL_FOLDERS.contains(folder)) throw error(400, "Invalid folder: " + folder);
        int changed = 0;
        for (JsonObject v : selectVoicemails(r, mailbox)) {
            if (!folder.equals(str(v, "folder"))) {
                v.addProperty("folder", folder);
                changed++;
            }
        }
        JsonObject res = new JsonObject();
        res.addProperty("changed", changed);
        return json(result(res));
    }

    private Response deleteVoicemails(Req r) {
        JsonObject u = requireUser(r);
        String mailbox = mailboxOf(r, u);
        List<JsonObject> list = selectVoicemails(r, mailbox);
        for (JsonObject v : list) {
            voicemails.remove(v);
            voicemailAudio.remove(str(v, "msg_id"));
        }
        JsonObject res = new JsonObject();
        res.addProperty("deleted", list.size());
        return json(result(res));
    }

    private Response voicemailAudio(Req r) {
        JsonObject u = requireUser(r);
        String path = decodePath(r.m.group(1));
        String[] parts = path.split("/");
        for (JsonObject v : voicemails) {
            // <mailbox>/<folder>/<msg_id>.wav; a path read before the message moved to another folder still finds it
            if (vmPath(v).equals(path) || (parts.length == 3 && parts[0].equals(str(v, "mailbox"))
                    && parts[2].equals(str(v, "msg_id") + ".wav"))) {
                if (!mayReadMailbox(u, str(v, "mailbox"))) throw forbidden("No access to this voicemail");
                return bytes("audio/wav", voicemailAudio.get(str(v, "msg_id")));
            }
        }
        throw error(404, "No such voicemail: " + path);
    }

    private Response faxDocument(Req r) {
        JsonObject u = requireUser(r);
        String file = decodePath(r.m.group(2));
        for (JsonObject h : history) {
            if (!"fax".equals(str(h, "type")) || !str(u, "extension").equals(str(h, "owner"))) continue;
            String fd = str(h, "faxdata");
            String[] parts = fd.split("[|]");
            if (parts.length > 1 && parts[1].substring(parts[1].indexOf(':') + 1).equals(file)) {
                if (faxFiles.containsKey(file)) return bytes("application/pdf", faxFiles.get(file).data);
                return bytes("application/pdf", pdf("Fax " + file + " from " + str(h, "from_number")
                        + " to " + str(h, "to_number") + " at " + str(h, "start")));
            }
        }
        throw error(404, "No such fax: " + file);
    }

    /** A call's recording: a history entry of the user names it in its userfield, "R:<name>-{n}.wav|<parts>", served as <name>-<part>.wav. */
    private Response recording(Req r) {
        JsonObject u = requireUser(r);
        String file = decodePath(r.m.group(1));
        for (JsonObject h : history) {
            if (!str(u, "extension").equals(str(h, "owner"))) continue;
            for (String rec : str(h, "userfield").split(";")) {
                Matcher m = RECORDING.matcher(rec);
                if (!m.matches()) continue;
                for (int part = 0; part < Integer.parseInt(m.group(2)); part++) {
                    if (file.equals(m.group(1) + "-" + part + ".wav")) {
                        return bytes("audio/wav", wav(Math.max(1, Math.min(30, Integer.parseInt(str(h, "billsec")))), 440));
                    }
                }
            }
        }
        throw error(404, "No such recording: " + file);
    }

    private Response sendFax(Req r) {
        JsonObject u = requireUser(r);
        String number = r.param("faxNumbers[0][number]");
        String fileName = r.param("fileName");
        if (number == null || number.trim().isEmpty()) throw error(400, "No fax number");
        JsonObject res = new JsonObject();
        StoredFile doc = fileName == null ? null : faxFiles.get(fileName);
        if (doc == null || !doc.owner.equals(str(u, "extension"))) {
            res.addProperty("code", "404");
            res.addProperty("status", "error");
            res.addProperty("fileExists", false);
            JsonObject w = new JsonObject();
            w.addProperty("type", "warning");
            w.add("result", res);
            w.addProperty("reason", "The file to send is missing");
            return json(w);
        }
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        JsonObject h = new JsonObject();
        h.addProperty("id", nextHistoryId++);
        h.addProperty("owner", str(u, "extension"));
        h.addProperty("from_number", str(u, "extension"));
        h.addProperty("to_number", number.trim());
        h.addProperty("from_name", str(u, "name"));
        h.addProperty("to_name", number.trim());
        h.addProperty("start", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(new Date()));
        h.addProperty("timezone", "+0000");
        h.addProperty("billsec", 0);
        h.addProperty("disposition", "ANSWERED");
        h.addProperty("organization", "");
        h.addProperty("type", "fax");
        h.addProperty("dcontext", "outgoingfax");
        h.addProperty("faxdata", "pages:1|subject:" + name);
        h.addProperty("archived", false);
        history.add(h);
        res.addProperty("code", "200");
        res.addProperty("status", "queued");
        res.addProperty("fileExists", true);
        return json(result(res));
    }

    /** POST /api/v1/fax/file: the document to fax, the multipart form's first part, kept under a new name it answers. */
    private Response uploadFaxFile(Req r) {
        JsonObject u = requireUser(r);
        byte[] data = firstPart(r);
        Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(r.body, 0, Math.min(r.body.length, 1024), StandardCharsets.ISO_8859_1));
        String name = fn.find() ? decode(fn.group(1)) : "fax.pdf";
        StoredFile f = new StoredFile(newId(4) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_"), str(u, "extension"), name, null, data.length);
        f.data = data;
        faxFiles.put(f.id, f);
        JsonObject res = new JsonObject();
        res.addProperty("fileName", f.id);
        return json(result(res));
    }

    // ================================================================================================
    // outside services

    /** GET /api/v2/Token/: a personal, service or refresh token gives an access/refresh token pair. */
    private Response tokenPair(Req r) {
        JsonObject p = checkToken(r.bearer(), "personal", "service", "refresh");
        if (p == null) throw unauthorized();
        JsonObject u = user(str(p, "sub"));
        String service = str(p, "service");
        JsonObject res = new JsonObject();
        res.addProperty("accessToken", makeToken("access", u, service, ACCESS_TOKEN_TTL_S));
        res.addProperty("refreshToken", makeToken("refresh", u, service, REFRESH_TOKEN_TTL_S));
        return json(result(res));
    }

    /** GET /api/v{1,2}/Token/<service>/: a personal or access token gives a token for that service. */
    private Response serviceToken(Req r) {
        JsonObject p = checkToken(r.bearer(), "personal", "access");
        if (p == null) throw unauthorized();
        JsonObject res = new JsonObject();
        res.addProperty("token", makeToken("service", user(str(p, "sub")), decode(r.m.group(1)), PERSONAL_TOKEN_TTL_S));
        return json(result(res));
    }

    private Response resourceToken(Req r) {
        JsonObject u = requireTokenUser(r, false, "service", "access");
        long expire = System.currentTimeMillis() / 1000 + PERSONAL_TOKEN_TTL_S;
        JsonObject res = new JsonObject();
        res.addProperty("token", makeToken("resource", u, "fs", PERSONAL_TOKEN_TTL_S));
        res.addProperty("version", 2);
        res.addProperty("expire", expire);
        return json(result(res));
    }

    private Response newFile(Req r) {
        JsonObject u = requireTokenUser(r, true);
        String name = r.param("name");
        if (name == null || name.isEmpty()) throw error(400, "name is missing");
        long size;
        try {
            size = Long.parseLong(r.param("size"));
        } catch (RuntimeException e) {
            throw error(400, "Invalid size");
        }
        StoredFile f = new StoredFile(newId(12), str(u, "extension"), name,
                r.param("type") == null ? "application/octet-stream" : r.param("type"), size);
        files.put(f.id, f);
        JsonObject res = new JsonObject();
        res.addProperty("id", f.id);
        res.addProperty("url", "https://" + r.host + "/api/v2/File/" + f.id + "/");
        return json(result(res));
    }

    private Response uploadFile(Req r) {
        requireTokenUser(r, true);
        StoredFile f = files.get(r.m.group(1));
        if (f == null) throw error(404, "No such file");
        byte[] data = r.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") ? firstPart(r) : r.body;
        f.data = data;
        String url = "https://" + r.host + "/api/v2/File/" + f.id + "/";
        JsonObject res = new JsonObject();
        res.addProperty("id", f.id);
        res.addProperty("url", url);
        res.addProperty("thumbnail", url + "thumbnail/");
        res.addProperty("size", String.valueOf(data.length));
        return json(result(res));
    }

    private Response downloadFile(Req r) {
        requireTokenUser(r, true);
        StoredFile f = files.get(r.m.group(1));
        if (f == null || f.data == null) throw error(404, "No such file");
        return bytes(f.type, f.data);
    }

    /** POST /api/v1/Feedback/Android: a feedback's rating, type, text and context (JSON), and its log's size. */
    private Response postFeedback(Req r) {
        Map<String, byte[]> parts = parts(r);
        if (!parts.containsKey("rating") || !parts.containsKey("message")) throw error(400, "rating or message is missing");
        JsonObject f = new JsonObject();
        for (String name : List.of("rating", "type", "message")) {
            if (parts.containsKey(name)) f.addProperty(name, new String(parts.get(name), StandardCharsets.UTF_8));
        }
        if (parts.containsKey("context")) f.add("context", JsonParser.parseString(new String(parts.get("context"), StandardCharsets.UTF_8)));
        if (parts.containsKey("file")) f.addProperty("logSize", parts.get("file").length);
        feedback.add(f);
        return ok();
    }

    /** The parts of a multipart/form-data request by their names. */
    private static Map<String, byte[]> parts(Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!bm.find()) throw error(400, "No multipart boundary");
        byte[] next = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int at = indexOf(r.body, ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (at >= 0) {
            int headersEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int end = headersEnd < 0 ? -1 : indexOf(r.body, next, headersEnd);
            if (end < 0) break;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(r.body, at, headersEnd - at, StandardCharsets.ISO_8859_1));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(r.body, headersEnd + 4, end));
            at = end + 2;
        }
        return parts;
    }

    /** The body of the first part of a multipart/form-data request. */
    private static byte[] firstPart(Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!bm.find()) throw error(400, "No multipart boundary");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(r.body, delim, 0);
        if (start < 0) throw error(400, "Bad multipart body");
        int headersEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headersEnd < 0) throw error(400, "Bad multipart body");
        int dataStart = headersEnd + 4;
        int end = indexOf(r.body, ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), dataStart);
        if (end < 0) end = r.body.length;
        return Arrays.copyOfRange(r.body, dataStart, end);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The seeded place nearest to lat/lng. */
    private Response address(Req r) {
        requireTokenUser(r, false, "service", "access");
        double lat, lng;
        try {
            lat = Double.parseDouble(r.param("lat"));
            lng = Double.parseDouble(r.param("lng"));
        } catch (RuntimeException e) {
            throw error(400, "Invalid coordinates");
        }
        JsonObject best = null;
        double bestD = Double.MAX_VALUE;
        for (JsonObject p : places) {
            double dLat = p.get("lat").getAsDouble() - lat;
            double dLng = (p.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLng * dLng;
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        JsonObject res = new JsonObject();
        for (String f : List.of("full_address", "route", "locality", "administrative_area_level_2",
                "administrative_area_level_1", "country", "postal_code")) {
            res.addProperty(f, best == null ? "" : str(best, f));
        }
        return json(result(res));
    }

    private Response pushTest(Req r) {
        JsonObject u = requireTokenUser(r, false);
        String token = r.param("token");
        if (token == null || token.isEmpty()) throw error(400, "token is missing");
        JsonObject t = new JsonObject();
        t.addProperty("extension", str(u, "extension"));
        for (String f : List.of("type", "event", "lang", "token", "version", "time", "messageId")) {
            t.addProperty(f, r.param(f) == null ? "" : r.param(f));
        }
        pushTests.add(t);
        return ok();
    }

    // ================================================================================================
    // lists: filter[f]=v, filter[f][]=v..., filter[f][not|from|to]=v, search + searchFields, sort + dir,
    // start + count, fields

    private static JsonObject listResult(List<JsonObject> records, Req r, List<String> defaultSearchFields) {
        List<JsonObject> list = new ArrayList<>();
        Map<String, List<String>> filters = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            if (e.getKey().startsWith("filter[")) filters.put(e.getKey(), e.getValue());
        }
        Pattern fp = Pattern.compile("filter\\[([^\\]]+)\\](?:\\[([^\\]]*)\\])?");
        String search = r.param("search");
        List<String> searchFields = defaultSearchFields;
        if (r.param("searchFields") != null && !r.param("searchFields").isEmpty()) {
            searchFields = Arrays.asList(r.param("searchFields").split(","));
        }
        next:
        for (JsonObject rec : records) {
            for (Map.Entry<String, List<String>> f : filters.entrySet()) {
                Matcher m = fp.matcher(f.getKey());
                if (!m.matches()) continue;
                String field = m.group(1);
                String op = m.group(2);
                String have = str(rec, field);
                if (!rec.has(field)) continue;
                if (op == null || op.isEmpty()) {
                    boolean any = false;
                    for (String want : f.getValue()) any |= same(have, want);
                    if (!any) continue next;
                } else if (op.equalsIgnoreCase("not")) {
                    for (String want : f.getValue()) if (same(have, want)) continue next;
                } else if (op.equalsIgnoreCase("from")) {
                    for (String want : f.getValue()) if (compareValues(have, want) < 0) continue next;
                } else if (op.equalsIgnoreCase("to")) {
                    for (String want : f.getValue()) if (compareValues(have, want) > 0) continue next;
                }
            }
            if (search != null && !search.trim().isEmpty()) {
                for (String term : search.toLowerCase(Locale.ROOT).split("[\\s+]+")) {
                    if (term.isEmpty()) continue;
                    boolean found = false;
                    for (String sf : searchFields) {
                        if (str(rec, sf.trim()).toLowerCase(Locale.ROOT).contains(term)) found = true;
                    }
                    if (!found) continue next;
                }
            }
            list.add(rec);
        }
        String sort = r.param("sort");
        if (sort != null && !sort.isEmpty()) {
            Comparator<JsonObject> c = (a, b) -> compareValues(str(a, sort), str(b, sort));
            if ("DESC".equalsIgnoreCase(r.param("dir"))) c = c.reversed();
            list.sort(c);
        }
        int total = list.size();
        int start = intParam(r, "start", 0);
        int count = intParam(r, "count", Integer.MAX_VALUE);
        List<JsonObject> page = list.subList(Math.min(start, total), (int) Math.min((long) start + count, total));
        String fields = r.param("fields");
        JsonArray out = new JsonArray();
        for (JsonObject rec : page) {
            if (fields == null || fields.isEmpty()) {
                out.add(rec);
            } else {
                JsonObject p = new JsonObject();
                for (String f : fields.split(",")) if (rec.has(f.trim())) p.add(f.trim(), rec.get(f.trim()));
                out.add(p);
            }
        }
        JsonObject res = new JsonObject();
        res.add("records", out);
        res.addProperty("total", total);
        return res;
    }

    private static int intParam(Req r, String name, int dflt) {
        try {
            return r.param(name) == null ? dflt : Math.max(0, Integer.parseInt(r.param(name)));
        } catch (NumberFormatException e) {
            throw error(400, "Invalid " + name);
        }
    }

    private static String norm(String s) {
        String l = s.trim().toLowerCase(Locale.ROOT);
        if (l.equals("true")) return "1";
        if (l.equals("false")) return "0";
        return l;
    }

    private static boolean same(String a, String b) {
        return norm(a).equals(norm(b));
    }

    private static int compareValues(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    // ================================================================================================
    // generated media

    /** A WAV file: 8 kHz, 16-bit mono, a sine tone of the given frequency fading in and out. */
    static byte[] wav(int seconds, int frequency) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        int fade = rate / 20;
        for (int i = 0; i < samples; i++) {
            double env = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            b.putShort((short) (Math.sin(2 * Math.PI * frequency * i / rate) * 9000 * env));
        }
        return b.array();
    }

    /** A 140x140 PNG in a colour of the extension: the avatar of a user who has not uploaded one. */
    private static byte[] defaultAvatar(String ext) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int rgb = 0x404040 | (ext.hashCode() * 0x9E3779B1 & 0x7F7F7F);
        BufferedImage img = new BufferedImage(140, 140, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 140; y++) {
            for (int x = 0; x < 140; x++) {
                int dx = x - 70, dy = y - 55;
                boolean head = dx * dx + dy * dy < 28 * 28;
                boolean body = y > 95 && Math.abs(dx) < 50 - (140 - y) / 3;
                img.setRGB(x, y, head || body ? 0xF0F0F0 : rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF with one line of text. */
    static byte[] pdf(String text) {
        String t = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 14 Tf 50 750 Td (" + t + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ================================================================================================
    // JSON helpers

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonObject()) return new JsonObject();
        return o.getAsJsonObject(key);
    }

    private static JsonArray arr(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonArray()) return new JsonArray();
        return o.getAsJsonArray(key);
    }

    /** A copy with every number and boolean turned into its text. */
    private static JsonElement stringLeaves(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), stringLeaves(x.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(stringLeaves(x));
            return a;
        }
        if (e.isJsonPrimitive() && !e.getAsJsonPrimitive().isString()) return new JsonPrimitive(e.getAsString());
        return e.deepCopy();
    }

    /** Deep merge: objects merge key by key, anything else replaces. */
    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }
}
