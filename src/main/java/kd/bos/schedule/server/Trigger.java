/*
 * Holds the scheduling server's shared state in static fields and starts and stops the workers
 * that use it. The state is the per-app schedule plans, the per-account queues of upcoming fire
 * times, the elected accounts and the server queues. start() sets up the master filters, the
 * queues, a ScheduleNextMonitor run on a background pool, a ScheduleJobNextDispatchManager and a
 * RetryRunnable, creating each only while its field is null. stop() stops those workers, releases
 * each elected account's election lock, clears the maps and nulls the fields so the next start
 * builds them anew. Adding or removing an account makes the monitor scan or drop that account's
 * plans.
 */
package kd.bos.schedule.server;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.next.observable.IObservableDataFilter;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.server.next.ScheduleJobNextDispatchManager;
import kd.bos.schedule.server.next.ScheduleNextMonitor;
import kd.bos.schedule.server.next.observable.filter.MasterServerStatusFilter;
import kd.bos.schedule.server.realtime.RetryRunnable;
import kd.bos.schedule.server.schedulecreator.SchVisitorStatus;
import kd.bos.schedule.server.schedulecreator.ScheduleVisitor;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.utils.ScheduleAccountUtils;
import kd.bos.threads.ThreadPools;

/**
 * 计划任务引爆器
 */
public class Trigger implements ScheduleVisitor {

	private static final Log logger = LogFactory.getLog(Trigger.class);

	//所有的计划任务 key :appid  一个appid下会有多个计划，multi-map,所以，这个值是一个list
	private static ConcurrentHashMap<String, Map<String, List<ScheduleInfo>>> scheduleMap = new ConcurrentHashMap<>();
	//所有当前服务将要执行的计划任务，key:账套ID,
	private static ConcurrentHashMap<String, ConcurrentHashMap<ScheduleInfo, ConcurrentLinkedQueue<ZonedDateTime>>> scheduleDatas = new ConcurrentHashMap<>();
	//已选举的账套，key:账套ID
	private static ConcurrentHashMap<String, Account> electedAccounts = new ConcurrentHashMap<>();

	//监控当前节点所有的记录集对应的计划任务状态
	private static ScheduleNextMonitor scheduleMonitor = null;
	//任务分发管理器
	private static ScheduleJobNextDispatchManager manager = null;

	/**
	 * Read once at class load, default true; when false, getElectedAccountsOfCluster ignores the
	 * elected set and returns every account of the current environment.
	 */
	private static boolean bgModel =
			Boolean.parseBoolean(System.getProperty("Schedule.monitor.bgmodel.enable", "true"));
	/**
	 * Static, so one value is shared by all instances; start() sets Running and stop() sets
	 * Stopped.
	 */
	private static SchVisitorStatus status = SchVisitorStatus.Stopped;
	private static RetryRunnable retryService = null;
	/**
	 * Filled in start() with the count from schedule.server.queue.size, so a value of 3 gives
	 * three empty queues; stop() resets it to null.
	 */
	private static List<LinkedBlockingQueue> queue = null;

	public Trigger() {
	}

	/**
	 * Adds to the static elected set, so these accounts join any already held; an account id seen
	 * twice keeps the later Account.
	 */
	public Trigger(List<Account> accounts) {
		for (Account account : accounts) {
			electedAccounts.put(account.getAccountId(), account);
		}
	}

	/**
	 * 本地开启账套的监听
	 * 
	 * @return true - 开启; false - 不开启
	 */
	private boolean enableLocalAccountListner() {
		// Any value other than exactly "local" (case-sensitive) turns off the scan of newly
		// elected accounts in reSetElectedAccount.
		String type = System.getProperty("schedule.trigger.accountlistener.type", "local");
		return "local".equals(type);
	}

