/*
 * Defines the JFR duration event ApmEvents/AKKA_UNKNOWN with stack trace and thread;
 * ApmEventProducer loads it by the derived type name Akka_unknown plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/AKKA_UNKNOWN", name = "AKKA_UNKNOWN", description = "An event triggered by executing AKKA_UNKNOWN operation.", stacktrace = true, thread = true)
public class Akka_unknownEvent extends ApmEvent {
    public Akka_unknownEvent(EventToken eventToken) {
        super(eventToken);
    }
}
