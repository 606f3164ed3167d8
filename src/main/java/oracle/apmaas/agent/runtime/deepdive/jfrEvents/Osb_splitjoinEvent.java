/*
 * Defines the JFR duration event ApmEvents/OSB_SPLITJOIN with stack trace and thread;
 * ApmEventProducer loads it by the derived type name Osb_splitjoin plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/OSB_SPLITJOIN", name = "OSB_SPLITJOIN", description = "An event triggered by executing OSB_SPLITJOIN operation.", stacktrace = true, thread = true)
public class Osb_splitjoinEvent extends ApmEvent {
    public Osb_splitjoinEvent(EventToken eventToken) {
        super(eventToken);
    }
}
