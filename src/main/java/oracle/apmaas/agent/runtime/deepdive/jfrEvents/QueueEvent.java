/*
 * Defines the JFR duration event ApmEvents/QUEUE with stack trace and thread; ApmEventProducer
 * loads it reflectively as type Queue plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/QUEUE", name = "QUEUE", description = "An event triggered by executing QUEUE operation.", stacktrace = true, thread = true)
public class QueueEvent extends ApmEvent {
    public QueueEvent(EventToken eventToken) {
        super(eventToken);
    }
}
