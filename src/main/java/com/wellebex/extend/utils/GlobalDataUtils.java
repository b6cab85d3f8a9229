/*
 * Holds one static JSONObject shared by the whole process as a key-value store. getItemOrDefault
 * treats a stored null like a missing key. getAllItems returns the live map, so changes made
 * through it reach the store.
 */
package com.wellebex.extend.utils;

import com.alibaba.fastjson.JSONObject;

public class GlobalDataUtils {

    private static JSONObject dataMap = new JSONObject();
    public static void setItem(String name, Object value){
        dataMap.put(name,value);
    }
    public static Object getItem(String name){
        return dataMap.get(name);
    }
    public static void removeItem(String name){
        dataMap.remove(name);
    }
    public static Object getItemOrDefault(String name, Object defaultValue) {
        Object ret = getItem(name);
        return ret != null ? ret : defaultValue;
    }
    public static JSONObject getAllItems(){
        return dataMap;
    }
    public static void clearAllItems(){
        dataMap.clear();
    }

}
