/*
 * Defines the JFR duration event ApmEvents/HTTP_CLIENT with stack trace and thread;
 * ApmEventProducer loads it by the derived type name Http_client plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/HTTP_CLIENT", name = "HTTP_CLIENT", description = "An event triggered by executing HTTP_CLIENT operation.", stacktrace = true, thread = true)
public class Http_clientEvent extends ApmEvent {
    public Http_clientEvent(EventToken eventToken) {
        super(eventToken);
    }
}
