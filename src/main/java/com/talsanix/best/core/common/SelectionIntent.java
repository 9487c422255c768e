/*
 * Stores a Selection in an Intent as its JSON string, so it travels as a plain string extra
 * through pending intents and activity results, and takes it back out again.
 */
package com.talsanix.best.core.common;

import android.content.Intent;

/**
 * An Intent that carries a Selection as its JSON string in the "selection_intent:selection"
 * extra, the same key a notification payload uses.
 */
public class SelectionIntent extends Intent {

    private static final String EXTRA_SELECTION = "selection_intent:selection";

    public SelectionIntent() {
        super();
    }

    private SelectionIntent(Intent intent) {
        // The Intent copy constructor copies action, data, extras and the rest, so the wrapper can
        // read the original's extra.
        super(intent);
    }

    /**
     * Wraps a copy of any intent, for example an activity result; null gives null.
     */
    public static SelectionIntent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        return new SelectionIntent(intent);
    }

    public void setSelection(Selection selection) {
        // selection must not be null, because toJson is called on it directly.
        putExtra(EXTRA_SELECTION, selection.toJson());
    }

    /**
     * Null when the extra is missing or does not read back as a selection.
     */
    public Selection getSelection() {
        String json = getStringExtra(EXTRA_SELECTION);
        return json != null ? Selection.fromJson(json) : null;
    }
}
