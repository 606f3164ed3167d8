/*
 * Base for the APM JFR duration events; its Name value is set when ApmEventProducer starts an
 * event and may be overwritten by EventProducer.endEvent before commit.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.DurationEvent;
import com.oracle.jrockit.jfr.EventToken;
import com.oracle.jrockit.jfr.ValueDefinition;

public abstract class ApmEvent extends DurationEvent{

    public ApmEvent(EventToken eventToken) {
        super(eventToken);
    }

    @ValueDefinition(name = "Name", description = "Event name")
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
