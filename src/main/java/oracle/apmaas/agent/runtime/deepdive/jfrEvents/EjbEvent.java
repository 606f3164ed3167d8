/*
 * Defines the JFR duration event ApmEvents/EJB with stack trace and thread; ApmEventProducer
 * creates instances through this EventToken constructor for type Ejb.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/EJB", name = "EJB", description = "An event triggered by executing EJB operation.", stacktrace = true, thread = true)
public class EjbEvent extends ApmEvent {
    public EjbEvent(EventToken eventToken) {
        super(eventToken);
    }
}
