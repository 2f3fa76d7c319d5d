package kd.bos.schedule.server.schedulecreator;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.server.next.TimeNextUtils;

/**
 * Run times of a stored plan, for the dispatcher's queries (how often and when a plan runs).
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The instant epochMillis in the server's default zone.
     */
    public static ZonedDateTime createDate(long epochMillis) {
        // The zone is the JVM default, so the same millis read differently per server; 0 is
        // 1970-01-01T08:00 on a UTC+8 server.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
    }

    /**
     * The plan's cron times after from and up to to, inside the plan's start and end time, in
     * order; null when the plan has no cron (or one that does not parse).
     */
    public static ConcurrentLinkedQueue<ZonedDateTime> genSchedule(ScheduleInfo info, ZonedDateTime from, ZonedDateTime to) {
        // Null is passed on as is; a list with no times gives an empty queue, not null.
        List<ZonedDateTime> times = TimeNextUtils.times(info, from, to);
        if (times == null) {
            return null;
        }
        return new ConcurrentLinkedQueue<>(times);
    }

    /**
     * The plan's next cron time from now on, inside its start and end time; null when it runs no
     * more or has no cron.
     */
    public static ZonedDateTime genNextTime(ScheduleInfo info) {
        // Now is read on each call, so two calls can give different times.
        return TimeNextUtils.nextTime(info, ZonedDateTime.now());
    }
}
