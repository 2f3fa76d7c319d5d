/*
 * Starts the service in ZooKeeper message mode and dispatches a sharding broadcast job. It checks
 * that dispatch returns null and that exactly one node appears under the broadcast path. That
 * node's JSON must be a BROADCASTJOB MessageInfo named after its own id, carrying the job's task
 * id, the account and the job.
 */
package kd.bos.schedule.server.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.ServiceTestSupport;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.zk.ZkConfig;

/** In ZooKeeper message mode a broadcast job is written under the broadcast path. */
class BroadcastZkModeTest {

    @Test
    void broadcastJobIsWrittenUnderTheBroadcastPath() throws Exception {
        ScheduleService service = ServiceTestSupport.start("schedule.message.mode", "ZooKeeper");
        JobInfo job = new JobInfo();
        job.setId("zk-broadcast");
        job.setNumber("zk-broadcast");
        job.setAppId("appb");
        job.setJobType(JobType.BIZ);
        job.setRouteMode(RouteMode.SHARDINGBROADCAST);
        job.setTaskClassname("kd.bos.schedule.NoSuchTask");

        // No task id is returned for a broadcast, but one is still set on the JobInfo and the
        // message carries it.
        assertNull(new JobDispatcherProxy().dispatch(job));

        String path = ZkConfig.getBroadcastMessagePath();
        List<String> nodes = service.getZkStore().getChildren(path);
        // The count is exactly one because the broadcast path starts empty in this freshly started
        // service.
        assertEquals(1, nodes.size());
        MessageInfo message = SerializationUtils.fromJsonString(service.getZkStore().read(path + "/" + nodes.get(0), null),
                MessageInfo.class);
        // The node name and the message id are the same.
        assertEquals(nodes.get(0), message.getId());
        assertEquals(job.getTaskId(), message.getTaskId());
        assertEquals(MessageType.BROADCASTJOB, message.getMessageType());
        assertEquals(ServiceTestSupport.ACCOUNT, message.getAccountId());
        assertEquals("zk-broadcast", message.getJobInfo().getId());
    }
}
