/*
 * Defines the JFR duration event ApmEvents/JSP with stack trace and thread; ApmEventProducer loads
 * it reflectively as type Jsp plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/JSP", name = "JSP", description = "An event triggered by executing JSP operation.", stacktrace = true, thread = true)
public class JspEvent extends ApmEvent {
    public JspEvent(EventToken eventToken) {
        super(eventToken);
    }
}
