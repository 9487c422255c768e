/*
 * Models a titled checklist whose items each have a title and a finished flag, and converts it to
 * and from a map with "title" and "items" keys. Each element of "items" is one item map, read and
 * written by the nested class's own fromMap and toMap.
 */
package com.talsanix.best.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.talsanix.best.util.MapUtils.getBoolean;
import static com.talsanix.best.util.MapUtils.getMapList;
import static com.talsanix.best.util.MapUtils.getString;

public class Checklist {
    public String title = "";
    public ArrayList<ChecklistItem> items = new ArrayList<>();

    /**
     * A null items argument keeps the empty list from the field initializer, so items is non-null
     * after construction.
     */
    public Checklist(String title, ArrayList<ChecklistItem> items) {
        this.title = title;
        if (items != null) {
            this.items = items;
        }
    }

    /**
     * Returns null for a null map or one without a "title" key; a missing or null "items" entry
     * gives a checklist with no items.
     */
    public static Checklist fromMap(Map<String, Object> map) {
        if (map == null) return null;
        if (!map.containsKey("title")) return null;
        List<?> checklistItems = getMapList(map, "items", null);
        ArrayList<ChecklistItem> checklistItemArray = new ArrayList<>();
        if (checklistItems != null) {
            if (!checklistItems.isEmpty()) {
                for (Object itemMap : checklistItems) {
                    // An element map without a "title" key yields null, which is still added, so
                    // the list can hold null entries.
                    ChecklistItem item = ChecklistItem.fromMap((Map<String, Object>) itemMap);
                    checklistItemArray.add(item);
                }
            }
        }
        return new Checklist(getString(map, "title", ""), checklistItemArray);
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("title", title);
        List<Map<String, Object>> checklistItems = new ArrayList<>();
        if (items != null) {
            if (!items.isEmpty()) {
                for (ChecklistItem item : items) {
                    checklistItems.add(item.toMap());
                }
            }
        }
        map.put("items", checklistItems);
        return map;
    }

    public static class ChecklistItem {
        public String title = "";
        public boolean finished = false;

        ChecklistItem(String title, boolean finished) {
            this.title = title;
            this.finished = finished;
        }

        /**
         * Needs a "title" key, otherwise returns null; a missing "finished" defaults to false.
         */
        final static ChecklistItem fromMap(Map<String, Object> map) {
            if (map == null) return null;
            if (!map.containsKey("title")) return null;
            return new ChecklistItem(
                    getString(map, "title", ""),
                    getBoolean(map, "finished", false)
            );
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("title", title);
            map.put("finished", finished);
            return map;
        }
    }
}
