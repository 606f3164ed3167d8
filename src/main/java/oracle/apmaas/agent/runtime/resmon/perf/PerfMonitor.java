/*
 * Collects perf listeners, binds each to its own PerfStatus and exposes those statuses as one
 * list. initialize must run first. It registers the built-in heap, GC and CPU-time listeners by
 * name, lets listeners loaded through ServiceLoader with the same name replace them, and records
 * which listeners need sampling. startSample and stopSample bracket a sampling window,
 * applyConfiguration sets thresholds by listener name, and getPerfStatuses refreshes every bound
 * status in place.
 */
package oracle.apmaas.agent.runtime.resmon.perf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.agentToEngine.configuration.agent.IPerfFactor;

public class PerfMonitor {
    private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.PERFORMANCE);

    /**
     * Static, so these listener objects and their threshold and sampling state are shared by every
     * PerfMonitor.
     */
    private static PerfListener[] DEFAULT_PERF_LISTENERS = new PerfListener[] {
                                                                               new HeapMemPerfListener(),
                                                                               new GCPerfListener(),
                                                                               new CpuTimePerfListener() };

    private Map<String, PerfListener> allPerfListeners = new HashMap<String, PerfListener>();
    private List<PerfListener> activePerfListeners = new ArrayList<PerfListener>();
    private List<PerfStatus> activeStatuses = new ArrayList<PerfStatus>();
    private List<SamplePerfListener> samplePerfListeners = new ArrayList<SamplePerfListener>();
    private AtomicBoolean samplingStarted = new AtomicBoolean(false);

    public void initialize() {
        // load all default perf listeners first
        for (PerfListener listener : DEFAULT_PERF_LISTENERS) {
            allPerfListeners.put(listener.name(), listener);
        }

        // also add perf listeners loaded from service loader
        ServiceLoader<PerfListener> perfLoader = ServiceLoader.load(PerfListener.class);
        for (PerfListener listener : perfLoader) {
            // put replaces any earlier entry, so a loaded listener whose name matches a default
            // takes its place.
            allPerfListeners.put(listener.name(), listener);
        }

        // finally, apply to active perf listeners
        for (Map.Entry<String, PerfListener> entry : allPerfListeners.entrySet()) {
            PerfListener listener = entry.getValue();
            if (listener != null) {
                PerfStatus status = new PerfStatus();
                listener.useStatus(status);

                // activate perf listener
                activePerfListeners.add(listener);
                activeStatuses.add(status);

                if (listener instanceof SamplePerfListener) {
                    samplePerfListeners.add((SamplePerfListener)listener);
                }
            }
        }
    }

    public boolean needSample() {
        // so far we only listen to agent time
        return samplePerfListeners.size() > 0;
    }

    public void startSample() {
        // compareAndSet makes a second start without a stop in between do nothing, and the same
        // holds for stop, so each start() pairs with one stop().
        if (samplingStarted.compareAndSet(false, true)) {
            for (SamplePerfListener listener : samplePerfListeners) {
                listener.start();
            }
        }
    }

    public void stopSample() {
        if (samplingStarted.compareAndSet(true, false)) {
            for (SamplePerfListener listener : samplePerfListeners) {
                listener.stop();
            }
        }
    }

    public void applyConfiguration(List<IPerfFactor> factors) {
        Set<String> names = new HashSet<String>();
        for (IPerfFactor factor : factors) {
            PerfListener listener = allPerfListeners.get(factor.getName());
            if (listener != null) {
                float low = factor.getLowThreshold();
                float high = factor.getHighThreshold();
                // Inverted thresholds, such as low 60 and high 40, are replaced by zeros so that
                // both getters fall back to the listener's defaults.
                if (low > high) {
                    s_logger.log(Level.INFO, "The low/high threshold isn't valid, use default values for factor: "
                                             + factor.getName());
                    low = 0.0f;
                    high = 0.0f;
                }
                listener.setLowThreshold(low);
                listener.setHighThreshold(high);

                names.add(factor.getName());
            }
        }

        // keep all active listeners but clear the thresholds
        for (Map.Entry<String, PerfListener> entry : allPerfListeners.entrySet()) {
            // Listeners not named in this configuration, including every listener when the list is
            // empty, get zero thresholds and so use their defaults again.
            if (!names.contains(entry.getKey())) {
                entry.getValue().setHighThreshold(0.0f);
                entry.getValue().setLowThreshold(0.0f);
            }
        }
    }

    public List<PerfStatus> getPerfStatuses() {
        for (PerfListener listener : activePerfListeners) {
            // Calculate status by calling getStatus() method
            listener.getStatus();
        }
        return activeStatuses;
    }
}
