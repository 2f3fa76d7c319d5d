/*
 * Turns a PlanInfo into a flat map of schedule fields, a Quartz cron expression and a localized
 * description. create checks the plan and fills the identity and timing fields. It then seeds a
 * CronStruct that fires once at the start time and overrides its fields for the repeat mode. The
 * private repeatBy helpers handle weekday lists, days of month, month lists and nth-weekday forms,
 * writing both cron fields and boolean flags into the same map. The map lives on the instance and
 * is reused across calls, while static tables built at class load supply flag keys and display
 * names. The final expression is checked with a Quartz parser before fdesc and fplan are stored.
 */
package kd.bos.schedule.server.schedulecreator;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.message.AbstractService;

public class ScheduleCreator {
	/**
	 * These resource keys are used by several description fragments in create and the helpers, so
	 * each is held in a constant.
	 */
	private static final String SCHEDULE_CREATOR_27 = "ScheduleCreator_27";

	/**
	 * Error code shared by the three rejections of unsupported week and day combinations in
	 * create.
	 */
	private static final String SCH_001 = "SCH_001";

	private static final String SCHEDULE_CREATOR_33 = "ScheduleCreator_33";

	private static final String SCHEDULE_CREATOR_38 = "ScheduleCreator_38";

	/**
	 * Map key that records whether a monthly or yearly plan is driven by day of month ("d") or by
	 * weekday ("w").
	 */
	private static final String FBYDAYORWEEK = "FBYDAYORWEEK";

	/**
	 * Shared parser built on the Quartz cron definition; create uses it only to reject a bad
	 * expression before fdesc and fplan are written.
	 */
	private static CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

	/**
	 * Keys follow Calendar.DAY_OF_WEEK numbering, 1 for Sunday through 7 for Saturday, which is
	 * also Quartz's day-of-week numbering. That is why a start date's weekday can be written
	 * straight into the cron field.
	 */
	private static Map<String, String> weekMap = new HashMap<String, String>();
	private static Map<String, String> weekNameMap = new HashMap<String, String>();
	private static Map<String, String> dayOfMonthMap = new HashMap<String, String>();
	private static Map<String, String> monthsMap = new HashMap<String, String>();
	private static Map<String, String> monthsNameMap = new HashMap<String, String>();
	private static Map<String, String> noNameMap = new HashMap<String, String>();
	private static final String BOS_SCHEDULE_CORE = "bos-schedule-core";

	private static final String FREPEAT_MODE = "frepeatmode";

