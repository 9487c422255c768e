package com.talsanix.best.cache2;

import com.talsanix.best.core.model.Item;
import com.talsanix.best.cache.CompletionListener;
import com.talsanix.best.cache.DataChangeListener;

import java.util.List;

/**
 * Item cache contract. Most mutating calls take a batch and a saveHistory flag, while remove takes
 * a single project id.
 */
public abstract class ListCache {

   public abstract  void clear();

   public abstract void load(boolean useRest, boolean freshInstall);

   public abstract void loadCompleted(String projectId, CompletionListener listener);

   public abstract void setListener(DataChangeListener listener);

   public abstract List<Item> getItems();

   /**
    * Completed items are returned separately from getItems.
    */
   public abstract List<Item> getCompleted();

   public abstract void add(List<Item> items, boolean saveHistory);

   public abstract void update(List<Item> items, boolean saveHistory);

   public abstract void delete(List<String> ids, boolean saveHistory);

   public abstract void complete (List<String> ids, boolean saveHistory);

   public abstract void uncomplete (List<String> ids, boolean saveHistory);

   public abstract void remove(String projectId);
}
