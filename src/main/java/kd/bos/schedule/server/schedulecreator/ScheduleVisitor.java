package kd.bos.schedule.server.schedulecreator;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dc.api.model.Account;
import kd.bos.schedule.api.ScheduleInfo;

/**
 * What the plan monitor and the dispatchers see of the trigger: the registered plans (by scale
 * name, then by cron), the dispatch queues, the elected accounts and the status.
 */
public interface ScheduleVisitor {

    /**
     * Outer key is the scale name, inner key a cron expression, mapped to the plans sharing that
     * cron.
     */
    ConcurrentHashMap<String, Map<String, List<ScheduleInfo>>> getSchedules();

    List<LinkedBlockingQueue> getServerQueues();

    ConcurrentMap<String, Account> getElectedAccountsOfCluster();

    void addAccount(Account account);

    void deleteAccount(Account account);

    /**
     * For one account, each plan with a queue of its run times.
     */
    ConcurrentMap<ScheduleInfo, ConcurrentLinkedQueue<ZonedDateTime>> getSchedulesByAccountId(String accountId);

    void setStatus(SchVisitorStatus status);

    SchVisitorStatus getStatus();
}
