package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Router of gmu:// addresses. gmu://&lt;name&gt;?k=v opens the page that the GMU config
 * &lt;name&gt;.json names (AppConfig.QII_LOCAL_GMU_PATH, where the splash copies assets gmu/, else
 * the assets themselves); an http(s)/file address opens as gmu://lightweb with it as startPage.
 */
public class GmuManager {

    /** Intent extra / fragment argument: the page's GMU config (JSON text, input params merged). */
    public static final String KEY_GMU_CONFIG = "gmu_config";
    /** Intent extra / fragment argument: the address the page was opened with. */
    public static final String KEY_GMU_URL = "gmu_url";

    public static final int OPEN_OK = 0;
    public static final int OPEN_NO_CONFIG = -1;
    public static final int OPEN_NO_PAGE = -2;

    private static GmuManager sInstance;

    public static synchronized GmuManager getInstance() {
        if (sInstance == null) {
            sInstance = new GmuManager();
        }
        return sInstance;
    }

    public int openGmu(Context context, String url) {
        return openGmu(context, url, null, null);
    }

    /**
     * Opens url with params (merged into the page's input params) and extra (copied into the
     * intent extras and the fragment arguments). 0 when the page was started.
     */
    public int openGmu(Context context, String url, JSONObject params, Bundle extra) {
        if (context == null || TextUtils.isEmpty(url)) {
            return OPEN_NO_CONFIG;
        }
        GmuConfig config = parseGmuConfig(null, url, params);
        if (config == null) {
            return OPEN_NO_CONFIG;
        }
        Class<?> page;
        try {
            page = Class.forName(config.getPage());
        } catch (ClassNotFoundException e) {
            return OPEN_NO_PAGE;
        }
        Intent intent;
        if (Activity.class.isAssignableFrom(page)) {
            intent = new Intent(context, page);
        } else if (Fragment.class.isAssignableFrom(page)) {
            intent = new Intent(context, FragmentWrapperActivity.class);
        } else {
            return OPEN_NO_PAGE;
        }
        if (extra != null) {
            intent.putExtras(extra);
        }
        intent.putExtra(KEY_GMU_CONFIG, config.toJSONString());
        intent.putExtra(KEY_GMU_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return OPEN_OK;
    }

    /** The config of a gmu:// address (or bare GMU name), with the address's query as input params. */
    public GmuConfig parseGmuConfig(String gmuUrl) {
        return parseGmuConfig(null, gmuUrl, null);
    }

    /**
     * The config of GMU name (taken from url when name is null), its inputParams merged with the
     * query of url and then with params; null when there is no such GMU.
     */
    public GmuConfig parseGmuConfig(String name, String url, JSONObject params) {
        JSONObject inputParams = new JSONObject();
        if (url != null) {
            String lower = url.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file://")) {
                if (name == null) {
                    name = "lightweb";
                }
                put(inputParams, "startPage", url);
            } else {
                Uri uri = Uri.parse(url.contains("://") ? url : "gmu://" + url);
                if (name == null) {
                    name = uri.getHost();
                }
                for (String key : uri.getQueryParameterNames()) {
                    put(inputParams, key, uri.getQueryParameter(key));
                }
            }
        }
        JSONObject json = loadGmuConfig(name);
        if (json == null) {
            return null;
        }
        try {
            JSONObject merged = json.optJSONObject("inputParams") == null ? new JSONObject()
                    : new JSONObject(json.optJSONObject("inputParams").toString());
            copy(inputParams, merged);
            if (params != null) {
                copy(params, merged);
            }
            json.put("inputParams", merged);
        } catch (JSONException e) {
            return null;
        }
        return new GmuConfig(json);
    }

    /** The raw GMU config &lt;name&gt;.json, or null when there is none or it is not JSON. */
    public JSONObject loadGmuConfig(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String fileName = name + ".json";
        InputStream in = null;
        try {
            File local = AppConfig.QII_LOCAL_GMU_PATH == null ? null : new File(AppConfig.QII_LOCAL_GMU_PATH, fileName);
            if (local != null && local.isFile()) {
                in = new FileInputStream(local);
            } else {
                in = HybridCore.getInstance().getContext().getAssets().open("gmu/" + fileName);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Whether the app runs a preview (debug) package; nothing in the app turns it on. */
    public boolean getPreviewStatus() {
        return false;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
