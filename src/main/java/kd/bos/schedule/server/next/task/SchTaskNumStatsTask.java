/*
 * Counts the t_sch_task rows dispatched on one calendar day per job type and stores them in
 * T_SCH_TASKNUMSTATS, with the day of the month as FVALUE. Only type "DAY" is processed; it is
 * also the default when the "type" parameter is absent or empty. "HOUR" and any other value raise
 * KDBizException once the time parameter has been parsed. The day comes from the "time" parameter
 * or, lacking it, the day before this task's own dispatch time, which relies on setTaskId. The DAY
 * path queries the counts, deletes that day's stored rows, inserts the new ones in one batch, then
 * calls clearHistory to trim old rows.
 */
package kd.bos.schedule.server.next.task;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.time.DateUtils;

public class SchTaskNumStatsTask implements Task {

    private static final String TYPE_DAY = "DAY";

    /**
     * Accepted as a name by execute but rejected with the same exception as an unknown type.
     */
    private static final String TYPE_HOUR = "HOUR";

    /**
     * Read only on the DAY path, and only when no "time" parameter is given, to find this task's
     * dispatch time.
     */
    private String taskId;

    public void setTaskId(String id) {
        taskId = id;
    }

    @Override
    public void stop() throws KDException {

    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> param) throws KDException {
        String type = null;

        // 0. 得到 type
        if (param.containsKey("type")) {
            type = (String) param.get("type");
        }
        if (StringUtils.isEmpty(type)) {
            type = TYPE_DAY;
        }
        // 1. 得到时间
        Date dateTime = null;
        // The time must match "yyyy-MM-dd HH:mm:ss"; a bad value raises KDException even for a
        // type that would later be rejected.
        if (param.containsKey("time") && StringUtils.isNotEmpty((String) param.get("time"))) {
            try {
                dateTime = DateUtils.parseDate((String) param.get("time"), "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                throw new KDException(BosErrorCode.bOS, "param time is illegal,time is " + param.get("time"), e);
            }
        }
        if (TYPE_DAY.equals(type)) {
            if (dateTime == null) {
                TaskDao taskDao = ScheduleService.getInstance().getObjectFactory().getTaskDao();
                TaskInfo taskInfo = taskDao.get(taskId);
                Date dispatchTime = new Date(taskInfo.getDispachTime());
                // The default counts the day before dispatch, so a run dispatched shortly after
                // midnight covers the full previous day.
                dateTime = DateUtils.addDays(dispatchTime, -1);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateTime);
            // Calendar.DATE is the day of the month in the default time zone, 1 to 31, so a
            // dateTime on the 7th stores FVALUE 7.
            final int value = cal.get(Calendar.DATE);
            // The window [startTime, endTime) spans exactly one day; a row dispatched at the next
            // midnight belongs to the following day.
            final Date startTime = DateUtils.truncate(dateTime, Calendar.DATE);
            final Date endTime = DateUtils.addDays(startTime, 1);
            String sql =
                    "select fjobtype jobtype, count(1) count from t_sch_task where fdispatchtime >= ? "
                            + "and fdispatchtime < ? group by fjobtype;";
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter(":fdispatchtime", java.sql.Types.TIMESTAMP, startTime);
            params[1] = new SqlParameter(":fdispatchtime", java.sql.Types.TIMESTAMP, endTime);
            // Rows with a null or empty job type are dropped, so tasks without a job type appear
            // in no stored count. Every other job type yields one map entry.
            Map<String, Integer> res = DB.query(DBRoute.basedata, sql, params, resultSet -> {
                Map<String, Integer> result = new ConcurrentHashMap<>(16);
                while (resultSet.next()) {
                    String jobtype = resultSet.getString("jobtype");
                    if (StringUtils.isEmpty(jobtype)) {
                        continue;
                    }
                    int num = resultSet.getInt("count");
                    result.put(jobtype, num);
                }
                return result;
            });
            // The delete keys on type, day of month and the counted day, so a rerun replaces only
            // that day's rows and an earlier month's rows of the same day number stay.
            String deleteSql = "delete from T_SCH_TASKNUMSTATS where FTYPE = ? and FVALUE = ? and FTIME = ?;";
            params = new SqlParameter[3];
            params[0] = new SqlParameter(":FTYPE", java.sql.Types.VARCHAR, type);
            params[1] = new SqlParameter(":FVALUE", java.sql.Types.INTEGER, value);
            params[2] = new SqlParameter(":FTIME", java.sql.Types.TIMESTAMP, startTime);
            DB.execute(DBRoute.basedata, deleteSql, params);
            String insertSql =
                    "insert into T_SCH_TASKNUMSTATS "
                            + "(FID,FTYPE,FVALUE,FCOUNT,FJOBTYPE,FTIME) values (?,?,?,?,?,?);";
            List<Object[]> paramss = new ArrayList<>(8);
            // One row per job type, all carrying the same type, day number and day, with a fresh
            // id per row from DB.genLongId.
            for (Entry<String, Integer> entry : res.entrySet()) {
                SqlParameter[] param2 = new SqlParameter[6];
                param2[0] =
                        new SqlParameter(":FID", java.sql.Types.BIGINT, DB.genLongId("T_SCH_TASKNUMSTATS"));
                param2[1] = new SqlParameter(":FTYPE", java.sql.Types.VARCHAR, type);
                param2[2] = new SqlParameter(":FVALUE", java.sql.Types.INTEGER, value);
                param2[3] = new SqlParameter(":FCOUNT", java.sql.Types.INTEGER, entry.getValue());
                param2[4] = new SqlParameter(":FJOBTYPE", java.sql.Types.VARCHAR, entry.getKey());
                param2[5] = new SqlParameter(":FTIME", java.sql.Types.VARCHAR, startTime);
                paramss.add(param2);
            }
            // Nothing is inserted for a day with no counted tasks, leaving that day with no rows
            // after the delete above.
            if (!paramss.isEmpty()) {
                DB.executeBatch(DBRoute.basedata, insertSql, paramss);
            }

            // 6. 清除历史数据
            clearHistory(type, dateTime);
        } else if (TYPE_HOUR.equals(type)) {
            throw new KDBizException("NotSupported type:" + type);
        } else {
            throw new KDBizException("NotSupported type:" + type);
        }
    }

    /**
     * Deletes rows of the given type whose FTIME is before the first day of the month three months
     * earlier. For example, a dateTime on the 20th of month 6 gives the 1st of month 3. The FTYPE
     * filter keeps this from touching "STATUSDAY" rows that the status task writes to the same
     * table.
     */
    public void clearHistory(String type, Date dateTime) {
        dateTime = DateUtils.truncate(dateTime, Calendar.MONTH);
        dateTime = DateUtils.addMonths(dateTime, -3);
        String deleteSql = "delete from T_SCH_TASKNUMSTATS where FTIME < ? and FTYPE = ?;";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FTIME", java.sql.Types.TIMESTAMP, dateTime);
        params[1] = new SqlParameter(":FTYPE", java.sql.Types.VARCHAR, type);
        DB.execute(DBRoute.basedata, deleteSql, params);
    }
}
