/*
 * Represents the agent itself as a resource: its state reads the agent-initialized flag, and
 * shutting it down clears that flag and signals agent shutdown, while startup does nothing, so
 * once stopped it is not brought back from here.
 */
package oracle.apmaas.agent.runtime.resmon;

import oracle.apmaas.agent.instrumentation.AgentSignalSender;
import oracle.apmaas.agent.runtime.context.SingletonManager;

public class ApmAgentLifecycle extends BaseResLifecycle {
    private ApmAgentLifecycle() {
    }
    public static final String AGENT_RESOURCE_NAME = "ApmAgent";
    public static final ApmAgentLifecycle instance = new ApmAgentLifecycle();

    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
        SingletonManager.setAgentInitialized(false);
        AgentSignalSender.signalAgentShutdown();
    }

    @Override
    public String name() {
        return AGENT_RESOURCE_NAME;
    }

    @Override
    public ResourceState state() {
        return SingletonManager.isAgentInitialized() ? ResourceState.UP: ResourceState.DOWN;
    }
}
