/* Part of the replacement of the app's back-end servers (see StubsServer): the offline (H5) package service. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The offline (H5) package service (what update/GmuOfflineUpdateManager calls): the info of the
 * offline packages listed in offline/packages.json and their zips. A package's plain files lie where
 * the server serves them as static files, its fallback address files/fallback/offline/&lt;h5AppId&gt;/&lt;version&gt;/,
 * and are zipped from there at request time as the mini-app service zips its packages (MiniAppApi.zip).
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
            StubsServer.send(exchange, 200, "application/zip", MiniAppApi.zip(root));
            return null;
        });
    }
}
