/*
 * Counts the t_sch_task rows dispatched on one calendar day, grouped by status and job type, for
 * five statuses. It writes them to T_SCH_TASKNUMSTATS under type "STATUSDAY", the same table the
 * job-type count task fills under "DAY". The day comes from the "time" parameter or the day before
 * this task's own dispatch time, found through taskId, so setTaskId must run first. execute
 * queries the grouped counts, deletes rows already stored for that type and day, inserts one row
 * per status and job type pair, then calls clearHistory to remove older STATUSDAY rows.
 */
package kd.bos.schedule.server.next.task;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.ThreeTuple;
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

public class SchTaskStatusStatsTask implements Task {

    /**
     * A distinct FTYPE keeps these rows apart from the per-job-type "DAY" rows in the shared
     * table, both for the day delete and for the history purge.
     */
    private static final String TYPE_DAY = "STATUSDAY";

    /**
     * Read only when no usable "time" parameter is given, to look up this task's dispatch time.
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
        // The value must match "yyyy-MM-dd HH:mm:ss", or KDException is raised before any delete
        // runs; a missing or empty value uses the default below.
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
            Date dispatchTime = new Date(taskInfo.getDispachTime());
            // The default counts the day before dispatch, so a run dispatched at 00:30 covers the
            // whole previous day.
            dateTime = DateUtils.addDays(dispatchTime, -1);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        // FVALUE is the day of the month only, so the delete below also keys on the day itself and
        // rows of other months sharing that day number stay.
        final int value = cal.get(Calendar.DATE);
        // The window [startTime, endTime) covers exactly one day; startTime also serves as the
        // FTIME key for the delete and the inserts.
        final Date startTime = DateUtils.truncate(dateTime, Calendar.DATE);
        final Date endTime = DateUtils.addDays(startTime, 1);

        // 2. 查询要统计的数据
        String sql = "select count(fstatus) count,fstatus status,fjobtype jobtype "
                + "from t_sch_task tst where fdispatchtime >= ? and fdispatchtime < ? "
                + "and fstatus in (?,?,?,?,?) "
                + "group by fstatus,fjobtype;";
        SqlParameter[] params = new SqlParameter[7];
        params[0] = new SqlParameter(":fdispatchtime", java.sql.Types.TIMESTAMP, startTime);
        params[1] = new SqlParameter(":fdispatchtime", java.sql.Types.TIMESTAMP, endTime);
        // Only these five statuses are counted; tasks in any other status on that day produce no
        // row.
        params[2] = new SqlParameter(":fstatus", java.sql.Types.VARCHAR, "COMPLETED");
        params[3] = new SqlParameter(":fstatus", java.sql.Types.VARCHAR, "SKIP");
        params[4] = new SqlParameter(":fstatus", java.sql.Types.VARCHAR, "FAILED");
        params[5] = new SqlParameter(":fstatus", java.sql.Types.VARCHAR, "ABORTED");
        params[6] = new SqlParameter(":fstatus", java.sql.Types.VARCHAR, "TIMEOUT");
        // Each result row becomes a tuple (status, job type, count). A row with an empty status is
        // skipped, while an empty job type is kept as is.
        List<ThreeTuple<String, String, Integer>> res = DB.query(DBRoute.basedata, sql, params, resultSet -> {
            List<ThreeTuple<String, String, Integer>> result = new ArrayList<>(16);
            while (resultSet.next()) {
                String status = resultSet.getString("status");
                if (StringUtils.isEmpty(status)) {
                    continue;
                }
                String jobtype = resultSet.getString("jobtype");
                int num = resultSet.getInt("count");
                result.add(new ThreeTuple<>(status, jobtype, num));
            }
            return result;
        });

        // 4. 写入统计数据
        String deleteSql = "delete from T_SCH_TASKNUMSTATS where FTYPE = ? and FVALUE = ? and FTIME = ?;";
        params = new SqlParameter[3];
        params[0] = new SqlParameter(":FTYPE", java.sql.Types.VARCHAR, type);
        params[1] = new SqlParameter(":FVALUE", java.sql.Types.INTEGER, value);
        params[2] = new SqlParameter(":FTIME", java.sql.Types.TIMESTAMP, startTime);
        DB.execute(DBRoute.basedata, deleteSql, params);
        String insertSql =
                "insert into T_SCH_TASKNUMSTATS "
                        + "(FID,FTYPE,FVALUE,FCOUNT,FSTATUS,FTIME,FJOBTYPE) "
                        + "values (?,?,?,?,?,?,?);";
        List<Object[]> paramss = new ArrayList<>(8);
        // The tuple order differs from the column order: item1 goes to FSTATUS, item2 to FJOBTYPE
        // and item3 to FCOUNT. For example, (FAILED, BIZ, 3) stores FCOUNT 3, FSTATUS FAILED and
        // FJOBTYPE BIZ.
        for (ThreeTuple<String, String, Integer> entry : res) {
            SqlParameter[] param2 = new SqlParameter[7];
            param2[0] =
                    new SqlParameter(":FID", java.sql.Types.BIGINT, DB.genLongId("T_SCH_TASKNUMSTATS"));
            param2[1] = new SqlParameter(":FTYPE", java.sql.Types.VARCHAR, type);
            param2[2] = new SqlParameter(":FVALUE", java.sql.Types.INTEGER, value);
            param2[3] = new SqlParameter(":FCOUNT", java.sql.Types.INTEGER, entry.item3);
            param2[4] = new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, entry.item1);
            param2[5] = new SqlParameter(":FTIME", java.sql.Types.VARCHAR, startTime);
            param2[6] = new SqlParameter(":FJOBTYPE", java.sql.Types.VARCHAR, entry.item2);
            paramss.add(param2);
        }
        // All rows go in a single batch, which is skipped when the day had no matching tasks.
        if (!paramss.isEmpty()) {
            DB.executeBatch(DBRoute.basedata, insertSql, paramss);
        }

        // 5. 清除历史数据
        clearHistory(type, dateTime);
    }

    /**
     * Removes STATUSDAY rows dated before the first day of the month three months back. For
     * example, a dateTime on the 15th of month 9 gives a cutoff of the 1st of month 6, so roughly
     * three to four months of rows remain.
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
