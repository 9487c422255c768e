/*
 * Process-wide project cache that forwards loading, edits, reads, listener registration and
 * clearing to a ProjectCacheDatabase store rooted at "user_projects". findById is the only method
 * with its own logic, scanning the list that getAll returns. The instance is built lazily, using
 * GIDApplication.instance as its context.
 */
package com.talsanix.best.cache;

import android.content.Context;

import com.talsanix.best.cache2.ProjectCacheDatabase;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.Project;

import java.util.Arrays;
import java.util.List;

public class ProjectCache {
    private static volatile ProjectCache instance;
    private Context context;
    private com.talsanix.best.cache2.ProjectCache store;

    /**
     * Synchronized on the class so that racing first callers end up sharing one instance.
     */
    public static synchronized ProjectCache getInstance() {
        if (instance == null) {
            instance = new ProjectCache(GIDApplication.instance);
        }
        return instance;
    }

    private ProjectCache(Context context) {
        this.context = context;
        this.store = new ProjectCacheDatabase(context, "user_projects");
    }

    public void load(boolean useRest, boolean skipLoad) {
        store.load(useRest, skipLoad);
    }

    public void add(Project project) {
        // Builds a one-element list so that single and bulk adds both reach the store through
        // addProjects.
        addAll(Arrays.asList(project));
    }

    public void addAll(List<Project> projects) {
        store.addProjects(projects);
    }

    public void remove(List<String> projectIds) {
        store.deleteProjects(projectIds);
    }

    public void update(List<Project> projects) {
        store.updateProjects(projects);
    }

    public List<Project> getAll() {
        return store.getProjects();
    }

    /**
     * Linear scan that returns the first exact, case-sensitive match, or null when none matches;
     * every project needs a non-null id.
     */
    public Project findById(String id) {
        // Each lookup fetches the list from the store afresh via getAll.
        for (Project project : getAll()) {
            if (project.getId().equals(id)) {
                return project;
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
