/*
 * Supplies how long a status must last before a resource is stopped or started.
 */
package oracle.apmaas.agent.runtime.resmon;

public interface LatencyController {
    long getStartLatency(ResLifecycle lifecycle);
    long getStopLatency(ResLifecycle lifecycle);
    void resStarted(ResLifecycle lifecycle);
    void resStopped(ResLifecycle lifecycle);
    
    void reset();
}
