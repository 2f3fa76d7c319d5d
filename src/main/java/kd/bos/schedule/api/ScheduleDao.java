package kd.bos.schedule.api;

import java.util.List;
import java.util.Map;

/**
 * Storage of plans. insert and update take the plan map built by ScheduleCreator.
 */
public interface ScheduleDao {

    boolean existedByNumber(String number);

    String getIdByNumber(String number);

    List<String> getJobIdByScheduleId(String scheduleId);

    /**
     * Keys must match those the ScheduleCreator map is built with.
     */
    void insert(Map<String, Object> schedule);

    void update(Map<String, Object> schedule);

    boolean delete(String scheduleId);

    void enableSchedule(String scheduleId);

    void disableSchedule(String scheduleId);
}
