package oracle.apmaas.agent.instrumentation.metrics;

/**
 * Switches and accumulator of the action diagnostic (probe overhead), filled by the instrumentation layer and
 * taken once per period by the action diagnostic listener, which also sets the switches.
 */
public class ActionDiagnosticCollector
{
    /** whether the detailed per-action overhead is recorded (and reported as JSON files) */
    public static volatile boolean detailedOverhead = false;
    /** whether the probe and application overhead appear in the status log */
    public static volatile boolean statusOverhead = false;

    private static ActionDiagnosticMetric s_metric = new ActionDiagnosticMetric();

    /**
     * @return the diagnostic of the period now ended; a new period starts
     */
    public static synchronized ActionDiagnosticMetric getActionAggregateMetricAndReset()
    {
        // The swap runs under the class lock, and this class never hands out the returned metric
        // again, so the caller reads a closed period.
        ActionDiagnosticMetric metric = s_metric;
        s_metric = new ActionDiagnosticMetric();
        return metric;
    }
}