	static {

		weekMap.put("1", "fsun");
		weekMap.put("2", "fmon");
		weekMap.put("3", "ftues");
		weekMap.put("4", "fwed");
		weekMap.put("5", "fthur");
		weekMap.put("6", "ffri");
		weekMap.put("7", "fsat");

		// Display names for the same weekday keys, used only in the description text.
		weekNameMap.put("1", ResManager.loadKDString("星期日", "ScheduleCreator_0", BOS_SCHEDULE_CORE));
		weekNameMap.put("2", ResManager.loadKDString("星期一", "ScheduleCreator_1", BOS_SCHEDULE_CORE));
		weekNameMap.put("3", ResManager.loadKDString("星期二", "ScheduleCreator_2", BOS_SCHEDULE_CORE));
		weekNameMap.put("4", ResManager.loadKDString("星期三", "ScheduleCreator_3", BOS_SCHEDULE_CORE));
		weekNameMap.put("5", ResManager.loadKDString("星期四", "ScheduleCreator_4", BOS_SCHEDULE_CORE));
		weekNameMap.put("6", ResManager.loadKDString("星期五", "ScheduleCreator_5", BOS_SCHEDULE_CORE));
		weekNameMap.put("7", ResManager.loadKDString("星期六", "ScheduleCreator_6", BOS_SCHEDULE_CORE));

		// Maps day numbers 1 to 31 to the boolean flag keys that repeatByDayOfMonth sets.
		dayOfMonthMap.put("1", "fone");
		dayOfMonthMap.put("2", "ftwo");
		dayOfMonthMap.put("3", "fthree");
		dayOfMonthMap.put("4", "ffour");
		dayOfMonthMap.put("5", "ffive");
		dayOfMonthMap.put("6", "fsix");
		dayOfMonthMap.put("7", "fseven");
		dayOfMonthMap.put("8", "feight");
		dayOfMonthMap.put("9", "fnine");
		dayOfMonthMap.put("10", "ften");

		dayOfMonthMap.put("11", "feleven");
		dayOfMonthMap.put("12", "ftwelve");
		dayOfMonthMap.put("13", "fthirteen");
		dayOfMonthMap.put("14", "ffourteen");
		dayOfMonthMap.put("15", "ffifteen");
		dayOfMonthMap.put("16", "fsixteen");
		dayOfMonthMap.put("17", "fseventeen");
		dayOfMonthMap.put("18", "feighteen");
		dayOfMonthMap.put("19", "fnineteen");
		dayOfMonthMap.put("20", "ftwenty");

		dayOfMonthMap.put("21", "ftwentyone");
		dayOfMonthMap.put("22", "ftwentytwo");
		dayOfMonthMap.put("23", "ftwentythree");
		dayOfMonthMap.put("24", "ftwentyfour");
		dayOfMonthMap.put("25", "ftwentyfive");
		dayOfMonthMap.put("26", "ftwentysix");
		dayOfMonthMap.put("27", "ftwentyseven");
		dayOfMonthMap.put("28", "ftwentyeight");
		dayOfMonthMap.put("29", "ftwentynine");
		dayOfMonthMap.put("30", "fthirty");
		dayOfMonthMap.put("31", "fthirtyone");

		// Keys are calendar month numbers 1 to 12, which is why the code adds 1 to the zero-based
		// Calendar.MONTH before looking them up.
		monthsMap.put("1", "fjan");
		monthsMap.put("2", "ffeb");
		monthsMap.put("3", "fmar");
		monthsMap.put("4", "fapr");
		monthsMap.put("5", "fmay");
		monthsMap.put("6", "fjun");
		monthsMap.put("7", "fjul");
		monthsMap.put("8", "faug");
		monthsMap.put("9", "fsep");
		monthsMap.put("10", "foct");
		monthsMap.put("11", "fnov");
		monthsMap.put("12", "fdec");
		monthsNameMap.put("1", ResManager.loadKDString("一月", "ScheduleCreator_7", BOS_SCHEDULE_CORE));
		monthsNameMap.put("2", ResManager.loadKDString("二月", "ScheduleCreator_8", BOS_SCHEDULE_CORE));
		monthsNameMap.put("3", ResManager.loadKDString("三月", "ScheduleCreator_9", BOS_SCHEDULE_CORE));
		monthsNameMap.put("4", ResManager.loadKDString("四月", "ScheduleCreator_10", BOS_SCHEDULE_CORE));
		monthsNameMap.put("5", ResManager.loadKDString("五月", "ScheduleCreator_11", BOS_SCHEDULE_CORE));
		monthsNameMap.put("6", ResManager.loadKDString("六月", "ScheduleCreator_12", BOS_SCHEDULE_CORE));
		monthsNameMap.put("7", ResManager.loadKDString("七月", "ScheduleCreator_13", BOS_SCHEDULE_CORE));
		monthsNameMap.put("8", ResManager.loadKDString("八月", "ScheduleCreator_14", BOS_SCHEDULE_CORE));
		monthsNameMap.put("9", ResManager.loadKDString("九月", "ScheduleCreator_15", BOS_SCHEDULE_CORE));
		monthsNameMap.put("10", ResManager.loadKDString("十月", "ScheduleCreator_16", BOS_SCHEDULE_CORE));
		monthsNameMap.put("11", ResManager.loadKDString("十一月", "ScheduleCreator_17", BOS_SCHEDULE_CORE));
		monthsNameMap.put("12", ResManager.loadKDString("十二月", "ScheduleCreator_18", BOS_SCHEDULE_CORE));

		// Ordinal names for the occurrence part of a weekday expression: 1 to 5 for the "#n" form
		// and L for the last occurrence.
		noNameMap.put("1", ResManager.loadKDString("第一个", "ScheduleCreator_19", BOS_SCHEDULE_CORE));
		noNameMap.put("2", ResManager.loadKDString("第二个", "ScheduleCreator_20", BOS_SCHEDULE_CORE));
		noNameMap.put("3", ResManager.loadKDString("第三个", "ScheduleCreator_21", BOS_SCHEDULE_CORE));
		noNameMap.put("4", ResManager.loadKDString("第四个", "ScheduleCreator_22", BOS_SCHEDULE_CORE));
		noNameMap.put("5", ResManager.loadKDString("第五个", "ScheduleCreator_23", BOS_SCHEDULE_CORE));
		noNameMap.put("L", ResManager.loadKDString("最后一个", "ScheduleCreator_24", BOS_SCHEDULE_CORE));

	}

