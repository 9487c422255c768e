/*
 * Models the target of a widget or notification as a closed set of nested subclasses that differ
 * only in their type string. toJson and fromJson form the round trip used in preferences and
 * intent extras. equals and hashCode use the same two fields, so a selection read back from JSON
 * compares equal to the original and can serve as a map key.
 */
package com.talsanix.best.core.common;

import com.talsanix.best.core.logging.AppLog;

import org.json.JSONObject;

/**
 * What a widget or notification shows: a category, a project, a label or a filter, named by its
 * id, or nothing. It is stored and passed around as JSON such as {"type":"category","id":"0"};
 * fromJson reads back what toJson writes. Two selections are equal when type and id are equal.
 */
public abstract class Selection {

    private final String type;
    /**
     * Null for EmptySelection; the other subclasses keep whatever id they are given, null
     * included.
     */
    private final String id;

    /**
     * Package-private, so selections come from the nested subclasses or fromJson rather than from
     * other packages.
     */
    Selection(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The selection as Dart gets it: the same JSON string that toJson gives, which Dart may pass
     * back as the chooser's default_selection_string.
     */
    public String getValue() {
        return toJson();
    }

    /**
     * The id is left out when null, as for EmptySelection.
     */
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            object.put("id", id);
        } catch (Throwable e) {
            // The catch only logs, so on failure the method still returns whatever was put,
            // possibly {}.
            AppLog.logMessage("Selection toJson error " + e.getMessage());
        }
        return object.toString();
    }

    /**
     * Returns null for text that is not such JSON or names an unknown type.
     */
    public static Selection fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing type becomes the empty string, which matches no case and so gives null.
            String type = object.optString("type", "");
            // isNull is true for a missing key as well as for an explicit null. So
            // {"type":"category"} yields an ItemSelection with a null id. getString turns a
            // numeric id such as 3 into "3".
            String id = object.isNull("id") ? null : object.getString("id");
            // For example, {"type":"label","id":"7"} gives a FolderSelection with id "7", while
            // "empty" ignores any id present.
            switch (type) {
                case ItemSelection.TYPE:
                    return new ItemSelection(id);
                case ListSelection.TYPE:
                    return new ListSelection(id);
                case FolderSelection.TYPE:
                    return new FolderSelection(id);
                case TagSelection.TYPE:
                    return new TagSelection(id);
                case EmptySelection.TYPE:
                    return new EmptySelection();
            }
        } catch (Throwable e) {
            AppLog.logMessage("Selection fromJson error " + e.getMessage());
        }
        // Reached for an unknown type and after a parse error.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Selection)) return false;
        Selection other = (Selection) o;
        // The subclasses always pass a constant type, so only id needs the null check.
        return type.equals(other.type) && (id == null ? other.id == null : id.equals(other.id));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal selections hash alike; a null id
        // contributes 0.
        return 31 * type.hashCode() + (id == null ? 0 : id.hashCode());
    }

    /**
     * A category, by its id ("0" to "3" are built in).
     */
    public static class ItemSelection extends Selection {
        static final String TYPE = "category";

        public ItemSelection(String id) {
            super(TYPE, id);
        }
    }

    /**
     * A project, by its id.
     */
    public static class ListSelection extends Selection {
        static final String TYPE = "project";

        public ListSelection(String id) {
            super(TYPE, id);
        }
    }

    /**
     * A label, by its id.
     */
    public static class FolderSelection extends Selection {
        static final String TYPE = "label";

        public FolderSelection(String id) {
            super(TYPE, id);
        }
    }

    /**
     * A filter, by its id.
     */
    public static class TagSelection extends Selection {
        static final String TYPE = "filter";

        public TagSelection(String id) {
            super(TYPE, id);
        }
    }

    /**
     * No particular list; it has no id.
     */
    public static class EmptySelection extends Selection {
        static final String TYPE = "empty";

        public EmptySelection() {
            super(TYPE, null);
        }
    }
}
