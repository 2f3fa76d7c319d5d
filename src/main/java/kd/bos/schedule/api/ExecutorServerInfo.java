package kd.bos.schedule.api;

import java.util.Map;

/**
 * What an executor node registers under the executor path, as JSON: its name, the number of tasks
 * it runs, and details such as "curAppGroup" and "appids" (a JSON list).
 */
public class ExecutorServerInfo {

    private String name;
    /**
     * Plain count as the node set it; 0 until set.
     */
    private int running;
    /**
     * Untyped values keyed by name, null until set. "appids" holds a list, so readers must check
     * the type before casting.
     */
    private Map<String, Object> detail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRunning() {
        return running;
    }

    public void setRunning(int running) {
        this.running = running;
    }

    public Map<String, Object> getDetail() {
        return detail;
    }

    public void setDetail(Map<String, Object> detail) {
        this.detail = detail;
    }
}
