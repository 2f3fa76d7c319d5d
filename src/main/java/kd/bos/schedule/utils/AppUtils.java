package kd.bos.schedule.utils;

import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.server.next.ScheduleNextMonitor;

/**
 * App facts the dispatcher needs.
 */
public class AppUtils {

    private static final String QUERY_CLOUD_SQL = "select fcloudid from t_meta_appruntime where fappid = ?";

    /**
     * Whether the app is a platform (BOS) app: its cloud in the current account's app runtime
     * table is the BOS cloud, as the monitor's message route tells. An unknown app is not.
     */
    public static boolean isBOSApp(String appId) {
        // A blank app id returns false without a query.
        if (StringUtils.isBlank(appId)) {
            return false;
        }
        SqlParameter[] params = {new SqlParameter(":fappid", Types.VARCHAR, appId)};
        // Only the first row counts; no row gives a null cloud id, which isBosCloud receives as
        // is.
        String cloudId = DB.query(DBRoute.meta, QUERY_CLOUD_SQL, params,
                rs -> rs.next() ? rs.getString("fcloudid") : null);
        return ScheduleNextMonitor.getMqroute().isBosCloud(cloudId);
    }
}