	/**
	 * 重新设置
	 * @param accounts
	 */
	public void reSetElectedAccount(List<Account> accounts) {
		// The old set is copied before clearing so each incoming account can be checked against
		// it: old {A,B} and new [B,C] leave {B,C}, scan only C when the listener is local, and
		// drop A from the map.
		ConcurrentHashMap<String, Account> temp = new ConcurrentHashMap<>(electedAccounts.size());
		temp.putAll(electedAccounts);
		electedAccounts.clear();

		for (Account account : accounts) {
			electedAccounts.put(account.getAccountId(), account);
			if(this.enableLocalAccountListner() && !temp.containsKey(account.getAccountId())) {
				// 不在原有的所以新增
				this.afterAddAccount(account);
			}
		}

		temp.clear();
	}

	/**
	 * 启动
	 */
	public void start() {
		logger.info("Schedule***trigger is starting...");

		// Filter init errors are only logged, so the rest of startup still runs.
		try {
			List<IObservableDataFilter> filtersByType = ObservableLogHandler.getFiltersByType("master");
			for (IObservableDataFilter filter : filtersByType) {
				filter.init();
			}
		} catch (Exception e) {
			logger.error(e);
		}

		// A restart after stop (which nulls queue) builds a fresh set of queues.
		if ((queue == null) || (queue.size() <= 0)) {
			// 服务队列个数（默认1）
			int queueSize = Integer.getInteger("schedule.server.queue.size", 1);
			queue = new ArrayList<>();
			for (int i = 0; i < queueSize; i++) {
				queue.add(new LinkedBlockingQueue());
			}
			logger.info("Schedule***queue is create " + queueSize);
		}

		// The monitor starts listening for schedule changes before it is handed to the background
		// pool.
		if (scheduleMonitor == null) {
			//加载所有的记录集对应的计划任务，监控
			scheduleMonitor = new ScheduleNextMonitor(this);
			//监听所有的任务的状态
			scheduleMonitor.startToListenScheduleChange();
			//把监控放到后台线程池执行
			ThreadPools.executeOnce("BOSSchedule-ScheduleMonitor", scheduleMonitor,"bos");
			logger.info("Schedule***scheduleMonitor is create!");

			// A failed filter registration is logged and startup goes on.
			try {
				ObservableLogHandler.addFilter(MasterServerStatusFilter.class.getName());
			} catch (Exception e) {
				logger.error("Schedule***初始化主节点过滤器失败，class={}", MasterServerStatusFilter.class.getName(), e);
			}
		}

		if (manager == null) {
			manager = new ScheduleJobNextDispatchManager(this);
			manager.start();
			logger.info("Schedule***manager is create!");
		}

		if (retryService == null) {
			retryService = new RetryRunnable(this);
			ThreadPools.executeOnce("BOSSchedule-RetryService", retryService,"bos");
			logger.info("Schedule***retryService is create!");
		}

		status = SchVisitorStatus.Running;
	}

	public ScheduleManager getScheduleManager() {
		return scheduleMonitor;
	}

	/**
	 * 停止
	 */
	public void stop() {
		// Workers are stopped first, then election locks are released, then shared maps are
		// cleared.
		if (scheduleMonitor != null) {
			scheduleMonitor.stop();
		}

		if (manager != null) {
			manager.stop();
		}

		if (retryService != null) {
			retryService.stop();

		}

		IObservableDataFilter masterServerStatusFilter = ObservableLogHandler.getFilters("kd.bos.schedule.server.next.observable.filter.MasterServerStatusFilter");
		if (masterServerStatusFilter != null) {
			masterServerStatusFilter.stop();
		}

		if (electedAccounts != null) {
			for (Map.Entry<String, Account> row : electedAccounts.entrySet()) {
				try {
					// A request context for the account's tenant and account is set up so
					// releaseLock acts on that account; a failure for one account is logged and
					// the loop continues.
					RequestContextUtils.createRequestContext(row.getValue().getTenantId(), row.getValue().getAccountId(), "0");
					DBElectionHelper.releaseLock();
				} catch (Throwable t) {
					logger.error("Schedule***trigger.stop error", t);
				}
			}
			electedAccounts.clear();
		}
		status = SchVisitorStatus.Stopped;
		logger.info("Schedule***trigger is stopped.");

		if (scheduleMap != null) {
			scheduleMap.clear();
		}

		if (scheduleDatas != null) {
			scheduleDatas.clear();
		}

		try {
			List<IObservableDataFilter> filtersByType = ObservableLogHandler.getFiltersByType("master");
			for (IObservableDataFilter filter : filtersByType) {
				filter.stop();
			}
		} catch (Exception e) {
			logger.error(e);
		}

		//清理工作
		scheduleMonitor = null;
		manager = null;
		retryService = null;
		queue = null;
	}

