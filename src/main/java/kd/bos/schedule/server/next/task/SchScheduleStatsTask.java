/*
 * Counts, for one calendar day, how many business ("BIZ") task rows each schedule dispatched, and
 * stores those counts in t_sch_schedulestats under type "DAY". execute picks the day from the
 * "time" parameter. Without that parameter it uses the day before this task's own dispatch time,
 * so setTaskId must have been called first. It then queries the counts grouped by schedule,
 * deletes any rows already stored for that day, inserts the new counts in batches, and finally
 * calls clearHistory to drop rows older than about three months. Rerunning for the same day
 * replaces that day's rows rather than adding to them.
 */
package kd.bos.schedule.server.next.task;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.time.DateUtils;

public class SchScheduleStatsTask implements Task {

    private static final String TYPE_DAY = "DAY";

    /**
     * Id of this task's own t_sch_task row; execute reads it only when no usable "time" parameter
     * is given, to look up the dispatch time.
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
        String type = TYPE_DAY;

        // 1. 得到时间
        Date dateTime = null;
        // A "time" value must match "yyyy-MM-dd HH:mm:ss", or execute stops with KDException
        // before touching the table. A missing or empty value falls through to the dispatch-time
        // default below.
        if (param.containsKey("time") && StringUtils.isNotEmpty((String) param.get("time"))) {
            try {
                dateTime = DateUtils.parseDate((String) param.get("time"), "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                throw new KDException(BosErrorCode.bOS, "param time is illegal,time is " + param.get("time"), e);
            }
        }
        if (dateTime == null) {
            TaskDao taskDao = ScheduleService.getInstance().getObjectFactory().getTaskDao();
            TaskInfo taskInfo = taskDao.get(taskId);
            // With no explicit time, the counted day is the one before dispatch, so a run
            // dispatched at 01:00 counts the whole previous day.
            Date dispatchTime = new Date(taskInfo.getDispachTime());
            dateTime = DateUtils.addDays(dispatchTime, -1);
        }

        // Truncating to midnight gives a half-open one-day window [startTime, endTime), so a
        // dispatch at 23:59:59 is counted and one at the next midnight is not.
        final Date startTime = DateUtils.truncate(dateTime, Calendar.DATE);
        final Date endTime = DateUtils.addDays(startTime, 1);

        // 2. 查询要统计的数据
        String sql =
                "select  tst.fscheduleid,count(1) as totalcount  from t_sch_task tst where fjobtype = 'BIZ' and fscheduleid is not null  and tst.fdispatchtime >= ? and tst.fdispatchtime < ? group by tst.fscheduleid ;";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":fdispatchtime", java.sql.Types.TIMESTAMP, startTime);
        params[1] = new SqlParameter(":fdispatchtime", java.sql.Types.TIMESTAMP, endTime);
        // Each result row maps one schedule id to its count; the query groups by schedule id, so
        // put never overwrites an earlier entry.
        Map<String, Integer> res = DB.query(DBRoute.basedata, sql, params, resultSet -> {
            Map<String, Integer> result = new HashMap<>(16);
            while (resultSet.next()) {
                String fscheduleid = resultSet.getString("fscheduleid");
                int totalcount = resultSet.getInt("totalcount");
                result.put(fscheduleid, totalcount);
            }
            return result;
        });

        // 4. 写入统计数据
        String deleteSql = "delete from t_sch_schedulestats where FTYPE = ? and FTIME = ?";
        params = new SqlParameter[2];
        params[0] = new SqlParameter(":FTYPE", java.sql.Types.VARCHAR, type);
        params[1] = new SqlParameter(":FTIME", java.sql.Types.TIMESTAMP, startTime);
        // Clearing the day's rows first keeps a rerun from leaving duplicate counts; the key is
        // the type plus the day's midnight, which is also the FTIME every insert below uses.
        DB.execute(DBRoute.basedata, deleteSql, params);
        String insertSql =
                "insert into t_sch_schedulestats "
                        + "(FID,FTYPE,fscheduleid,ftotalcount,FTIME) values (?,?,?,?,?);";
        List<Object[]> paramss = new ArrayList<>(8);
        for (Entry<String, Integer> entry : res.entrySet()) {
            String scheduleId = entry.getKey();
            int totalcount = entry.getValue();
            SqlParameter[] param2 = new SqlParameter[5];
            param2[0] =
                    new SqlParameter(":FID", java.sql.Types.BIGINT, DB.genLongId("t_sch_schedulestats"));
            param2[1] = new SqlParameter(":FTYPE", java.sql.Types.VARCHAR, type);
            param2[2] = new SqlParameter(":fscheduleid", java.sql.Types.VARCHAR, scheduleId);
            param2[3] = new SqlParameter(":ftotalcount", java.sql.Types.INTEGER, totalcount);
            param2[4] = new SqlParameter(":FTIME", java.sql.Types.TIMESTAMP, startTime);
            paramss.add(param2);
            // Rows are flushed in batches of 2000 and the list is then replaced. For example, 4500
            // schedules go out as 2000, 2000, and the remaining 500 sent by the final call below.
            if (paramss.size() >= 2000) {
                DB.executeBatch(DBRoute.basedata, insertSql, paramss);
                paramss = new ArrayList<>(8);
            }
        }
        // The check skips an empty batch, so a day with no BIZ tasks only deletes.
        if (!paramss.isEmpty()) {
            DB.executeBatch(DBRoute.basedata, insertSql, paramss);
        }

        // 5. 清除历史数据
        clearHistory(type, dateTime);
    }

    /**
     * Deletes rows of the given type whose FTIME is before the first day of the month three months
     * back. For example, a dateTime on the 20th of month 6 gives a cutoff of the 1st of month 3,
     * so rows from month 3 onward stay.
     */
    public void clearHistory(String type, Date dateTime) {
        dateTime = DateUtils.truncate(dateTime, Calendar.MONTH);
        dateTime = DateUtils.addMonths(dateTime, -3);
        String deleteSql = "delete from t_sch_schedulestats where FTIME < ? and FTYPE = ?;";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FTIME", java.sql.Types.TIMESTAMP, dateTime);
        params[1] = new SqlParameter(":FTYPE", java.sql.Types.VARCHAR, type);
        DB.execute(DBRoute.basedata, deleteSql, params);
    }
}
