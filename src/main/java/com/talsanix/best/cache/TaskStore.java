/*
 * Process-wide singleton over the task repository, an ItemCacheDatabase named user_tasks that is
 * built on the first getInstance call. Most methods pass straight through to the repository.
 * completeTasks and uncompleteTasks instead change the completed field on the items getItems
 * returns, and findTask scans the same list. Single adds go through the batch path as a
 * one-element list.
 */
package com.talsanix.best.cache;

import android.content.Context;

import com.talsanix.best.cache2.ListCache;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.Item;

import java.util.Arrays;
import java.util.List;

public class TaskStore {

    private Context context;
    private ListCache taskRepo;

    private static volatile TaskStore instance;

    public static synchronized TaskStore getInstance() {
        if (instance == null)
            instance = new TaskStore(GIDApplication.instance);

        return instance;
    }

    private TaskStore(Context appContext) {
        this.context = appContext;
        taskRepo = new com.talsanix.best.cache2.ItemCacheDatabase(appContext, "user_tasks");
    }

    public void loadTasks(boolean useRestApi, boolean isNewUser) {
        taskRepo.load(useRestApi, isNewUser);
    }

    /**
     * Hands projectId and listener to the repository's loadCompleted; any result comes back
     * through listener.
     */
    public void queryTasks(String projectId, CompletionListener listener) {
        taskRepo.loadCompleted(projectId, listener);
    }

    public void addTask(Item task, boolean saveHistory) {
        addTasks(Arrays.asList(task), saveHistory);
    }

    public void addTasks(List<Item> tasks, boolean saveHistory) {
        taskRepo.add(tasks, saveHistory);
    }

    public void deleteTasks(List<String> itemIds, boolean saveHistory) {
        taskRepo.delete(itemIds, saveHistory);
    }

    public void finishTasks(List<String> itemIds, boolean saveHistory) {
        taskRepo.complete(itemIds, saveHistory);
    }

    /**
     * Matches by list membership, so each check scans itemIds. Ids with no matching task are
     * ignored, and nothing is written through the repository.
     */
    public void completeTasks(List<String> itemIds) {

        for (Item task : taskRepo.getItems()) {
            if (itemIds.contains(task.getId())) {
                task.completed = true;
            }
        }
    }

    /**
     * Mirror of completeTasks that sets completed back to false; reopenTasks is the variant that
     * goes through the repository.
     */
    public void uncompleteTasks(List<String> itemIds) {

        for (Item task : taskRepo.getItems()) {
            if (itemIds.contains(task.getId())) {
                task.completed = false;
            }
        }
    }

    public void reopenTasks(List<String> itemIds, boolean saveHistory) {
        taskRepo.uncomplete(itemIds, saveHistory);
    }

    public void updateTasks(List<Item> tasks) {
        // Always passes false for saveHistory.
        taskRepo.update(tasks, false);
    }

    public List<Item> getTasks() {
        return taskRepo.getItems();
    }

    public void removeProjectTasks(String projectId) {
        taskRepo.remove(projectId);
    }

    public Item findTask(String taskId) {
        // The first match wins. A null taskId gives null because equals(null) is false, and every
        // stored item needs a non-null id.
        for (Item i : getTasks()) {
            if (i.getId().equals(taskId))
                return i;
        }

        return null;
    }

    /**
     * Returns the repository's completed items, not the list from getTasks.
     */
    public List<Item> getCompletedTasks() {
        return taskRepo.getCompleted();
    }

    public void setListener(DataChangeListener listener) {
        taskRepo.setListener(listener);
    }

    public void clearTasks() {
        taskRepo.clear();
    }
}
