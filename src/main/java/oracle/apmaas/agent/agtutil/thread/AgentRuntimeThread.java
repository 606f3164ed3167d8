package oracle.apmaas.agent.agtutil.thread;

/**
 * A thread of the agent runtime: a daemon, so that the agent never keeps the monitored JVM alive. It inherits
 * the simulated JVM bound to the thread that creates it.
 */
public class AgentRuntimeThread extends Thread {

    public AgentRuntimeThread(Runnable runnable, String name) {
        super(runnable, name);
        // Must be set before the thread starts; a daemon thread never keeps the JVM from exiting.
        setDaemon(true);
    }
}
