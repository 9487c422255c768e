/*
 * Abstract contract for a project store with the same shape as LabelCache: filled by load, read as
 * a list, changed in batches, deleted by id, watched by one listener and reset by clear.
 */
package com.talsanix.best.cache2;

import com.talsanix.best.cache.DataChangeListener;
import com.talsanix.best.core.model.Project;

import java.util.List;

public abstract class ProjectCache {

    public abstract void clear();

    public abstract void setListener(DataChangeListener dataChangeListener);

    public abstract void addProjects(List<Project> projects);

    public abstract void load(boolean useRest, boolean isFirst);

    public abstract List<Project> getProjects();

    public abstract void deleteProjects(List<String> removeIds);

    public abstract void updateProjects(List<Project> updates);

}
