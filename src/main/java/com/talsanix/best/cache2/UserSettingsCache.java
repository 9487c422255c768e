/*
 * Abstract contract for a per-user Settings cache: load, read and merge-write settings.
 */
package com.talsanix.best.cache2;

import com.talsanix.best.core.model.Settings;

public abstract class UserSettingsCache {

  public abstract void load(boolean useRest);

  public abstract void setSettings(Settings settings);

  public abstract Settings getSettings();
}
