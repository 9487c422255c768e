/*
 * Reads values that Flutter's shared_preferences plugin saved, from native code, where each stored
 * key carries a "flutter." prefix. The constructor builds the plugin's MethodCallHandlerImpl
 * through reflection and takes its preferences field and getAllPrefs method. It then calls that
 * method once and caches the map it returns. The typed getters and getAll read only that snapshot.
 * putLong writes straight to SharedPreferences and does not update the cache, so the getters on
 * this instance do not see the write.
 */
package com.talsanix.best.plugins.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FlutterPrefs {

    private Context context;
    private Object handler;
    private Method getAllPrefsMethod;
    private SharedPreferences preferences;
    /**
     * Snapshot of every preference, keyed with the "flutter." prefix, taken once in the
     * constructor.
     */
    private Map<String, Object> prefsCache;

    public FlutterPrefs(Context context){
        this.context = context;
        this.initHandler(context);
        this.prefsCache = this.fetchAllPrefs();
    }

    /**
     * Returns defValue when the key is missing or its value is not a Boolean.
     */
    public boolean getBoolean(String key, boolean defValue){
        boolean result = defValue;
        String keyPref = "flutter." + key;
        if(prefsCache.containsKey(keyPref)){
            Object value = prefsCache.get(keyPref);
            if(value instanceof Boolean){
                result = (Boolean)value;
            }
        }

        return result;
    }

    /**
     * Accepts an Integer or a Long. A Long is narrowed with intValue, so 4294967297 becomes 1; any
     * other type returns defValue.
     */
    public int getInt(String key, int defValue){
        int result = defValue;
        String keyPref = "flutter." + key;
        if(prefsCache.containsKey(keyPref)){
            Object value = prefsCache.get(keyPref);
            if(value instanceof Integer){
                result = (Integer) value;
            } else if(value instanceof Long){
                result = ((Long) value).intValue();
            }
        }

        return result;
    }

    /**
     * Accepts a Long, or an Integer widened to long; any other type returns defValue.
     */
    public long getLong(String key, long defValue){
        long result = defValue;
        String keyPref = "flutter." + key;
        if(prefsCache.containsKey(keyPref)){
            Object value = prefsCache.get(keyPref);
            if(value instanceof Long){
                result = (Long) value;
            } else if(value instanceof Integer){
                result = ((Integer) value).intValue();
            }
        }

        return result;
    }

    public void putLong(String key, long value){
        String keyPref = "flutter." + key;
        // apply saves asynchronously.
        preferences.edit().putLong(keyPref,value).apply();
    }

    /**
     * If initHandler failed, getAllPrefsMethod is null and the call throws. The catch turns any
     * failure into an empty map, so every getter then returns its default value.
     */
    private Map<String, Object> fetchAllPrefs() {
        Map<String, Object> allPrefs;
        try {
            getAllPrefsMethod.setAccessible(true);
            allPrefs = (Map<String, Object>) getAllPrefsMethod.invoke(handler);
            getAllPrefsMethod.setAccessible(false);
        } catch (Throwable e) {
            allPrefs = new HashMap<String, Object>();
            e.printStackTrace();
        }

        return allPrefs;
    }

    private void initHandler(Context context) {
        try {
            // The class, its Context constructor, the preferences field and getAllPrefs must exist
            // with exactly these names at runtime; if any is missing, the catch leaves the later
            // fields null.
            Class<?> methodCallHandlerClass = Class.forName("io.flutter.plugins.sharedpreferences.MethodCallHandlerImpl");
            Constructor<?> constructor = methodCallHandlerClass.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            handler = constructor.newInstance(context);
            constructor.setAccessible(false);
            Field preferencesField = methodCallHandlerClass.getDeclaredField("preferences");
            preferencesField.setAccessible(true);
            preferences = (SharedPreferences)preferencesField.get(handler);
            preferencesField.setAccessible(false);
            // Only the method is looked up here; fetchAllPrefs makes it accessible around the
            // single call.
            getAllPrefsMethod = methodCallHandlerClass.getDeclaredMethod("getAllPrefs");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first eight characters of each key, the length of "flutter.", so
     * "flutter.local_notifications_time" comes back as "local_notifications_time".
     */
    public Map<String, Object> getAll(){
        Map<String, Object> result = new HashMap<String, Object>();
        for(String key: this.prefsCache.keySet()){
            result.put(key.substring("flutter.".length()), this.prefsCache.get(key));
        }
        return result;
    }
}
