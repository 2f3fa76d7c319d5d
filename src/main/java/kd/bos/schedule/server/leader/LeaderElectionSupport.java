package kd.bos.schedule.server.leader;

/**
 * The former master-election controller, named only by the deprecated
 * ScheduleService.getLeaderElectionSupport(), which returns none: election now goes through
 * ScheduleServiceWrapper.initElector().
 */
public interface LeaderElectionSupport {
}
