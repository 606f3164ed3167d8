/*
 * Creates and tracks one simulated agent instance per host name. createAgentInstance copies
 * non-null context values into JVM system properties, then returns the existing instance for the
 * server's host or creates one. newAgentInstance and releaseAgentInstance first remove and shut
 * down any existing instance. A static map, guarded by synchronized static methods, holds the
 * instances, so every factory shares them.
 */
package oracle.apmaas.agent.runtime.simulator;

import java.util.HashMap;
import java.util.Map;

import oracle.apmaas.agent.runtime.helper.AgentHelper;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.testappsApi.simulator.api.IAgentFactory;
import oracle.apmaas.common.testappsApi.simulator.api.IAgentInstance;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatorContext;
import oracle.apmaas.common.utility.ObjectUtil;

/**
 * Agent factory creates simulation API controlled agent instances.
 */
public class AgentFactory implements IAgentFactory
{
    /**
     * Keyed by host name only, so two simulated servers with the same host name share one
     * instance.
     */
    private static Map<String, IAgentInstance> _instances = new HashMap<String, IAgentInstance>();

    private String                             m_url;

    // AgentInstance is keyed by hostname which does not include identity of Application Server being mocked.
    private static synchronized IAgentInstance _checkInstance(ISimulatedServer server, String url, boolean isOmcService)
    {
        // When an instance already exists for the host, it is returned unchanged and the given url
        // and isOmcService are not applied.
        if (_instances.get(server.getHostName()) == null) {
            _instances.put(server.getHostName(), new AgentInstance(server, url, isOmcService));
        }
        return _instances.get(server.getHostName());
    }

    private static synchronized boolean _removeInstance(ISimulatedServer server)
    {
        IAgentInstance ai = _instances.get(server.getHostName());
        if (null != ai) {
            _instances.remove(server.getHostName());
            try {
                // The entry is removed from the map before shutdown, so a failing shutdown still
                // frees the host for a new instance; the return value tells whether an instance
                // existed.
                ai.shutdown();
            } catch (Exception e) {
                // ignore any failure on shutdown
            }
            return true;
        }
        return false;
    }

    @Override
    public IAgentInstance createAgentInstance(ISimulatedServer server, ISimulatorContext ctx)
    {
        if (ctx.getDSPartitionName() != null) {
            // System properties are JVM-wide and stay set after this call; a later context
            // replaces a value only when it supplies a non-null one.
            System.setProperty("oracle.apmaas.agent.dataservicePartitionSuffix", ctx.getDSPartitionName());
        }

        if (ctx.getAgentPartitionName() != null) {
            System.setProperty("oracle.apmaas.agent.agentPartitionSuffix", ctx.getAgentPartitionName());
        }

        // Test-runtime controlled version info
        if (ctx.getAgentVersion() != null) {
            System.setProperty("oracle.apmaas.agent.test.simulator.agentVersion", ctx.getAgentVersion());
        }
        if (ctx.getHostVersion() != null) {
            System.setProperty("oracle.apmaas.agent.test.simulator.hostVersion", ctx.getHostVersion());
        }
        if (ctx.getJvmVersion() != null) {
            System.setProperty("oracle.apmaas.agent.test.simulator.jvmVersion", ctx.getJvmVersion());
        }
        if (ctx.getAppServerVersion() != null) {
            System.setProperty("oracle.apmaas.agent.test.simulator.appServerVersion", ctx.getAppServerVersion());
        }

        // Overwrite observation properties
        if (ctx.getObservationLogFilename() != null) {
            System.setProperty("oracle.apmaas.agent.trace.observations.locationUrl", ctx.getObservationLogFilename());
        }
        if (ctx.getObservationLogFilenamePrettyPrint() != null) {
            System.setProperty("oracle.apmaas.agent.trace.observations.prettyPrint", ctx.getObservationLogFilenamePrettyPrint());
        }

        // Create agent
        return createAgentInstance(server, ctx.getServiceUrl(), ctx.isRegistryServiceUrl());
    }

    private IAgentInstance createAgentInstance(ISimulatedServer server, String url, boolean isOmcService)
    {
        return _checkInstance(server, url, isOmcService);
    }

    @Override
    public IAgentInstance newAgentInstance(ISimulatedServer server, String engineUrl)
    {
        try {
            // Remove any existing instance, shutting it down if required.
            _removeInstance(server);
            // Create a new instance
            return createAgentInstance(server, engineUrl, false);
        } catch (Exception e) {
            // Any failure is rethrown unchecked, with a message built from the exception and its
            // cause.
            throw new RuntimeException(ObjectUtil.getMessageWithCause(e));
        }
    }

    public static boolean releaseAgentInstance(ISimulatedServer server)
    {
        return _removeInstance(server);
    }

    @Override
    public void shutdown()
    {
    }

    @Override
    public ObjectId generateAgentId(ISimulatedServer server, String tenantName, String dsPartition)
    {
        if (dsPartition != null) {
            // Append dataservice partition name to tenant
            tenantName += dsPartition;
        }
        return AgentHelper.createAgentIdentity(server.getHostName(), "", tenantName);
    }
}
