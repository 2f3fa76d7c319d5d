/*
 * Stores, finds, deletes and enables or disables plans with SQL built at run time from a plan map.
 * insert and update pass the map through columnValues, which keeps only known columns, upper-cases
 * the keys and converts booleans and date types; sqlType then picks each value's JDBC type. Both
 * add modifier columns from the request context, and insert also adds creator columns.
 * getJobIdByScheduleId joins the entry rows to list a plan's jobs, and delete removes entry and
 * notification rows before the plan row.
 */
package kd.bos.schedule.dao.dbImpl;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleDao;

/**
 * Plans in the current account's database: T_SCH_SCHEDULE, with notification settings in
 * T_SCH_SCHEDULE_N and further jobs of a plan in T_SCH_SCHEDULE_ENTRY. insert and update take the
 * plan map ScheduleCreator builds: its keys are T_SCH_SCHEDULE columns (any case).
 */
public class DbScheduleDAO implements ScheduleDao {

    private static final Log logger = LogFactory.getLog(DbScheduleDAO.class);
    private static final DBRoute ROUTE = DBRoute.basedata;

    private static final String FID = "FID";
    private static final String FTIMEZONEID = "FTIMEZONEID";

    /**
     * The T_SCH_SCHEDULE columns a plan map may set; other keys are left out.
     */
    private static final Set<String> COLUMNS = new LinkedHashSet<>(Arrays.asList(
            FID, "FNUMBER", "FNAME", "FLNAME", "FJOBID", "FSTARTTIME", "FENDTIME", "FSTATUS", "FHOST", FTIMEZONEID,
            "FPLAN", "FDESC", "FREPEATMODE", "FCYCLENUM", "FBYDAYORWEEK", "FBYWEEK", "FNO", "FNOWEEK",
            "FSUN", "FMON", "FTUES", "FWED", "FTHUR", "FFRI", "FSAT",
            "FONE", "FTWO", "FTHREE", "FFOUR", "FFIVE", "FSIX", "FSEVEN", "FEIGHT", "FNINE", "FTEN",
            "FELEVEN", "FTWELVE", "FTHIRTEEN", "FFOURTEEN", "FFIFTEEN", "FSIXTEEN", "FSEVENTEEN", "FEIGHTEEN",
            "FNINETEEN", "FTWENTY", "FTWENTYONE", "FTWENTYTWO", "FTWENTYTHREE", "FTWENTYFOUR", "FTWENTYFIVE",
            "FTWENTYSIX", "FTWENTYSEVEN", "FTWENTYEIGHT", "FTWENTYNINE", "FTHIRTY", "FTHIRTYONE",
            "FJAN", "FFEB", "FMAR", "FAPR", "FMAY", "FJUN", "FJUL", "FAUG", "FSEP", "FOCT", "FNOV", "FDEC"));

    private static final String ID_BY_NUMBER_SQL = "SELECT FID FROM T_SCH_SCHEDULE WHERE FNUMBER = ?";
    /**
     * The LEFT JOIN keeps the plan row when it has no entries: that row's FJOBNUMBER is null, so
     * the plan's own FJOBID is returned. An entry with a blank job number also falls back to the
     * plan's job, and rows come in FSEQ order.
     */
    private static final String JOB_IDS_SQL = "SELECT CASE WHEN t2.FJOBNUMBER IS NULL OR TRIM(t2.FJOBNUMBER) = '' "
            + "THEN t1.FJOBID ELSE t2.FJOBNUMBER END AS FJOBID FROM T_SCH_SCHEDULE t1 "
            + "LEFT JOIN T_SCH_SCHEDULE_ENTRY t2 ON t1.FID = t2.FID WHERE t1.FID = ? ORDER BY t2.FSEQ";
    private static final String DELETE_ENTRY_SQL = "DELETE FROM T_SCH_SCHEDULE_ENTRY WHERE FID = ?";
    private static final String DELETE_N_SQL = "DELETE FROM T_SCH_SCHEDULE_N WHERE FID = ?";
    private static final String DELETE_SQL = "DELETE FROM T_SCH_SCHEDULE WHERE FID = ?";
    private static final String STATUS_SQL = "UPDATE T_SCH_SCHEDULE SET FSTATUS = ?, FMODIFYTIME = ? WHERE FID = ?";

    @Override
    public boolean existedByNumber(String number) {
        // Found by the same query as getIdByNumber.
        return getIdByNumber(number) != null;
    }

