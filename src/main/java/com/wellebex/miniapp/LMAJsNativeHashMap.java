/*
 * A String-keyed HashMap whose typed set overloads ignore null keys, and for String and Object
 * values also ignore null values, so such calls leave the map unchanged.
 */
package com.wellebex.miniapp;

import java.util.HashMap;

public class LMAJsNativeHashMap extends HashMap<String, Object> {
    public void set(String key,double value)
    {
        if(key != null)
        super.put(key, value);
    }
    public void set(String key,String value)
    {
        if(key != null && value!=null)
            super.put(key, value);
    }
    public void set(String key,boolean value)
    {
        if(key != null)
            super.put(key, value);
    }
    public void set(String key,Object value)
    {
        if(key != null&& value!=null)
            super.put(key, value);
    }
}
