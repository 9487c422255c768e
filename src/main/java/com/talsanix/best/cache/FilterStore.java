/*
 * Process-wide singleton that forwards filter loads, edits and reads to a FilterCacheDatabase
 * named user_filters, created with the application context on the first getInstance call. Single
 * adds are wrapped in a one-element list and go through the same path as batches.
 */
package com.talsanix.best.cache;

import android.content.Context;

import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.Filter;

import java.util.Arrays;
import java.util.List;

public class FilterStore {

    private Context context;
    private com.talsanix.best.cache2.FilterCache filterRepo;

    private static volatile FilterStore instance;

    /**
     * Synchronized so that racing first calls share one repository.
     */
    public static synchronized FilterStore getInstance() {
        if (instance == null)
            instance = new FilterStore(GIDApplication.instance);

        return instance;
    }

    private FilterStore(Context appContext) {
        this.context = appContext;
        filterRepo = new com.talsanix.best.cache2.FilterCacheDatabase(appContext, "user_filters");
    }

    public void loadFilters(boolean useRestApi, boolean isNewUser) {
        filterRepo.load(useRestApi, isNewUser);
    }

    public void addFilter(Filter filter) {
        addFilters(Arrays.asList(filter));
    }

    public void addFilters(List<Filter> filters) {
        filterRepo.add(filters);
    }

    public void removeFilters(List<String> filterIds) {
        filterRepo.remove(filterIds);
    }

    public void updateFilters(List<Filter> filters) {
        filterRepo.update(filters);
    }

    /**
     * Returns whatever the repository holds; findFilter scans this list on each call, so its cost
     * grows with the number of filters.
     */
    public List<Filter> getFilters() {
        return filterRepo.getItems();
    }

    /**
     * Linear scan by id, where the first match wins when ids repeat. A null filterId never
     * matches, so the result is null.
     */
    public Filter findFilter(String filterId) {

        for (Filter f : getFilters()) {
            // f.getId() is dereferenced, so each stored filter needs a non-null id.
            if (f.getId().equals(filterId))
                return f;
        }

        return null;
    }

    public void setListener(DataChangeListener listener) {
        filterRepo.setListener(listener);
    }

    public void clearFilters() {
        filterRepo.clear();
    }
}
