/*
 * Serves, from one in-memory JSON tree loaded from a seed file and never written back, the HTTP
 * endpoints the app calls, answering each request under the server's lock. Its answers prove
 * nothing about the real backend's rules or data. Its Directions endpoint differs from the Google
 * Directions API in the ways noted in directions().
 */
package server;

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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the backend the app talks to, which cannot be had: central activation and kill
 * switch, OAuth2 token grants, the api/mobile/v2 lists and uploads, photo download, update files
 * and a Directions route. It keeps its data in memory, starting from a seed JSON file, checks
 * client credentials and bearer tokens, and stores what it is sent. Keys starting with "_" in the
 * seed are the server's own bookkeeping and are never sent to the app.
 * Run (README): mvn -q -o compile && mvn -q -o exec:java -Dexec.mainClass=server.StandInServer -Dexec.args="PORT SEED"
 */
public class StandInServer {
    /** The GET lists served as they are held (filtered by reader, paged with limit/offset). */
    private static final Set<String> LISTS = new HashSet<>(Arrays.asList("system", "form", "alert",
            "locazioni", "fascette", "enti", "operazioni", "cataloghi", "categorie_cataloghi",
            "lavorazioni", "configurazioni", "messaggi", "appalti", "diagnostiche",
            "sotto_segnalazioni", "segnalazioni", "letture_tipi", "carichi_terminali",
            "configurazioni_censimento_prese", "magazzino", "magazzino_consumabili", "contatori",
            "punti_presa"));
    private static final Pattern PHOTO = Pattern.compile("/api/mobile/letture/(\\d+)/photos/(\\d+)");
    private static final Map<Integer, StandInServer> RUNNING = new ConcurrentHashMap<>();

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final JsonObject db;
    private final File seedDir;
    private final Map<String, Session> accessTokens = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private HttpServer http;

    private static class Session {
        JsonObject device;
        JsonObject reader;
        String access;
        String refresh;
        long expiresAt;
    }

    private static class Reply extends RuntimeException {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private StandInServer(File seed) throws IOException {
        db = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        seedDir = seed.getAbsoluteFile().getParentFile();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) and returns the bound port. */
    public static int start(int port, String seedFile) throws IOException {
        StandInServer s = new StandInServer(new File(seedFile));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(Executors.newFixedThreadPool(4));
        s.http.start();
        int bound = s.http.getAddress().getPort();
        RUNNING.put(bound, s);
        return bound;
    }

