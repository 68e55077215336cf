package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web servers the app calls, which can't be reached here: Google's sign-in
 * (OAuth 2), Calendar v3 and Drive v2, Dropbox's v1 API, the feedback endpoint and the
 * password-reminder mailers, all over https. It serves them on 127.0.0.1, port 443, telling
 * the services apart by the Host header; the JVM reaches it through -Djdk.net.hosts.file=stubs/hosts
 * and trusts it through -Djavax.net.ssl.trustStore, whose file start() makes with keytool.
 * There is one local account. Tokens and calendars live in memory while it runs; Dropbox and Drive
 * files, tickets and mail are kept in folders beside the trust store.
 */
public final class StandInServer {
    public static final String ACCOUNT_EMAIL = "user@example.com";
    public static final String ACCOUNT_NAME = "Example User";
    static final String CALENDAR_SCOPE = "https://www.googleapis.com/auth/calendar";
    static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive";
    static final long TOKEN_SECONDS = 3600;
    static final long DROPBOX_QUOTA = 2L << 30;

    private static final String[] HTTPS_HOSTS = {"accounts.google.com", "www.googleapis.com", "api.dropbox.com", "api-content.dropbox.com",
            "tickets.example", "reminder.example", "reg.planner.example"};
    private static final String STARTED = "standin.started";
    private static final SecureRandom random = new SecureRandom();
    private static final AtomicInteger sequence = new AtomicInteger();

    /** Sign-in state: codes and refresh tokens name the scope granted, access tokens also expire. */
    private static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private static final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    /** Calendar id to its events by id; the account's primary calendar is named by its e-mail. */
    private static final Map<String, Map<String, JsonObject>> calendars = new LinkedHashMap<>();

    private StandInServer() {}

    private static final class Grant {
        final String scope;
        final String redirectUri;
        final long expires;

        Grant(String scope, String redirectUri, long expires) {
            this.scope = scope == null ? "" : scope;
            this.redirectUri = redirectUri;
            this.expires = expires;
        }
    }

