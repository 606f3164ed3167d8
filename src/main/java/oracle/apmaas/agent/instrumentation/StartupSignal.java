package oracle.apmaas.agent.instrumentation;

import java.util.concurrent.CyclicBarrier;

/**
 * The agent runtime's entry points for the instrumentation layer, implemented by
 * <code>oracle.apmaas.agent.runtime.AgentStartup</code> and reached through {@link AgentSignalSender}.
 */
public interface StartupSignal {

    /**
     * Starts the agent runtime on a thread of its own.
     *
     * @param barrier awaited by the runtime once its startup is over (may be null)
     */
    void signalAgentStartup(CyclicBarrier barrier);

    /**
     * Stops the agent runtime on a thread of its own.
     */
    void signalAgentShutdown();
}
