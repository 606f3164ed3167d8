/*
 * Plain data holder for one action-diagnostic collection, filled by
 * ActionDiagnosticListener.getMetric and handed to the JSON report writer. The header fields
 * describe the whole interval, while map holds one record per action key, each using the Usage
 * subclass chosen by the collection flags.
 */
package oracle.apmaas.agent.runtime.metric.collector.supportability;

import java.util.HashMap;
import java.util.Map;

public class ActionDiagnosticReport
{
    public String identity;
    public long timestamp;
    public String localTime;
    public long actionDiagnosticOverhead;
    public long observationTimeOverhead;

    /**
     * Base for the per-action records so that map can hold any of the three shapes;
     * instrumentationCount is the divisor for every average field.
     */
    public static class Usage
    {
        public String actionName;
        public long instrumentationCount;
    }

    public static class UsageTime extends Usage
    {
        public long preProcessTotalTimeNano;
        /**
         * Each Avg field is its Total divided by instrumentationCount with truncation, for example
         * 3001 over 4 gives 750.
         */
        public long preProcessAvgTimeNano;
        public long postProcessTotalTimeNano;
        public long postProcessAvgTimeNano;
        public long appProcessTotalTimeNano;
        public long appProcessAvgTimeNano;
    }

    public static class UsageTimeSelf extends Usage
    {
        public long preProcessTotalTimeNano;
        public long preProcessAvgTimeNano;
        public long postProcessTotalTimeNano;
        public long postProcessAvgTimeNano;
        public long appProcessTotalTimeNano;
        public long appProcessAvgTimeNano;
        public long appSelfTotalTimeNano;
        public long appSelfAvgTimeNano;
    }

    /**
     * Only this shape carries CPU and memory totals, and it has no CPU or memory averages.
     */
    public static class UsageTimeCpuMemorySelf extends Usage
    {
        public long preProcessTotalTimeNano;
        public long preProcessAvgTimeNano;
        public long preProcessTotalCpuNano;
        public long preProcessTotalMemoryDelta;
        public long postProcessTotalTimeNano;
        public long postProcessAvgTimeNano;
        public long postProcessTotalCpuNano;
        public long postProcessTotalMemoryDelta;
        public long appProcessTotalTimeNano;
        public long appProcessAvgTimeNano;
        public long appProcessTotalCpuNano;
        public long appProcessTotalMemoryDelta;
        public long appSelfTotalTimeNano;
        public long appSelfAvgTimeNano;
        public long appSelfTotalCpuNano;
        public long appSelfTotalMemoryDelta;
    }

    /**
     * Keys are copied from the collector aggregate's map; each value is one of the subclasses
     * above.
     */
    public Map<String, Usage> map = new HashMap<String, Usage>();
}