    /**
     * The id of the plan with this number, or null.
     */
    @Override
    public String getIdByNumber(String number) {
        // A null number is answered with null without a query.
        if (number == null) {
            return null;
        }
        Object[] params = new Object[] {new SqlParameter(":FNUMBER", Types.VARCHAR, number)};
        // Only the first matching row is read.
        return DB.query(ROUTE, ID_BY_NUMBER_SQL, params, rs -> rs.next() ? rs.getString(FID) : null);
    }

    /**
     * The jobs the plan runs: the job of each entry row that names one, else the plan's own job.
     */
    @Override
    public List<String> getJobIdByScheduleId(String scheduleId) {
        // A null id gives an empty list without a query.
        if (scheduleId == null) {
            return new ArrayList<>(0);
        }
        return DB.query(ROUTE, JOB_IDS_SQL, new Object[] {idParam(scheduleId)}, rs -> {
            // The LinkedHashSet drops repeats and keeps FSEQ order. For example entries j1, blank,
            // j1 on a plan whose job is j0 give rows j1, j0, j1 and the result [j1, j0].
            Set<String> jobIds = new LinkedHashSet<>();
            while (rs.next()) {
                String jobId = rs.getString("FJOBID");
                // Null or blank ids are skipped, and ids are trimmed before they are compared.
                if (jobId != null && !jobId.trim().isEmpty()) {
                    jobIds.add(jobId.trim());
                }
            }
            return new ArrayList<>(jobIds);
        });
    }

    /**
     * Inserts the plan of the map (a plan without fid gets a new id, put into the map).
     */
    @Override
    public void insert(Map<String, Object> schedule) {
        Map<String, Object> values = columnValues(schedule);
        // The generated id is also written into the caller's map under "fid", so the caller learns
        // the new plan's id.
        if (values.get(FID) == null) {
            String id = String.valueOf(DB.genLongId("T_SCH_SCHEDULE"));
            schedule.put("fid", id);
            values.put(FID, id);
        }
        // columnValues already turns a null time zone into 0; this covers the key being absent, so
        // FTIMEZONEID is always inserted.
        if (!values.containsKey(FTIMEZONEID)) {
            values.put(FTIMEZONEID, 0L);
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Creator and modifier columns are not in COLUMNS, so a map cannot set them; they always
        // come from the request context.
        long userId = currentUserId();
        values.put("FCREATORID", userId);
        values.put("FCREATETIME", now);
        values.put("FMODIFIERID", userId);
        values.put("FMODIFYTIME", now);

        // Column names, placeholders and parameters are built in one pass over the LinkedHashMap,
        // so the i-th column gets the i-th value.
        StringBuilder sql = new StringBuilder("INSERT INTO T_SCH_SCHEDULE (");
        StringBuilder marks = new StringBuilder();
        Object[] params = new Object[values.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            sql.append(i == 0 ? "" : ", ").append(entry.getKey());
            marks.append(i == 0 ? "?" : ", ?");
            // The JDBC type follows the value's class at run time: a Long binds as BIGINT and a
            // '1' flag string as VARCHAR.
            params[i++] = new SqlParameter(":" + entry.getKey(), sqlType(entry.getValue()), entry.getValue());
        }
        sql.append(") VALUES (").append(marks).append(")");
        DB.execute(ROUTE, sql.toString(), params);
        logger.info("Schedule***plan {} inserted, number {}", values.get(FID), values.get("FNUMBER"));
    }

    /**
     * Updates the columns the map holds on the plan whose id is the map's fid.
     */
    @Override
    public void update(Map<String, Object> schedule) {
        Map<String, Object> values = columnValues(schedule);
        // FID is taken out so it is not in the SET list; it is bound in the WHERE clause instead.
        Object id = values.remove(FID);
        if (id == null) {
            throw new IllegalArgumentException("Schedule***plan update without fid");
        }
        // The modifier columns make sure the SET list is never empty, even for a map with only
        // fid.
        values.put("FMODIFIERID", currentUserId());
        values.put("FMODIFYTIME", new Timestamp(System.currentTimeMillis()));

        StringBuilder sql = new StringBuilder("UPDATE T_SCH_SCHEDULE SET ");
        // One extra slot for the WHERE id.
        Object[] params = new Object[values.size() + 1];
        int i = 0;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            sql.append(i == 0 ? "" : ", ").append(entry.getKey()).append(" = ?");
            params[i++] = new SqlParameter(":" + entry.getKey(), sqlType(entry.getValue()), entry.getValue());
        }
        sql.append(" WHERE FID = ?");
        // The id is bound as text, so a Long 123 becomes "123".
        params[i] = idParam(String.valueOf(id));
        // An update that matches no row is only logged.
        int count = DB.execute(ROUTE, sql.toString(), params);
        logger.info("Schedule***plan {} updated: {}", id, count > 0);
    }

