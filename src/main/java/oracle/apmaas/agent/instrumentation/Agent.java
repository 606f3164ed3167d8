package oracle.apmaas.agent.instrumentation;

import java.lang.instrument.Instrumentation;

/**
 * The java agent: started with the JVM (premain) or attached to a running JVM (agentmain), it keeps the
 * JVM's {@link Instrumentation} and starts the agent runtime.
 */
public class Agent {

    private static volatile Instrumentation s_inst;

    private Agent() {
    }

    public static void premain(String args, Instrumentation inst) {
        // Stored before the runtime starts, so it is set by the time startup code asks for it.
        s_inst = inst;
        AgentSignalSender.signalAgentStartup(null);
    }

    public static void agentmain(String args, Instrumentation inst) {
        // Set before premain, so the startup it triggers already sees that the agent was attached.
        GlobalDefinitions.setAgentmain();
        premain(args, inst);
    }

    /**
     * @return the JVM's instrumentation, or null when the agent was not started as a java agent
     */
    public static Instrumentation getInstSingleton() {
        return s_inst;
    }
}