    public static void stop(int port) {
        StandInServer s = RUNNING.remove(port);
        if (s != null) s.http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088,
                args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Object result;
            synchronized (this) {
                result = route(ex);
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = out.length > 4 && out[1] == 'P' && out[2] == 'N' && out[3] == 'G' ? "image/png"
                        : ex.getRequestURI().getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
            } else if (result instanceof String) {
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
                type = "application/xml; charset=utf-8";
            } else {
                out = gson.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply r) {
            code = r.code;
            out = gson.toJson(r.body).getBytes(StandardCharsets.UTF_8);
            if (code == 401) ex.getResponseHeaders().add("WWW-Authenticate", "Bearer");
        } catch (RuntimeException e) {
            code = 400;
            out = gson.toJson(envelope(false, "Richiesta non valida: " + e, null)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(readAll(ex), StandardCharsets.UTF_8);
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (path.endsWith("/api/attivazione_centrale.php")) return activate(ex, q.get("uid"), q.get("company_code"));
        if (path.endsWith("/function_gea_bomb.php")) return killSwitch(q.get("azienda"), q.get("uid"));
        if (path.equals("/oauth/token") && method.equals("POST")) return token(params(body));
        if (path.equals("/maps/api/directions/xml")) return directions(q);
        if (path.startsWith("/updates/")) return file(new File(seedDir, "updates"), path.substring(9));
        if (!path.startsWith("/api/mobile/")) throw fail(404, "Risorsa sconosciuta: " + path);
        Session s = session(ex.getRequestHeaders().getFirst("Authorization"));
        Matcher photo = PHOTO.matcher(path);
        if (photo.matches()) return photo(s, Integer.parseInt(photo.group(1)), Integer.parseInt(photo.group(2)));
        if (!path.startsWith("/api/mobile/v2/")) throw fail(404, "Risorsa sconosciuta: " + path);
        String[] seg = path.substring(15).split("/");
        String r = path.substring(15);
        JsonElement in = body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
        switch (method + " " + r) {
            case "GET letturisti": return ok(single(s.reader));
            case "GET letture/count": return ok(new JsonPrimitive(readingsToSend(s, bool(q.get("refresh"))).size()));
            case "GET letture": return ok(page(readingsToSend(s, bool(q.get("refresh"))), q));
            case "GET letture/get_annullati": return ok(annulled(s, bool(q.get("all"))));
            case "POST letture/register": return ok(register(s, in.getAsJsonArray(), false));
            case "POST letture/check_register": return ok(register(s, in.getAsJsonArray(), true));
            case "POST letture/acknowledge": return ok(acknowledge(s, in.getAsJsonArray()));
            case "POST nuove_utenze/register": return ok(storeNew(s, "nuove_utenze", in.getAsJsonArray()));
            case "POST punti_presa": return ok(upsert(s, "punti_presa", "punto_presa_id", in.getAsJsonArray()));
            case "POST radiodati": return ok(upsert(s, "radiodati", "uuid", in.getAsJsonArray()));
            case "POST attivita/register": return ok(upsert(s, "attivita", "uuid", in.getAsJsonArray()));
            case "POST magazzino/update_stato": return ok(updateStock(in.getAsJsonArray()));
            case "POST posizioni_letturisti": return ok(storeAll(s, "posizioni_letturisti", in.getAsJsonArray()));
            case "POST sniffer": storeAll(s, "sniffer", in.getAsJsonArray()); return ok(JsonNull.INSTANCE);
            case "POST logger/versionapp": return ok(storeAll(s, "versionapp", single(in)).get(0));
        }
        if (method.equals("GET") && seg.length == 2 && seg[0].equals("dispositivi")) {
            if (s.device.get("dispositivo_id").getAsInt() != Integer.parseInt(seg[1])) throw fail(403, "Dispositivo non consentito");
            return ok(open(s.device));
        }
        if (method.equals("PATCH") && seg.length == 2 && seg[0].equals("letturisti")) {
            if (s.reader.get("letturista_id").getAsInt() != Integer.parseInt(seg[1])) throw fail(403, "Letturista non consentito");
            return ok(open(merge(s.reader, in.getAsJsonObject())));
        }
        if (method.equals("PATCH") && seg.length == 2 && seg[0].equals("messaggi")) {
            JsonObject m = find(visible(s, list("messaggi")), "id", seg[1]);
            if (m == null) throw fail(404, "Messaggio " + seg[1] + " inesistente");
            return ok(open(merge(m, in.getAsJsonObject())));
        }
        if (method.equals("GET") && LISTS.contains(seg[0]) && seg.length <= 2) {
            List<JsonObject> rows = visible(s, list(seg[0]));
            if (seg.length == 2 && seg[1].equals("count")) return ok(new JsonPrimitive(rows.size()));
            if (seg.length == 1) return ok(page(rows, q));
        }
        throw fail(404, "Risorsa sconosciuta: " + method + " " + path);
    }

    // ---- central server: activation and kill switch ----

    private JsonElement activate(HttpExchange ex, String uid, String code) {
        JsonObject device = find(list("devices"), "_activation_code", code);
        if (device == null || uid == null || uid.isEmpty()) throw fail(404, "Codice di attivazione non valido");
        String bound = str(device, "uid");
        if (!bound.isEmpty() && !bound.equals(uid)) throw fail(409, "Codice già attivato su un altro dispositivo");
        device.addProperty("uid", uid);
        String host = ex.getRequestHeaders().getFirst("Host");
        device.addProperty("rest_server", "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + "/");
        return envelope(true, "Dispositivo attivato", open(device));
    }

    private JsonElement killSwitch(String company, String uid) {
        for (JsonObject d : list("devices"))
            if (str(d, "azienda_desc").equals(company) && str(d, "uid").equals(uid)) {
                JsonObject o = new JsonObject();
                o.addProperty("IsSuccess", !(d.has("_blocked") && d.get("_blocked").getAsBoolean()));
                return o;
            }
        throw fail(404, "Dispositivo sconosciuto");
    }

    // ---- OAuth2 ----

    private JsonElement token(Map<String, String> form) {
        JsonObject device = null;
        for (JsonObject d : list("devices"))
            if (str(d, "oauth2_client_id").equals(form.get("client_id")) && str(d, "oauth2_client_secret").equals(form.get("client_secret")))
                device = d;
        if (device == null) throw new Reply(401, oauthError("invalid_client"));
        JsonObject reader = null;
        if ("password".equals(form.get("grant_type"))) {
            for (JsonObject l : list("letturisti"))
                if (str(l, "_username").equals(form.get("username")) && str(l, "_password").equals(form.get("password")))
                    reader = l;
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            Session old = refreshTokens.get(form.get("refresh_token"));
            if (old != null && old.device == device) {
                refreshTokens.remove(old.refresh);
                accessTokens.remove(old.access);
                reader = old.reader;
            }
        } else {
            throw new Reply(400, oauthError("unsupported_grant_type"));
        }
        if (reader == null) throw new Reply(400, oauthError("invalid_grant"));
        Session s = new Session();
        s.device = device;
        s.reader = reader;
        s.access = UUID.randomUUID().toString();
        s.refresh = UUID.randomUUID().toString();
        long ttl = db.has("token_ttl_seconds") ? db.get("token_ttl_seconds").getAsLong() : 3600;
        s.expiresAt = System.currentTimeMillis() + ttl * 1000;
        accessTokens.put(s.access, s);
        refreshTokens.put(s.refresh, s);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", s.access);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", ttl);
        o.addProperty("refresh_token", s.refresh);
        return o;
    }

    private Session session(String authorization) {
        Session s = authorization != null && authorization.startsWith("Bearer ")
                ? accessTokens.get(authorization.substring(7).trim()) : null;
        if (s == null || s.expiresAt < System.currentTimeMillis()) throw fail(401, "Non autorizzato");
        return s;
    }

    // ---- readings ----

    private boolean owned(Session s, JsonObject row) {
        return row.has("_letturista_id") && row.get("_letturista_id").getAsInt() == s.reader.get("letturista_id").getAsInt();
    }

    /** The reader's readings not yet registered and not cancelled; without refresh only those not acknowledged. */
    private List<JsonObject> readingsToSend(Session s, boolean refresh) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject l : list("letture"))
            if (owned(s, l) && !flag(l, "_registered") && !str(l, "stato").equals("NUL") && (refresh || !flag(l, "_ack")))
                rows.add(l);
        return rows;
    }

