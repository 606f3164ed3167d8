/*
 * Bean of the "MetricCollector" configuration, filled by Jackson when ConfigurationBase reads that
 * type; the boxed fields stay null unless the JSON names them, so a reader can tell "not
 * configured" apart from false or zero.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.List;

/**
 * The "MetricCollector" configuration (MetricCollector.json):
 * {"type":"MetricCollector","enableJmx":true,"collectionInterval":60000,"disabledMetrics":["Jvm.GC"]}; every field optional.
 */
public class MetricCollectorSettings extends ConfigurationBase implements IMetricCollectorSettings
{
    private Boolean m_enableJmx;
    private Integer m_collectionInterval;
    private List<String> m_disabledMetrics;

    public MetricCollectorSettings()
    {
        super(ConfigurationTypeEnum.MetricCollector);
    }

    @Override
    public Boolean getEnableJmx()
    {
        return m_enableJmx;
    }

    public void setEnableJmx(Boolean enableJmx)
    {
        m_enableJmx = enableJmx;
    }

    @Override
    public Integer getCollectionInterval()
    {
        return m_collectionInterval;
    }

    /**
     * Null passes, so an explicit JSON null leaves the interval unset; zero or a negative value
     * such as -5 throws, and the whole configuration then fails to read.
     */
    public void setCollectionInterval(Integer collectionInterval)
    {
        if (collectionInterval != null && collectionInterval <= 0)
        {
            throw new IllegalArgumentException("\"collectionInterval\" must be a positive number of ms");
        }
        m_collectionInterval = collectionInterval;
    }

    @Override
    public List<String> getDisabledMetrics()
    {
        return m_disabledMetrics;
    }

    public void setDisabledMetrics(List<String> disabledMetrics)
    {
        m_disabledMetrics = disabledMetrics;
    }
}
