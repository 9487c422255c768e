/*
 * Process-wide label cache whose methods forward to a LabelCacheDatabase store rooted at
 * "user_labels"; only findById adds logic, scanning the list from getAll. The single instance is
 * built lazily on the first getInstance call, using the context held in GIDApplication.instance at
 * that moment.
 */
package com.talsanix.best.cache;

import android.content.Context;

import com.talsanix.best.cache2.LabelCacheDatabase;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.Label;

import java.util.Arrays;
import java.util.List;

public class LabelCache {
    private static volatile LabelCache instance;
    private Context context;
    private com.talsanix.best.cache2.LabelCache store;

    /**
     * Method-level synchronization makes the null check and the construction atomic, so concurrent
     * first calls still create one instance.
     */
    public static synchronized LabelCache getInstance() {
        if (instance == null) {
            instance = new LabelCache(GIDApplication.instance);
        }
        return instance;
    }

    private LabelCache(Context context) {
        this.context = context;
        this.store = new LabelCacheDatabase(context, "user_labels");
    }

    public void load(boolean useRest, boolean skipLoad) {
        store.load(useRest, skipLoad);
    }

    public void add(Label label) {
        // Wraps the label in a one-element list so that single and bulk adds share one store call.
        addAll(Arrays.asList(label));
    }

    public void addAll(List<Label> labels) {
        store.addLabels(labels);
    }

    public void remove(List<String> labelIds) {
        store.deleteLabels(labelIds);
    }

    public void update(List<Label> labels) {
        store.updateLabels(labels);
    }

    public List<Label> getAll() {
        return store.getLabels();
    }

    /**
     * Linear scan that returns the first exact, case-sensitive match, or null when none matches;
     * every label needs a non-null id.
     */
    public Label findById(String id) {
        for (Label label : getAll()) {
            if (label.getId().equals(id)) {
                return label;
            }
        }
        return null;
    }

    public void setListener(DataChangeListener listener) {
        store.setListener(listener);
    }

    public void clear() {
        store.clear();
    }

}
