// Stand-in for the test-apps simulator's simulated server (host side of the simulator API): plain data.
package oracle.apmaas.testapps.simulator;

import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;

/**
 * A simulated application server: its host name (which names the agent's config and log folders), tenant,
 * server type and vendor. It runs in no OS container.
 */
public class SimulatedServer implements ISimulatedServer
{
    private final String m_hostName;
    private final String m_tenant;
    private final String m_serverType;
    private final String m_vendor;

    public SimulatedServer(String hostName, String tenant, String serverType, String vendor)
    {
        m_hostName = hostName;
        m_tenant = tenant;
        m_serverType = serverType;
        m_vendor = vendor;
    }

    @Override
    public String getHostName()
    {
        return m_hostName;
    }

    @Override
    public String getTenantName()
    {
        return m_tenant;
    }

    @Override
    public String getOSContainerType()
    {
        return null;
    }

    @Override
    public String getOSContainerId()
    {
        return null;
    }

    @Override
    public String getServerType()
    {
        return m_serverType;
    }

    @Override
    public String getVendorName()
    {
        return m_vendor;
    }

    @Override
    public String toString()
    {
        return m_hostName;
    }
}
