/*
 * Stand-in, for tests and local runs only: the sign-in server, the Avril REST server (with attachments
 * and uploads) and the report renderer, on loopback. See the class comment.
 */
package de.braranex.avril.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in, for tests and local runs only, for the servers the app talks to:
 * <ul>
 * <li>the sign-in server (password grant at {@code [/keycloak]/auth/realms/avril-realm/tokens/grants/access}),</li>
 * <li>the Avril REST server under {@code /AvrilDock/rest}, with attachment downloads ({@code /attachments/{jobId}/{file}})
 * and uploads ({@code /AvrilDock/rest/uploadservice/upload/?jobId=..&filename=..}, body = the raw file bytes),</li>
 * <li>the report renderer ({@code /reports/{name}_json?format=html}), which answers a plain HTML table of the posted data.</li>
 * </ul>
 * It listens on loopback only and keeps everything in memory: organizations, projects, jobs, questionnaires, states,
 * urgencies and users are JSON objects keyed by their id, so fields it does not know round-trip unchanged. The optional
 * data file seeds the store; attachment files are read from {@code attachments/<jobId>/<filename>} next to it.
 * Nothing is written back to disk.
 * <p>
 * Sign-in: a user stored with a password must give it; a user stored without one (seeded so, or made at sign-in)
 * signs in with any non-empty password; any other non-empty name with a non-empty password becomes a new user
 * (in the first organization, with no password kept) and is signed in. REST calls need
 * "Authorization: Bearer <token>"; jobs are listed for the token's user. Attachment downloads and uploads need no
 * token. Errors always carry {"error","error_description"}.
 * <p>
 * Run: {@code java de.braranex.avril.stub.StandInServer [port [dataFile]]} (port 18080 by default).
 */
public class StandInServer {

    private static final String TOKEN_PATH = "/auth/realms/avril-realm/tokens/grants/access";
    private static final String REST_PATH = "/AvrilDock/rest/";
    /** Service path -> store collection; the collection is also the envelope key of lists. */
    private static final Map<String, String> SERVICES = Map.of(
            "organizationservice", "organizations", "projectservice", "projects",
            "questionnaireservice", "questionnaires", "urgencyservice", "urgencies",
            "stateservice", "states", "userservice", "users", "jobservice", "jobs");
    /** Collection -> envelope key of a single object. */
    private static final Map<String, String> SINGULAR = Map.of(
            "organizations", "organization", "projects", "project", "questionnaires", "questionnaire",
            "urgencies", "urgency", "states", "state", "users", "user", "jobs", "job");
    /** Collections whose ids are strings on the wire (User.id, Organization.id); the others are numbers. */
    private static final Set<String> STRING_IDS = Set.of("users", "organizations");
    /**
     * Stored fields an update never replaces (a PUT of a job leaves out attachmentList, sends createdAt 0); a job's
     * userId is replaced only by a non-empty one, which moves the job to that user.
     */
    private static final Set<String> KEPT_ON_UPDATE = Set.of("id", "createdAt", "attachmentList", "updatedAt");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final int port;
    private final Path attachmentsDir;
    private final Map<String, Map<String, JsonObject>> store = new HashMap<>();
    /** jobId -> file name -> bytes of the files uploaded while running. */
    private final Map<String, Map<String, byte[]>> uploads = new HashMap<>();
    /** access token -> user name. */
    private final Map<String, String> tokens = new HashMap<>();
    private long lastStamp;
    private HttpServer server;
    private ExecutorService executor;

