/*
 * Describes a saved task filter: category, project and label ids, priority ordinals, keywords and
 * a due-date criterion, plus title, color, favorite flag and order. Six built-in filters are
 * provided, and toMap and fromMap move a filter to and from a flat map whose keys match those
 * fields. Each list field starts as its own empty list and the due-date text starts empty, so the
 * constructors never leave a criterion null.
 */
package com.talsanix.best.core.model;

import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.util.MapUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Filter extends BaseItem {

    /**
     * The first four filters each hold one Priority ordinal, so "Priority None" stores [3] and
     * "Priority High" stores [0]. "View all" sets no criteria, and "No due date" sets only the
     * due-date text. All six share color 8 and use their list index as their order.
     */
    public static final List<Filter> DEFAULTS = Arrays.asList(
            new Filter("0", "Priority None", 8, false, 0, null, null, null,
                    Arrays.asList(Priority.NONE.ordinal()), null, null),
            new Filter("1", "Priority Low", 8, false, 1, null, null, null,
                    Arrays.asList(Priority.LOW.ordinal()), null, null),
            new Filter("2", "Priority Medium", 8, false, 2, null, null, null,
                    Arrays.asList(Priority.MEDIUM.ordinal()), null, null),
            new Filter("3", "Priority High", 8, false, 3, null, null, null,
                    Arrays.asList(Priority.HIGH.ordinal()), null, null),
            new Filter("4", "View all", 8, false, 4),
            new Filter("5", "No due date", 8, false, 5, null, null, null, null, null, "no_due_date")
    );

    public ArrayList<String> categories = new ArrayList<>();
    public ArrayList<String> projects = new ArrayList<>();
    public ArrayList<String> labels = new ArrayList<>();
    public ArrayList<Integer> priorities = new ArrayList<>();
    public ArrayList<String> keywords = new ArrayList<>();
    public String dueDate = "";

    public Filter(String id, String title, int color, boolean fav, int order) {
        super(id, title, color, fav, order);
    }

    /**
     * A list argument is copied only when it is non-null and non-empty; otherwise the field keeps
     * its fresh empty list, so later changes to a caller's list never reach the filter. A null
     * dueDate keeps the empty default.
     */
    public Filter(String id, String title, int color, boolean fav, int order,
                  List categories,
                  List projects,
                  List labels,
                  List priorities,
                  List keywords,
                  String dueDate) {
        super(id, title, color, fav, order);
        if (categories != null && !categories.isEmpty())
            this.categories = new ArrayList<>(categories);
        if (projects != null && !projects.isEmpty())
            this.projects = new ArrayList<>(projects);
        if (labels != null && !labels.isEmpty())
            this.labels = new ArrayList<>(labels);
        if (priorities != null && !priorities.isEmpty())
            this.priorities = new ArrayList<>(priorities);
        if (keywords != null && !keywords.isEmpty())
            this.keywords = new ArrayList<>(keywords);
        if (dueDate != null)
            this.dueDate = dueDate;
    }

    /**
     * The lists go into the map as the filter's own instances, not copies, so changing a list
     * taken from the returned map changes the filter.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("name", title);
        map.put("color", color);
        map.put("is_favorite", favorite);
        map.put("order", order);
        map.put("categories", categories);
        map.put("projects", projects);
        map.put("labels", labels);
        map.put("priorities", priorities);
        map.put("keywords", keywords);
        map.put("due_date", dueDate);
        return map;
    }

    public Map toMapWithId() {
        Map map = toMap();
        map.put("id", getId());
        return map;
    }

    /**
     * Missing keys fall back to empty values, color 0 and order -1. Any Throwable raised while
     * reading is logged and turns into a null result, which the id overload passes through
     * unchanged.
     */
    public static Filter fromMap(Map map) {
        try {
            String id = MapUtils.getString(map, "id", "");
            String name = MapUtils.getString(map, "name", "");
            int color = MapUtils.getInt(map, "color", 0);
            boolean fav = MapUtils.getBoolean(map, "is_favorite", false);
            int order = MapUtils.getInt(map, "order", -1);
            ArrayList<String> categories = MapUtils.getStringList(map, "categories", new ArrayList<String>());
            ArrayList<String> projects = MapUtils.getStringList(map, "projects", new ArrayList<String>());
            ArrayList<String> labels = MapUtils.getStringList(map, "labels", new ArrayList<String>());
            ArrayList<Integer> priorities = MapUtils.getIntList(map, "priorities", new ArrayList<Integer>());
            ArrayList<String> keywords = MapUtils.getStringList(map, "keywords", new ArrayList<String>());
            String dueDate = MapUtils.getString(map, "due_date", "");
            return new Filter(id, name, color, fav, order, categories, projects, labels, priorities, keywords, dueDate);
        } catch (Throwable e) {
            AppLog.logError("Filter.fromMap error : " + e.getMessage());
        }
        return null;
    }

    public static Filter fromMap(String id, Map map) {
        Filter filter = fromMap(map);
        if (filter != null)
            filter.setId(id);
        return filter;
    }
}
