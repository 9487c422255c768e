/*
 * Describes a named, colored label with a favorite flag and an order, convertible to and from a
 * map. The query field is set by the constructor but toMap never writes it, and fromMap always
 * passes null for it, so it does not survive a round trip.
 */
package com.talsanix.best.core.model;

import com.talsanix.best.util.MapUtils;
import java.util.HashMap;
import java.util.Map;

public class Label extends BaseItem {

    public Label(String id, String title, int color, boolean fav, int order, String query) {
        super(id, title, color, fav, order);
        this.query = query;
    }

    private String query;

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

    public static Label fromMap(Map map) {
        String id = MapUtils.getString(map, "id", null);
        String name = MapUtils.getString(map, "name", "");
        int color = MapUtils.getInt(map, "color", 0);
        boolean fav = MapUtils.getBoolean(map, "is_favorite", false);
        int order = MapUtils.getInt(map, "order", -1);
        return new Label(id, name, color, fav, order, null);
    }

    /**
     * The id argument replaces whatever id was read from the map.
     */
    public static Label fromMap(String id, Map map) {
        Label label = fromMap(map);
        label.setId(id);
        return label;
    }

}
