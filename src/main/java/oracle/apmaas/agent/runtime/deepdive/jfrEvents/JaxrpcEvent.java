/*
 * Defines the JFR duration event ApmEvents/JAXRPC with stack trace and thread recorded;
 * ApmEventProducer loads it reflectively as type Jaxrpc plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/JAXRPC", name = "JAXRPC", description = "An event triggered by executing JAXRPC operation.", stacktrace = true, thread = true)
public class JaxrpcEvent extends ApmEvent {
    public JaxrpcEvent(EventToken eventToken) {
        super(eventToken);
    }
}
