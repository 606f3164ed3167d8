package oracle.apmaas.agent.instrumentation;

import java.util.concurrent.CyclicBarrier;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

/**
 * Hands the startup and shutdown of the agent to the agent runtime: its {@link StartupSignal}
 * (<code>oracle.apmaas.agent.runtime.AgentStartup</code>) is loaded through the agent class loader on first use.
 */
public class AgentSignalSender {

    private static final String STARTUP_CLASS = "oracle.apmaas.agent.runtime.AgentStartup";

    private static StartupSignal s_signal;

    private AgentSignalSender() {
    }

    /**
     * Starts the agent runtime.
     *
     * @param barrier awaited by the runtime once its startup is over (may be null)
     */
    public static void signalAgentStartup(CyclicBarrier barrier) {
        try {
            getSignal().signalAgentStartup(barrier);
        } catch (Exception e) {
            // Failures are logged, not thrown, so a runtime that cannot start does not make
            // premain throw.
            Trace.getBootstrapLogger().log(Level.SEVERE, "The agent runtime could not be started", e);
        }
    }

    /**
     * Stops the agent runtime.
     */
    public static void signalAgentShutdown() {
        try {
            getSignal().signalAgentShutdown();
        } catch (Exception e) {
            Trace.getBootstrapLogger().log(Level.SEVERE, "The agent runtime could not be stopped", e);
        }
    }

    /**
     * Synchronized so that startup and shutdown share one instance. A failed load leaves the field
     * null, and the next call tries again.
     */
    private static synchronized StartupSignal getSignal() throws Exception {
        if (s_signal == null) {
            // Loaded and initialized through the agent class loader, so the runtime classes come
            // from that loader.
            Class<?> startupClass = Class.forName(STARTUP_CLASS, true, AgentClassLoader.getInstance());
            s_signal = (StartupSignal) startupClass.getDeclaredConstructor().newInstance();
        }
        return s_signal;
    }
}