	// 参数绑定变量: HashMap(key: 参数名, value: 参数值)
	private Map<String, Object> scheduleObj;

	public ScheduleCreator() {
	}

	/**
	 * 参数绑定变量
	 * 
	 * @return 参数绑定变量，为空时新建
	 */
	public Map<String, Object> getScheduleObj() {
		// Created lazily and then kept. create writes into this same map, so any key from an
		// earlier call that a later call does not overwrite stays in it.
		if (scheduleObj == null) {
			this.scheduleObj = new HashMap<String, Object>();
		}
		return scheduleObj;
	}

	/**
	 * 参数绑定变量
	 * 
	 * @param scheduleObj 参数绑定变量
	 */
	public void setScheduleObj(Map<String, Object> scheduleObj) {
		// Replaces the map that create will write into; passing null makes the next getScheduleObj
		// call start a fresh empty map.
		this.scheduleObj = scheduleObj;
	}

	/**
	 * 计划创建
	 * 
	 * 将计划信息保存到java对象中，并生成cron表达式及其描述
	 * 
	 * @param planInfo 计划信息
	 * @return 保存计划信息的java对象
	 */
	public Map<String, Object> create(PlanInfo planInfo) {
		// Start and end times are required, and the start time also seeds every default cron field
		// below.
		if (planInfo == null) {
			throw new IllegalArgumentException("planInfo is null");
		}
		if (planInfo.getStartTime() == null) {
			throw new IllegalArgumentException("planInfo.starttime is null");
		}
		if (planInfo.getEndTime() == null) {
			throw new IllegalArgumentException("planInfo.endtime is null");
		}

		IDService idService = IDService.get();
		// A new id is always made here. Any id already in planInfo is not used, so repeated calls
		// give separate records.
		long id = idService.genLongId(RequestContext.get().getAccountId(), "T_SCH_SCHEDULE");
		String idStr = String.valueOf(id);

		String host = null;
		if (planInfo.getHost() == null) { // 计划没有指定host时自动获取本机地址
			host = AbstractService.getHostIpAddress();
		} else {
			host = planInfo.getHost();
		}

		Map<String, Object> scheduleObj = getScheduleObj();
		scheduleObj.put("fid", idStr);
		scheduleObj.put("FNumber", planInfo.getNumber());
		scheduleObj.put("fname", planInfo.getName());
		scheduleObj.put("flname", planInfo.getlName());
		scheduleObj.put("FJOBID", planInfo.getJobId());
		scheduleObj.put("FSTARTTIME", planInfo.getStartTime());
		scheduleObj.put("FENDTIME", planInfo.getEndTime());
		// Enabled plans are stored with status "1", disabled ones with "0".
		String status = planInfo.isEnable() ? "1" : "0";
		scheduleObj.put("FSTATUS", status);
		scheduleObj.put("FHost", host);
		scheduleObj.put("FTIMEZONEID", planInfo.getTimeZoneId());

		CronStruct cronStruct = new CronStruct(); // 存储 秒-分钟-小时-天-月-星期-年 各字段并生成描述
		// The default is a one-off firing at second 0 of the start time's minute, hour, date,
		// month and year. Day-of-week is "?" because Quartz accepts a value in only one of the two
		// day fields. Example: a 9:30 start in the third month gives minutes 30, hours 9 and month
		// 3, from Calendar.MONTH 2 plus 1.
		cronStruct.setSeconds("0");
		cronStruct.setMinutes(String.valueOf(planInfo.getStartTime().get(Calendar.MINUTE)));
		cronStruct.setHours(String.valueOf(planInfo.getStartTime().get(Calendar.HOUR_OF_DAY)));
		cronStruct.setDayOfMonth(String.valueOf(planInfo.getStartTime().get(Calendar.DATE)));
		cronStruct.setMonth(String.valueOf(planInfo.getStartTime().get(Calendar.MONTH) + 1));
		cronStruct.setDayOfWeek("?");
		cronStruct.setYear(String.valueOf(planInfo.getStartTime().get(Calendar.YEAR)));
		// Every mode builds on this description prefix, except the no-repeat branches, which clear
		// the text and start over.
		cronStruct.getDescBuf().append(ResManager.loadKDString("事件将", "ScheduleCreator_25", BOS_SCHEDULE_CORE));

		// 每多少分钟，小时，天，月重复
		int period = planInfo.getPeriod();
		// Stored as given; only the minute, hour, day and month branches put it into the cron
		// expression.
		scheduleObj.put("fcyclenum", period);

		if (planInfo.getRepeatMode() == RepeatModeEnum.NONE) { // 不重复
			// A custom expression tags the plan "def"; the try block below then uses that
			// expression in place of the generated one.
			if (StringUtils.isNotBlank(planInfo.getCronExpression())) {
				scheduleObj.put(FREPEAT_MODE, "def");
				cronStruct.getDescBuf().setLength(0);
				cronStruct.getDescBuf().append(
						ResManager.loadKDString("事件自定义", "ScheduleCreator_42", BOS_SCHEDULE_CORE));
			} else {
				scheduleObj.put(FREPEAT_MODE, "n");
				cronStruct.getDescBuf().setLength(0);
				cronStruct.getDescBuf().append(
						ResManager.loadKDString("事件不重复", "ScheduleCreator_26", BOS_SCHEDULE_CORE));
			}
		} else if (planInfo.getRepeatMode() == RepeatModeEnum.ByMinutes) { // 按分钟重复
			scheduleObj.put(FREPEAT_MODE, "mi");
			cronStruct.getDescBuf()
					.append(ResManager.loadKDString("每", SCHEDULE_CREATOR_27, BOS_SCHEDULE_CORE))
					.append(period)
					.append(ResManager.loadKDString("分钟重复", "ScheduleCreator_28", BOS_SCHEDULE_CORE));
			// The step restarts each hour. Period 15 gives minute field 0/15, firing at :00, :15,
			// :30 and :45; period 25 gives :00, :25 and :50, then :00 again. A period of 1 or less
			// fires every minute.
			if (period > 1) {
				cronStruct.setMinutes("0/" + period); // 从0分开始，每period分钟执行一次
			} else {
				cronStruct.setMinutes("*"); // 每分钟执行
			}
			cronStruct.setHours("*");
			cronStruct.setDayOfMonth("*");
			cronStruct.setMonth("*");
			cronStruct.setDayOfWeek("?");
			// Like every repeating branch, this replaces the start year taken from the default, so
			// the year does not limit the schedule.
			cronStruct.setYear(null);
		} else if (planInfo.getRepeatMode() == RepeatModeEnum.ByHours) { // 按小时重复
			scheduleObj.put(FREPEAT_MODE, "h");
			cronStruct.getDescBuf()
					.append(ResManager.loadKDString("每", SCHEDULE_CREATOR_27, BOS_SCHEDULE_CORE))
					.append(period)
					.append(ResManager.loadKDString("小时重复", "ScheduleCreator_29", BOS_SCHEDULE_CORE));
			// Hours restart at 0 each day: period 5 fires at 0, 5, 10, 15 and 20 o'clock, each
			// time at the start time's minute, which is left unchanged.
			if (period > 1) {
				cronStruct.setHours("0/" + period); // 从0时开始，每period小时执行一次
			} else {
				cronStruct.setHours("*"); // 每小时执行
			}
			cronStruct.setDayOfMonth("*");
			cronStruct.setMonth("*");
			cronStruct.setDayOfWeek("?");
			cronStruct.setYear(null);
		} else if (planInfo.getRepeatMode() == RepeatModeEnum.ByDays) { // 按天重复
			scheduleObj.put(FREPEAT_MODE, "d");
			cronStruct.getDescBuf()
					.append(ResManager.loadKDString("每", SCHEDULE_CREATOR_27, BOS_SCHEDULE_CORE))
					.append(period)
					.append(ResManager.loadKDString("天重复", "ScheduleCreator_30", BOS_SCHEDULE_CORE));
			// The day step counts from the 1st of every month: period 3 gives days 1, 4, 7 … 31,
			// then the count starts again at 1. Hour and minute stay as in the start time.
			if (planInfo.getPeriod() > 1) {
				cronStruct.setDayOfMonth("1/" + planInfo.getPeriod()); // 比如：1/2 即1号开始，每2天执行一次
			} else {
				cronStruct.setDayOfMonth("*"); // 每天执行
			}
			cronStruct.setMonth("*");
			cronStruct.setDayOfWeek("?");
			cronStruct.setYear(null);
		} else if (planInfo.getRepeatMode() == RepeatModeEnum.ByWeeks) { // 按周重复
			// Weekly plans ignore period; repeatByWeek sets day-of-month to "?" so the weekday
			// list can drive the day-of-week field.
			scheduleObj.put(FREPEAT_MODE, "w");
			cronStruct.getDescBuf().append(
					ResManager.loadKDString("每周", "ScheduleCreator_31", BOS_SCHEDULE_CORE));
			cronStruct.setDayOfMonth("*");
			cronStruct.setMonth("*");
			cronStruct.setYear(null);
			// 重复周
			if (isNoExp(planInfo.getWeekdaysExp())) {
				// Reached when the weekday expression contains "#" or ends in L; weekly mode
				// accepts only a plain list of weekdays.
				ErrorCode ec = new ErrorCode(
						SCH_001,
						ResManager
								.loadKDString("按周重复，不支持第几周模式，请使用周几模式", "ScheduleCreator_32", BOS_SCHEDULE_CORE));
				throw new KDException(ec);
			}
			// The helper appends the chosen weekday names to the description, and the repeat
			// suffix is added after them.
			cronStruct = this.repeatByWeek(cronStruct, scheduleObj, planInfo);
			cronStruct.getDescBuf().append(
					ResManager.loadKDString("重复", SCHEDULE_CREATOR_33, BOS_SCHEDULE_CORE));
		} else if (planInfo.getRepeatMode() == RepeatModeEnum.ByMonths) { // 按月重复
			scheduleObj.put(FREPEAT_MODE, "m");
			cronStruct.getDescBuf()
					.append(ResManager.loadKDString("每", SCHEDULE_CREATOR_27, BOS_SCHEDULE_CORE))
					.append(period)
					.append(ResManager.loadKDString("月", "ScheduleCreator_34", BOS_SCHEDULE_CORE));
			if (period > 1) {
				// Month steps count from the start month. A May start with period 2 gives month
				// field 5/2, firing in May, July, September and November, then in May again the
				// next year.
				String month = String.valueOf(planInfo.getStartTime().get(Calendar.MONTH) + 1);
				cronStruct.setMonth(month + "/" + period); // 比如：5/2 即从5月开始，每2个月执行一次
			} else {
				cronStruct.setMonth("*"); // 每个月执行
			}
			cronStruct.setYear(null);
			// Weekday and day-of-month selection are mutually exclusive. A weekday expression goes
			// straight to repeatByNoWeek; otherwise the day-of-month helper handles both a day
			// list and a null expression.
			if ((planInfo.getWeekdaysExp() != null) && (planInfo.getDaysExp() != null)) {
				ErrorCode ec = new ErrorCode(SCH_001,
						ResManager.loadKDString("不支持同时设置天和周模式,请使用一种模式", "ScheduleCreator_35", BOS_SCHEDULE_CORE));
				throw new KDException(ec);
			}
			if (planInfo.getWeekdaysExp() != null) {
				cronStruct = this.repeatByNoWeek(cronStruct, scheduleObj, planInfo.getWeekdaysExp());
			} else {
				cronStruct = this.repeatByDayOfMonth(cronStruct, scheduleObj, planInfo);
			}
			cronStruct.getDescBuf().append(
					ResManager.loadKDString("重复", SCHEDULE_CREATOR_33, BOS_SCHEDULE_CORE));
		} else if (planInfo.getRepeatMode() == RepeatModeEnum.ByYears) { // 按年重复
			scheduleObj.put(FREPEAT_MODE, "y");
			// Yearly plans ignore period. repeatByYear sets the month list and applies a weekday
			// or day rule if one is given; without either, the start date's day of month stays.
			cronStruct.getDescBuf().append(
					ResManager.loadKDString("每年", "ScheduleCreator_36", BOS_SCHEDULE_CORE));
			cronStruct.setYear(null);
			if ((planInfo.getWeekdaysExp() != null) && (planInfo.getDaysExp() != null)) {
				ErrorCode ec = new ErrorCode(SCH_001,
						ResManager.loadKDString("不支持同时设置天和周模式,请使用一种模式", "ScheduleCreator_35", BOS_SCHEDULE_CORE));
				throw new KDException(ec);
			}
			cronStruct = this.repeatByYear(cronStruct, scheduleObj, planInfo);
			cronStruct.getDescBuf().append(
					ResManager.loadKDString("重复", SCHEDULE_CREATOR_33, BOS_SCHEDULE_CORE));
		}
		// Building, parsing and storing share one try block. Any failure, including an invalid
		// custom expression, becomes SCH_004, and this call then writes neither fdesc nor fplan.
		try {
			String cronStr = null;
			// A non-blank custom expression wins in every repeat mode, and the description built
			// above is still stored alongside it.
			if (StringUtils.isNotBlank(planInfo.getCronExpression())) {
				cronStr = planInfo.getCronExpression();
			} else {
				cronStr = cronStruct.toString();
			}
			// 先校验，通过之后再保存
			parser.parse(cronStr); // 解析cron表达式
			scheduleObj.put("fdesc", cronStruct.getDescBuf().toString());
			scheduleObj.put("fplan", cronStr);
			return scheduleObj;
		} catch (Exception e) {
			ErrorCode ec = new ErrorCode(
					"SCH_004",
					ResManager.loadKDString("计划时间设置错误", "ScheduleCreator_37", BOS_SCHEDULE_CORE));
			throw new KDException(ec);
		}
	}

