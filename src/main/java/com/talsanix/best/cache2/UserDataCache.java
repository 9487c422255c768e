/*
 * Abstract contract for a per-user SyncStats cache: load it, read it, merge-write stats, listen
 * for remote changes, and stop.
 */
package com.talsanix.best.cache2;

import com.talsanix.best.cache.DataChangeListener;
import com.talsanix.best.core.model.SyncStats;

public abstract class UserDataCache {

  public abstract void load(boolean useRest, boolean isFirstTime);

  public abstract void setData(SyncStats stats);

  public abstract SyncStats getData();

  public abstract void setListener(DataChangeListener listener);

  public abstract void stop();
}
