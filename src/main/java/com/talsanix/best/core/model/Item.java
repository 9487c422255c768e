/*
 * Represents one task and converts it to and from a flat map for storage. Priority, category,
 * project, label ids, completion, creation time and the tutorial flag are plain fields. The due
 * date, reminders and checklist are handled by their own classes: DueDate writes its keys into the
 * same map, while reminders and the checklist become nested values. Identity rests on the id
 * alone, which fromMap(String, Map) can replace after reading.
 */
package com.talsanix.best.core.model;

import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.util.MapUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Item {

    /**
     * Two items with the same id are equal whatever their titles or other fields, and two items
     * with null ids are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Item && Objects.equals(((Item) obj).id, this.id);
    }

    public String title;
    /**
     * lower is high priority
     */
    public int priorityId;
    private String categoryId;
    private String projectId;
    private String id;
    private ArrayList<String> labelIds;

    public DueDate due;
    public boolean completed;
    public long createdTime;
    public boolean tutorial;
    public String repeatingId;

    ArrayList<Reminder> reminders;
    Checklist checklist;

    /**
     * The constructor turns null labelIds or reminders into new empty lists, so it never leaves
     * them null. Every other argument, including non-null lists, is stored as given rather than
     * copied.
     */
    public Item(String id, String title, int priority, String category, String project,
                ArrayList<String> labelIds, long createdTime,
                DueDate due, boolean completed, boolean isTutorial, String repeatingId,
                ArrayList<Reminder> reminders, Checklist checklist) {
        this.id = id;
        this.title = title;
        priorityId = priority;
        categoryId = category;
        this.projectId = project;
        this.labelIds = labelIds == null ? new ArrayList<String>() : labelIds;

        this.due = due;
        this.completed = completed;
        this.createdTime = createdTime;
        this.tutorial = isTutorial;
        this.repeatingId = repeatingId;
        this.reminders = reminders == null ? new ArrayList<>() : reminders;
        this.checklist = checklist;
    }

    public String getTitle() { return title; }
    public String getId() { return id; }
    public String getCategoryId() { return categoryId; }
    public String getProjectId() { return projectId; }
    public ArrayList<String> getLabelIds() { return labelIds; }
    public ArrayList<Reminder> getReminders() { return reminders; }

    public void setId(String id) { this.id = id; }


    /**
     * Optional entries are written only when set: title when non-null, is_tutorial only when true,
     * repeating_id when non-null, and checklist when present. The due entries are merged at the
     * top level through putInto. Any Throwable, for example one from a reminder's toMap, is
     * logged, and the method then returns null, which toMapWithId passes on.
     */
    public Map toMap() {
        try {
            Map map = new HashMap<>();
            if (title != null) {
                map.put("title", title);
            }
            map.put("priority_id", priorityId);
            map.put("category_id", categoryId);
            map.put("project_id", projectId);
            map.put("label_ids", labelIds);
            map.put("is_completed", completed);
            map.put("created_time", createdTime);

            if (tutorial) {
                map.put("is_tutorial", tutorial);
            }

            if (due != null) {
                due.putInto(map);
            }

            if (repeatingId != null) {
                map.put("repeating_id", repeatingId);
            }

            if (reminders != null) {
                ArrayList reminderMaps = new ArrayList();
                for (Reminder r : reminders) {
                    reminderMaps.add(r.toMap());
                }
                map.put("reminders", reminderMaps);
            }

            if (checklist != null) {
                map.put("checklist", checklist.toMap());
            }

            return map;
        } catch (Throwable e) {
            AppLog.logError("Item toMap error : " + e.getMessage());
        }
        return null;
    }

    public Map toMapWithId() {
        Map map = toMap();
        if(map != null)
            map.put("id", id);
        return map;
    }

    /**
     * Missing keys default to an empty title, priority -1, created time -1 and no category or
     * project. The due date is read from the same top-level map, which matches what toMap writes.
     * The checklist is read only when its value is itself a map, and any failure is logged and
     * gives null.
     */
    public static Item fromMap(Map map) {
        try {
            String id = MapUtils.getString(map, "id", null);
            String title = MapUtils.getString(map, "title", "");
            int priority = MapUtils.getInt(map, "priority_id", -1);
            String category = MapUtils.getString(map, "category_id", null);
            String project = MapUtils.getString(map, "project_id", null);
            ArrayList<String> labels = MapUtils.getStringList(map, "label_ids", new ArrayList<String>());
            boolean completed = MapUtils.getBoolean(map, "is_completed", false);
            long createdTime = MapUtils.getLong(map, "created_time", -1);
            DueDate due = DueDate.fromMap(map);
            boolean isTutorial = MapUtils.getBoolean(map, "is_tutorial", false);
            String repeatingId = MapUtils.getString(map, "repeating_id", null);
            ArrayList<Reminder> reminders = Reminder.listFromMap(map, "reminders");

            Object checklistValue = map.get("checklist");
            Checklist checklist = null;
            if (checklistValue instanceof Map) {
                checklist = Checklist.fromMap((Map) checklistValue);
            }

            return new Item(id, title, priority, category, project,
                    labels, createdTime, due, completed, isTutorial,
                    repeatingId, reminders, checklist);
        } catch (Throwable e) {
            AppLog.logError("Item fromMap error : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public static Item fromMap(String id, Map map) {
        Item item = fromMap(map);
        if (item != null)
            item.setId(id);
        return item;
    }

}
