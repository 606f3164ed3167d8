/*
 * Defines the JFR duration event ApmEvents/HTTP with stack trace and thread; ApmEventProducer
 * loads it reflectively as type Http plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/HTTP", name = "HTTP", description = "An event triggered by executing HTTP operation.", stacktrace = true, thread = true)
public class HttpEvent extends ApmEvent {
    public HttpEvent(EventToken eventToken) {
        super(eventToken);
    }
}
