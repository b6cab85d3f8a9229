package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The offline (H5) package service (what update/GmuOfflineUpdateManager calls): the info of the
 * offline packages listed in offline/packages.json and their zips. A package's plain files lie where
 * the server serves them as static files, its fallback address files/fallback/offline/&lt;h5AppId&gt;/&lt;version&gt;/,
 * and are zipped from there at request time with a gmu-hash-manifest.json (7-char MD5 of each file).
 */
class OfflineApi {

    private static final String FILES = "fallback/offline/";

    static void register(StubsServer server) {
        // GET ?h5AppIds=a,b (none: all) -> data[{h5AppId, version, isSync, url, failbackUrl}] of the listed packages known here
        server.route("offline/config", (s, params, exchange) -> {
            String ids = params.get("h5AppIds");
            List<String> wanted = ids == null || ids.isEmpty() ? null : Arrays.asList(ids.split(","));
            JSONArray packages = s.readJson("offline/packages.json").getJSONArray("packages");
            JSONArray data = new JSONArray();
            for (int i = 0; i < packages.length(); i++) {
                JSONObject pack = new JSONObject(packages.getJSONObject(i).toString());
                String id = pack.getString("h5AppId");
                String version = pack.getString("version");
                if (wanted == null || wanted.contains(id)) {
                    data.put(pack.put("url", StubsServer.base(exchange) + "offline/pack?h5AppId=" + id + "&version=" + version)
                            .put("failbackUrl", StubsServer.base(exchange) + FILES + id + "/" + version + "/index.html"));
                }
            }
            return new JSONObject().put("data", data).toString();
        });
        // GET ?h5AppId&version -> the package zip; 404 when its files are not here
        server.route("offline/pack", (s, params, exchange) -> {
            String id = String.valueOf(params.get("h5AppId"));
            String version = String.valueOf(params.get("version"));
            File root = s.data("files/" + FILES + id + "/" + version);
            if (id.contains("..") || version.contains("..") || !root.isDirectory()) {
                return null;
            }
            byte[] zip = zip(root);
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
            return null;
        });
    }

    /** The files under root zipped (entries sorted, fixed times) with their gmu-hash-manifest.json. */
    private static byte[] zip(File root) throws Exception {
        TreeMap<String, byte[]> files = new TreeMap<>();
        collect(root, "", files);
        JSONObject hashes = new JSONObject();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String[] parts = file.getKey().split("/");
            JSONObject node = hashes;
            for (int i = 0; i < parts.length - 1; i++) {
                if (node.optJSONObject(parts[i]) == null) {
                    node.put(parts[i], new JSONObject());
                }
                node = node.getJSONObject(parts[i]);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest(file.getValue())) {
                hex.append(String.format("%02x", b & 0xff));
            }
            node.put(parts[parts.length - 1], hex.substring(0, 7));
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
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                collect(child, prefix + child.getName() + "/", into);
            } else {
                into.put(prefix + child.getName(), Files.readAllBytes(child.toPath()));
            }
        }
    }
}
