// Stand-in for the test-apps simulator's simulated request instance (host side of the simulator API).
package oracle.apmaas.testapps.simulator;

import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedRequestInstance;

/**
 * One simulated request; it keeps the context object the agent attaches to it.
 */
public class SimulatedRequest implements ISimulatedRequestInstance
{
    private Object m_context;

    @Override
    public Object getContextObject()
    {
        return m_context;
    }

    @Override
    public void setContextObject(Object context)
    {
        m_context = context;
    }
}
