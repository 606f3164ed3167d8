/*
 * Defines the JFR duration event ApmEvents/AKKA_HTTP, recording stack trace and thread;
 * ApmEventProducer loads it reflectively as type Akka_http plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/AKKA_HTTP", name = "AKKA_HTTP", description = "An event triggered by executing AKKA_HTTP operation.", stacktrace = true, thread = true)
public class Akka_httpEvent extends ApmEvent {
    public Akka_httpEvent(EventToken eventToken) {
        super(eventToken);
    }
}
