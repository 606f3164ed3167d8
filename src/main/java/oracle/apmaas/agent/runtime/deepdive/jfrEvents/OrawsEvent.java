/*
 * Defines the JFR duration event ApmEvents/ORAWS with stack trace and thread; ApmEventProducer
 * loads it reflectively as type Oraws plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/ORAWS", name = "ORAWS", description = "An event triggered by executing ORAWS operation.", stacktrace = true, thread = true)
public class OrawsEvent extends ApmEvent {
    public OrawsEvent(EventToken eventToken) {
        super(eventToken);
    }
}
