/* Part of the replacement of the app's back-end servers (see StubsServer): the splash's start-up calls. */
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/** The start-up calls of the splash: outage notice, version check and start-page images. */
class SplashApi {

    static void register(StubsServer server) {
        // GET ?appno=&merId=&mode= : the notice of that app, from outage.json; none -> not enabled
        server.route("outage/notice/query.json", new StubsServer.Endpoint() {
            @Override
            public String answer(StubsServer s, Map<String, String> params, HttpExchange exchange) throws Exception {
                JSONObject notice = StubsServer.match(s.readJson("outage.json").getJSONArray("notices"), params,
                        "appno", "merId", "mode");
                return notice == null ? new JSONObject().put("enable", false).toString() : notice.toString();
            }
        });
        // POST appno, merId, mode, version, channel : the newest release record of that app and channel
        server.route("system/common/lastNWVersion.json", new StubsServer.Endpoint() {
            @Override
            public String answer(StubsServer s, Map<String, String> params, HttpExchange exchange) throws Exception {
                JSONObject release = StubsServer.match(s.readJson("version.json").getJSONArray("releases"), params,
                        "appno", "merId", "mode", "channel");
                if (release == null) {
                    return new JSONObject().put("successful", false).toString();
                }
                JSONObject info = new JSONObject(release.toString());
                for (String key : new String[]{"appno", "merId", "mode", "channel"}) {
                    info.remove(key);
                }
                for (String key : new String[]{"androidupdateApkUrl", "androidupdateH5Url"}) {
                    String file = info.optString(key);
                    if (!file.isEmpty() && !file.contains("://")) {
                        info.put(key, StubsServer.base(exchange) + file);
                    }
                }
                return new JSONObject().put("successful", true).put("versionJsonObject", info).toString();
            }
        });
        // GET ?appno=&merId=&version=&mode= : the start-page images of that app and resource version
        server.route("product/gildata/startPageQuery.json", new StubsServer.Endpoint() {
            @Override
            public String answer(StubsServer s, Map<String, String> params, HttpExchange exchange) throws Exception {
                JSONObject pages = StubsServer.match(s.readJson("startpage.json").getJSONArray("pages"), params,
                        "appno", "merId", "mode");
                if (pages == null) {
                    return new JSONObject().put("successful", false).toString();
                }
                JSONArray data = new JSONArray();
                JSONArray images = pages.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);
                    String minVersion = image.optString("minVersion", "0");
                    if (Double.parseDouble(params.get("version")) >= Double.parseDouble(minVersion)) {
                        data.put(new JSONObject()
                                .put("img_filename", StubsServer.base(exchange) + image.getString("file"))
                                .put("link", image.optString("link")));
                    }
                }
                JSONObject configDatas = new JSONObject().put("timeout", pages.optString("timeout")).put("data", data);
                return new JSONObject().put("successful", true).put("configDatas", configDatas).toString();
            }
        });
    }
}
