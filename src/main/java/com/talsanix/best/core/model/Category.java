/*
 * Defines task categories as a fixed list of seven built-in entries, each with an id, a title and
 * a color. toMap writes only the name and color, and toMapWithId adds the id on top, so callers
 * that need the key must use the second.
 */
package com.talsanix.best.core.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Category extends BaseItem {

    /**
     * Built-in ids run from "0" to "6" in list order; the three-argument constructor makes each
     * one non-favorite with order -1.
     */
    public static final List<Category> DEFAULTS = Arrays.asList(
            new Category("0", "Inbox", -15102721),
            new Category("1", "Next Action", -1748832),
            new Category("2", "Schedule", -6264078),
            new Category("3", "Waiting For", -11021670),
            new Category("4", "Someday", -16538933),
            new Category("5", "Watch & Read", -11176755),
            new Category("6", "Others", -6728284)

    );

    public Category(String id, String title, int color) {
        super(id, title, color, false, -1);
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("name", title);
        map.put("color", color);
        return map;
    }

    public Map toMapWithId() {
        Map map = toMap();
        map.put("id", getId());
        return map;
    }

}
