/*
 * Keeps the stop delay as configured but staggers restarts: while resources are stopped, each
 * one's start delay is the largest stopped latency minus its own, so a resource that stopped
 * quickly waits longer to come back.
 */
package oracle.apmaas.agent.runtime.resmon;

import java.util.HashMap;
import java.util.Map;

class LatencyControllerV2 implements LatencyController {
    /**
     * Start delays of stopped resources; a resource absent here starts with no delay.
     */
    private Map<ResLifecycle, Long> startupLatencies = new HashMap<ResLifecycle, Long>();
    private Long biggestLatency = 0L;

    @Override
    public long getStartLatency(ResLifecycle lifecycle) {
        Long latency = startupLatencies.get(lifecycle);
        return latency != null ? latency : 0L;
    }

    @Override
    public long getStopLatency(ResLifecycle lifecycle) {
        return lifecycle.getLatency();
    }

    @Override
    public void resStarted(ResLifecycle lifecycle) {
        startupLatencies.remove(lifecycle);
        // The maximum drops only if the restarted resource's latency was below it and no stopped
        // one is larger; e.g. stopped A=10, C=5, B=3 give delays 0, 5, 7, and once A then C
        // restart, B's delay becomes 5-3=2.
        if (lifecycle.getLatency() < biggestLatency) {
            int biggerCount = 0;
            for (Map.Entry<ResLifecycle, Long> entry : startupLatencies.entrySet()) {
                if (entry.getKey().getLatency() > lifecycle.getLatency()) {
                    ++biggerCount;
                }
            }
            if (biggerCount == 0) {
                // it means the current latency is due to the lifecycle, so reset all startup latencies
                biggestLatency = lifecycle.getLatency();
                for (Map.Entry<ResLifecycle, Long> entry : startupLatencies.entrySet()) {
                    entry.setValue(biggestLatency - entry.getKey().getLatency());
                }
            }
        }
    }

    @Override
    public void resStopped(ResLifecycle lifecycle) {
        // A resource already recorded as stopped is not counted twice.
        if (startupLatencies.containsKey(lifecycle)) {
            return;
        }

        // With nothing stopped, the maximum starts over.
        if (startupLatencies.isEmpty()) {
            biggestLatency = 0L;
        }

        if (biggestLatency < lifecycle.getLatency()) {
            biggestLatency = lifecycle.getLatency();
            for (Map.Entry<ResLifecycle, Long> entry : startupLatencies.entrySet()) {
                entry.setValue(biggestLatency - entry.getKey().getLatency());
            }
            startupLatencies.put(lifecycle, 0L);
        } else {
            startupLatencies.put(lifecycle, biggestLatency - lifecycle.getLatency());
        }
    }

    @Override
    public void reset() {
        startupLatencies.clear();
        biggestLatency = 0L;
    }
}
