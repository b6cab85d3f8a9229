/*
 * Buffers JavaScript console output for a vConsole panel and rebuilds it as one replay script.
 * addLog unpacks window.vConsole.printLogs(...) payloads entry by entry, or wraps a plain message,
 * skipping messages tagged [system]. Entries go into a JSON array capped at MAX_LOG_COUNT. It also
 * tracks the last page id seen; a change of page sets hasLogChange. getAllLogScript clears that
 * flag when it emits window.vConsole.printLogs({"logs":[...]}) for the whole buffer.
 */
package com.wellebex.miniapp.manager;

import android.os.Build;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LmaLogCacheManager {
    public static final String LOG_PREFIX = "window.vConsole.printLogs";
    public static final String SYSTEM_LOG_PREFIX = "[system]";

    public static final int DEFAULT_MAX_LOG_COUNT = 500;
    /**
     * This is a mutable static, so a change here applies to every instance.
     */
    public static int MAX_LOG_COUNT = DEFAULT_MAX_LOG_COUNT;
    private JSONArray saveLogJson = new JSONArray();
    private boolean hasLogChange;
    private volatile String lastAddLogPageId;

    public synchronized void addLog(String msg, String pageId) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (msg.startsWith(LOG_PREFIX)) {
            // Skips the "(" after the prefix and drops the final ")". For example,
            // "window.vConsole.printLogs({"logs":[a,b]})" yields "{"logs":[a,b]}".
            String logStr = msg.substring(LOG_PREFIX.length() + 1, msg.length() - 1);
            try {
                JSONObject logObject = new JSONObject(logStr);
                JSONArray logList = logObject.optJSONArray("logs");
                // 将jsonarray拆散后加入日志缓存
                for (int i = 0; i < logList.length(); i++) {
                    saveLog(logList.optJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!msg.startsWith(SYSTEM_LOG_PREFIX)) {
            // A plain "hello" is stored as {"method":"log","log":["hello"]}.
            saveLog(getLogTemplate(msg));
        }

        // The flag is set only when the page id differs from the last one, not for every new
        // entry.
        if (pageId != null && !pageId.equals(lastAddLogPageId)) {
            hasLogChange = true;
        }
        lastAddLogPageId = pageId;

    }

    private void saveLog(JSONObject logObject) {
        if (logObject == null) {
            return;
        }
        // 如果已经达到最大log条数上限，则remove最老的一条
        if (saveLogJson.length() == MAX_LOG_COUNT) {
            // JSONArray.remove exists only from API 19, hence the guard. At the cap the oldest
            // entry is dropped before the append, which keeps the length at MAX_LOG_COUNT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                saveLogJson.remove(0);
            }
        }
        saveLogJson.put(logObject);
    }

    public void setLastAddLogPageId(String lastAddLogPageId) {
        if (lastAddLogPageId != null && !lastAddLogPageId.equals(this.lastAddLogPageId)) {
            this.hasLogChange = true;
        }
        this.lastAddLogPageId = lastAddLogPageId;
    }

    public boolean isHasLogChange(String currentPageId) {
        // Also true whenever the asking page is not the last recorded one, so a page switch always
        // gets the full replay.
        return hasLogChange || !currentPageId.equals(lastAddLogPageId);
    }

    public synchronized String getAllLogScript() {
        JSONObject logObject = new JSONObject();
        try {
            logObject.put("logs", saveLogJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Emitting the script counts as delivering the changes.
        hasLogChange = false;

        return String.format("window.vConsole.printLogs(%s)", logObject.toString());
    }

    public synchronized void clear() {
        // Replaces the array rather than emptying it; hasLogChange and the page id are left
        // unchanged.
        saveLogJson = new JSONArray();
    }

    private JSONObject getLogTemplate(String
                                              msg) {
        JSONObject object = new JSONObject();
        try {
            object.put("method", "log");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray array = new JSONArray();
        array.put(msg);
        try {
            object.put("log", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
