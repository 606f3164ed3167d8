/*
 * Defaults and setting keys for scan timing and latency handling.
 */
package oracle.apmaas.agent.runtime.resmon;

public interface ResConstants {
    /**
     * With this latency a red status never lasts long enough to stop a resource.
     */
    public static final long DEFAULT_LATENCY = Long.MAX_VALUE;
    public static final long PERF_SCAN_INTERVAL_DEF = 10 * 1000;
    public static final String PERF_SCAN_INTERVAL_KEY = "oracle.apmaas.agent.perf.scanInterval";
    public static final String PERF_LATENCY_VERSION = "oracle.apmaas.agent.perf.latencyVersion";
    public static final int PERF_SAMPLE_PERIOD_DEF = 10;
    public static final String PERF_SAMPLE_PERIOD_KEY = "oracle.apmaas.agent.perf.samplePeriod";
}
