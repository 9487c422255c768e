/*
 * Lenient typed readers over untyped maps such as decoded JSON or Firebase data, plus a recursive
 * Map-to-Bundle converter. Each getter starts from the caller's default and replaces it only when
 * the key is present and the value has an accepted type. Any exception, including one from a null
 * map, is swallowed, and the getter returns whatever value it had reached. The list getters differ
 * in what a present but unusable key yields, so each one should be checked before use.
 */
package com.talsanix.best.util;

import android.os.Bundle;

import com.talsanix.best.core.logging.AppLog;

import java.util.ArrayList;
import java.util.Map;

public class MapUtils {

    public static int getInt(Map data, String key, int defaultValue) {
        int value = defaultValue;
        try {
            if (data.containsKey(key)) {
                Object v = data.get(key);
                // Long values are narrowed with intValue, so a Long of 4,294,967,297 becomes 1; a
                // Double or a String keeps the default.
                if (v instanceof Integer)
                    value = (Integer) v;
                else if (v instanceof Long)
                    value = ((Long) v).intValue();
            }
        } catch (Throwable e) {
        }
        return value;
    }

    public static long getLong(Map data, String key, long defaultValue) {
        long value = defaultValue;
        try {
            if (data.containsKey(key)) {
                Object v = data.get(key);
                // An Integer is widened; any other type, including a present null, keeps the
                // default.
                if (v instanceof Long)
                    value = (Long) v;
                else if (v instanceof Integer)
                    value = ((Integer) v).intValue();
            }
        } catch (Throwable e) {
        }
        return value;
    }

    public static String getString(Map data, String key, String defaultValue) {
        String value = defaultValue;
        try {
            if (data.containsKey(key)) {
                Object v = data.get(key);
                // Non-string values are rendered with String.valueOf, so 42L gives "42"; only a
                // present null keeps the default.
                if (v instanceof String)
                    value = (String) v;
                else if (v != null)
                    value = String.valueOf(v);
            }
        } catch (Throwable e) {
        }
        return value;
    }

    public static boolean getBoolean(Map data, String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            if (data.containsKey(key)) {
                Object v = data.get(key);
                // Only a real Boolean counts, so the string "true" keeps the default.
                if (v instanceof Boolean)
                    value = (Boolean) v;
            }
        } catch (Throwable e) {
        }
        return value;
    }

    public static Map getMap(Map data, String key, Map defaultValue) {
        Map value = defaultValue;
        try {
            if (data.containsKey(key)) {
                Object v = data.get(key);
                if (v instanceof Map)
                    value = (Map) v;
            }
        } catch (Throwable e) {
        }
        return value;
    }

    // getList

    public static ArrayList<Long> getLongList(Map data, String key, ArrayList<Long> defaultList) {
        ArrayList<Long> list = defaultList;

        try {
            if (data.containsKey(key)) {
                // Once the key exists the default is dropped: a non-list value yields an empty
                // list, and items that are neither Long nor Integer are skipped.
                list = new ArrayList<>();
                Object array = data.get(key);
                if (array instanceof ArrayList) {
                    for (Object item : (ArrayList) array) {
                        if (item instanceof Long)
                            list.add((Long) item);
                        else if (item instanceof Integer)
                            list.add(((Integer) item).longValue());
                    }
                }
            }
        } catch (Throwable e) {
            // An exception here returns whatever items were collected so far, not the default.
            AppLog.logMessage("getArrayLong error " + e.getMessage());
        }
        return list;
    }


    public static ArrayList<Integer> getIntList(Map data, String key, ArrayList<Integer> defaultList) {
        ArrayList<Integer> list = defaultList;
        try {
            if (data.containsKey(key)) {
                // Items are gathered in a separate list and swapped in only after the loop, so one
                // bad item makes the whole call return the default: ["1", "x"] fails in parseInt
                // and gives defaultList.
                ArrayList<Integer> values = new ArrayList<>();
                Object array = data.get(key);
                if (array instanceof ArrayList) {
                    for (Object item : (ArrayList)array) {
                        if (item instanceof Long)
                            values.add(((Long) item).intValue());
                        else if (item instanceof Integer)
                            values.add((Integer) item);
                        else
                            values.add(Integer.parseInt(item.toString()));
                    }
                }
                list = values;
            }
        } catch (Throwable e) {
        }
        return list;
    }


    public static ArrayList<String> getStringList(Map data, String key, ArrayList<String> defaultList) {
        ArrayList<String> list = defaultList;

        try {
            if (data.containsKey(key)) {
                list = new ArrayList();
                Object array = data.get(key);
                if (array instanceof ArrayList) {
                    for (Object item : (ArrayList)array) {
                        // Every item is kept, and a null item becomes the text "null".
                        list.add(String.valueOf(item));
                    }
                }
            }
        } catch (Throwable e) {
        }
        return list;
    }


    public static ArrayList<Map> getMapList(Map data, String key, ArrayList<Map> defaultValue) {
        ArrayList<Map> list = defaultValue;
        try {
            if (data.containsKey(key)) {
                list = new ArrayList<Map>();
                Object array = data.get(key);

                // Only ArrayList instances are read, here and in the other list getters, so any
                // other List type yields an empty list; items that are not maps are dropped.
                if (array instanceof ArrayList) {
                    for (Object item : (ArrayList)array) {
                        if (item instanceof Map)
                            list.add((Map) item);
                    }
                }
            }
        } catch (Throwable e) {
            AppLog.logMessage("getArrayMap error " + e.getMessage());
        }
        return list;
    }

    /*
    Bundle
     */

    public static Bundle toBundle(Map<String, Object> data) {
        if (data == null)
            return null;
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Boolean)
                bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof String)
                bundle.putString(key, (String) value);
            else if (value instanceof Number) {
                // Doubles and Floats are both stored as floats, so precision beyond float is lost;
                // values of unlisted types, such as lists, BigDecimal or null, are left out of the
                // bundle.
                if (value instanceof Double || value instanceof Float)
                    bundle.putFloat(key, ValueConverter.convert(value, (Double) null).floatValue());
                else if (value instanceof Short)
                    bundle.putShort(key, ValueConverter.convert(value, (Integer) null).shortValue());
                else if (value instanceof Integer)
                    bundle.putInt(key, ValueConverter.convert(value, (Integer) null).intValue());
                else if (value instanceof Long)
                    bundle.putLong(key, ValueConverter.convert(value, (Long) null));
            } else if (value instanceof Map)
                bundle.putBundle(key, toBundle((Map) value));
        }
        return bundle;
    }


    public static void putIfNotNull(Map<String, Object> data, String key, Object value) {
        // A null value leaves any existing entry under the key unchanged.
        if (value != null)
            data.put(key, value);
    }


}
