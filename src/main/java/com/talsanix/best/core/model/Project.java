/*
 * Describes a project with a title, color, favorite flag and order, together with its map form.
 * The three-argument constructor makes a non-favorite project with order -1.
 */
package com.talsanix.best.core.model;

import com.talsanix.best.util.MapUtils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Project extends BaseItem {

    /**
     * The only built-in project, with id "0", color 0, order -1.
     */
    public static final List<Project> DEFAULTS = Arrays.asList(
            new Project("0", "All", 0, false, -1)
    );

    public Project(String id, String title, int color) {
        super(id, title, color, false, -1);
    }

    public Project(String id, String title, int color, boolean fav, int order) {
        super(id, title, color, fav, order);
    }

    /**
     * Writes name, color, is_favorite and order, and toMapWithId adds the id. fromMap reads the
     * same keys, defaulting to an empty name, color 0, false and order -1.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("name", title);
        map.put("color", color);
        map.put("is_favorite", favorite);
        map.put("order", order);
        return map;
    }

    public Map toMapWithId() {
        Map map = toMap();
        map.put("id", getId());
        return map;
    }

    public static Project fromMap(Map map) {
        String id = MapUtils.getString(map, "id", null);
        String name = MapUtils.getString(map, "name", "");
        int color = MapUtils.getInt(map, "color", 0);
        boolean fav = MapUtils.getBoolean(map, "is_favorite", false);
        int order = MapUtils.getInt(map, "order", -1);
        return new Project(id, name, color, fav, order);
    }

    /**
     * The id argument replaces whatever id was read from the map, which matters because fromMap
     * defaults a missing id to null.
     */
    public static Project fromMap(String id, Map map) {
        Project project = fromMap(map);
        project.setId(id);
        return project;
    }

}
