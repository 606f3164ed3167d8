package oracle.apmaas.agent.agtutil.thread;

/**
 * The periodic work of a {@link DriftFreePeriodicWorkThread}.
 */
public interface Command {

    /**
     * @param flush true for the last run, when the thread is shut down
     */
    void doWork(boolean flush);
}
