/*
 * Tracks per-mini-app debug settings in a static map shared by every instance, stored as
 * three-state strings. It also holds an instance-level capture visual-effect value.
 */
package com.wellebex.miniapp.bean;

import java.util.HashMap;

public class LmaApiData {
    /**
     * The empty string means no value was ever set for that app and flag.
     */
    public static final String DEBUG_STATUS_UNDEFINE= "";
    public static final String DEBUG_STATUS_ON= "debug_on";
    public static final String DEBUG_STATUS_OFF= "debug_off";

    private String visualEffectOnCapture;
    /**
     * Keys are the mini-app id plus a suffix; for example, setDebugEnable("a1", true) stores
     * "a1_debugEnable" mapped to "debug_on".
     */
    private static HashMap<String, String> globalConfig = new HashMap<>();

    public String getVisualEffectOnCapture() {
        return visualEffectOnCapture == null ? "" : visualEffectOnCapture;
    }

    public void setVisualEffectOnCapture(String effectOnCapture) {
       this.visualEffectOnCapture = effectOnCapture;
    }

    private static void setGlobalConfig(String key, String value){
        globalConfig.put(key, value);
    }

    /**
     * Returns null for a key that was never set; the typed getters below map that to
     * DEBUG_STATUS_UNDEFINE.
     */
    public static String getGlobalConfig(String key) {
        return globalConfig.get(key);
    }

    public void setDebugEnable(String miniAppId, boolean debugEnable) {
        setGlobalConfig(miniAppId + "_debugEnable", debugEnable ? DEBUG_STATUS_ON : DEBUG_STATUS_OFF);
    }

    public String getDebugEnableStatus(String miniAppId){
        String status = getGlobalConfig(miniAppId + "_debugEnable");
        return status == null ? DEBUG_STATUS_UNDEFINE : status;
    }

    /**
     * Stored under the id plus "_syncConsoleLog", separate from the debug-enable entry for the
     * same app.
     */
    public void setSyncConsoleLog(String miniAppId, boolean syncLog) {
        setGlobalConfig(miniAppId + "_syncConsoleLog", syncLog ? DEBUG_STATUS_ON : DEBUG_STATUS_OFF);
    }

    public String getSyncConsoleLog(String miniAppId){
        String value = getGlobalConfig(miniAppId + "_syncConsoleLog");
        return value == null ? DEBUG_STATUS_UNDEFINE : value;
    }
}