    private JsonElement acknowledge(Session s, JsonArray ids) {
        JsonArray accepted = new JsonArray();
        List<JsonObject> open = readingsToSend(s, true);
        for (JsonElement id : ids) {
            JsonObject l = find(open, "id", id.getAsString());
            if (l != null) {
                l.addProperty("_ack", true);
                accepted.add(id.getAsInt());
            }
        }
        return accepted;
    }

    /** Cancelled readings of the reader: those it has downloaded, or all of them. */
    private JsonElement annulled(Session s, boolean all) {
        JsonArray ids = new JsonArray();
        for (JsonObject l : list("letture"))
            if (owned(s, l) && str(l, "stato").equals("NUL") && (all || flag(l, "_ack")))
                ids.add(l.get("id").getAsInt());
        JsonObject o = new JsonObject();
        o.add("ids", ids);
        return o;
    }

    /**
     * register stores each of the reader's readings once: successful ids, errors = readings it
     * does not hold for this reader, invalid = already registered. check_register answers which
     * are stored (successful), which must be sent again (errors) and how many are unknown (invalid).
     */
    private JsonElement register(Session s, JsonArray sent, boolean check) {
        JsonArray successful = new JsonArray();
        JsonArray resend = new JsonArray();
        int unknown = 0;
        int already = 0;
        for (JsonElement e : sent) {
            JsonObject in = e.getAsJsonObject();
            JsonObject l = find(list("letture"), "id", str(in, "id"));
            if (l == null || !owned(s, l)) {
                unknown++;
            } else if (check) {
                (flag(l, "_registered") ? successful : resend).add(l.get("id").getAsInt());
            } else if (flag(l, "_registered")) {
                already++;
            } else {
                merge(l, in).addProperty("_registered", true);
                successful.add(l.get("id").getAsInt());
            }
        }
        JsonObject o = new JsonObject();
        o.add("successful", successful);
        if (check) o.add("errors", resend);
        else o.addProperty("errors", unknown);
        o.addProperty("invalid", check ? unknown : already);
        return o;
    }

