/*
 * Routes the lifecycle of a mini app's native plugins to per-type manager classes that it loads by
 * reflection, and records each created plugin so later calls can find it. A type string maps to a
 * manager class name, and that class must expose a static getInstance() plus createPlugin,
 * getPlugin and removePlugin methods taking a NativePluginHolder. Created holders are kept in a
 * two-level table keyed first by page id and then by ref. getPlugin, setPluginParams and
 * removePlugin all look holders up there, so createNativePlugin must have succeeded first for a
 * given page and ref.
 */
package com.wellebex.miniapp.manager;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.wellebex.gmubase.Interface.INativePlugin;
import com.wellebex.gmubase.utils.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * 原生插件管理类
 */
public class NativePluginManager {

    private static final String TAG = "NativePluginManager";
    private static NativePluginManager mInstance;

    /**
     * Maps a plugin type to the fully qualified class name of its manager; two pairs of types
     * share one manager class, so that class receives holders of both types.
     */
    private final HashMap<String, String> mTypeManagerTable;
    /**
     * Page id to (ref to holder) table; a ref only has to be unique within its page, and
     * removePlugin drops a page's inner table once its last ref is gone.
     */
    private final Hashtable<String, Hashtable<String, NativePluginHolder>> mHolderMap;


    private NativePluginManager(){
        mTypeManagerTable = new HashMap<>();
        mTypeManagerTable.put("livepusher", "com.wellebex.livepushergmu.LivePusherManager");
        mTypeManagerTable.put("liveplayer", "com.wellebex.liveplayergmu.LivePlayerManager");
        mTypeManagerTable.put("webrtc-video", "com.wellebex.webrtcgmu.GMUWebRTCManager");
        mTypeManagerTable.put("webrtc-audio", "com.wellebex.webrtcgmu.GMUWebRTCManager");
        mTypeManagerTable.put("cover-image", "com.wellebex.miniapp.manager.LMACoverBaseManager");
        mTypeManagerTable.put("cover-view", "com.wellebex.miniapp.manager.LMACoverBaseManager");

        mHolderMap = new Hashtable<>();

    }

    /**
     * Lazily builds the single instance on first call and returns that same instance afterwards.
     */
    public static NativePluginManager getInstance(){
        if(mInstance == null){
            mInstance = new NativePluginManager();
        }
        return mInstance;
    }

    /**
     * Returns null for a null or empty type and for any type not in the table; every caller treats
     * null as nothing to do.
     */
    public String getManagerByType(String type){
        if(TextUtils.isEmpty(type)){
            return null;
        }
        return mTypeManagerTable.get(type);
    }

    /**
     * 创建插件
     */
    public void createNativePlugin(Context context, NativePluginHolder holder, ViewGroup parent){

        if (holder == null){
            return;
        }

        try {
            // Hashtable rejects null keys, so a holder without pageid or ref throws here or below;
            // the catch logs it and nothing is recorded.
            Hashtable<String, NativePluginHolder> pluginRefTable = mHolderMap.get(holder.pageid);
            if(pluginRefTable == null){
                pluginRefTable = new Hashtable<>();
                mHolderMap.put(holder.pageid, pluginRefTable);
            }

            // A ref already recorded for this page is ignored, so repeated create calls for the
            // same element build the plugin only once.
            if(pluginRefTable.containsKey(holder.ref)){
                return;
            }

            String managerPkg = getManagerByType(holder.type);
            if(managerPkg == null){
                return;
            }
            // The manager is resolved by name at run time; if the class or one of its methods is
            // not present, the reflective call throws and the catch logs it.
            Class<?> managerClazz = Class.forName(managerPkg);
            Method getInstance = managerClazz.getMethod("getInstance");
            Object manager = getInstance.invoke(null);
            Method createPlugin = managerClazz.getMethod("createPlugin", Context.class, NativePluginHolder.class, ViewGroup.class);
            createPlugin.invoke(manager, context, holder, parent);
            // The holder is recorded only after createPlugin returned without throwing, so a
            // failed creation leaves no entry and a later call can try again.
            pluginRefTable.put(holder.ref, holder);

        }catch (Exception e){
            LogUtils.e(TAG, e.getMessage());
            return;
        }
        return;
    }

    /**
     * 设置插件参数
     */
    public void setPluginParams(String pageid, String ref, JSONObject param){
        if(TextUtils.isEmpty(pageid) || TextUtils.isEmpty(ref) || param == null){
            return;
        }
        // The plugin object itself comes from the type's manager; this class only holds the holder
        // used to ask for it.
        INativePlugin plugin = getPlugin(pageid, ref);
        if(plugin != null){
            plugin.setParam(param);
        }
        return;
    }

    /**
     * 获取插件
     */
    public INativePlugin getPlugin(String pageid, String ref){
        if(TextUtils.isEmpty(pageid) || TextUtils.isEmpty(ref)){
            return null;
        }
        Hashtable<String, NativePluginHolder> pluginRefTable = mHolderMap.get(pageid);
        if(pluginRefTable == null){
            return null;
        }
        NativePluginHolder pluginHolder = pluginRefTable.get(ref);
        if(pluginHolder == null){
            return null;
        }

        String managerPkg = getManagerByType(pluginHolder.type);
        if(managerPkg == null){
            return null;
        }

        try {
            Class<?> managerClazz = Class.forName(managerPkg);
            Method getInstance = managerClazz.getMethod("getInstance");
            Object manager = getInstance.invoke(null);
            Method getPlugin = managerClazz.getMethod("getPlugin",NativePluginHolder.class);
            Object plugin = getPlugin.invoke(manager, pluginHolder);
            // A manager that returns something other than an INativePlugin makes this cast throw,
            // which is caught and turned into null.
            return (INativePlugin) plugin;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Removes every plugin of every page (a mini app closes).
     */
    public void clear(){
        // Keys are copied into lists first because removePlugin deletes entries from these same
        // tables while the loops run.
        for (String pageid : new ArrayList<String>(mHolderMap.keySet())) {
            Hashtable<String, NativePluginHolder> pluginRefTable = mHolderMap.get(pageid);
            if (pluginRefTable != null) {
                for (String ref : new ArrayList<String>(pluginRefTable.keySet())) {
                    removePlugin(pageid, ref);
                }
            }
        }
        // Also drops page tables with no refs, which createNativePlugin leaves behind when the
        // type is unknown or creation failed.
        mHolderMap.clear();
    }

    /**
     * 移除插件
     */
    public void removePlugin(String pageid, String ref){
        if(TextUtils.isEmpty(pageid) || TextUtils.isEmpty(ref)){
            return;
        }
        Hashtable<String, NativePluginHolder> pluginRefTable = mHolderMap.get(pageid);
        NativePluginHolder pluginHolder = null;
        if(pluginRefTable != null){
            // The entry is removed before the manager is called, so the ref is gone from this
            // table even if the reflective removal below fails.
            pluginHolder = pluginRefTable.remove(ref);
            if(pluginRefTable.size() == 0){
                mHolderMap.remove(pageid);
            }
        }
        if(pluginHolder == null){
            return;
        }

        String managerPkg = getManagerByType(pluginHolder.type);
        if(managerPkg == null){
            return;
        }

        try {
            Class<?> managerClazz = Class.forName(managerPkg);
            Method getInstance = managerClazz.getMethod("getInstance");
            Object manager = getInstance.invoke(null);
            Method removePlugin = managerClazz.getMethod("removePlugin",NativePluginHolder.class);
            removePlugin.invoke(manager, pluginHolder);
        }catch (Exception e){
            e.printStackTrace();
        }
        return;
    }
}
