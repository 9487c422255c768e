/*
 * Records one task change as a command that can be stored as a map and read back: its type, target
 * task and project, optional extra data, time and time zone. The type is stored by its ordinal,
 * and fromMap rebuilds it by indexing CommandType.values(), so the order of the enum constants
 * must stay fixed. Commands compare equal by id only.
 */
package com.talsanix.best.core.model;

import com.talsanix.best.core.model.id.IdGenerator;
import com.talsanix.best.util.MapUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SyncCommand {

    public enum CommandType {
        ADD_TASK,
        UPDATE_TASK,
        COMPLETED_TASK,
        UNCOMPLETED_TASK,
        DELETE_TASK,
        UNDELETED_TASK
    }

    public String taskId;
    public String projectId;
    private String id;
    private CommandType type;
    /**
     * command data
     */
    private Map<String, Object> extras;
    /**
     * command time
     */
    private long time;
    /**
     * time zone for time
     */
    private int timeZone;

    public SyncCommand(String id, String taskId, CommandType type, String projectId, Map<String, Object> extras, long time, int timeZone) {
        this.id = id;
        this.taskId = taskId;
        this.type = type;
        this.projectId = projectId;
        this.extras = extras;
        this.time = time;
        this.timeZone = timeZone;
    }

    /**
     * The id comes from IdGenerator.encode applied to the current millisecond clock at creation,
     * not to the time argument.
     */
    public SyncCommand(String taskId, CommandType type, String projectId, Map<String, Object> extras, long time, int timeZone) {
        this(IdGenerator.encode(System.currentTimeMillis()), taskId, type, projectId, extras, time, timeZone);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public CommandType getType() {
        return type;
    }

    public Map getExtras() {
        return extras;
    }

    public long getTime() {
        return time;
    }

    public int getTimeZone() {
        return timeZone;
    }

    /**
     * extras is left out when null, and fromMap then reads it back as null.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("id", getId());
        map.put("task_id", getTaskId());
        map.put("type", getType().ordinal());
        map.put("project_id", projectId);
        map.put("time", getTime());
        map.put("time_zone", getTimeZone());
        if (getExtras() != null) {
            map.put("extras", getExtras());
        }
        return map;
    }

    /**
     * Missing keys give empty strings, time 0, time zone 0 and type 0, which is ADD_TASK. A stored
     * type outside the enum's range makes the array lookup throw ArrayIndexOutOfBoundsException.
     */
    public static SyncCommand fromMap(Map map) {
        String id = MapUtils.getString(map, "id", "");
        String taskId = MapUtils.getString(map, "task_id", "");
        int type = MapUtils.getInt(map, "type", 0);
        String projectId = MapUtils.getString(map, "project_id", "");
        long time = MapUtils.getLong(map, "time", 0);
        int tz = MapUtils.getInt(map, "time_zone", 0);
        Map extras = MapUtils.getMap(map, "extras", null);
        return new SyncCommand(id, taskId, CommandType.values()[type], projectId, extras, time, tz);
    }

    /**
     * The id argument replaces whatever id was read from the map.
     */
    public static SyncCommand fromMap(String id, Map map) {
        SyncCommand command = fromMap(map);
        command.setId(id);
        return command;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SyncCommand && Objects.equals(((SyncCommand) obj).id, this.id);
    }
}
