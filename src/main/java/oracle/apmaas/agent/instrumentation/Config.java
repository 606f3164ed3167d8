package oracle.apmaas.agent.instrumentation;

import java.util.HashSet;
import java.util.Set;

/**
 * What the instrumentation layer set up from its pointcut definitions. Here no bytecode instrumentation takes
 * place, so no monitor is ever initialized ({@link #s_initializedMonitors} stays -1).
 */
public class Config {

    /** number of instrumentation monitors created, -1 while their initialization has not taken place */
    public static volatile int s_initializedMonitors = -1;

    /** the technologies the instrumentation monitors */
    public static volatile Set<String> s_monitoredTechnologies = new HashSet<String>();

    /**
     * Holds only static state and is never instantiated.
     */
    private Config() {
    }
}
