package oracle.apmaas.agent.runtime.metric.collector.supportability;

/**
 * The MXBean suffix makes JMX treat this as an MXBean interface; each getter exposes a read-only
 * attribute such as BytesSent. Values are a snapshot held by MetricGroupMetric, not live counters.
 */
public interface MetricGroupMXBean
{
    /**
     * Gets bytesSent count.
     *
     * @return the bytesSent
     */
    long getBytesSent();

    /**
     * Gets bytesReceived count.
     *
     * @return the bytes received
     */
    long getBytesReceived();

    /**
     * Gets dataServiceConnects count.
     *
     * @return the dataServiceConnects
     */
    long getDataServiceConnects();

    /**
     * Gets dataServiceErrors count.
     *
     * @return the dataServiceErrors
     */
    long getDataServiceErrors();

    /**
     * Gets messageServiceConnects count.
     *
     * @return the messageServiceConnects
     */
    long getMessageServiceConnects();

    /**
     * Gets messageServiceErrors count.
     *
     * @return the messageServiceErrors
     */
    long getMessageServiceErrors();

    /**
     * Gets observationMetricsSent count.
     *
     * @return the observationMetricsSent
     */
    long getObservationMetricsSent();

    /**
     * Gets observationDiscoverySent count.
     *
     * @return the observationDiscoverySent
     */
    long getObservationDiscoverySent();

    /**
     * Gets observationInstanceSent count.
     *
     * @return the observationInstanceSent
     */
    long getObservationInstanceSent();

    /**
     * Gets ObservationMetric requestTypesTotal count.
     *
     * @return the requestTypesTotal
     */
    long getRequestTypesTotal();

    /**
     * Gets discoveryNeededReceived count.
     *
     * @return the discoveryNeededReceived
     */
    long getDiscoveryNeededReceived();

    /**
     * Gets configurationReceived count.
     *
     * @return the configurationReceived
     */
    long getConfigurationReceived();

    /**
     * Gets agent startup time
     * 
     * @return the agentStartupTime
     */
    long getAgentStartupTime();
}
