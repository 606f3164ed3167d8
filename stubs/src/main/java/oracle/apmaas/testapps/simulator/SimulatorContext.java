// Stand-in for the test-apps simulator's run settings (host side of the simulator API).
package oracle.apmaas.testapps.simulator;

import oracle.apmaas.common.testappsApi.simulator.api.ISimulatorContext;

/**
 * Settings of a simulator run: the agents report to an upload root (registry service url) or to a test server
 * url. Partitions, versions and the observation log are not set.
 */
public class SimulatorContext implements ISimulatorContext
{
    private final String m_serviceUrl;
    private final boolean m_registry;

    /**
     * @param serviceUrl where the agents report
     * @param registry true when serviceUrl is an upload root, false for a test server url
     */
    public SimulatorContext(String serviceUrl, boolean registry)
    {
        m_serviceUrl = serviceUrl;
        m_registry = registry;
    }

    @Override
    public String getServiceUrl()
    {
        return m_serviceUrl;
    }

    @Override
    public boolean isRegistryServiceUrl()
    {
        return m_registry;
    }

    @Override
    public String getDSPartitionName()
    {
        return null;
    }

    @Override
    public String getAgentPartitionName()
    {
        return null;
    }

    @Override
    public String getAgentVersion()
    {
        return null;
    }

    @Override
    public String getHostVersion()
    {
        return null;
    }

    @Override
    public String getJvmVersion()
    {
        return null;
    }

    @Override
    public String getAppServerVersion()
    {
        return null;
    }

    @Override
    public String getObservationLogFilename()
    {
        return null;
    }

    @Override
    public String getObservationLogFilenamePrettyPrint()
    {
        return null;
    }
}