    /**
     * Removes the plan with its entries and notification settings; false when no such plan was
     * stored.
     */
    @Override
    public boolean delete(String scheduleId) {
        if (scheduleId == null) {
            return false;
        }
        Object[] params = new Object[] {idParam(scheduleId)};
        // Entry and notification rows go first; the return value counts only the plan row.
        DB.execute(ROUTE, DELETE_ENTRY_SQL, params);
        DB.execute(ROUTE, DELETE_N_SQL, params);
        int count = DB.execute(ROUTE, DELETE_SQL, params);
        logger.info("Schedule***plan {} deleted: {}", scheduleId, count > 0);
        return count > 0;
    }

    @Override
    public void enableSchedule(String scheduleId) {
        // "1" enables the plan, "0" disables it.
        setStatus(scheduleId, "1");
    }

    @Override
    public void disableSchedule(String scheduleId) {
        setStatus(scheduleId, "0");
    }

    private void setStatus(String scheduleId, String status) {
        Object[] params = new Object[] {
                new SqlParameter(":FSTATUS", Types.CHAR, status),
                new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis())),
                idParam(scheduleId)};
        // A count of 0 means no such plan; it is only logged.
        int count = DB.execute(ROUTE, STATUS_SQL, params);
        logger.info("Schedule***plan {} status set to {}: {}", scheduleId, status, count > 0);
    }

    /**
     * The map's entries that name T_SCH_SCHEDULE columns, keyed by upper-case column name, with
     * values as the columns hold them: flags '1'/'0', times as timestamps, a missing time zone 0.
     */
    private static Map<String, Object> columnValues(Map<String, Object> schedule) {
        // Keeps the map's iteration order, which becomes the column order of the generated SQL.
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : schedule.entrySet()) {
            // Locale.ROOT keeps upper-casing independent of the default locale, so keys such as
            // "fid" always become "FID".
            String column = entry.getKey() == null ? null : entry.getKey().toUpperCase(Locale.ROOT);
            // Null and unknown keys are dropped. Two keys differing only in case map to the same
            // column, and the one iterated last wins.
            if (column == null || !COLUMNS.contains(column)) {
                logger.debug("Schedule***plan map key {} is no plan column, left out", entry.getKey());
                continue;
            }
            Object value = columnValue(entry.getValue());
            if (value == null && FTIMEZONEID.equals(column)) {
                value = 0L;
            }
            values.put(column, value);
        }
        return values;
    }

    private static Object columnValue(Object value) {
        // true becomes "1" and false becomes "0".
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        // A Calendar becomes a timestamp of the same instant.
        if (value instanceof Calendar) {
            return new Timestamp(((Calendar) value).getTimeInMillis());
        }
        // Timestamp extends Date, so it is excluded here and passed on unchanged; other Date
        // values, java.sql.Date included, are converted.
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        // The zone is applied through toInstant, so the stored timestamp is the same instant.
        if (value instanceof ZonedDateTime) {
            return Timestamp.from(((ZonedDateTime) value).toInstant());
        }
        // Anything else, such as strings and numbers, is kept as it is.
        return value;
    }

    private static int sqlType(Object value) {
        // A null value falls through to VARCHAR.
        if (value instanceof Timestamp) {
            return Types.TIMESTAMP;
        }
        if (value instanceof Long) {
            return Types.BIGINT;
        }
        if (value instanceof Integer) {
            return Types.INTEGER;
        }
        return Types.VARCHAR;
    }

    /** The current user's id as the creator/modifier columns hold it; 0 when it is not a number. */
    private static long currentUserId() {
        RequestContext rc = RequestContext.get();
        if (rc == null || rc.getUserId() == null) {
            return 0L;
        }
        try {
            // " 1001 " gives 1001 after trimming; a non-numeric id such as "abc" gives 0.
            return Long.parseLong(rc.getUserId().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static SqlParameter idParam(String scheduleId) {
        return new SqlParameter(":FID", Types.VARCHAR, scheduleId);
    }
}
