package com.talsanix.best.cache;

import android.content.Context;

import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only the built-in categories from Category.DEFAULTS, keyed by id.
 */
public class FilterCache {

    public final Map<String, Category> filtersById = new ConcurrentHashMap<>();

    public static synchronized FilterCache getInstance() {
        if (instance == null)
            instance = new FilterCache(GIDApplication.instance);

        return instance;
    }

    private FilterCache(Context applicationContext) {
        this.context = applicationContext;
    }

    private Context context;

    public void reloadFilters() {

        // Clearing first removes entries that are no longer in DEFAULTS. A later default with a
        // duplicate id replaces the earlier one.
        filtersById.clear();

        for (Category f : Category.DEFAULTS) {
            filtersById.put(f.getId(), f);
        }
    }

    /**
     * Returns a copy, so changing the list leaves the map alone. The order follows the map, not
     * DEFAULTS.
     */
    public List<Category> getAllFilters() {
        return new ArrayList<>(filtersById.values());
    }

    public Category getFilter(String id) {
        return filtersById.get(id);
    }

    public void clearFilters() {
        filtersById.clear();
    }

    private static volatile FilterCache instance;
}
