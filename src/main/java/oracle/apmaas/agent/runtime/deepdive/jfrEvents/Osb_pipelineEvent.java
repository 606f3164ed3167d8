/*
 * Defines the JFR duration event ApmEvents/OSB_PIPELINE with stack trace and thread;
 * ApmEventProducer loads it by the derived type name Osb_pipeline plus Event.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.EventDefinition;
import com.oracle.jrockit.jfr.EventToken;

@EventDefinition(path = "ApmEvents/OSB_PIPELINE", name = "OSB_PIPELINE", description = "An event triggered by executing OSB_PIPELINE operation.", stacktrace = true, thread = true)
public class Osb_pipelineEvent extends ApmEvent {
    public Osb_pipelineEvent(EventToken eventToken) {
        super(eventToken);
    }
}
