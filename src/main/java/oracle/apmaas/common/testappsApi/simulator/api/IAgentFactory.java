package oracle.apmaas.common.testappsApi.simulator.api;

import oracle.apmaas.common.agentToEngine.base.ObjectId;

/**
 * Entry point of an agent implementation into the test-apps simulator: creates the agent instance that monitors
 * a simulated server.
 */
public interface IAgentFactory {

    /**
     * Returns the agent instance of the server (one per host name), created on first request with the
     * settings of the simulator context.
     */
    IAgentInstance createAgentInstance(ISimulatedServer server, ISimulatorContext ctx);

    /**
     * Replaces the agent instance of the server (shutting down the existing one) with a new one reporting to
     * the given url.
     */
    IAgentInstance newAgentInstance(ISimulatedServer server, String engineUrl);

    /**
     * Counterpart of createAgentInstance and newAgentInstance for the whole factory.
     */
    void shutdown();

    /**
     * @return the agent id the server's agent gets for the tenant (and data service partition, may be null)
     */
    ObjectId generateAgentId(ISimulatedServer server, String tenantName, String dsPartition);
}
