// Stand-in for the test-apps simulator's simulated operation (host side of the simulator API): plain data.
package oracle.apmaas.testapps.simulator;

import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedOperation;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;

/**
 * An operation of a simulated application: name, genre (e.g. "SERVLET", "JDBC", "HTTP"), deployment, and the
 * server it runs on (null for what runs outside the simulation, such as a database or an outside service).
 */
public class SimulatedOperation implements ISimulatedOperation
{
    private final String m_name;
    private final String m_genre;
    private final String m_deploymentName;
    private final String m_deploymentFileName;
    private final ISimulatedServer m_server;

    public SimulatedOperation(String name, String genre, String deploymentName, String deploymentFileName, ISimulatedServer server)
    {
        m_name = name;
        m_genre = genre;
        m_deploymentName = deploymentName;
        m_deploymentFileName = deploymentFileName;
        m_server = server;
    }

    @Override
    public String getOperationName()
    {
        return m_name;
    }

    @Override
    public String getOperationGenre()
    {
        return m_genre;
    }

    @Override
    public String getDeploymentName()
    {
        return m_deploymentName;
    }

    @Override
    public String getDeploymentFileName()
    {
        return m_deploymentFileName;
    }

    @Override
    public ISimulatedServer getServer()
    {
        return m_server;
    }

    @Override
    public String toString()
    {
        return m_genre + ":" + m_name;
    }
}