	/**
	 * True for nth-weekday forms such as "2#3" (contains #) or "6L" (ends with L); null or a plain
	 * list such as "2,4" gives false.
	 */
	private boolean isNoExp(String exp) {
		return exp != null && (exp.contains("#") || exp.endsWith("L"));
	}

	/**
	 * 按周重复
	 */
	private CronStruct repeatByWeek(CronStruct cron, Map<String, Object> schduleObj, PlanInfo planInfo) {
		// A blank expression falls back to the start date's weekday. The comma list goes straight
		// into day-of-week, and each of the seven weekday flags is set true or false. Example:
		// "2,4" sets fmon and fwed true, the other five false, and day-of-week to 2,4.
		String weekDaysExp = planInfo.getWeekdaysExp();
		if (isNoExp(weekDaysExp)) {
			cron = this.repeatByNoWeek(cron, schduleObj, weekDaysExp);
		} else {
			cron.getDescBuf().append(
					ResManager.loadKDString("的", SCHEDULE_CREATOR_38, BOS_SCHEDULE_CORE));
			if ((weekDaysExp == null) || (weekDaysExp.trim().length() == 0)) {
				weekDaysExp = String.valueOf(planInfo.getStartTime().get(Calendar.DAY_OF_WEEK));
			}
			List<String> weekDays = Arrays.asList(weekDaysExp.split(","));
			for (Map.Entry<String, String> week : weekMap.entrySet()) {
				String weekKey = week.getKey();
				if (weekDays.contains(weekKey)) {
					cron.getDescBuf().append(weekNameMap.get(weekKey)).append(",");
					schduleObj.put(weekMap.get(weekKey), true);
				} else {
					schduleObj.put(weekMap.get(weekKey), false);
				}
			}
			// Removes the trailing comma the loop leaves after the last name.
			cron.getDescBuf().setLength(cron.getDescBuf().length() - 1);
			// Day-of-month must be "?" once day-of-week carries the schedule.
			cron.setDayOfMonth("?");
			cron.setDayOfWeek(weekDaysExp);
		}
		return cron;
	}

