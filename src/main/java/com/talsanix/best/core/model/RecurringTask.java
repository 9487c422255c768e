/*
 * Describes a recurring task: an id, a type, a start date, an optional RecurrenceRule, a genToDate
 * timestamp, an occurrence count and a completion flag. fromMap and fromMapWithId read these from
 * a snake_case map, and toMap and toMapWithId write them back.
 */
package com.talsanix.best.core.model;

import java.util.HashMap;
import java.util.Map;

import static com.talsanix.best.util.MapUtils.getBoolean;
import static com.talsanix.best.util.MapUtils.getInt;
import static com.talsanix.best.util.MapUtils.getLong;
import static com.talsanix.best.util.MapUtils.getMap;
import static com.talsanix.best.util.MapUtils.getString;

public class RecurringTask {
    private String id;
    public int type;
    public long startDate;
    public int countOccurrence = 0;
    public boolean isCompleted = false;
    public RecurrenceRule customData;
    public long genToDate;

    public String getId() {
        return id;
    }

    /**
     * Returns null for a null or empty map; "id" defaults to null and the other missing keys to 0
     * or false.
     */
    public static RecurringTask fromMap(Map<String, Object> map) {
        if (map == null) return null;
        if (map.isEmpty()) return null;
        RecurringTask task = new RecurringTask();
        task.id = getString(map, "id", null);
        task.type = getInt(map, "type", 0);
        task.startDate = getLong(map, "start_date", 0L);
        if (map.containsKey("custom_data")) {
            // Only read when the key exists; a null or empty custom_data map leaves customData
            // null through RecurrenceRule.fromMap.
            task.customData = RecurrenceRule.fromMap(getMap(map, "custom_data", null));
        }
        task.genToDate = getLong(map, "gen_to_date", 0L);
        task.countOccurrence = getInt(map, "count_occurrence", 0);
        task.isCompleted = getBoolean(map, "is_completed", false);
        return task;
    }

    public static RecurringTask fromMapWithId(String id, Map<String, Object> map) {
        RecurringTask r_task = fromMap(map);
        if (r_task != null) {
            // A null id keeps whatever fromMap read from the map's "id" key.
            if (id != null) r_task.id = id;
        }
        return r_task;
    }

    /**
     * Leaves out the id, and leaves out custom_data when there is no rule.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("start_date", startDate);
        if (customData != null)
            map.put("custom_data", customData.toMap());
        map.put("gen_to_date", genToDate);
        map.put("count_occurrence", (long) countOccurrence);
        map.put("is_completed", isCompleted);
        return map;
    }

    public Map<String, Object> toMapWithId() {
        Map<String, Object> map = toMap();
        map.put("id", getId());
        return map;
    }
}
