/*
 * Builds plans whose repeat settings sit on a fixed start of Friday 2025-03-07 08:30, passes them
 * to ScheduleCreator.create, and checks the returned map. The checks cover the Quartz cron under
 * "fplan", the repeat-mode code under "frepeatmode" and the plan number under "FNumber". Settings
 * that cannot be expressed must raise KDException with a given error code. A request context is
 * bound once for the class before any create call.
 */
package kd.bos.schedule.server.schedulecreator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.exception.KDException;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.utils.RequestContextUtils;

/** The repeat settings of a plan become a Quartz cron, and the settings Quartz cannot hold are refused. */
class ScheduleCreatorTest {

    @BeforeAll
    static void bindAccount() {
        // Bound on the test thread before any create call, for every test in the class.
        RequestContextUtils.createRequestContext("tenant1", "account1", "1");
    }

    /** Start: Friday 2025-03-07 08:30; empty cells are null. */
    private static PlanInfo plan(RepeatModeEnum mode, int period, String weekdays, String days, String months, String cron) {
        PlanInfo plan = new PlanInfo();
        plan.setNumber("p1");
        Calendar start = Calendar.getInstance();
        // Calendar months are zero-based, hence the constant; milliseconds keep whatever
        // getInstance had.
        start.set(2025, Calendar.MARCH, 7, 8, 30, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.YEAR, 1);
        plan.setStartTime(start);
        plan.setEndTime(end);
        plan.setRepeatMode(mode);
        plan.setPeriod(period);
        plan.setWeekdaysExp(weekdays);
        plan.setDaysExp(days);
        plan.setMonthsExp(months);
        plan.setCronExpression(cron);
        return plan;
    }

    /**
     * Columns are mode, period, weekdays, days, months, cron, expected repeat mode and expected
     * cron; unquoted empty cells arrive as null. The rows show how missing fields fall back to the
     * start. NONE without a cron pins 08:30 on 7 March 2025. ByWeeks without weekdays uses Friday,
     * 6 in Quartz. ByMonths with period 3 starts the month step at March ("3/3"). ByYears with
     * nothing set uses day 7 of month 3.
     */
    @ParameterizedTest(name = "{0} {1} w={2} d={3} m={4} -> {6}")
    @CsvSource({
        "NONE,      0, , ,      , ,              n,   0 30 8 7 3 ? 2025",
        "NONE,      0, , ,      , 0/5 * * * * ?, def, 0/5 * * * * ?",
        "ByMinutes, 7, , ,      , ,              mi,  0 0/7 * * * ?",
        "ByMinutes, 1, , ,      , ,              mi,  0 * * * * ?",
        "ByHours,   2, , ,      , ,              h,   0 30 0/2 * * ?",
        "ByHours,   1, , ,      , ,              h,   0 30 * * * ?",
        "ByDays,    2, , ,      , ,              d,   0 30 8 1/2 * ?",
        "ByDays,    1, , ,      , ,              d,   0 30 8 * * ?",
        "ByWeeks,   1, '2,4', , , ,              w,   '0 30 8 ? * 2,4'",
        "ByWeeks,   1, , ,      , ,              w,   0 30 8 ? * 6",
        "ByMonths,  3, , '1,15', , ,             m,   '0 30 8 1,15 3/3 ?'",
        "ByMonths,  1, 2#3, ,   , ,              m,   0 30 8 ? * 2#3",
        "ByMonths,  1, 6L, ,    , ,              m,   0 30 8 ? * 6L",
        "ByMonths,  1, , L,     , ,              m,   0 30 8 L * ?",
        "ByYears,   1, , 10, '1,7', ,            y,   '0 30 8 10 1,7 ?'",
        "ByYears,   1, 2#1, , '1,7', ,           y,   '0 30 8 ? 1,7 2#1'",
        "ByYears,   1, , ,      , ,              y,   0 30 8 7 3 ?"})
    void repeatSettingsGiveTheCron(RepeatModeEnum mode, int period, String weekdays, String days, String months,
            String cron, String repeatMode, String expected) {
        // create returns the column map of the plan row.
        Map<String, Object> map = new ScheduleCreator().create(plan(mode, period, weekdays, days, months, cron));
        assertEquals(expected, map.get("fplan"));
        assertEquals(repeatMode, map.get("frepeatmode"));
        assertEquals("p1", map.get("FNumber"));
    }

    /**
     * Going by the rows, SCH_001 covers a weekday given together with a day and "2#3" in weekly
     * mode; SCH_004 covers an impossible cron (hour 25) and a weekday list containing "x"; SCH_005
     * covers weekday 9 in "9#1"; SCH_006 covers "8L".
     */
    @ParameterizedTest(name = "{0} w={1} d={2} -> {5}")
    @CsvSource({
        "ByWeeks,  2#3, ,  , ,              SCH_001",
        "ByMonths, 2,   10, , ,             SCH_001",
        "ByYears,  2#1, 10, , ,             SCH_001",
        "NONE,     ,    ,  , 0 0 25 * * ?,  SCH_004",
        "ByWeeks,  '1,x', , , ,             SCH_004",
        "ByMonths, 9#1, ,  , ,              SCH_005",
        "ByMonths, 8L,  ,  , ,              SCH_006"})
    void settingsQuartzCannotHoldAreRefused(RepeatModeEnum mode, String weekdays, String days, String months,
            String cron, String code) {
        // Period is fixed at 1; only the settings in the row decide the refusal.
        KDException e = assertThrows(KDException.class,
                () -> new ScheduleCreator().create(plan(mode, 1, weekdays, days, months, cron)));
        assertEquals(code, e.getErrorCode().getCode());
    }
}
