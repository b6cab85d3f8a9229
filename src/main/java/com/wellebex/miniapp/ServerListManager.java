/*
 * Keeps per-app domain whitelists in SharedPreferences as one map from app id to a list of server
 * URLs, stored under a single key. Both methods load the whole map on each call. putServerList
 * replaces the entry for one id and writes the full map back.
 */
package com.wellebex.miniapp;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * 管理应用的域名白名单，通过本地sp缓存
 * 以应用id为key，域名为value，保存到sharepreference中，格式为Map<bridgeId,ArrayList<serverurl>>
 */
public class ServerListManager {

    private static final String LMA_SERVER_LIST_MAP = "lma_server_list_map";


    /**
     * 使用应用id作为key，获取对应的域名白名单
     *
     * @param bridgeId 应用id
     */
    public static JSONArray getServerList(String bridgeId) throws IOException, ClassNotFoundException {
        // A null or empty id returns null, as does an id with no entry. PrivateJSAPI treats null
        // as an empty list, while OverlyWebBridgeDispatcher treats it as "*".
        if (TextUtils.isEmpty(bridgeId)) {
            return null;
        }

        SharedPreferencesManager spManager =
                new SharedPreferencesManager(HybridCore.getInstance().getContext());

        HashMap<String, List> serverListMap = spManager.getListMapDataFromSharePreference(LMA_SERVER_LIST_MAP);

        JSONArray result = null;
        if (serverListMap.containsKey(bridgeId)) {
            // The stored list is wrapped in a new JSONArray with one element per URL.
            result = new JSONArray(serverListMap.get(bridgeId));
        }

        return result;
    }


    /**
     * 保存数据到sp中
     */
    public static void putServerList(String bridgeId, ArrayList<String> serverList) throws IOException, ClassNotFoundException {

        SharedPreferencesManager spManager = new SharedPreferencesManager(HybridCore.getInstance().getContext());
        HashMap<String, List> serverListMap = spManager.getListMapDataFromSharePreference(LMA_SERVER_LIST_MAP);


        // Replaces any existing list for this id; other apps' entries are written back as they
        // were read.
        serverListMap.put(bridgeId, serverList);

        spManager.saveListMapDataToSharePreference(LMA_SERVER_LIST_MAP, serverListMap);


    }


}
