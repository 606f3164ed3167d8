/*
 * Defines the JFR duration event ApmEvents/OSB_JCA with stack trace and thread recorded;
 * ApmEventProducer loads it reflectively as type Osb_jca plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/OSB_JCA", name = "OSB_JCA", description = "An event triggered by executing OSB_JCA operation.", stacktrace = true, thread = true)
public class Osb_jcaEvent extends ApmEvent {
    public Osb_jcaEvent(EventToken eventToken) {
        super(eventToken);
    }
}