    private byte[] photo(Session s, int readingId, int index) {
        JsonObject l = find(list("letture"), "id", String.valueOf(readingId));
        if (l == null || !owned(s, l)) throw fail(404, "Lettura " + readingId + " inesistente");
        String data = str(l, index == 999 ? "foto_cert" : "foto_" + index);
        if (data.isEmpty()) throw fail(404, "Foto " + index + " assente");
        try {
            return Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
        } catch (IllegalArgumentException e) {
            throw fail(404, "Foto " + index + " assente");
        }
    }

    // ---- other uploads ----

    private JsonArray storeNew(Session s, String name, JsonArray sent) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            row.addProperty("id", list(name).size() + 1);
            row.addProperty("_letturista_id", s.reader.get("letturista_id").getAsInt());
            array(name).add(row);
            ids.add(row.get("id").getAsInt());
        }
        return ids;
    }

    /** Stores each row under its key (replacing an earlier copy) and answers the keys stored. */
    private JsonArray upsert(Session s, String name, String key, JsonArray sent) {
        JsonArray keys = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject in = e.getAsJsonObject();
            if (str(in, key).isEmpty()) continue;
            JsonObject row = find(list(name), key, str(in, key));
            if (row == null) {
                row = new JsonObject();
                array(name).add(row);
            }
            merge(row, in).addProperty("_letturista_id", s.reader.get("letturista_id").getAsInt());
            keys.add(str(in, key));
        }
        return keys;
    }

    private JsonArray storeAll(Session s, String name, JsonArray sent) {
        JsonArray stored = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            row.addProperty("_letturista_id", s.reader.get("letturista_id").getAsInt());
            array(name).add(row);
            stored.add(open(row));
        }
        return stored;
    }

    private JsonArray updateStock(JsonArray sent) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject in = e.getAsJsonObject();
            JsonObject row = find(list("magazzino"), "id", str(in, "id"));
            if (row == null) continue;
            for (String k : new String[]{"stato", "note", "data_in", "data_out"})
                if (in.has(k)) row.add(k, in.get(k));
            ids.add(row.get("id").getAsInt());
        }
        return ids;
    }

    // ---- Directions and update files ----

    /** One straight step from origin to destination, as a polyline of points about 50 m apart. */
    private String directions(Map<String, String> q) {
        // Unlike the Google Directions API, which follows roads and can return several legs and
        // many steps, this answers one route with one leg and one step along the straight line
        // between the two points.
        JsonObject sys = list("system").isEmpty() ? new JsonObject() : list("system").get(0);
        String key = str(sys, "google_maps_key");
        // Origin and destination must be "lat,lng" pairs here. The real API also takes addresses
        // and place names, which this stub answers with INVALID_REQUEST.
        double[] a = latLng(q.get("origin"));
        double[] b = latLng(q.get("destination"));
        // With no google_maps_key in the first system row, any key or none is accepted. The real
        // API refuses requests without a valid key.
        if (!key.isEmpty() && !key.equals(q.get("key"))) return "<DirectionsResponse><status>REQUEST_DENIED</status></DirectionsResponse>";
        if (a == null || b == null) return "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>";
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        // Great-circle (haversine) distance on a sphere of radius 6371 km, not road distance as
        // the real API gives. For example, 0.01° of latitude gives 0.0001745 rad × 6371000 ≈ 1112
        // m.
        long meters = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        String mode = q.getOrDefault("mode", "driving");
        // Fixed speeds in m/s stand in for the real API's road and traffic data. Any other mode,
        // transit included, counts as driving at 11 m/s. For example, 1112 m driving gives
        // round(101.1) = 101 s, shown as (101 + 59) / 60 = "2 min".
        double speed = mode.equals("walking") ? 1.4 : mode.equals("bicycling") ? 4.5 : 11;
        long seconds = Math.round(meters / speed);
        // The straight line is split into segments of about 50 m, at least 1 and at most 100. For
        // example, 1112 m gives 22 segments, so 23 points go into the encoded polyline.
        int n = (int) Math.max(1, Math.min(100, meters / 50));
        StringBuilder points = new StringBuilder();
        long prevLat = 0;
        long prevLng = 0;
        for (int i = 0; i <= n; i++) {
            long lat = Math.round((a[0] + (b[0] - a[0]) * i / n) * 1e5);
            long lng = Math.round((a[1] + (b[1] - a[1]) * i / n) * 1e5);
            encode(lat - prevLat, points);
            encode(lng - prevLng, points);
            prevLat = lat;
            prevLng = lng;
        }
        String start = "<start_location><lat>" + a[0] + "</lat><lng>" + a[1] + "</lng></start_location>";
        String end = "<end_location><lat>" + b[0] + "</lat><lng>" + b[1] + "</lng></end_location>";
        String size = "<duration><value>" + seconds + "</value><text>" + (seconds + 59) / 60 + " min</text></duration>"
                + "<distance><value>" + meters + "</value><text>" + meters / 1000.0 + " km</text></distance>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>OK</status><route><leg>"
                + "<step><travel_mode>" + mode.toUpperCase() + "</travel_mode>" + start + end
                + "<polyline><points>" + points + "</points></polyline>" + size + "</step>"
                + start + end + size + "</leg></route></DirectionsResponse>";
    }

    private static double[] latLng(String v) {
        try {
            String[] p = v.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void encode(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private byte[] file(File dir, String name) throws IOException {
        File f = new File(dir, name);
        if (name.contains("..") || !f.isFile()) throw fail(404, "File " + name + " assente");
        return Files.readAllBytes(f.toPath());
    }

    // ---- helpers ----

    private JsonArray array(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    private List<JsonObject> list(String name) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : array(name)) rows.add(e.getAsJsonObject());
        return rows;
    }

    /** Rows that name a reader ("_letturista_id") go only to that reader. */
    private List<JsonObject> visible(Session s, List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rows)
            if (!r.has("_letturista_id") || owned(s, r)) out.add(r);
        return out;
    }

    private JsonArray page(List<JsonObject> rows, Map<String, String> q) {
        int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : rows.size();
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, offset); i < rows.size() && i < offset + limit; i++) out.add(open(rows.get(i)));
        return out;
    }

    private static JsonObject find(List<JsonObject> rows, String key, String value) {
        for (JsonObject r : rows)
            if (value != null && r.has(key) && !r.get(key).isJsonNull() && r.get(key).getAsString().equals(value)) return r;
        return null;
    }

    /** Copies the sent fields onto the stored row; the server's own "_" keys are kept. */
    private static JsonObject merge(JsonObject row, JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet())
            if (!e.getKey().startsWith("_")) row.add(e.getKey(), e.getValue());
        return row;
    }

    /** The row as the app sees it: without the server's "_" keys. */
    private static JsonObject open(JsonObject row) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : row.entrySet())
            if (!e.getKey().startsWith("_")) o.add(e.getKey(), e.getValue());
        return o;
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e instanceof JsonObject ? open((JsonObject) e) : e);
        return a;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static boolean bool(String v) {
        return Boolean.parseBoolean(v);
    }

    private static JsonObject envelope(boolean success, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        o.add("data", data);
        return o;
    }

    private static JsonElement ok(JsonElement data) {
        return envelope(true, "OK", data);
    }

    private static Reply fail(int code, String message) {
        return new Reply(code, envelope(false, message, null));
    }

    private static JsonObject oauthError(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return o;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }
}
