/*
 * Defines the JFR duration event ApmEvents/JAXWS with stack trace and thread; ApmEventProducer
 * loads it reflectively as type Jaxws plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/JAXWS", name = "JAXWS", description = "An event triggered by executing JAXWS operation.", stacktrace = true, thread = true)
public class JaxwsEvent extends ApmEvent {
    public JaxwsEvent(EventToken eventToken) {
        super(eventToken);
    }
}
