/*
 * Defines the JFR duration event ApmEvents/OSB_BUSINESS with stack trace and thread;
 * ApmEventProducer loads it by the derived type name Osb_business plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/OSB_BUSINESS", name = "OSB_BUSINESS", description = "An event triggered by executing OSB_BUSINESS operation.", stacktrace = true, thread = true)
public class Osb_businessEvent extends ApmEvent {
    public Osb_businessEvent(EventToken eventToken) {
        super(eventToken);
    }
}
