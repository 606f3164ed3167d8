/*
 * Watches performance factors from a PerfMonitor and stops resources whose factors turn red,
 * restarting them once the factors are green again. initialize gathers lifecycles from the
 * built-in list and ServiceLoader, picks a latency controller and starts a timer that runs scan at
 * a fixed rate; applyConfiguration rebuilds the active set with per-resource latencies and factor
 * lists. Each scan checks the agent first and stops there if the agent is down. initialize must
 * run before the other methods, which use the monitor and timer.
 */
package oracle.apmaas.agent.runtime.resmon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.resmon.perf.PerfMonitor;
import oracle.apmaas.agent.runtime.resmon.perf.PerfStatus;
import oracle.apmaas.agent.runtime.resmon.perf.Status;
import oracle.apmaas.common.agentToEngine.configuration.agent.IResourceConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.IResourcePerfMapping;
import oracle.apmaas.common.utility.StringUtil;

public class ResourceMgr {
    private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.PERFORMANCE);

    /**
     * Shared by every manager: the agent singleton, filed as a simple resource by name, and one
     * EntryPoint prototype, filed as a generic resource by type.
     */
    private static ResLifecycle[] DEFAULT_RESLIFECYCLES = new ResLifecycle[] {
            ApmAgentLifecycle.instance,
            new EntryPointLifecycle()
    };

    /**
     * Not final because initialize raises values below 5000 ms to 5000, and being static that
     * change holds for every instance.
     */
    private static long SCAN_INTERVAL = GlobalDefinitions.getLong(
            ResConstants.PERF_SCAN_INTERVAL_KEY, ResConstants.PERF_SCAN_INTERVAL_DEF);
    /**
     * Raised to at least 5 by initialize; with the defaults a sample starts 10000/10 = 1000 ms
     * after a scan and stops 1000 ms later.
     */
    private static int SAMPLE_PERIOD = GlobalDefinitions.getInt(
            ResConstants.PERF_SAMPLE_PERIOD_KEY, ResConstants.PERF_SAMPLE_PERIOD_DEF);
    private static final String LATENCY_VERSION = GlobalDefinitions.getProperty(
            ResConstants.PERF_LATENCY_VERSION, "V2");

    private Map<String, ResLifecycle> simpleResources = new HashMap<String, ResLifecycle>();
    private Map<String, GenericResLifecycle> genericResources = new HashMap<String, GenericResLifecycle>();
    /**
     * Resources the scan visits, keyed by name(), so a generic one appears as type#name; the agent
     * is kept out and checked on its own.
     */
    private Map<String, ResLifecycle> activeResources = new HashMap<String, ResLifecycle>();
    /**
     * Factor names each resource reacts to; a missing or empty list means every reported factor
     * counts.
     */
    private Map<ResLifecycle, List<String>> activeFactors = new HashMap<ResLifecycle, List<String>>();
    /**
     * When each resource was first seen red in its current unbroken run of red scans, in ms;
     * greenLatencies does the same for all-green runs.
     */
    private Map<ResLifecycle, Long> redLatencies = new HashMap<ResLifecycle, Long>();
    private Map<ResLifecycle, Long> greenLatencies = new HashMap<ResLifecycle, Long>();

    private PerfMonitor monitor;
    private Timer scanTimer;
    private LatencyController latencyController;

    /**
     * Set by disableBuiltins; scans then skip the agent and addBuiltinResources stops rebuilding
     * the active set.
     */
    boolean notCheckAgent;

    public void initialize() {
        monitor = new PerfMonitor();
        monitor.initialize();

        for (ResLifecycle resLifecycle: DEFAULT_RESLIFECYCLES) {
            if (resLifecycle instanceof GenericResLifecycle) {
                GenericResLifecycle genericResLifecycle = (GenericResLifecycle)resLifecycle;
                genericResources.put(genericResLifecycle.type(), genericResLifecycle);
            } else {
                simpleResources.put(resLifecycle.name(), resLifecycle);
            }
        }
        // Loaded after the built-ins, so a service with the same name or type replaces the
        // built-in entry.
        ServiceLoader<ResLifecycle> resLifecycles = ServiceLoader
                .load(ResLifecycle.class);
        for (ResLifecycle resLifecycle : resLifecycles) {
            if (resLifecycle instanceof GenericResLifecycle) {
                GenericResLifecycle genericResLifecycle = (GenericResLifecycle)resLifecycle;
                genericResources.put(genericResLifecycle.type(), genericResLifecycle);
            } else {
                simpleResources.put(resLifecycle.name(), resLifecycle);
            }
        }

        addBuiltinResources();
        // Removed because scan checks the agent separately, before anything else.
        activeResources.remove(ApmAgentLifecycle.instance.name());
        
        if ("V1".equals(LATENCY_VERSION)) {
            latencyController = new LatencyControllerV1();
        } else {
            latencyController = new LatencyControllerV2();
        }

        int period = 5;
        if (SAMPLE_PERIOD < period) {
            s_logger.log(Level.WARNING,
                    "ResourceMgr is configured with a sample period less that " + period
                    + ", it's " + SAMPLE_PERIOD + ". So use " + period);
            SAMPLE_PERIOD = period;
        }
        long min = 5 * 1000;
        if (SCAN_INTERVAL < min) {
            s_logger.log(Level.WARNING,
                    "ResourceMgr is configured with a scan interval less that " + min
                    + " ms, it's: " + SCAN_INTERVAL + " ms. It may have performance issue, so use "
                    + min + " ms.");
            SCAN_INTERVAL = min;
        }
        // A daemon thread, so it does not keep the JVM alive; scan and sample tasks all run one
        // after another on it.
        scanTimer = new Timer("PerfScanThread", true);
        scanTimer.scheduleAtFixedRate(new PerfScanTask(), 1, SCAN_INTERVAL);
    }

    /**
     * Resets the active set to every simple resource plus each generic prototype that supports
     * batch, under its full name, and drops all factor lists.
     */
    private void addBuiltinResources() {
        if (notCheckAgent) return;
        activeResources.clear();
        activeFactors.clear();
        activeResources.putAll(simpleResources);
        for (Map.Entry<String, GenericResLifecycle> lifecycleEntry: genericResources.entrySet()) {
            if (lifecycleEntry.getValue().supportBatch()) {
                activeResources.put(lifecycleEntry.getValue().name(),
                        lifecycleEntry.getValue());
            }
        }
    }

    /**
     * Synchronized with scan so a scan never sees a half-built active set.
     */
    public synchronized void applyConfiguration(IResourceConfiguration configuration) {
        s_logger.log(Level.INFO, "start to apply configuration for ResourceMgr.");
        monitor.applyConfiguration(configuration.getFactors());
        List<IResourcePerfMapping> mappings = configuration.getResources();
        addBuiltinResources();
        for (IResourcePerfMapping mapping : mappings) {
            ResLifecycle lifecycle = null;
            // No type means a simple resource looked up by name; with a type, a name yields a
            // renamed clone, or nothing if setName rejects it, and no name selects the prototype
            // only if it supports batch.
            if (StringUtil.isEmpty(mapping.getType())) {
                lifecycle = simpleResources.get(mapping.getName());
            } else {
                GenericResLifecycle original = genericResources.get(mapping.getType());
                if (original != null) {
                    if (!StringUtil.isEmpty(mapping.getName())) {
                        GenericResLifecycle tmp = original.clone();
                        if (tmp.setName(mapping.getName())) lifecycle = tmp;
                    } else {
                        if (original.supportBatch()) {
                            lifecycle = original;
                        }
                    }
                }
            }
            if (lifecycle != null) {
                // An already active resource with the same name is reused, so the latency lands on
                // the instance the maps and controller already track.
                ResLifecycle tmp = activeResources.get(lifecycle.name());
                if (tmp != null) lifecycle = tmp;
            }
            if (lifecycle != null) {
                // Zero or negative latency is stored as 0, which makes tryShutdownResource stop
                // the resource on the first red scan.
                if (mapping.getLatency() <= 0) {
                    lifecycle.setLatency(0L);
                } else {
                    lifecycle.setLatency(mapping.getLatency());
                }
                activeResources.put(lifecycle.name(), lifecycle);
                activeFactors.put(lifecycle, mapping.getFactors());
            } else {
                s_logger.log(Level.WARNING, "No resource is defined for type["
                        + mapping.getType() + "], name[" + mapping.getName() + "].");
            }
        }
        // A mapping may name the agent, which sets the singleton's stop latency; it is removed
        // again so only the separate agent check handles it.
        activeResources.remove(ApmAgentLifecycle.instance.name());

        // Old timestamps and controller state are dropped, and resources already DOWN are reported
        // as stopped so their restart delays exist before the next scan.
        redLatencies.clear();
        greenLatencies.clear();
        latencyController.reset();
        for (Map.Entry<String, ResLifecycle> entry : activeResources.entrySet()) {
            if (entry.getValue().state() == ResourceState.DOWN) {
                latencyController.resStopped(entry.getValue());
            }
        }
        s_logger.log(Level.INFO, "finish to apply configuration for ResourceMgr.");
    }

    /**
     * Cancelling the timer also drops pending sample tasks; the monitor is left as it is.
     */
    public void cleanup() {
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        scanTimer = null;
    }

    /**
     * Finds a red factor: with no factors configured, the first red status; otherwise the first
     * configured factor, in list order, whose status is red, ignoring factors absent from
     * statusList.
     */
    void tryShutdownResource(ResLifecycle lifecycle,
                             List<PerfStatus> statusList) {
        List<String> factors = activeFactors.get(lifecycle);

        PerfStatus redStatus = null;
        if (factors == null || factors.size() <= 0) {
            for(PerfStatus status: statusList) {
                if (status.getStatus() == Status.RED) {
                    redStatus = status;
                    break;
                }
            }
        } else {
            factorsLoop:
            for (String factor : factors) {
                for (PerfStatus status : statusList) {
                    if (!status.getName().equals(factor)) continue;
                    if (status.getStatus() == Status.RED) {
                        redStatus = status;
                        break factorsLoop;
                    }
                }
            }
        }
        if (redStatus != null) {
            boolean shouldStop = false;
            long latency = latencyController.getStopLatency(lifecycle);
            // The first red scan only records the time; a later red scan stops the resource once
            // more than the delay has passed, e.g. with delay 30000 and scans every 10000 ms from
            // t, the gap is 30000 at t+30s, not greater, so the stop comes at t+40s.
            if (latency > 0) {
                if (redLatencies.containsKey(lifecycle)) {
                    Long time = redLatencies.get(lifecycle);
                    long now = System.currentTimeMillis();
                    if (now - time > latency) {
                        shouldStop = true;
                    }
                } else {
                    Long time = System.currentTimeMillis();
                    redLatencies.put(lifecycle, time);
                }
            } else {
                shouldStop = true;
            }

            if (shouldStop) {
                // shutdown
                s_logger.log(Level.WARNING, "due to bad performance factor of "
                        + redStatus.getName() + ", shutdown resource: "
                        + lifecycle.name());
                lifecycle.shutdown();
                // Clearing the timestamp lets a later red run be timed afresh, and the controller
                // learns of the stop to set restart delays.
                redLatencies.remove(lifecycle);
                latencyController.resStopped(lifecycle);
            }
        } else {
            // A scan without a red factor breaks the run, so the delay must pass over consecutive
            // red scans.
            redLatencies.remove(lifecycle);
        }

    }

    /**
     * Mirrors tryShutdownResource for recovery: every relevant status must be GREEN, while an
     * empty status list or configured factors absent from it do not block the start.
     */
    void tryStartupResource(ResLifecycle lifecycle,
                            List<PerfStatus> statusList) {
        List<String> factors = activeFactors.get(lifecycle);

        boolean allGreen = true;

        if (factors == null || factors.size() <= 0) {
            for (PerfStatus status : statusList) {
                if (status.getStatus() != Status.GREEN) {
                    allGreen = false;
                    break;
                }
            }
        } else {
            factorLoop:
            for (String factor : factors) {
                for (PerfStatus status : statusList) {
                    if (!status.getName().equals(factor)) continue;
                    if (status.getStatus() != Status.GREEN) {
                        allGreen = false;
                        break factorLoop;
                    }
                }
            }
        }
        if (allGreen) {
            boolean shouldStart = false;
            // Under V2 a resource the controller never saw stopped gets 0 here and starts on the
            // first all-green scan.
            long startLatency = latencyController.getStartLatency(lifecycle);
            if (startLatency > 0) {
                if (greenLatencies.containsKey(lifecycle)) {
                    Long time = greenLatencies.get(lifecycle);
                    long now = new Date().getTime();
                    if (now - time > startLatency) {
                        shouldStart = true;
                    }
                } else {
                    Long time = new Date().getTime();
                    greenLatencies.put(lifecycle, time);
                }
            } else {
                shouldStart = true;
            }

            if (shouldStart) {
                // startup
                s_logger.log(Level.WARNING, "due to all good performance factors, start up resource: " + lifecycle.name());
                lifecycle.startup();
                greenLatencies.remove(lifecycle);
                latencyController.resStarted(lifecycle);
            }
        } else {
            greenLatencies.remove(lifecycle);
        }
    }

    /**
     * If the agent is DOWN after its check, no other resource is stopped or started in this scan.
     */
    synchronized void scan() {
        List<PerfStatus> statusList = monitor.getPerfStatuses();
        if (!notCheckAgent) {
            tryShutdownResource(ApmAgentLifecycle.instance, statusList);
            if (ApmAgentLifecycle.instance.state() == ResourceState.DOWN) return;
        }
        for (ResLifecycle lifecycle: activeResources.values()) {
            if (lifecycle.state() == ResourceState.UP) {
                tryShutdownResource(lifecycle, statusList);
            } else if (lifecycle.state() == ResourceState.DOWN) {
                tryStartupResource(lifecycle, statusList);
            }
        }
    }

    /**
     * Schedules one sample start SCAN_INTERVAL/SAMPLE_PERIOD ms after a scan; that task then
     * schedules the stop the same delay later.
     */
    void startSampleTask() {
        if (monitor.needSample()) {
            scanTimer.schedule(new StartSampleTask(), SCAN_INTERVAL/SAMPLE_PERIOD);
        }
    }

    void stopSampleTask() {
        if (monitor.needSample()) {
            scanTimer.schedule(new StopSampleTask(), SCAN_INTERVAL/SAMPLE_PERIOD);
        }
    }

    private class PerfScanTask extends TimerTask {
        @Override
        public void run() {
            // Exceptions from scan are caught and logged so the timer thread keeps running, and
            // sampling is scheduled even after a failed scan.
            try {
                scan();
            } catch (Exception ex) {
                s_logger.log(Level.WARNING, "exception happens in PerfScanTask", ex);
            }
            startSampleTask();
        }
    }

    private class StartSampleTask extends TimerTask {
        @Override
        public void run() {
            monitor.startSample();
            stopSampleTask();
        }
    }

    private class StopSampleTask extends TimerTask {
        @Override
        public void run() {
            monitor.stopSample();
        }
    }

    /**
     * Lists the name and current state of each active resource; the agent is not in that set, so
     * it is not reported.
     */
    public synchronized List<ResourceStatus>getResourceReport() {
        List<ResourceStatus> res = new ArrayList<ResourceStatus>();
        for (Map.Entry<String, ResLifecycle> entry: activeResources.entrySet()) {
            res.add(new ResourceStatus(entry.getKey(), entry.getValue().state()));
        }
        return res;
    }
    
    /**
     * Tries the active set, then simple resources by name, then generic prototypes, where the
     * string is matched against types.
     */
    ResLifecycle getResLifecycle(String name) {
        ResLifecycle res = activeResources.get(name);
        if (res == null) res = simpleResources.get(name);
        if (res == null) res = genericResources.get(name);
        return res;
    }

    /**
     * Removes the built-ins by their names, the EntryPoint prototype under its full name, and the
     * flag stops later configurations from re-adding them and scans from checking the agent.
     */
    synchronized void disableBuiltins() {
        for (ResLifecycle resLifecycle: DEFAULT_RESLIFECYCLES) {
            activeResources.remove(resLifecycle.name());
        }
        notCheckAgent = true;
    }
}
