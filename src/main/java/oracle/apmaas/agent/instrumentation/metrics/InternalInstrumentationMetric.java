package oracle.apmaas.agent.instrumentation.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Instrumentation usage per action (probe) over one period.
 */
public class InternalInstrumentationMetric
{
    /**
     * One Usage per action name, created on the first recorded run of that action.
     */
    public final Map<String, InternalInstrumentationMetric.Usage> map = new ConcurrentHashMap<String, InternalInstrumentationMetric.Usage>();

    /**
     * Usage of one action; published as an MBean with its fields as attributes.
     */
    public static class Usage
    {
        public String actionName;
        public final AtomicLong instrumentationCount = new AtomicLong();
        /**
         * Sum over all runs, so totalTimeNano / instrumentationCount gives the mean run.
         */
        public final AtomicLong totalTimeNano = new AtomicLong();
    }
}
