package kd.bos.schedule.server.next;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleInfo;

/**
 * Time points of a plan: its cron (Quartz) evaluated in the plan's time zone, kept inside the
 * plan's start and end time.
 */
public class TimeNextUtils {

    private static final Log logger = LogFactory.getLog(TimeNextUtils.class);

    private static final CronParser PARSER =
            new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    /** Largest UTC offset a zone can have, in minutes (18 hours). */
    private static final long MAX_OFFSET_MINUTES = 18 * 60;

    private TimeNextUtils() {
    }

    /**
     * The zone of a plan's time zone id (column ftimezoneid). 0, the column's default, is the
     * server's default zone; any other value is the zone's offset from UTC in minutes, e.g. 480
     * for UTC+08:00 and -300 for UTC-05:00. A value beyond +-18 hours is logged and read as the
     * default zone.
     */
    public static ZoneId getZoneId(long timeZoneId) {
        if (timeZoneId == 0) {
            return ZoneId.systemDefault();
        }
        if (Math.abs(timeZoneId) > MAX_OFFSET_MINUTES) {
            logger.warn("Schedule***unknown time zone id {}, the server's zone is used", timeZoneId);
            return ZoneId.systemDefault();
        }
        // |timeZoneId| <= 1080, so the seconds fit an int and stay within the range ofTotalSeconds
        // accepts; e.g. 480 * 60 = 28800 s = +08:00.
        return ZoneOffset.ofTotalSeconds((int) (timeZoneId * 60));
    }

    /**
     * Appends to the plan's point queue the cron's times from from (itself included) up to to,
     * inside the plan's start and end time, in the plan's zone; when none falls up to to, the
     * plan's first time from from on is appended, so a plan runs out of points only when it has no
     * time left. Only times later than the last point already queued are added, so the queue stays
     * in order and holds no point twice. A plan without a cron, or with one that does not parse,
     * gets no points.
     */
    public static void genScheduleEx(ScheduleInfo info, ZonedDateTime from, ZonedDateTime to) {
        // Points are appended to the queue the plan returns.
        Queue<ZonedDateTime> points = info.getPointOfTime();
        ZonedDateTime last = null;
        // A Queue gives no direct access to its tail, so it is walked to find the last point.
        for (ZonedDateTime point : points) {
            last = point;
        }
        // Times are taken after begin, so starting just before from lets a time equal to it count.
        ZonedDateTime begin = from == null ? null : from.minusNanos(1);
        // E.g. last point 10:05 and from 10:00 gives begin 10:05, so only times after 10:05 are
        // added. If last is before from, begin stays just before from.
        if (last != null && (begin == null || !last.isBefore(begin))) {
            begin = last;
        }
        List<ZonedDateTime> times = times(info, begin, to);
        // No cron, an unparseable cron or a null to: nothing is appended.
        if (times == null) {
            return;
        }
        if (times.isEmpty()) {
            // Starts from begin too, so the fallback also never repeats the last queued point.
            // E.g. daily 12:00 with to at 10:10 appends 12:00.
            ZonedDateTime next = nextTime(info, begin);
            if (next != null) {
                times.add(next);
            }
        }
        points.addAll(times);
        if (logger.isDebugEnabled()) {
            logger.debug("Schedule***genScheduleEx schId={}, from={}, to={}, added={}", info.getId(), begin, to, times.size());
        }
    }

    /**
     * The cron's times t with from < t <= to and start <= t <= end of the plan, in order, in the
     * plan's zone; null when the plan has no cron or its cron does not parse. An end time of 0 or
     * less means the plan has no end.
     */
    public static List<ZonedDateTime> times(ScheduleInfo info, ZonedDateTime from, ZonedDateTime to) {
        if (to == null) {
            return null;
        }
        // No count limit, so only to or the plan's end ends the walk.
        return walk(info, from, to, Integer.MAX_VALUE);
    }

    /**
     * The plan's first time after from, inside its start and end time; null when there is none,
     * or the plan has no cron or one that does not parse.
     */
    public static ZonedDateTime nextTime(ScheduleInfo info, ZonedDateTime from) {
        List<ZonedDateTime> times = walk(info, from, null, 1);
        return times == null || times.isEmpty() ? null : times.get(0);
    }

    /**
     * Walks the cron from from (exclusive) to to (inclusive; null = no bound but the plan's end),
     * collecting at most max times that lie inside the plan's start and end time.
     */
    private static List<ZonedDateTime> walk(ScheduleInfo info, ZonedDateTime from, ZonedDateTime to, int max) {
        if (StringUtils.isBlank(info.getPlan()) || from == null) {
            return null;
        }
        ExecutionTime executionTime;
        try {
            // Parsed on every call, so a bad cron is logged each time it is walked.
            executionTime = ExecutionTime.forCron(PARSER.parse(info.getPlan()));
        } catch (Exception e) {
            logger.error("Schedule***cron of plan " + info.getId() + " cannot be parsed: " + info.getPlan(), e);
            return null;
        }
        ZoneId zoneId = getZoneId(info.getTimeZoneId());
        // The cron's fields are read in the plan's zone; e.g. 0 0 9 * * ? with id 480 fires at
        // 09:00 +08:00, which is 01:00 UTC.
        ZonedDateTime cursor = from.withZoneSameInstant(zoneId);
        ZonedDateTime start = ZonedDateTime.ofInstant(Instant.ofEpochMilli(info.getStartTime()), zoneId);
        // Times are whole seconds; starting just before the start time lets a time equal to it
        // count.
        ZonedDateTime beforeStart = start.minusSeconds(1);
        if (cursor.isBefore(beforeStart)) {
            cursor = beforeStart;
        }
        ZonedDateTime limit = to == null ? null : to.withZoneSameInstant(zoneId);
        if (info.getEndTime() > 0) {
            ZonedDateTime end = ZonedDateTime.ofInstant(Instant.ofEpochMilli(info.getEndTime()), zoneId);
            // The earlier of to and the plan's end bounds the walk.
            if (limit == null || end.isBefore(limit)) {
                limit = end;
            }
        }
        List<ZonedDateTime> times = new ArrayList<>();
        while (times.size() < max) {
            Optional<ZonedDateTime> next = executionTime.nextExecution(cursor);
            // Ends when the cron has no next time, when it fails to move forward (which would
            // otherwise loop forever), or when it passes the limit. A time equal to the limit
            // still counts.
            if (!next.isPresent() || !next.get().isAfter(cursor) || (limit != null && next.get().isAfter(limit))) {
                break;
            }
            cursor = next.get();
            // Needed because start may carry milliseconds: with start 09:00:00.500 the walk begins
            // at 08:59:59.500, and 09:00:00 comes out before start and is skipped.
            if (!cursor.isBefore(start)) {
                times.add(cursor);
            }
        }
        return times;
    }
}
