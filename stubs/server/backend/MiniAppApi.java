/* Part of the replacement of the app's back-end servers (see StubsServer): the mini-app service. */
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The mini-app service (what network/LMAServiceHelper calls): app tokens, per-app authorization,
 * package info of the current and of trial/review/release versions, package downloads, search,
 * user suggestions and file uploads; previews (a version named by a preview id) and their ticketed downloads.
 * Every call carries the HMAC-SHA1 query signature of its app key (data miniapp/apps.json
 * "appKeys"), checked here. A package is zipped from the plain files of
 * miniapp/packages/&lt;mpKey&gt;/&lt;version&gt;/ with a gmu-hash-manifest.json (7-char MD5 of each file)
 * added; a "signed" app's info carries the zip's digest.
 */
class MiniAppApi {

    private static final long TOKEN_SECONDS = 7200;
    private static final String DOWNLOAD = "ltcommon/file/v/download";
    private static final String PREVIEW = "ltcommon/file/v/preview";

    /** default (app) tokens -> expiry; lma tokens -> the mini app they grant. */
    private static final Map<String, Long> appTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> lmaTokens = new ConcurrentHashMap<>();
    /** download tickets of previews -> the package (mpKey-version) they fetch. */
    private static final Map<String, String> previewTickets = new ConcurrentHashMap<>();
    /** What users sent: suggestions and uploaded files (by id). */
    private static final java.util.List<JSONObject> suggestions = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    static void register(StubsServer server) {
        // a (re)started server has handed out no tokens yet
        appTokens.clear();
        lmaTokens.clear();
        previewTickets.clear();
        // POST {packageName, androidSignHash, udid|sid, platform, grantType} -> data{token, expireIn}
        server.route("ltamp/access/v/api/apptoken", (s, params, exchange) -> {
            JSONObject body = checked(s, exchange);
            if (body == null) {
                return null;
            }
            if (!s.readJson("miniapp/apps.json").optString("packageName").equals(body.optString("packageName"))
                    || !body.has("androidSignHash")) {
                return error(-1, "unknown app");
            }
            String token = UUID.randomUUID().toString();
            appTokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
            return new JSONObject().put("data", new JSONObject().put("token", token).put("expireIn", TOKEN_SECONDS)).toString();
        });
        // POST {mpKey, udid|did, ...}, header apptoken = app token -> data{token, expireIn} for that mini app
        server.route("ltamp/access/v/api/authorization", (s, params, exchange) -> {
            JSONObject body = checked(s, exchange);
            if (body == null || !appToken(exchange)) {
                return null;
            }
            String token = UUID.randomUUID().toString();
            lmaTokens.put(token, body.optString("mpKey"));
            return new JSONObject().put("data", new JSONObject().put("token", token).put("expireIn", TOKEN_SECONDS)).toString();
        });
        // POST {mpKey, oldVList, ...}, header apptoken = lma token of mpKey -> data: info of its current version
        server.route("ltamp/gmuservice/v/ampinfo/getAppAmpVersionByEnkey", (s, params, exchange) -> {
            JSONObject body = checked(s, exchange);
            if (body == null) {
                return null;
            }
            String mpKey = body.optString("mpKey");
            if (!mpKey.equals(lmaTokens.get(header(exchange, "apptoken")))) {
                return expired(exchange);
            }
            JSONObject app = app(s, mpKey);
            return new JSONObject().put("data", app == null ? JSONObject.NULL
                    : info(s, exchange, app, app.getString("version"))).toString();
        });
        // POST {mpKey, versionType (trial|review|release), versionNum}, app token -> data: info of that version;
        // versionType preview: the version the preview id versionNum names (apps.json "previews"), its url a ticket
        server.route("ltamp/gmuservice/v/miniprogram/getVersionDetailByEnKey", (s, params, exchange) -> {
            JSONObject body = checked(s, exchange);
            if (body == null || !appToken(exchange)) {
                return null;
            }
            JSONObject app = app(s, body.optString("mpKey"));
            boolean preview = "preview".equals(body.optString("versionType"));
            JSONObject versions = app == null ? null : app.optJSONObject(preview ? "previews" : "versions");
            String version = versions == null ? "" : versions.optString(preview ? body.optString("versionNum") : body.optString("versionType"));
            if (version.isEmpty()) {
                return new JSONObject().put("data", JSONObject.NULL).toString();
            }
            JSONObject info = info(s, exchange, app, version);
            if (preview) {
                String ticket = UUID.randomUUID().toString();
                previewTickets.put(ticket, app.getString("mpKey") + "-" + version);
                info.put("url", StubsServer.base(exchange) + PREVIEW + "?ticket=" + ticket);
            }
            info.put("authStatus", app.optJSONObject("authStatus") == null ? 0
                    : app.getJSONObject("authStatus").optInt(body.optString("versionType")));
            return new JSONObject().put("data", info).toString();
        });
        // POST {keywords, pageNo, pageSize, ...}, app token -> data{list[{mpKey, showName, icon, introduction}], count}
        server.route("ltamp/gmuservice/v/ampinfo/searchProdAmp", (s, params, exchange) -> {
            JSONObject body = checked(s, exchange);
            if (body == null || !appToken(exchange)) {
                return null;
            }
            String keywords = body.optString("keywords").toLowerCase();
            JSONArray apps = s.readJson("miniapp/apps.json").getJSONArray("apps");
            JSONArray found = new JSONArray();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                if (app.optString("mpKey").toLowerCase().contains(keywords) || app.optString("showName").toLowerCase().contains(keywords)) {
                    found.put(new JSONObject().put("mpKey", app.optString("mpKey")).put("showName", app.optString("showName"))
                            .put("icon", app.optString("icon").isEmpty() ? "" : StubsServer.base(exchange) + app.optString("icon"))
                            .put("introduction", app.optString("introduction")));
                }
            }
            int size = Math.max(1, body.optInt("pageSize", 10));
            int from = Math.max(0, body.optInt("pageNo", 1) - 1) * size;
            JSONArray page = new JSONArray();
            for (int i = from; i < Math.min(found.length(), from + size); i++) {
                page.put(found.get(i));
            }
            return new JSONObject().put("data", new JSONObject().put("list", page).put("count", found.length())).toString();
        });
        // POST {mpKey, content, pic, type, ...}, app token: a user's suggestion, kept -> data{id}
        server.route("ltamp/gmuservice/v/ampsuggestion1/insertAmpSuggestion", (s, params, exchange) -> {
            JSONObject body = checked(s, exchange);
            if (body == null || !appToken(exchange)) {
                return null;
            }
            if (body.optString("mpKey").isEmpty() || body.optString("content").isEmpty() && body.optString("pic").isEmpty()) {
                return error(-1, "mpKey and content or pic needed");
            }
            suggestions.add(body);
            return new JSONObject().put("data", new JSONObject().put("id", suggestions.size())).toString();
        });
        // POST multipart (field "file") ?bizType&udid&...&<signature>, app token: the file, kept -> data: its id
        server.route("ltcommon/file/v/upload", (s, params, exchange) -> {
            if (checked(s, exchange) == null || !appToken(exchange)) {
                return null;
            }
            String type = String.valueOf(header(exchange, "Content-Type"));
            int b = type.indexOf("boundary=");
            byte[] body = (byte[]) exchange.getAttribute("body");
            String text = body == null || b < 0 ? "" : new String(body, StandardCharsets.ISO_8859_1);
            int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\""));
            int end = start < 0 ? -1 : text.indexOf("\r\n--" + type.substring(b + 9), start);
            if (end < 0) {
                return error(-1, "no file");
            }
            String id = UUID.randomUUID().toString();
            uploads.put(id, text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
            return new JSONObject().put("data", id).toString();
        });
        // GET ?ticket=<of a preview's info>: that preview's package zip (the ticket stands for signature and token)
        server.route(PREVIEW, (s, params, exchange) -> {
            String id = previewTickets.get(String.valueOf(params.get("ticket")));
            int dash = id == null ? -1 : id.lastIndexOf('-');
            byte[] zip = dash < 0 ? null : zip(s, id.substring(0, dash), id.substring(dash + 1));
            if (zip != null) {
                StubsServer.send(exchange, 200, "application/zip", zip);
            }
            return null;
        });
        // GET ?fileId=<mpKey>-<version>.zip&mpKey&udid&...&<signature>, app token: the package zip (Range)
        server.route(DOWNLOAD, (s, params, exchange) -> {
            if (checked(s, exchange) == null || !appToken(exchange)) {
                return null;
            }
            String fileId = params.get("fileId");
            int dash = fileId == null ? -1 : fileId.lastIndexOf('-');
            byte[] zip = dash < 0 || !fileId.endsWith(".zip") ? null
                    : zip(s, fileId.substring(0, dash), fileId.substring(dash + 1, fileId.length() - 4));
            if (zip == null) {
                return null;
            }
            long from = 0;
            String range = header(exchange, "Range");
            if (range != null && range.startsWith("bytes=")) {
                String start = range.substring(6, range.indexOf('-'));
                from = start.isEmpty() ? 0 : Long.parseLong(start);
            }
            if (from > zip.length) {
                StubsServer.send(exchange, 416, "text/plain", new byte[0]);
                return null;
            }
            exchange.getResponseHeaders().set("fileId", fileId);
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
            }
            StubsServer.send(exchange, range != null ? 206 : 200, "application/zip", Arrays.copyOfRange(zip, (int) from, zip.length));
            return null;
        });
    }

    /** The package info of app at version, as getAppAmpVersionByEnkey gives it. */
    private static JSONObject info(StubsServer s, HttpExchange exchange, JSONObject app, String version) throws Exception {
        String mpKey = app.getString("mpKey");
        String fileId = mpKey + "-" + version + ".zip";
        byte[] zip = zip(s, mpKey, version);
        JSONObject info = new JSONObject()
                .put("mpKey", mpKey)
                .put("showName", app.optString("showName"))
                .put("icon", app.optString("icon").isEmpty() ? "" : StubsServer.base(exchange) + app.optString("icon"))
                .put("introduction", app.optString("introduction"))
                .put("version", version)
                .put("url", StubsServer.base(exchange) + DOWNLOAD + "?fileId=" + fileId)
                .put("fileSize", zip == null ? 0 : zip.length)
                .put("authStatus", 0)
                .put("downloadFlag", "")
                .put("serverList", app.optJSONArray("serverList") == null ? new JSONArray() : app.getJSONArray("serverList"));
        if (app.optBoolean("signed") && zip != null) {
            info.put("sourceDigest", digest(zip, fileId, mpKey));
        }
        return info;
    }

    /**
     * The zip's digest as the app checks it (LMAPackManager.checkMiniZipSafe): the zip's MD5 (hex),
     * AES/CBC-encrypted with key MD5(upper-case fileId + "WELLEBEX") and IV the first 16 characters
     * of SHA-1(mpKey), Base64.
     */
    static String digest(byte[] zip, String fileId, String mpKey) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(hex("MD5", (fileId.toUpperCase() + "WELLEBEX").getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(hex("SHA-1", mpKey.getBytes(StandardCharsets.UTF_8)).substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(hex("MD5", zip).getBytes(StandardCharsets.UTF_8)));
    }

    /** The package mpKey/version zipped (see zip(File)); null when there is no such package. */
    static byte[] zip(StubsServer s, String mpKey, String version) throws IOException, JSONException {
        File root = s.data("miniapp/packages/" + mpKey + "/" + version);
        if (mpKey.contains("..") || version.contains("..") || !root.isDirectory()) {
            return null;
        }
        return zip(root);
    }

    /**
     * The files under root zipped (entries sorted, fixed times, so the same files give the same
     * bytes) with their gmu-hash-manifest.json (7-char MD5 of each file).
     */
    static byte[] zip(File root) throws IOException, JSONException {
        TreeMap<String, byte[]> files = new TreeMap<>();
        collect(root, "", files);
        JSONObject hashes = new JSONObject();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String[] parts = file.getKey().split("/");
            JSONObject node = hashes;
            for (int i = 0; i < parts.length - 1; i++) {
                if (node.optJSONObject(parts[i]) == null) {
                    node.put(parts[i], new JSONObject());
                }
                node = node.getJSONObject(parts[i]);
            }
            node.put(parts[parts.length - 1], hex("MD5", file.getValue()).substring(0, 7));
        }
        files.put("gmu-hash-manifest.json", hashes.toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void collect(File dir, String prefix, Map<String, byte[]> into) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, prefix + child.getName() + "/", into);
            } else {
                into.put(prefix + child.getName(), Files.readAllBytes(child.toPath()));
            }
        }
    }

    /**
     * The JSON body of a call whose query signature is right (an empty object for a call without
     * body); null (after a 403 answer) when it is not.
     */
    private static JSONObject checked(StubsServer s, HttpExchange exchange) throws Exception {
        TreeMap<String, String> query = new TreeMap<>();
        StubsServer.parse(exchange.getRequestURI().getRawQuery(), query);
        String signature = query.remove("Signature");
        String secret = s.readJson("miniapp/apps.json").getJSONObject("appKeys").optString(String.valueOf(query.get("app_key")), null);
        byte[] bytes = (byte[]) exchange.getAttribute("body");
        String type = header(exchange, "Content-Type");
        String body = bytes == null || type == null || !type.startsWith("application/json") ? null
                : new String(bytes, StandardCharsets.UTF_8);
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> param : query.entrySet()) {
            canonical.append(canonical.length() == 0 ? "" : "&").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        String method = exchange.getRequestMethod();
        String text = method + "&" + encode(exchange.getRequestURI().getRawPath())
                + ("POST".equals(method) && body != null ? "&" + body + "&" : "&")
                + canonical.toString().replace("&", "%26").replace("=", "%3D");
        if (secret == null || signature == null || !signature.equals(hmac(text, secret + "&"))) {
            StubsServer.send(exchange, 403, "application/json", error(-2, "bad signature").getBytes(StandardCharsets.UTF_8));
            return null;
        }
        return body == null ? new JSONObject() : new JSONObject(body);
    }

    /** Whether the call carries a live app token; if not, answers 401 with err_no -3 (token expired). */
    private static boolean appToken(HttpExchange exchange) throws IOException, JSONException {
        Long expiry = appTokens.get(String.valueOf(header(exchange, "apptoken")));
        if (expiry != null && expiry > System.currentTimeMillis()) {
            return true;
        }
        expired(exchange);
        return false;
    }

    private static String expired(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("err_no", -3).put("err_info", "token expired")));
        StubsServer.send(exchange, 401, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private static JSONObject app(StubsServer s, String mpKey) throws IOException, JSONException {
        return StubsServer.match(s.readJson("miniapp/apps.json").getJSONArray("apps"),
                java.util.Collections.singletonMap("mpKey", mpKey), "mpKey");
    }

    private static String error(int code, String info) throws JSONException {
        return new JSONObject().put("err_no", code).put("err_info", info).toString();
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** RFC 3986 percent-encoding, as the app's signing (EncodingUtil.percentEncode) does it. */
    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String hmac(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
