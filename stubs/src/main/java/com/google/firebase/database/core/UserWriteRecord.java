// Stand-in for Firebase Realtime Database's core.UserWriteRecord (not the real library): one user
// write (an overwrite or a merge of children) that the client holds until the server has it.
package com.google.firebase.database.core;

import java.util.Map;

public class UserWriteRecord {

    private final long writeId;
    private final Path path;
    private final Object overwrite;
    private final Map<String, Object> merge;

    /** merge null: overwrite (a node, null to delete) at path; else each merge entry at path/key. */
    public UserWriteRecord(long writeId, Path path, Object overwrite, Map<String, Object> merge) {
        this.writeId = writeId;
        this.path = path;
        this.overwrite = overwrite;
        this.merge = merge;
    }

    public long getWriteId() {
        return writeId;
    }

    /** The tree with this write applied. */
    public Object applyTo(Object tree) {
        if (merge == null) return path.set(tree, overwrite);
        for (Map.Entry<String, Object> entry : merge.entrySet()) {
            tree = path.child(entry.getKey()).set(tree, entry.getValue());
        }
        return tree;
    }
}