	/**
	 * 按月重复，按天
	 */
	private CronStruct repeatByDayOfMonth(CronStruct cron, Map<String, Object> schduleObj, PlanInfo planInfo) {
		String daysExp = planInfo.getDaysExp();
		// An expression ending in L, such as "L", is recorded in weekday style, with fno set to L
		// and fnoweek to 8, but is written as the day-of-month field itself.
		if (daysExp != null && daysExp.endsWith("L")) {
			schduleObj.put(FBYDAYORWEEK, "w");
			schduleObj.put("fbyweek", true);
			schduleObj.put("fno", "L");
			schduleObj.put("fnoweek", 8);
			cron.getDescBuf().append(noNameMap.get("L"))
					.append(ResManager.loadKDString("自然日", "ScheduleCreator_39", BOS_SCHEDULE_CORE));
			cron.setDayOfMonth(daysExp);
		} else {
			schduleObj.put(FBYDAYORWEEK, "d");
			cron.getDescBuf().append(
					ResManager.loadKDString("的", SCHEDULE_CREATOR_38, BOS_SCHEDULE_CORE));
			// Only a null or empty string falls back to the start date's day here, unlike the
			// trimmed checks in the week and year helpers. Example: "1,15" sets fone and ffifteen
			// true, the other 29 flags false, and day-of-month to 1,15.
			if ((daysExp == null) || (daysExp.length() == 0)) {
				daysExp = String.valueOf(planInfo.getStartTime().get(Calendar.DAY_OF_MONTH));
			}
			List<String> daysList = Arrays.asList(daysExp.split(","));
			for (Map.Entry<String, String> dayOfMonth : dayOfMonthMap.entrySet()) {
				String day = dayOfMonth.getKey();
				if (daysList.contains(day)) {
					cron.getDescBuf().append(day)
							.append(ResManager.loadKDString("日", "ScheduleCreator_40", BOS_SCHEDULE_CORE))
							.append(",");
					schduleObj.put(dayOfMonthMap.get(day), true);
				} else {
					schduleObj.put(dayOfMonthMap.get(day), false);
				}
			}
			cron.getDescBuf().setLength(cron.getDescBuf().length() - 1);
			// Day-of-week is still "?" from the default whenever this helper runs, because create
			// rejects a plan that has both a weekday and a day expression.
			cron.setDayOfMonth(daysExp);
		}
		return cron;
	}