    /**
     * Starts the server once per JVM (the mark is a system property, so a second class loader, such
     * as Robolectric's, finds it started). Its threads are daemons and don't keep the JVM alive.
     */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        try {
            File trustStore = trustStore();
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            File keyStore = new File(dir(), "keystore.p12");
            if (!keyStore.exists() || !trustStore.exists()) {
                makeKeys(keyStore, trustStore, new String(password));
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);

            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", StandInServer::handle);
            https.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }));
            // The server's dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(https::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(STARTED, "true");
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in server could not start", e);
        }
    }

    /** The trust store named by -Djavax.net.ssl.trustStore, else target/standin/truststore.p12. */
    static File trustStore() {
        return new File(System.getProperty("javax.net.ssl.trustStore", "target/standin/truststore.p12")).getAbsoluteFile();
    }

    /** The folder of the trust store, which also holds the key store and the kept files. */
    public static File dir() {
        return trustStore().getParentFile();
    }

    /** A server key for the https names, and a trust store holding its certificate. */
    private static void makeKeys(File keyStore, File trustStore, String password) throws IOException, InterruptedException {
        keyStore.getParentFile().mkdirs();
        trustStore.getParentFile().mkdirs();
        keyStore.delete();
        trustStore.delete();
        File cert = new File(dir(), "standin.pem");
        StringBuilder names = new StringBuilder("SAN=dns:localhost");
        for (String host : HTTPS_HOSTS) {
            names.append(",dns:").append(host);
        }
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in server", "-ext", names.toString(),
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", password);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", password);
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", password);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + output);
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = x.getRequestURI().getPath();
            switch (host) {
                case "accounts.google.com":
                    signIn(x, path);
                    break;
                case "www.googleapis.com":
                    google(x, path);
                    break;
                case "api.dropbox.com":
                case "api-content.dropbox.com":
                    dropbox(x, path);
                    break;
                case "tickets.example":
                    ticket(x, path);
                    break;
                case "reminder.example":
                case "reg.planner.example":
                    mail(x, host, path);
                    break;
                default:
                    send(x, 404, "text/plain", "No such host: " + host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e));
        } finally {
            x.close();
        }
    }

    // ---- Google sign-in (OAuth 2) ----

    private static void signIn(HttpExchange x, String path) throws IOException {
        if (path.equals("/o/oauth2/auth")) {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            String redirect = q.get("redirect_uri");
            if (redirect == null || !"code".equals(q.get("response_type"))) {
                send(x, 400, "text/plain", "Error: invalid_request");
                return;
            }
            // The one account is signed in already and grants at once: back to the app with a code.
            String code = newToken();
            codes.put(code, new Grant(q.get("scope"), redirect, 0));
            String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(code);
            if (q.get("state") != null) {
                location += "&state=" + encode(q.get("state"));
            }
            x.getResponseHeaders().set("Location", location);
            send(x, 302, "text/html", "<a href=\"" + location + "\">Continue</a>");
        } else if (path.equals("/o/oauth2/token") && x.getRequestMethod().equals("POST")) {
            Map<String, String> f = form(new String(body(x), StandardCharsets.UTF_8));
            String grantType = String.valueOf(f.get("grant_type"));
            Grant grant = null;
            String refreshToken = null;
            if (grantType.equals("authorization_code")) {
                grant = f.get("code") == null ? null : codes.remove(f.get("code"));
                if (grant != null && !Objects.equals(grant.redirectUri, f.get("redirect_uri"))) {
                    grant = null;
                }
                if (grant != null) {
                    refreshToken = newToken();
                    refreshTokens.put(refreshToken, grant);
                }
            } else if (grantType.equals("refresh_token")) {
                refreshToken = f.get("refresh_token");
                grant = refreshToken == null ? null : refreshTokens.get(refreshToken);
            }
            if (grant == null) {
                sendJson(x, 400, object("error", "invalid_grant"));
                return;
            }
            String accessToken = newToken();
            accessTokens.put(accessToken, new Grant(grant.scope, null, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
            JsonObject answer = object("access_token", accessToken);
            answer.addProperty("token_type", "Bearer");
            answer.addProperty("expires_in", TOKEN_SECONDS);
            answer.addProperty("refresh_token", refreshToken);
            answer.addProperty("scope", grant.scope);
            sendJson(x, 200, answer);
        } else {
            send(x, 404, "text/plain", "Not Found");
        }
    }

    /** Google APIs take "Bearer <token>" and the older "OAuth <token>". */
    private static Grant googleGrant(HttpExchange x) {
        String[] auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).split(" ", 2);
        boolean known = auth.length == 2 && (auth[0].equalsIgnoreCase("Bearer") || auth[0].equalsIgnoreCase("OAuth"));
        Grant grant = known ? accessTokens.get(auth[1].trim()) : null;
        return grant != null && grant.expires > System.currentTimeMillis() ? grant : null;
    }

    private static void google(HttpExchange x, String path) throws IOException {
        String scope = path.startsWith("/calendar/v3/") ? CALENDAR_SCOPE
                : path.startsWith("/drive/v2/") || path.startsWith("/upload/drive/v2/") ? DRIVE_SCOPE : null;
        if (scope == null) {
            sendGoogleError(x, 404, "Not Found");
            return;
        }
        Grant grant = googleGrant(x);
        if (grant == null) {
            sendGoogleError(x, 401, "Invalid Credentials");
        } else if (!Arrays.asList(grant.scope.split(" ")).contains(scope)) {
            sendGoogleError(x, 403, "Insufficient Permission");
        } else if (scope.equals(CALENDAR_SCOPE)) {
            calendar(x, path.substring("/calendar/v3".length()));
        } else {
            drive(x, path);
        }
    }

    // ---- Calendar v3 ----

    private static synchronized void calendar(HttpExchange x, String path) throws IOException {
        if (calendars.isEmpty()) {
            calendars.put(ACCOUNT_EMAIL, new LinkedHashMap<String, JsonObject>());
        }
        String method = x.getRequestMethod();
        // The list here has no paging, and every calendar is given owner access and UTC, whereas
        // Google's list honours maxResults and pageToken.
        if (path.equals("/users/me/calendarList") && method.equals("GET")) {
            JsonArray items = new JsonArray();
            for (String id : calendars.keySet()) {
                JsonObject entry = object("kind", "calendar#calendarListEntry");
                entry.addProperty("id", id);
                entry.addProperty("summary", id);
                entry.addProperty("timeZone", "UTC");
                entry.addProperty("accessRole", "owner");
                entry.addProperty("primary", id.equals(ACCOUNT_EMAIL));
                entry.addProperty("selected", true);
                items.add(entry);
            }
            JsonObject list = object("kind", "calendar#calendarList");
            list.add("items", items);
            sendJson(x, 200, list);
            return;
        }
        String[] parts = path.split("/");
        if (parts.length < 4 || !parts[1].equals("calendars") || !parts[3].equals("events") || parts.length > 5) {
            sendGoogleError(x, 404, "Not Found");
            return;
        }
        String calendarId = parts[2].equals("primary") ? ACCOUNT_EMAIL : parts[2];
        Map<String, JsonObject> events = calendars.get(calendarId);
        if (events == null) {
            sendGoogleError(x, 404, "Not Found");
            return;
        }
        if (parts.length == 4 && method.equals("GET")) {
            // Only timeMin and timeMax are read; paging, singleEvents, orderBy and q are ignored,
            // so all matches come back on one page in insertion order. A repeating event comes
            // back as its master event and is never expanded into instances, as Google does with
            // singleEvents=true.
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            Instant timeMin = q.containsKey("timeMin") ? OffsetDateTime.parse(q.get("timeMin")).toInstant() : Instant.MIN;
            Instant timeMax = q.containsKey("timeMax") ? OffsetDateTime.parse(q.get("timeMax")).toInstant() : Instant.MAX;
            JsonArray items = new JsonArray();
            for (JsonObject event : events.values()) {
                Instant start = instant(event.getAsJsonObject("start"));
                Instant end = instant(event.getAsJsonObject("end"));
                // A repeating event may have instances after timeMin whatever its first end.
                boolean repeats = event.has("recurrence");
                if (start.isBefore(timeMax) && (repeats || end.isAfter(timeMin))) {
                    items.add(event);
                }
            }
            JsonObject list = object("kind", "calendar#events");
            list.addProperty("summary", calendarId);
            list.addProperty("timeZone", "UTC");
            list.addProperty("accessRole", "owner");
            list.add("items", items);
            sendJson(x, 200, list);
        } else if (parts.length == 4 && method.equals("POST")) {
            JsonObject event = readEvent(x);
            if (event == null) {
                return;
            }
            String id = event.has("id") ? event.get("id").getAsString() : "";
            if (id.isEmpty()) {
                id = Long.toString(random.nextLong() & Long.MAX_VALUE, 32);
            } else if (!id.matches("[a-v0-9]{5,1024}")) {
                sendGoogleError(x, 400, "Invalid resource id value.");
                return;
            } else if (events.containsKey(id)) {
                sendGoogleError(x, 409, "The requested identifier already exists.");
                return;
            }
            // An event here gets only id, created, updated, kind and status, while Google also
            // adds fields such as etag, iCalUID and htmlLink.
            String now = Instant.now().toString();
            event.addProperty("id", id);
            event.addProperty("created", now);
            stamp(event, now);
            events.put(id, event);
            sendJson(x, 200, event);
        } else if (parts.length == 5 && (method.equals("PUT") || method.equals("DELETE"))) {
            JsonObject old = events.get(parts[4]);
            if (old == null) {
                sendGoogleError(x, 404, "Not Found");
            } else if (method.equals("DELETE")) {
                events.remove(parts[4]);
                send(x, 204, null, (byte[]) null);
            } else {
                JsonObject event = readEvent(x);
                if (event == null) {
                    return;
                }
                event.addProperty("id", parts[4]);
                event.add("created", old.get("created"));
                stamp(event, Instant.now().toString());
                events.put(parts[4], event);
                sendJson(x, 200, event);
            }
        } else {
            sendGoogleError(x, 405, "Method Not Allowed");
        }
    }

    /** The event in the request body; null, with the error sent, when it lacks a start or an end. */
    private static JsonObject readEvent(HttpExchange x) throws IOException {
        JsonObject event = JsonParser.parseString(new String(body(x), StandardCharsets.UTF_8)).getAsJsonObject();
        if (instant(event.getAsJsonObject("start")) == null || instant(event.getAsJsonObject("end")) == null) {
            sendGoogleError(x, 400, "Missing start or end time.");
            return null;
        }
        return event;
    }

    private static void stamp(JsonObject event, String now) {
        event.addProperty("kind", "calendar#event");
        event.addProperty("status", "confirmed");
        event.addProperty("updated", now);
    }

    /** An event time: dateTime with its offset, or an all-day date taken at UTC midnight. */
    private static Instant instant(JsonObject when) {
        if (when != null && when.has("dateTime")) {
            return OffsetDateTime.parse(when.get("dateTime").getAsString()).toInstant();
        } else if (when != null && when.has("date")) {
            return LocalDate.parse(when.get("date").getAsString()).atStartOfDay(ZoneOffset.UTC).toInstant();
        }
        return null;
    }

    // ---- Drive v2 ----

    private static void drive(HttpExchange x, String path) throws IOException {
        String method = x.getRequestMethod();
        File files = new File(dir(), "drive");
        // Only uploadType=multipart is accepted, while Google also takes media and resumable
        // uploads.
        if (path.equals("/upload/drive/v2/files") && method.equals("POST")) {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            int at = type.indexOf("boundary=");
            List<byte[]> parts = at < 0 || !"multipart".equals(q.get("uploadType")) ? null
                    : multipart(body(x), type.substring(at + 9).split(";")[0].replace("\"", "").trim());
            if (parts == null || parts.size() != 2) {
                sendGoogleError(x, 400, "Bad multipart upload");
                return;
            }
            JsonObject meta = JsonParser.parseString(new String(parts.get(0), StandardCharsets.UTF_8)).getAsJsonObject();
            // A known id (from an earlier upload) names the file to overwrite.
            String id = meta.has("id") ? meta.get("id").getAsString() : newToken();
            if (!id.matches("[A-Za-z0-9_-]+")) {
                sendGoogleError(x, 400, "Invalid id");
                return;
            }
            files.mkdirs();
            Files.write(new File(files, id).toPath(), parts.get(1));
            JsonObject file = driveFile(id, new File(files, id));
            file.add("title", meta.get("title"));
            sendJson(x, 200, file);
        } else if (path.startsWith("/drive/v2/files/") && method.equals("GET")) {
            String id = path.substring("/drive/v2/files/".length());
            File file = new File(files, id);
            if (!id.matches("[A-Za-z0-9_-]+") || !file.isFile()) {
                sendGoogleError(x, 404, "File not found: " + id);
            } else if ("media".equals(form(x.getRequestURI().getRawQuery()).get("alt"))) {
                send(x, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                // The title given at upload is not stored, so this answer has no title, unlike
                // Google, which keeps it.
                sendJson(x, 200, driveFile(id, file));
            }
        } else if (path.equals("/drive/v2/about") && method.equals("GET")) {
            JsonObject user = object("kind", "drive#user");
            user.addProperty("displayName", ACCOUNT_NAME);
            user.addProperty("emailAddress", ACCOUNT_EMAIL);
            JsonObject about = object("kind", "drive#about");
            about.addProperty("name", ACCOUNT_NAME);
            about.add("user", user);
            sendJson(x, 200, about);
        } else {
            sendGoogleError(x, 404, "Not Found");
        }
    }

    private static JsonObject driveFile(String id, File file) {
        JsonObject json = object("kind", "drive#file");
        json.addProperty("id", id);
        // Every file is described as application/octet-stream, with only an id, a size and a
        // download link, whatever type the upload's metadata gave; Google keeps the given type and
        // sends many more fields.
        json.addProperty("mimeType", "application/octet-stream");
        json.addProperty("fileSize", String.valueOf(file.length()));
        json.addProperty("downloadUrl", "https://www.googleapis.com/drive/v2/files/" + id + "?alt=media");
        return json;
    }

    /** The contents of the parts of a multipart body, headers left out; null when malformed. */
    private static List<byte[]> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        // The first delimiter may open the body, without the line break before it.
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        int pos = at < 0 ? -1 : at + delimiter.length - 2;
        while (pos >= 0 && pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int next = indexOf(body, delimiter, pos);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return null;
            }
            parts.add(Arrays.copyOfRange(body, headersEnd + 4, next));
            pos = next + delimiter.length;
        }
        return pos < 0 ? null : parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- Dropbox v1 ----

    private static void dropbox(HttpExchange x, String path) throws IOException {
        // Requests are signed with OAuth 1 PLAINTEXT; the sign-in stand-in makes the token on the device.
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        // Only the shape of the OAuth 1 header is checked, so any token and signature pass, while
        // Dropbox checks both against the credentials it issued.
        if (!auth.startsWith("OAuth ") || !auth.matches(".*oauth_token=\"[^\"]+\".*") || !auth.contains("oauth_signature=\"")) {
            sendJson(x, 401, object("error", "Unauthorized"));
            return;
        }
        String method = x.getRequestMethod();
        if (path.equals("/1/account/info") && method.equals("GET")) {
            JsonObject quota = object("shared", 0);
            quota.addProperty("quota", DROPBOX_QUOTA);
            quota.addProperty("normal", used(new File(dir(), "dropbox")));
            JsonObject account = object("uid", 1);
            account.addProperty("display_name", ACCOUNT_NAME);
            account.addProperty("email", ACCOUNT_EMAIL);
            account.addProperty("country", "US");
            account.addProperty("referral_link", "https://www.dropbox.com/referrals/standin");
            account.add("quota_info", quota);
            sendJson(x, 200, account);
            return;
        }
        // Of the v1 API only account/info, files_put, files and fileops/delete are served; other
        // calls such as metadata and delta get 404 here.
        boolean put = path.startsWith("/1/files_put/") && (method.equals("PUT") || method.equals("POST"));
        boolean get = path.startsWith("/1/files/") && method.equals("GET");
        boolean delete = path.equals("/1/fileops/delete") && method.equals("POST");
        String rootAndPath;
        if (put || get) {
            rootAndPath = path.substring(put ? "/1/files_put/".length() : "/1/files/".length());
        } else if (delete) {
            Map<String, String> f = form(new String(body(x), StandardCharsets.UTF_8));
            rootAndPath = f.get("root") + "/" + String.valueOf(f.get("path")).replaceFirst("^/", "");
        } else {
            sendJson(x, 404, object("error", "Unknown request"));
            return;
        }
        String root = rootAndPath.split("/", 2)[0];
        String name = "/" + (rootAndPath.contains("/") ? rootAndPath.substring(rootAndPath.indexOf('/') + 1) : "");
        Path base = new File(dir(), "dropbox/" + root).toPath().toAbsolutePath().normalize();
        Path file = base.resolve(name.substring(1)).normalize();
        if (!(root.equals("sandbox") || root.equals("dropbox")) || !file.startsWith(base) || file.equals(base)) {
            sendJson(x, 400, object("error", "Invalid path: " + rootAndPath));
        } else if (put) {
            byte[] content = body(x);
            Files.createDirectories(file.getParent());
            Files.write(file, content);
            sendJson(x, 200, dropboxEntry(root, name, file.toFile()));
        } else if (!Files.exists(file)) {
            sendJson(x, 404, object("error", "Path '" + name + "' not found"));
        } else if (get) {
            x.getResponseHeaders().set("X-Dropbox-Metadata", dropboxEntry(root, name, file.toFile()).toString());
            send(x, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            JsonObject entry = dropboxEntry(root, name, file.toFile());
            try (Stream<Path> tree = Files.walk(file)) {
                tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            entry.addProperty("is_deleted", true);
            sendJson(x, 200, entry);
        }
    }

    private static JsonObject dropboxEntry(String root, String path, File file) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = format.format(new Date(file.lastModified()));
        long bytes = file.isDirectory() ? 0 : file.length();
        JsonObject entry = object("path", path);
        entry.addProperty("root", root.equals("sandbox") ? "app_folder" : "dropbox");
        entry.addProperty("is_dir", file.isDirectory());
        entry.addProperty("bytes", bytes);
        entry.addProperty("size", bytes + " bytes");
        // The rev is the file's modification time in hex, so two writes within the same
        // millisecond share a rev, while Dropbox gives each revision its own.
        entry.addProperty("rev", Long.toHexString(file.lastModified()));
        entry.addProperty("modified", modified);
        entry.addProperty("client_mtime", modified);
        entry.addProperty("thumb_exists", false);
        entry.addProperty("icon", file.isDirectory() ? "folder" : "page_white");
        entry.addProperty("mime_type", "application/octet-stream");
        return entry;
    }

    private static long used(File folder) throws IOException {
        if (!folder.exists()) {
            return 0;
        }
        try (Stream<Path> tree = Files.walk(folder.toPath())) {
            return tree.map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
        }
    }

    // ---- Feedback and mailers ----

    private static void ticket(HttpExchange x, String path) throws IOException {
        if (!path.equals("/tickets_factory/create_issue") || !x.getRequestMethod().equals("POST")) {
            send(x, 404, "text/plain", "Not Found");
            return;
        }
        Map<String, String> fields = form(new String(body(x), StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(field.getKey()).append(": ").append(field.getValue()).append("\n");
        }
        File ticket = record("tickets", text.toString());
        sendJson(x, 200, object("ticket", ticket.getName().replace(".txt", "")));
    }

    private static void mail(HttpExchange x, String host, String path) throws IOException {
        if (!path.equals("/phpmailer/sendmail.php") || !x.getRequestMethod().equals("POST")) {
            send(x, 404, "text/plain", "Not Found");
            return;
        }
        Map<String, String> f = form(new String(body(x), StandardCharsets.UTF_8));
        String to = String.valueOf(f.get("email"));
        if (!to.matches("[^@\\s]+@[^@\\s]+")) {
            send(x, 400, "text/plain", "Invalid address: " + to);
            return;
        }
        record("outbox", "X-Posted-To: " + host + "\nFrom: " + f.get("from") + "\nTo: " + to
                + "\nSubject: " + f.get("subject") + "\n\n" + f.get("body") + "\n");
        send(x, 200, "text/plain", "Message sent");
    }

    /** Writes one record into a folder of dir(); names sort by arrival. */
    private static File record(String folder, String text) throws IOException {
        File dir = new File(dir(), folder);
        dir.mkdirs();
        File file = new File(dir, String.format("%d-%04d.txt", System.currentTimeMillis(), sequence.incrementAndGet()));
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // ---- Helpers ----

    /** The request body; Google's client gzips larger bodies. */
    private static byte[] body(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static String newToken() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    /** Decodes a query or form body; a value that isn't well encoded is kept as sent. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return fields;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static JsonObject object(String key, Object value) {
        JsonObject json = new JsonObject();
        if (value instanceof Number) {
            json.addProperty(key, (Number) value);
        } else {
            json.addProperty(key, String.valueOf(value));
        }
        return json;
    }

    private static void sendGoogleError(HttpExchange x, int code, String message) throws IOException {
        JsonObject error = object("code", code);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        sendJson(x, code, json);
    }

    private static void sendJson(HttpExchange x, int code, JsonElement json) throws IOException {
        send(x, code, "application/json; charset=UTF-8", json.toString());
    }

    private static void send(HttpExchange x, int code, String type, String text) throws IOException {
        send(x, code, type, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            x.getResponseHeaders().set("Content-Type", type);
        }
        x.sendResponseHeaders(code, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            x.getResponseBody().write(body);
        }
    }
}
