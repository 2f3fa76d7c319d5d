/*
 * Start and close calls for the elector returned by initElector.
 */
package kd.bos.schedule.server;

public interface SchElectorWrapper {
    public void start();

    public void close();
}