	/**
	 * 按年重复
	 */
	private CronStruct repeatByYear(CronStruct cron, Map<String, Object> schduleObj, PlanInfo planInfo) {
		// A month list such as "3,9" sets fmar and fsep true and the other ten flags false, and
		// becomes the month field; a blank list falls back to the start month.
		String monthsExp = planInfo.getMonthsExp();
		cron.getDescBuf().append(ResManager.loadKDString("的", SCHEDULE_CREATOR_38, BOS_SCHEDULE_CORE));
		if ((monthsExp == null) || (monthsExp.trim().length() == 0)) {
			monthsExp = String.valueOf(planInfo.getStartTime().get(Calendar.MONTH) + 1);
		}
		List<String> months = Arrays.asList(monthsExp.split(","));
		for (Map.Entry<String, String> month : monthsMap.entrySet()) {
			String monthKey = month.getKey();
			if (months.contains(monthKey)) {
				cron.getDescBuf().append(monthsNameMap.get(monthKey)).append(",");
				schduleObj.put(monthsMap.get(monthKey), true);
			} else {
				schduleObj.put(monthsMap.get(monthKey), false);
			}
		}
		cron.getDescBuf().setLength(cron.getDescBuf().length() - 1);
		cron.setMonth(monthsExp);
		// Only an nth-weekday form is applied here; it sets day-of-week and forces day-of-month to
		// "?". A plain weekday list has no effect in yearly mode.
		if (isNoExp(planInfo.getWeekdaysExp())) {
			cron = this.repeatByNoWeek(cron, schduleObj, planInfo.getWeekdaysExp());
		}
		// A non-null day expression replaces the start date's day of month.
		if (planInfo.getDaysExp() != null) {
			cron = this.repeatByDayOfMonth(cron, schduleObj, planInfo);
		}
		return cron;
	}

