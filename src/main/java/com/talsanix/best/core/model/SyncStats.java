/*
 * Collects usage counters, user settings and device info, and converts them to and from maps.
 * toMap nests settings and device info under "user_settings" and "devices_info", while toFlatMap
 * spreads their entries into "parent/child" keys. fromMap and merge both feed key-value pairs into
 * setStat, which updates the field matching each key, so fromMap on an empty map gives stats with
 * every field null.
 */
package com.talsanix.best.core.model;

import java.util.HashMap;
import java.util.Map;

import static com.talsanix.best.util.MapUtils.putIfNotNull;
import static com.talsanix.best.util.ValueConverter.convert;

public class SyncStats {
    public Integer appOpened;
    public Integer taskCreated;
    public Integer taskFinished;
    public Integer taskDeleted;
    public Integer projectCreated;
    public Integer projectDeleted;
    public Integer labelCreated;
    public Integer labelDeleted;
    public Integer filterCreated;
    public Integer filterDeleted;
    public Settings userSettings;
    public Map<String, Object> devicesInfo;

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        putIfNotNull(map, "app_opened", appOpened);
        putIfNotNull(map, "task_created", taskCreated);
        putIfNotNull(map, "task_finished", taskFinished);
        putIfNotNull(map, "task_deleted", taskDeleted);
        putIfNotNull(map, "project_created", projectCreated);
        putIfNotNull(map, "project_deleted", projectDeleted);
        putIfNotNull(map, "label_created", labelCreated);
        putIfNotNull(map, "label_deleted", labelDeleted);
        putIfNotNull(map, "filter_created", filterCreated);
        putIfNotNull(map, "filter_deleted", filterDeleted);
        if (userSettings != null) {
            // Settings are nested as their own map here; toFlatMap spreads the same map into
            // separate keys.
            putIfNotNull(map, "user_settings", userSettings.toMap());
        }
        if (devicesInfo != null) {
            putIfNotNull(map, "devices_info", devicesInfo);
        }
        return map;
    }

    // Nested values are flattened into "parent/child" keys.
    public Map<String, Object> toFlatMap() {
        Map<String, Object> map = new HashMap<>();
        putIfNotNull(map, "app_opened", appOpened);
        putIfNotNull(map, "task_created", taskCreated);
        putIfNotNull(map, "task_finished", taskFinished);
        putIfNotNull(map, "task_deleted", taskDeleted);
        putIfNotNull(map, "project_created", projectCreated);
        putIfNotNull(map, "project_deleted", projectDeleted);
        putIfNotNull(map, "label_created", labelCreated);
        putIfNotNull(map, "label_deleted", labelDeleted);
        putIfNotNull(map, "filter_created", filterCreated);
        putIfNotNull(map, "filter_deleted", filterDeleted);
        if (userSettings != null) {
            Map<String, Object> userSettingsMap = userSettings.toMap();
            // Only one level is flattened: a settings map {theme: dark} becomes the key
            // "user_settings/theme", while a map value inside it stays a single value.
            for (String key : userSettingsMap.keySet()) {
                putIfNotNull(map, "user_settings/" + key, userSettingsMap.get(key));
            }
        }
        if (devicesInfo != null) {
            for (String key : devicesInfo.keySet()) {
                putIfNotNull(map, "devices_info/" + key, devicesInfo.get(key));
            }
        }
        return map;
    }

    public static SyncStats fromMap(Map<String, Object> map) {
        SyncStats stats = new SyncStats();
        // Every key goes through setStat, so unknown keys are dropped and known ones take the
        // result of convert.
        for (String key : map.keySet()) {
            Object value = map.get(key);
            stats.setStat(key, value);
        }
        return stats;
    }

    public void merge(SyncStats newStats) {
        // Reuses the incoming stats' toMap, so its settings pass through Settings.toMap and back
        // through Settings.fromMap before mergeFrom, and its device info entries are written over
        // this object's entries with the same key.
        Map<String, Object> map = newStats.toMap();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            setStat(key, value);
        }
    }

    public static SyncStats create() {
        return new SyncStats();
    }

    public void setStat(String key, Object value) {
        // Unknown keys match no case and are ignored.
        switch (key) {
            case "app_opened":
                // Each counter is reassigned from convert, which receives the incoming value and
                // the field's current value.
                appOpened = convert(value, appOpened);
                break;
            case "task_created":
                taskCreated = convert(value, taskCreated);
                break;
            case "task_finished":
                taskFinished = convert(value, taskFinished);
                break;
            case "task_deleted":
                taskDeleted = convert(value, taskDeleted);
                break;
            case "project_created":
                projectCreated = convert(value, projectCreated);
                break;
            case "project_deleted":
                projectDeleted = convert(value, projectDeleted);
                break;
            case "label_created":
                labelCreated = convert(value, labelCreated);
                break;
            case "label_deleted":
                labelDeleted = convert(value, labelDeleted);
                break;
            case "filter_created":
                filterCreated = convert(value, filterCreated);
                break;
            case "filter_deleted":
                filterDeleted = convert(value, filterDeleted);
                break;
            case "user_settings":
                Map<String, Object> userMap = convert(value, (Map<String, Object>) null);
                // Settings are built from the map on first use and merged into the existing object
                // afterwards; a null result from convert leaves them unchanged.
                if (userMap instanceof Map) {
                    if (userSettings == null) {
                        userSettings = Settings.fromMap(userMap);
                    } else {
                        userSettings.mergeFrom(Settings.fromMap(userMap));
                    }
                }
                break;
            case "devices_info":
                Map<String, Object> info = convert(value, (Map<String, Object>) null);
                if (info instanceof Map) {
                    // The first device map is stored in the field; later maps are merged key by
                    // key, so shared keys take the new value and other existing keys remain.
                    if (devicesInfo == null) {
                        devicesInfo = info;
                    } else {
                        for (Map.Entry<String, Object> entry : info.entrySet()) {
                            devicesInfo.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                break;
        }
    }
}
