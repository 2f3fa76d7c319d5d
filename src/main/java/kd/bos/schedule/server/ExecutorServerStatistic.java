package kd.bos.schedule.server;

import kd.bos.schedule.api.ExecutorServerInfo;

/**
 * The master's view of one executor node: its name and the number of tasks it runs.
 */
public class ExecutorServerStatistic {

    private final String name;
    private final int running;

    private ExecutorServerStatistic(String name, int running) {
        this.name = name;
        this.running = running;
    }

    /**
     * A snapshot: later changes to info's running count are not seen here.
     */
    public static ExecutorServerStatistic fromServerInfo(ExecutorServerInfo info) {
        return new ExecutorServerStatistic(info.getName(), info.getRunning());
    }

    public String getName() {
        return name;
    }

    public int getRunning() {
        return running;
    }
}
