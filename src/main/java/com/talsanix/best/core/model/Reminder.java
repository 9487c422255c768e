/*
 * Stores a reminder as a day offset and a time value, and converts it to and from a map with
 * "num_day_early" and "time" keys.
 */
package com.talsanix.best.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.talsanix.best.util.MapUtils.getInt;

public class Reminder {
    public int numDayEarly = 0;
    public int time = 0;

    public Reminder(int numDayEarly, int time) {
        this.numDayEarly = numDayEarly;
        this.time = time;
    }

    public static Reminder fromMap(Map<String, Object> map) {
        int n = getInt(map, "num_day_early", 0);
        int t = getInt(map, "time", 0);
        return new Reminder(n, t);
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("num_day_early", numDayEarly);
        map.put("time", time);
        return map;
    }

    /**
     * Returns an empty list when the key is missing or its value is not an ArrayList; elements
     * that are not maps are skipped, so a list holding one map and one string yields one reminder.
     */
    public static ArrayList<Reminder> listFromMap(Map<String, Object> map, String key) {
        ArrayList<Reminder> result = new ArrayList<>();
        if (map.containsKey(key)) {
            Object value = map.get(key);
            if (value instanceof ArrayList) {
                for (Object m : (ArrayList<?>)value) {
                    if (m instanceof Map) {
                        result.add(fromMap((Map<String, Object>)m));
                    }
                }
            }
        }
        return result;
    }
}
