package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings of the {@link MetricCollector}, built from the "MetricCollector" configuration by
 * {@link MetricUtils.ConfigHelper#convert}.
 */
public class MetricConfig
{
    /** default collection period in ms */
    public static final int DEFAULT_COLLECTION_INTERVAL = 60000;

    private final boolean m_enableJmx;
    private final int m_collectionInterval;
    private final Set<String> m_disabledMetrics;

    /**
     * Package-private; code outside this package gets instances from ConfigHelper.convert.
     */
    MetricConfig(boolean enableJmx, int collectionInterval, Collection<String> disabledMetrics)
    {
        m_enableJmx = enableJmx;
        // A zero or negative interval falls back to the default, e.g. 0 or -1 gives 60000 ms.
        m_collectionInterval = collectionInterval > 0 ? collectionInterval : DEFAULT_COLLECTION_INTERVAL;
        // The names are copied into an unmodifiable set, so later changes to the caller's
        // collection do not reach the config. Null means nothing is disabled.
        m_disabledMetrics = disabledMetrics == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<String>(disabledMetrics));
    }

    /**
     * @return whether metric objects are published as platform MBeans
     */
    public boolean isEnableJmx()
    {
        return m_enableJmx;
    }

    /**
     * @return the collection period in ms of the listeners that have none of their own
     */
    public int getCollectionInterval()
    {
        return m_collectionInterval;
    }

    /**
     * @return whether the metric identity may be collected
     */
    public boolean isEnabled(String identity)
    {
        // Identities match exactly, e.g. "Jvm.Memory"; a group name alone such as "Jvm" disables
        // no identity of that group.
        return !m_disabledMetrics.contains(identity);
    }

    @Override
    public String toString()
    {
        return "[enableJmx=" + m_enableJmx + ", collectionInterval=" + m_collectionInterval + ", disabled=" + m_disabledMetrics + "]";
    }
}
