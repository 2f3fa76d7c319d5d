/*
 * Starts the service and stops it at once, then checks that both single and batch dispatch throw
 * SCHEDULE_SERVER_STOPED. It also checks that neither the job nor the task table got a row and
 * that the WORKFLOWJOB queue stayed empty.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.ServiceTestSupport.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.mq.LocalQueues;
import kd.bos.schedule.ServiceTestSupport;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;

/** Once the service is stopped, dispatching is refused and nothing is stored or sent (own JVM: it stops the service). */
class JobDispatcherStoppedTest {

    @Test
    void stoppedServiceRefusesDispatch() throws Exception {
        ServiceTestSupport.start().stop();
        ServiceTestSupport.useAccount();
        JobInfo job = new JobInfo();
        job.setId("j5s");
        job.setNumber("j5s");
        job.setJobType(JobType.WORKFLOW);
        // The task class does not need to exist, because dispatch is refused before the task is
        // used.
        job.setTaskClassname("kd.bos.schedule.NoSuchTask");
        JobDispatcherProxy proxy = new JobDispatcherProxy();

        KDException e = assertThrows(KDException.class, () -> proxy.dispatch(job));
        assertEquals("SCHEDULE_SERVER_STOPED", e.getErrorCode().getCode());
        e = assertThrows(KDException.class, () -> proxy.dispatchBatch(new JobInfo[] {job}));
        assertEquals("SCHEDULE_SERVER_STOPED", e.getErrorCode().getCode());
        // A UNION over both tables shows that nothing at all was stored.
        assertEquals(List.of(), column("SELECT FID FROM T_SCH_TASK UNION SELECT FID FROM T_SCH_JOB"));
        assertTrue(LocalQueues.get("schedule_WORKFLOWJOB").isEmpty());
    }
}