    public StandInServer(int port, Path dataFileOrNull) throws IOException {
        this.port = port;
        for (String collection : SERVICES.values()) {
            store.put(collection, new LinkedHashMap<>());
        }
        JsonObject data = new JsonObject();
        if (dataFileOrNull != null) {
            try (Reader reader = Files.newBufferedReader(dataFileOrNull, StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        attachmentsDir = dataFileOrNull == null ? null
                : dataFileOrNull.toAbsolutePath().getParent().resolve("attachments");
        for (String collection : SERVICES.values()) {
            if (data.has(collection)) {
                for (JsonElement e : data.getAsJsonArray(collection)) {
                    JsonObject obj = e.getAsJsonObject();
                    lastStamp = Math.max(lastStamp, longOf(obj, "updatedAt"));
                    put(collection, obj);
                }
            }
        }
        // Seeded objects without a time get one, so that lists (updatedAt > updMS, 0 by default) show them.
        for (Map<String, JsonObject> objects : store.values()) {
            for (JsonObject obj : objects.values()) {
                if (longOf(obj, "updatedAt") == 0) {
                    stamp(obj);
                }
            }
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dataFile = args.length > 1 ? Path.of(args[1]) : null;
        new StandInServer(port, dataFile).start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + (dataFile != null ? " with " + dataFile : ""));
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                if (path.endsWith(TOKEN_PATH)) {
                    signIn(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
                } else if (path.startsWith("/attachments/")) {
                    attachment(ex, path.substring("/attachments/".length()));
                } else if (path.startsWith("/reports/")) {
                    report(ex, path.substring("/reports/".length()), body);
                } else if (path.startsWith(REST_PATH)) {
                    rest(ex, path.substring(REST_PATH.length()), query, body);
                } else {
                    error(ex, 404, "not_found", "No such path: " + path);
                }
            }
        } catch (RuntimeException e) {
            error(ex, 400, "invalid_request", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void signIn(HttpExchange ex, Map<String, String> form) throws IOException {
        String userName = form.get("username");
        String password = form.get("password");
        if (isEmpty(userName) || isEmpty(password)) {
            error(ex, 401, "invalid_grant", "Invalid user credentials");
            return;
        }
        JsonObject user = userByName(userName);
        if (user == null) {
            // Not seeded: this sign-in makes the user, in the first organization (if any).
            user = new JsonObject();
            user.addProperty("userName", userName);
            String firstOrg = store.get("organizations").keySet().stream().findFirst().orElse("0");
            user.addProperty("orgId", firstOrg);
            stamp(user);
            put("users", user);
        } else if (!isEmpty(stringOf(user, "password")) && !password.equals(stringOf(user, "password"))) {
            error(ex, 401, "invalid_grant", "Invalid user credentials");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, userName);
        JsonObject resp = new JsonObject();
        resp.addProperty("access_token", token);
        resp.addProperty("token_type", "bearer");
        resp.addProperty("expires_in", 300);
        resp.addProperty("refresh_token", UUID.randomUUID().toString());
        resp.addProperty("not-before-policy", 0);
        resp.addProperty("session-state", UUID.randomUUID().toString());
        send(ex, 200, resp);
    }

    private void rest(HttpExchange ex, String rest, Map<String, String> query, byte[] body) throws IOException {
        String[] segs = rest.split("/");
        String method = ex.getRequestMethod();
        String id = segs.length > 1 ? decodePathSegment(segs[1]) : null;
        if ("uploadservice".equals(segs[0]) && "upload".equals(id) && "POST".equals(method)) {
            upload(ex, query, body);
            return;
        }
        String collection = SERVICES.get(segs[0]);
        if (collection == null) {
            error(ex, 404, "not_found", "No such service: " + rest);
            return;
        }
        JsonObject me = userOfToken(ex);
        if (me == null) {
            error(ex, 401, "unauthorized", "Missing or invalid bearer token");
            return;
        }
        if ("users".equals(collection) && "changePassword".equals(id) && "PUT".equals(method)) {
            me.addProperty("password", new String(body, charsetOf(ex)));
            stamp(me);
            send(ex, 200, new JsonObject());
        } else if ("GET".equals(method) && id == null) {
            list(ex, collection, query, me);
        } else if ("GET".equals(method)) {
            JsonObject obj = "users".equals(collection) && "true".equals(query.get("byUserName"))
                    ? userByName(id) : store.get(collection).get(id);
            if (obj == null) {
                error(ex, 404, "not_found", SINGULAR.get(collection) + " " + id + " not found");
            } else {
                sendOne(ex, 200, collection, obj);
            }
        } else if ("POST".equals(method) && id == null) {
            JsonObject in = parseObject(body);
            JsonObject stored = in.has("id") ? store.get(collection).get(in.get("id").getAsString()) : null;
            if (stored != null) {
                merge(stored, in);
                sendOne(ex, 201, collection, stored);
            } else {
                sendOne(ex, 201, collection, create(collection, in, me));
            }
        } else if ("PUT".equals(method) && id == null) {
            JsonObject in = parseObject(body);
            JsonObject stored = in.has("id") ? store.get(collection).get(in.get("id").getAsString()) : null;
            if (stored == null) {
                error(ex, 404, "not_found", SINGULAR.get(collection) + " " + in.get("id") + " not found");
            } else {
                merge(stored, in);
                sendOne(ex, 200, collection, stored);
            }
        } else if ("DELETE".equals(method) && id != null) {
            if (store.get(collection).remove(id) == null) {
                error(ex, 404, "not_found", SINGULAR.get(collection) + " " + id + " not found");
            } else {
                send(ex, 200, new JsonObject());
            }
        } else {
            error(ex, 405, "invalid_request", method + " not allowed on " + rest);
        }
    }

    // ---- store ----

    /** Lists a collection: updatedAt strictly after updMS, the asked orgId/projId/resolved, and for jobs the caller's own. */
    private void list(HttpExchange ex, String collection, Map<String, String> query, JsonObject me) throws IOException {
        long updMS = query.containsKey("updMS") ? Long.parseLong(query.get("updMS")) : 0;
        JsonArray out = new JsonArray();
        for (JsonObject obj : store.get(collection).values()) {
            if (longOf(obj, "updatedAt") <= updMS
                    || !matches(obj, "orgId", query.get("orgId"))
                    || !matches(obj, "projectId", query.get("projId"))
                    || ("jobs".equals(collection) && !stringOf(me, "id").equals(stringOf(obj, "userId")))
                    || (query.containsKey("resolved") && flagOf(obj, "resolved") != "1".equals(query.get("resolved")))) {
                continue;
            }
            out.add(withoutPassword(obj));
        }
        JsonObject resp = new JsonObject();
        resp.add(collection, out);
        send(ex, 200, resp);
    }

    private JsonObject create(String collection, JsonObject in, JsonObject me) {
        if ("jobs".equals(collection)) {
            if (isEmpty(stringOf(in, "userId"))) {
                in.addProperty("userId", stringOf(me, "id"));
            }
            if (!in.has("attachmentList")) {
                in.add("attachmentList", new JsonArray());
            }
        }
        if (in.has("id") && in.get("id").getAsString().matches("0?")) {
            in.remove("id");
        }
        stamp(in);
        if (longOf(in, "createdAt") == 0) {
            in.addProperty("createdAt", longOf(in, "updatedAt"));
        }
        put(collection, in);
        return in;
    }

    private void merge(JsonObject stored, JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!KEPT_ON_UPDATE.contains(e.getKey()) && !("userId".equals(e.getKey()) && isEmpty(stringOf(in, "userId")))) {
                stored.add(e.getKey(), e.getValue());
            }
        }
        stamp(stored);
    }

    /** Stores the object under its id, giving it the next free id when it has none. */
    private void put(String collection, JsonObject obj) {
        Map<String, JsonObject> objects = store.get(collection);
        if (!obj.has("id") || obj.get("id").isJsonNull()) {
            long next = 1;
            for (String key : objects.keySet()) {
                if (key.matches("\\d+")) {
                    next = Math.max(next, Long.parseLong(key) + 1);
                }
            }
            while (objects.containsKey("" + next)) {
                next++;
            }
            obj.add("id", STRING_IDS.contains(collection) ? new JsonPrimitive("" + next) : new JsonPrimitive(next));
        }
        objects.put(obj.get("id").getAsString(), obj);
    }

    /** Sets updatedAt to the current time, always later than any stamp before it. */
    private void stamp(JsonObject obj) {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        obj.addProperty("updatedAt", lastStamp);
    }

    private JsonObject userByName(String userName) {
        for (JsonObject user : store.get("users").values()) {
            if (userName.equals(stringOf(user, "userName"))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject userOfToken(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        String userName = tokens.get(auth.substring("Bearer ".length()).trim());
        return userName == null ? null : userByName(userName);
    }

    // ---- attachments ----

    private void upload(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException {
        String jobId = query.get("jobId");
        String name = query.get("filename");
        JsonObject job = store.get("jobs").get(jobId);
        if (job == null) {
            error(ex, 404, "not_found", "No job " + jobId);
            return;
        }
        uploads.computeIfAbsent(jobId, k -> new HashMap<>()).put(name, body);
        if (!job.has("attachmentList")) {
            job.add("attachmentList", new JsonArray());
        }
        JsonArray list = job.getAsJsonArray("attachmentList");
        boolean listed = false;
        for (JsonElement e : list) {
            listed |= e.isJsonObject() && name.equals(stringOf(e.getAsJsonObject(), "filename"));
        }
        if (!listed) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("filename", name);
            list.add(attachment);
        }
        stamp(job);
        send(ex, 201, new JsonObject());
    }

    /** Serves {jobId}/{file}: an uploaded file first, else the one next to the data file. */
    private void attachment(HttpExchange ex, String rawRest) throws IOException {
        int slash = rawRest.indexOf('/');
        String jobId = rawRest.substring(0, slash);
        String name = decodePathSegment(rawRest.substring(slash + 1));
        byte[] bytes = uploads.getOrDefault(jobId, Map.of()).get(name);
        if (bytes == null && attachmentsDir != null) {
            Path file = attachmentsDir.resolve(jobId).resolve(name);
            if (Files.isRegularFile(file)) {
                bytes = Files.readAllBytes(file);
            }
        }
        if (bytes == null) {
            error(ex, 404, "not_found", "No attachment " + name + " for job " + jobId);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- report renderer ----

    /**
     * Renders the posted JSON object (the preview posts the job's report JSON as the body) as a page: its "title"
     * (else the report name) and a table of its top-level keys and values.
     */
    private void report(HttpExchange ex, String name, byte[] body) throws IOException {
        JsonObject data = parseObject(body);
        String title = data.has("title") && data.get("title").isJsonPrimitive()
                ? data.get("title").getAsString() : name.replaceFirst("_json$", "");
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head>\n<body><h1>").append(escape(title))
                .append("</h1>\n<table border=\"1\">\n");
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            JsonElement v = e.getValue();
            String value = v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? "" : gson.toJson(v);
            html.append("<tr><th>").append(escape(e.getKey())).append("</th><td>").append(escape(value))
                    .append("</td></tr>\n");
        }
        html.append("</table></body></html>\n");
        byte[] bytes = html.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- helpers ----

    private void sendOne(HttpExchange ex, int status, String collection, JsonObject obj) throws IOException {
        JsonObject resp = new JsonObject();
        resp.add(SINGULAR.get(collection), withoutPassword(obj));
        send(ex, status, resp);
    }

    private void error(HttpExchange ex, int status, String error, String description) throws IOException {
        JsonObject resp = new JsonObject();
        resp.addProperty("error", error);
        resp.addProperty("error_description", description);
        send(ex, status, resp);
    }

    private void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JsonObject withoutPassword(JsonObject obj) {
        if (!obj.has("password")) {
            return obj;
        }
        JsonObject copy = obj.deepCopy();
        copy.remove("password");
        return copy;
    }

    private JsonObject parseObject(byte[] body) {
        JsonObject obj = asJsonObject(new String(body, StandardCharsets.UTF_8));
        if (obj == null) {
            throw new IllegalArgumentException("Body is not a JSON object");
        }
        return obj;
    }

    private static JsonObject asJsonObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    /** Decodes one path segment: %XX escapes only, a "+" stays a "+" (unlike in a query). */
    private static String decodePathSegment(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** The charset the request's Content-Type names, else ISO-8859-1 (HTTP's default for text). */
    private static Charset charsetOf(HttpExchange ex) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.toLowerCase(Locale.ROOT).indexOf("charset=");
        return at < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(at + 8).split(";")[0].trim());
    }

    /** Decodes "a=1&b=x+y" (query strings and form bodies); a name without '=' maps to null. */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                form.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** True when nothing is asked for, or the object does not carry the field, or the field equals the value. */
    private static boolean matches(JsonObject obj, String field, String wanted) {
        return isEmpty(wanted) || !obj.has(field) || wanted.equals(stringOf(obj, field));
    }

    private static String stringOf(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long longOf(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static boolean flagOf(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e != null && e.getAsBoolean();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
