package kd.bos.schedule.message;

import java.sql.Types;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ScheduleMsgInfo;
import kd.bos.schedule.api.TaskResult;

/**
 * Builds the messages the dispatcher sends. Each message gets a new id, the tenant, account and
 * user of the current request context, and this node's instance id.
 */
public class MessageCreator {

    /**
     * These are the columns that buildScheduleMsgInfo reads by name.
     */
    private static final String QUERY_SCHEDULE_MSG_SQL = "select fsfailnotify,fssuccessnotify,fsnotifytype,fmsgreceiver,fsmsgcontent,fschprincipal,fstimeout from t_sch_schedule_n where fid = ?";

    private MessageCreator() {
    }

    /**
     * A job message of the job's type, run by the job's user when it has one.
     */
    public static MessageInfo createJobMessage(JobInfo jobInfo) {
        MessageInfo message = newMessage();
        message.setTaskId(jobInfo.getTaskId());
        message.setMessageType(toMessageType(jobInfo.getJobType()));
        message.setJobInfo(jobInfo);
        // 0 means the job has no run-by user. The message then keeps the user of the current
        // context.
        if (jobInfo.getRunByUserId() != 0L) {
            message.setUserId(String.valueOf(jobInfo.getRunByUserId()));
        }
        return message;
    }

    /**
     * A feedback message carrying a task's new status.
     */
    public static MessageInfo createStatusMessage(String taskId, String status, String desc) {
        MessageInfo message = newMessage();
        message.setTaskId(taskId);
        // The type is fixed here; feedback never goes through the job-type mapping.
        message.setMessageType(MessageType.BIZ_TASK_FEEDBACK);
        TaskResult taskResult = new TaskResult();
        taskResult.setResultType(TaskResult.ResultTypeEnum.STATUS);
        taskResult.setStatus(status);
        taskResult.setStatusDesc(desc);
        message.setTaskResult(taskResult);
        return message;
    }

    /**
     * The notify settings of a plan, read from the current account's database; all unset when the
     * plan has none.
     */
    public static ScheduleMsgInfo buildScheduleMsgInfo(String scheduleId) {
        SqlParameter[] params = {new SqlParameter(":fid", Types.VARCHAR, scheduleId)};
        // The query runs on the basedata route of the current context's account.
        return DB.query(DBRoute.basedata, QUERY_SCHEDULE_MSG_SQL, params, rs -> {
            ScheduleMsgInfo smi = new ScheduleMsgInfo();
            // Only the first row is read. With no row, every field keeps the default of a new
            // ScheduleMsgInfo.
            if (rs.next()) {
                smi.setFailNotify(rs.getBoolean("fsfailnotify"));
                smi.setSuccessNotify(rs.getBoolean("fssuccessnotify"));
                smi.setNotifyType(rs.getString("fsnotifytype"));
                // By JDBC rules, SQL NULL reads as 0 from getLong, false from getBoolean and null
                // from getString.
                smi.setMsgreceiver(rs.getLong("fmsgreceiver"));
                smi.setMsgContent(rs.getString("fsmsgcontent"));
                smi.setSchPrincipal(rs.getLong("fschprincipal"));
                smi.setTimeOut(rs.getBoolean("fstimeout"));
            }
            return smi;
        });
    }

    private static MessageInfo newMessage() {
        MessageInfo message = new MessageInfo();
        // A random UUID gives each message a fresh id. ZkMessageSender uses it as the name of the
        // message's node.
        message.setId(UUID.randomUUID().toString());
        RequestContext rc = RequestContext.get();
        // Without a context, tenant, account and user stay unset.
        if (rc != null) {
            message.setTenantId(rc.getTenantId());
            message.setAccountId(rc.getAccountId());
            message.setUserId(rc.getUserId());
        }
        message.setInstanceId(Instance.getInstanceId());
        return message;
    }

    private static MessageType toMessageType(JobType jobType) {
        // Workflow and realtime jobs have their own types. Every other job type, null included,
        // becomes BIZJOB.
        if (jobType == JobType.WORKFLOW) {
            return MessageType.WORKFLOWJOB;
        } else if (jobType == JobType.REALTIME) {
            return MessageType.REALTIMEJOB;
        }
        return MessageType.BIZJOB;
    }
}
