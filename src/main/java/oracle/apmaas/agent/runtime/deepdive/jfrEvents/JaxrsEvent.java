/*
 * Defines the JFR duration event ApmEvents/JAXRS with stack trace and thread; ApmEventProducer
 * loads it reflectively as type Jaxrs plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/JAXRS", name = "JAXRS", description = "An event triggered by executing JAXRS operation.", stacktrace = true, thread = true)
public class JaxrsEvent extends ApmEvent {
    public JaxrsEvent(EventToken eventToken) {
        super(eventToken);
    }
}
