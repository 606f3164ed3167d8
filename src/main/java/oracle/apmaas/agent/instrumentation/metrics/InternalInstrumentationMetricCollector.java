package oracle.apmaas.agent.instrumentation.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Switches and accumulators of the instrumentation's self metrics, filled by the instrumentation layer while
 * enableInstrumentationMetric is on, and taken once per period by the internal metric listener.
 */
public class InternalInstrumentationMetricCollector
{
    /** whether the instrumentation records its per-action usage */
    public static volatile boolean enableInstrumentationMetric = false;
    /** set while the action diagnostic (overhead) mode owns enableInstrumentationMetric */
    public static volatile boolean actionDiagnosticMode = false;
    /** whether agent time is measured as wall clock rather than thread CPU time */
    public static volatile boolean useWallClock = false;
    /** set while the CPU perf listener samples agentTime */
    public static volatile boolean perfSampling = false;
    /** nanoseconds the instrumentation spent while perfSampling */
    public static final AtomicLong agentTime = new AtomicLong();

    private static InternalInstrumentationMetric s_metric = new InternalInstrumentationMetric();

    /**
     * Adds one run of the action, of the given time, to the period's usage while enableInstrumentationMetric is on.
     */
    public static synchronized void record(String actionName, long timeNano)
    {
        // A run recorded while the switch is off is dropped, not kept for later.
        if (!enableInstrumentationMetric)
        {
            return;
        }
        // The lookup and put run under the class lock, so two first runs of one action never
        // create two Usage entries, and no run lands in a period already taken.
        InternalInstrumentationMetric.Usage usage = s_metric.map.get(actionName);
        if (usage == null)
        {
            usage = new InternalInstrumentationMetric.Usage();
            usage.actionName = actionName;
            s_metric.map.put(actionName, usage);
        }
        // Example: runs of 100 and 300 ns give a count of 2 and a total of 400.
        usage.instrumentationCount.incrementAndGet();
        usage.totalTimeNano.addAndGet(timeNano);
    }

    /**
     * @return the usage of the period now ended; a new period starts
     */
    public static synchronized InternalInstrumentationMetric getActionAggregateMetricAndReset()
    {
        // Same swap as the action diagnostic: the caller owns the returned metric.
        InternalInstrumentationMetric metric = s_metric;
        s_metric = new InternalInstrumentationMetric();
        return metric;
    }
}
