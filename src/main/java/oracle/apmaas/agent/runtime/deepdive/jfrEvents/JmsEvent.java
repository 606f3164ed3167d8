/*
 * Defines the JFR duration event ApmEvents/JMS with stack trace and thread; ApmEventProducer loads
 * it reflectively as type Jms plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/JMS", name = "JMS", description = "An event triggered by executing JMS operation.", stacktrace = true, thread = true)
public class JmsEvent extends ApmEvent {
    public JmsEvent(EventToken eventToken) {
        super(eventToken);
    }
}
