package oracle.apmaas.agent.instrumentation.custom;

import java.util.Collection;
import java.util.Collections;

/**
 * The instrumentation monitors created from the user's custom pointcut definitions. No bytecode
 * instrumentation takes place here, so no custom pointcut is loaded and no monitor is created from one.
 */
public enum CustomPointcutConfiguration {
    /**
     * This is the only constant, so it is the one shared configuration instance.
     */
    CUSTOM;

    /**
     * @return the number of monitors created from the custom pointcuts
     */
    public int getInitializedMonitors() {
        // This is always 0, since no custom pointcut is ever loaded.
        return 0;
    }

    /**
     * @return the technologies the custom pointcuts monitor
     */
    public Collection<String> getMonitoredTechnologies() {
        // This is always the same immutable empty set, so callers cannot add to it.
        return Collections.emptySet();
    }
}
