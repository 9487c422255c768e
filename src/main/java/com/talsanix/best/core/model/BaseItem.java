/*
 * Holds the state shared by list items: an id, a title, a palette color index, a favorite flag and
 * a sort order. The constructor clamps a negative color index to 0, getColor turns the index into
 * a palette color, and equals compares only concrete class and id.
 */
package com.talsanix.best.core.model;

import java.util.Objects;

import com.talsanix.best.appwidget.palette.ItemColors;

public abstract class BaseItem {
    public int order = -1;
    public String title = "";
    public int color = 0;
    public boolean favorite = false;
    public String id = "";
    public BaseItem(String id, String title, int color, boolean favorite, int order) {
        this.id = id;
        this.title = title;
        this.color = color < 0 ? 0 : color;
        this.favorite = favorite;
        this.order = order;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getColor() {
        final int index = color;
        // The field is public and can be changed after construction, so both ends are checked
        // again here; any out-of-range index returns the first palette color.
        if (index < 0 || index >= ItemColors.COLORS.length) {
            return ItemColors.COLORS[0];
        }
        return ItemColors.COLORS[index];
    }

    /**
     * Two items are equal when they have the same concrete class and id; title, color, favorite and
     * order are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj.getClass() != getClass()) return false;
        return Objects.equals(((BaseItem) obj).id, id);
    }
}
