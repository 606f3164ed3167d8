/*
 * Defines the JFR duration event ApmEvents/SERVLET with stack trace and thread recorded;
 * ApmEventProducer loads it reflectively as type Servlet plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/SERVLET", name = "SERVLET", description = "An event triggered by executing SERVLET operation.", stacktrace = true, thread = true)
public class ServletEvent extends ApmEvent {

    public ServletEvent(EventToken eventToken) {
        super(eventToken);
    }
}
