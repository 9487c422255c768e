/*
 * Carries a recurrence rule's integer settings, a weekday list, an end date and an occurrence cap,
 * and converts them to and from a map whose snake_case keys are shared by fromMap and toMap.
 */
package com.talsanix.best.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.talsanix.best.util.MapUtils.getInt;
import static com.talsanix.best.util.MapUtils.getIntList;
import static com.talsanix.best.util.MapUtils.getLong;

class RecurrenceRule {
    public int type;
    public int frequency;
    public ArrayList<Integer> weekdays;
    public int dayType;
    public int endType;
    public long endDate;
    public int maxOccurrence;

    /**
     * Returns null for a null or empty map; each missing key falls back to 0, 0L or an empty
     * weekday list.
     */
    static RecurrenceRule fromMap(Map<String, Object> map) {
        if (map == null) return null;
        if (map.isEmpty()) return null;
        RecurrenceRule rule = new RecurrenceRule();
        rule.type = getInt(map, "type", 0);
        rule.frequency = getInt(map, "frequency", 0);
        rule.weekdays = getIntList(map, "weekdays", new ArrayList<>());
        rule.dayType = getInt(map, "day_type", 0);
        rule.endType = getInt(map, "end_type", 0);
        rule.endDate = getLong(map, "end_date", 0L);
        rule.maxOccurrence = getInt(map, "max_occurrence", 0);
        return rule;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("frequency", frequency);
        // The weekdays list is put in as is, so a null list is stored as null.
        map.put("weekdays", weekdays);
        map.put("day_type", dayType);
        map.put("end_type", endType);
        map.put("end_date", endDate);
        map.put("max_occurrence", maxOccurrence);
        return map;
    }
}
