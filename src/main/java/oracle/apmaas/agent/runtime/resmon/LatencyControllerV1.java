/*
 * Uses each resource's own latency for both stopping and starting and keeps no state, so the
 * start/stop notifications and reset do nothing.
 */
package oracle.apmaas.agent.runtime.resmon;

class LatencyControllerV1 implements LatencyController {
    @Override
    public long getStartLatency(ResLifecycle lifecycle) {
        return lifecycle.getLatency();
    }

    @Override
    public long getStopLatency(ResLifecycle lifecycle) {
        return lifecycle.getLatency();
    }

    @Override
    public void resStarted(ResLifecycle lifecycle) {

    }

    @Override
    public void resStopped(ResLifecycle lifecycle) {

    }

    @Override
    public void reset() {

    }
}
