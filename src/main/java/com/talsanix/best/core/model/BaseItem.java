package com.talsanix.best.core.model;

import java.util.Objects;

import com.talsanix.best.appwidget.palette.ItemColors;

/**
 * Shared fields of named, colored, orderable entries; color holds an index into ItemColors.COLORS.
 */
public abstract class BaseItem {
    public int position = -1;
    public String note = "";
    public int color = 0;
    public boolean flag = false;
    public String name = "";
    public BaseItem(String name, String note, int color, boolean flag, int position) {
        this.name = name;
        this.note = note;
        // Negative indexes are stored as 0.
        this.color = color < 0 ? 0 : color;
        this.flag = flag;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return name;
    }

    public String getTitle() {
        return note;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public int getColor() {
        final int index = color;
        // An index past the end of the palette also falls back to the first color, so this never
        // throws.
        if (index < 0 || index >= ItemColors.COLORS.length) {
            return ItemColors.COLORS[0];
        }
        return ItemColors.COLORS[index];
    }

    /**
     * Two items are equal when they have the same concrete class and name; note, color, flag and
     * position are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj.getClass() != getClass()) return false;
        return Objects.equals(((BaseItem) obj).name, name);
    }
}
