/*
 * Defines the contract for a filter cache that loads from a source and notifies one change
 * listener. Callers can read it or add, update and remove filters in batches, with remove taking
 * ids.
 */
package com.talsanix.best.cache2;

import com.talsanix.best.core.model.Filter;
import com.talsanix.best.cache.DataChangeListener;

import java.util.List;

public abstract class FilterCache {
    public abstract void clear();

    public abstract void load(boolean useRest, boolean freshInstall);

    public abstract void setListener(DataChangeListener listener);

    public abstract List<Filter> getItems();

    public abstract void add(List<Filter> filters);

    public abstract void remove(List<String> filterIds);

    public abstract void update(List<Filter> filters);
}
