/*
 * Defines the contract for a cache of activity log commands. Callers can empty it, read it,
 * replace it with a batch, and reload it for a time window filtered by project and event type,
 * with completion reported through a listener.
 */
package com.talsanix.best.cache2;

import com.talsanix.best.core.model.SyncCommand;
import com.talsanix.best.cache.CompletionListener;

import java.util.Date;
import java.util.List;

public abstract class ActivityLogCache {

    public abstract void clear();

    public abstract List<SyncCommand> getItems();

    public abstract void replaceAll (List<SyncCommand> commands);

    public abstract void load(Date startTime,
                              Date endTime,
                              String projectId,
                              int eventType,
                              boolean useRest,
                              CompletionListener completion);
}