	/**
	 * 引爆器是否在运行
	 */
	public boolean isRunning() {
		if (scheduleMonitor == null) {
			return false;
		}
		// Reports the monitor's own state, not the status field, so setStatus has no effect on this
		// result.
		return !scheduleMonitor.isStoped();
	}

	/**
	 * 获取所有的计划任务
	 */
	@Override
	public ConcurrentHashMap<String, Map<String, List<ScheduleInfo>>> getSchedules() {
		return scheduleMap;
	}

	/**
	 * 获取所有的同步服务的队列
	 */
	@Override
	public List<LinkedBlockingQueue> getServerQueues() {
		return queue;
	}

	/**
	 * 获取所有的选举了的有定时任务的账套
	 */
	@Override
	public ConcurrentMap<String, Account> getElectedAccountsOfCluster() {
		// A new map is built on each call here, so callers changing it do not touch
		// electedAccounts.
		if (!bgModel) {
			List<Account> list = ScheduleAccountUtils.getAllAccountsOfCurrentEnv(false);
			ConcurrentMap<String, Account> map = new ConcurrentHashMap<>();
			for (Account account : list) {
				map.put(account.getAccountId(), account);
			}
			return map;
		}
		return electedAccounts;
	}

	/**
	 * 加速新增的账号有定时任务执行，加入该账号的定时任务信息
	 */
	@Override
	public void addAccount(Account account) {
		// putIfAbsent ensures the plan scan runs only for the first add of an account id; a
		// duplicate add does nothing.
		Account acc = electedAccounts.putIfAbsent(account.getAccountId(), account);
		if (acc == null) {
			afterAddAccount(account);
		}
	}

	private void afterAddAccount(Account account) {
		// Before start there is no monitor, so the account is only recorded; resumeService can
		// scan it later.
		if (scheduleMonitor != null) {
			scheduleMonitor.scanPlan(account);
		}
	}

	@Override
	public void deleteAccount(Account account) {
		electedAccounts.remove(account.getAccountId());
		afterDeleteAccount(account);
	}

	private void afterDeleteAccount(Account account) {
		// Dropping the entry discards the account's queued fire times; a later
		// getSchedulesByAccountId recreates an empty map.
		scheduleDatas.remove(account.getAccountId());
		if (scheduleMonitor != null) {
			scheduleMonitor.deletePlan(account);
		}
	}

	@Override
	public ConcurrentMap<ScheduleInfo, ConcurrentLinkedQueue<ZonedDateTime>> getSchedulesByAccountId(String accountId) {
		// putIfAbsent followed by get hands every concurrent caller the same map, created by
		// whichever call comes first.
		scheduleDatas.putIfAbsent(accountId, new ConcurrentHashMap());
		return scheduleDatas.get(accountId);
	}

	@Override
	public void setStatus(SchVisitorStatus status) {
		// status is static, so this sets the status shared by every Trigger instance.
		this.status = status;
	}

	@Override
	public SchVisitorStatus getStatus() {
		return this.status;
	}

	/*
	 * 重新加载所有已选举账套的计划
	 */
	public void resumeService() {
		// Rescans every elected account through the monitor; does nothing while the monitor is
		// null.
		for (Account account : electedAccounts.values() ) {
			afterAddAccount(account);
		}
	}
}
