package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

/**
 * Defines the JFR duration event ApmEvents/CUSTOM with stack trace and thread recorded;
 * ApmEventProducer loads it reflectively as type Custom plus Event.
 */
@EventDefinition(path = "ApmEvents/CUSTOM", name = "CUSTOM", description = "An event triggered by executing CUSTOM operation.", stacktrace = true, thread = true)
public class CustomEvent extends ApmEvent {
    public CustomEvent(EventToken eventToken) {
        super(eventToken);
    }
}
