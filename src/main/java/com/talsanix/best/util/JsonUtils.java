/*
 * Converts org.json trees into plain Java maps and lists by recursion, with toMap and toList
 * calling each other for nested objects and arrays, and adds a tolerant string lookup. Parse
 * errors are printed and turned into a null return instead of being thrown.
 */
package com.talsanix.best.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String optString(JSONObject data, String key, String defaultValue) {
        String value = defaultValue;
        // Any failure here, including a null data object, leaves the default value in place.
        try {
            if (data.has(key))
                value = data.getString(key);
        } catch (Throwable e) {
        }
        return value;
    }


    public static Map<String, Object> toMap(JSONObject object) {
        try {
            Map<String, Object> map = new HashMap();
            Iterator keysItr = object.keys();
            while (keysItr.hasNext()) {
                String key = (String) keysItr.next();
                Object value = object.get(key);

                if (value instanceof JSONObject) {
                    // A nested object that fails to convert is stored as a null value, because the
                    // inner toMap catches its own error.
                    value = toMap((JSONObject) value);
                    map.put(key, value);
                } else if (value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                    map.put(key, value);
                } else {
                    // Other values, such as strings, numbers, booleans and the JSONObject.NULL
                    // marker, are stored unchanged.
                    map.put(key, object.get(key));
                }
            }
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ArrayList toList(JSONArray array) {
        try {
            ArrayList list = new ArrayList();
            for (int i = 0, l = array.length(); i < l; i++) {
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    item = toMap((JSONObject) item);
                    list.add(item);
                } else if (item instanceof JSONArray) {
                    item = toList((JSONArray) item);
                    list.add(item);
                } else {
                    list.add(item);
                }
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static Map<String, Object> parseMap(String json) {
        try {
            // Text that is not a JSON object, such as "[1,2]", fails in the JSONObject constructor
            // and yields null.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
