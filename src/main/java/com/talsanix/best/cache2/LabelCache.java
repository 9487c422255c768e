/*
 * Abstract contract for a label store that is filled from storage by load, read as a list, edited
 * in batches, watched through a single change listener and reset with clear.
 */
package com.talsanix.best.cache2;

import com.talsanix.best.cache.DataChangeListener;
import com.talsanix.best.core.model.Label;

import java.util.List;

public abstract class LabelCache {

    public abstract void clear();

    public abstract void setListener(DataChangeListener dataChangeListener);

    public abstract void addLabels(List<Label> labels);

    public abstract void load(boolean useRest, boolean isFirst);

    public abstract List<Label> getLabels();

    public abstract void deleteLabels(List<String> removeIds);

    public abstract void updateLabels(List<Label> updates);

}