	/**
	 * 重复第几周
	 */
	private CronStruct repeatByNoWeek(CronStruct cron, Map<String, Object> schduleObj, String exp) {
		// Splits "2#3" into weekday 2 and occurrence 3, or "6L" into weekday 6 and occurrence L.
		// The map is switched to weekday mode before any value is checked.
		String no = "";
		String noWeek = null;
		schduleObj.put(FBYDAYORWEEK, "w");
		schduleObj.put("fbyweek", true);
		if (exp.contains("#")) {
			String[] expArray = exp.split("#");
			noWeek = expArray[0];
			no = expArray[1];
		} else if (exp.endsWith("L")) {
			no = "L";
			noWeek = exp.substring(0, exp.length() - 1);
		}
		// Weekday 9 is always rejected, and weekday 8 only together with L. Other values are not
		// range-checked here but must still pass the Quartz parse in create.
		if (StringUtils.equals(noWeek, "9")) {
			ErrorCode ec = new ErrorCode("SCH_005",
					ResManager.loadKDString("暂不支持设置工作日。", "ScheduleCreator_43", BOS_SCHEDULE_CORE));
			throw new KDException(ec);
		} else if (StringUtils.equals(no, "L") && StringUtils.equals(noWeek, "8")) {
			ErrorCode ec = new ErrorCode("SCH_006",
					ResManager.loadKDString("不支持设置最后一个自然日。", "ScheduleCreator_44", BOS_SCHEDULE_CORE));
			throw new KDException(ec);
		} else {
			// The raw expression is set first and survives only if the occurrence is neither 1 to
			// 5 nor L; otherwise the branches below rebuild it from its parts.
			cron.setDayOfWeek(exp);
			schduleObj.put("fno", no);
			schduleObj.put("fnoweek", noWeek);
			cron.getDescBuf().append(noNameMap.get(no));
			cron.getDescBuf().append(weekNameMap.get(noWeek));
			// The range check compares strings, so single characters "1" to "5" pass. Example:
			// occurrence "3" with weekday "2" gives 2#3.
			if ((no.compareTo("1") >= 0) && (no.compareTo("5") <= 0)) {
				cron.setDayOfWeek(noWeek + "#" + no);
			} else if (no.compareTo("L") == 0) {
				cron.setDayOfWeek(noWeek + "L");
			}
			// Day-of-month becomes "?" because the weekday field now selects the day.
			cron.setDayOfMonth("?");
			return cron;
		}
	}

}
