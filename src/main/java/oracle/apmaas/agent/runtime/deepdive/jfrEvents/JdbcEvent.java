/*
 * Defines the JFR duration event ApmEvents/JDBC with stack trace and thread; ApmEventProducer
 * loads it reflectively as type Jdbc plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/JDBC", name = "JDBC", description = "An event triggered by executing JDBC operation.", stacktrace = true, thread = true)
public class JdbcEvent extends ApmEvent {
    public JdbcEvent(EventToken eventToken) {
        super(eventToken);
    }
}
