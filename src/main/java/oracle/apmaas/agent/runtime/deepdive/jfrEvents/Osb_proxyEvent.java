/*
 * Defines the JFR duration event ApmEvents/OSB_PROXY with stack trace and thread recorded;
 * ApmEventProducer loads it reflectively as type Osb_proxy plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/OSB_PROXY", name = "OSB_PROXY", description = "An event triggered by executing OSB_PROXY operation.", stacktrace = true, thread = true)
public class Osb_proxyEvent extends ApmEvent {
    public Osb_proxyEvent(EventToken eventToken) {
        super(eventToken);
    }
}
