package oracle.apmaas.agent.instrumentation.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Detailed overhead per action over one period: time, CPU and allocated memory before the application code (pre),
 * after it (post), of the application call (app) and of the application alone (appSelf).
 */
public class ActionDiagnosticMetric
{
    /**
     * Keyed by action name; the counters are atomic, so several threads can add to one Usage
     * without a lock.
     */
    public final Map<String, ActionDiagnosticMetric.Usage> map = new ConcurrentHashMap<String, ActionDiagnosticMetric.Usage>();
    /** nanoseconds spent collecting this diagnostic */
    public final AtomicLong actionDiagnosticOverhead = new AtomicLong();

    /**
     * Each total is a sum over instrumentationCount runs; divide by it for the mean, e.g. 3 runs
     * with a total of 900 ns give 300 ns per run.
     */
    public static class Usage
    {
        public String actionName;
        public final AtomicLong instrumentationCount = new AtomicLong();
        public final AtomicLong preProcessTotalTimeNano = new AtomicLong();
        public final AtomicLong preProcessTotalCpuNano = new AtomicLong();
        public final AtomicLong preProcessTotalMemoryDelta = new AtomicLong();
        public final AtomicLong postProcessTotalTimeNano = new AtomicLong();
        public final AtomicLong postProcessTotalCpuNano = new AtomicLong();
        public final AtomicLong postProcessTotalMemoryDelta = new AtomicLong();
        public final AtomicLong appProcessTotalTimeNano = new AtomicLong();
        public final AtomicLong appProcessTotalCpuNano = new AtomicLong();
        public final AtomicLong appProcessTotalMemoryDelta = new AtomicLong();
        public final AtomicLong appSelfTotalTimeNano = new AtomicLong();
        public final AtomicLong appSelfTotalCpuNano = new AtomicLong();
        public final AtomicLong appSelfTotalMemoryDelta = new AtomicLong();
    }
}
