/*
 * Contract for a resource the manager can stop and restart.
 */
package oracle.apmaas.agent.runtime.resmon;

public interface ResLifecycle {
    void startup();
    void shutdown();
    String name();
    void setLatency(long latency);
    long getLatency();
    ResourceState state();
}
