package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.TimerTask;

/**
 * The periodic collection of one metric identity, run on the collector's timer. Collections are skipped until
 * the agent is initialized (its sender and core discovery are in place), see {@link #enabled(boolean)}.
 */
public class ReportingTask extends TimerTask
{
    /**
     * Static, so one switch covers the tasks of every collector. Volatile, so timer threads see a
     * change made on another thread without locking.
     */
    private static volatile boolean s_enabled = false;

    private final MetricCollector m_collector;
    private final String m_identity;

    ReportingTask(MetricCollector collector, String identity)
    {
        m_collector = collector;
        m_identity = identity;
    }

    /**
     * Turns the periodic collections of every collector on or off.
     */
    public static void enabled(boolean enabled)
    {
        s_enabled = enabled;
    }

    @Override
    public void run()
    {
        // A disabled run is skipped, not queued: the timer keeps its schedule and that period
        // collects nothing.
        if (s_enabled)
        {
            m_collector.collect(m_identity);
        }
    }
}
