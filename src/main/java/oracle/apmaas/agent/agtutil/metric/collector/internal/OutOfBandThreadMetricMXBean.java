/*
 * Exposes the background thread usage list as an MXBean. Under the MXBean mapping each Usage
 * becomes composite data whose items come from its getters. The listener writes the public fields
 * directly. Times are the currentTimeMillis stamps of the updates, and durations are in ms.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

import java.util.List;

/**
 * Runs of the agent background threads in the last period.
 */
public interface OutOfBandThreadMetricMXBean
{
    List<OutOfBandThreadMetricMXBean.Usage> getThreads();

    /**
     * Nested in an interface, so implicitly public and static. runCount and maxRunDuration cover
     * the current period only; the other fields persist across periods.
     */
    static class Usage
    {
        public String type;
        public boolean running;
        public long runCount;
        public long lastRunStart;
        public long lastRunEnd;
        public long lastRunDuration;
        public long maxRunDuration;

        public String getType()
        {
            return type;
        }

        public boolean isRunning()
        {
            return running;
        }

        public long getRunCount()
        {
            return runCount;
        }

        public long getLastRunStart()
        {
            return lastRunStart;
        }

        public long getLastRunEnd()
        {
            return lastRunEnd;
        }

        public long getLastRunDuration()
        {
            return lastRunDuration;
        }

        public long getMaxRunDuration()
        {
            return maxRunDuration;
        }
    }
}
