// Stand-in for Firebase Realtime Database's core.Path (not the real library): a slash path into the
// JSON-like tree, which reads and writes a node of an immutable tree of TreeMaps and leaves.
package com.google.firebase.database.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class Path {

    /** Key order of the database: integer keys first, by number, then the others as text. */
    public static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean ia = a.matches("0|-?[1-9][0-9]{0,8}"), ib = b.matches("0|-?[1-9][0-9]{0,8}");
        if (ia && ib) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        if (ia != ib) return ia ? -1 : 1;
        return a.compareTo(b);
    };

    private final List<String> segments = new ArrayList<>();

    public Path(String pathString) {
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
    }

    public Path child(String pathString) {
        return new Path(this + "/" + pathString);
    }

    /** The last segment, or null for the root. */
    public String getKey() {
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    /** The node at this path in tree, or null. */
    public Object get(Object tree) {
        for (String segment : segments) {
            if (!(tree instanceof TreeMap)) return null;
            tree = ((TreeMap<?, ?>) tree).get(segment);
        }
        return tree;
    }

    /**
     * A new tree with value (a node, null to delete) at this path; maps along the path are copied,
     * never changed, and emptied parents disappear.
     */
    public Object set(Object tree, Object value) {
        return set(tree, 0, value);
    }

    private Object set(Object tree, int index, Object value) {
        if (index == segments.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (tree instanceof TreeMap) copy.putAll((TreeMap<String, Object>) tree);
        String key = segments.get(index);
        Object child = set(copy.get(key), index + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    @Override
    public String toString() {
        return "/" + String.join("/", segments);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Path && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
