/*
 * Binds one event type name to its ApmEvent subclass and creates a fresh event instance on each
 * start. The constructor resolves the class by name, lets the EventProducer constructor register
 * it, then caches the EventToken constructor that startEvent invokes.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.DurationEvent;
import com.oracle.jrockit.jfr.EventToken;

import java.lang.reflect.Constructor;
import java.util.logging.Level;

/**
 * Registers APM JFR Event producers
 */
public class ApmEventProducer extends EventProducer {
    Class eventClass = null;
    Constructor eventClassConstructor = null;

    public ApmEventProducer(String eventType) throws Exception {
        // Class.forName runs before the superclass constructor, so a missing event class throws
        // here and leaves nothing in the producer registry.
        super(Class.forName("oracle.apmaas.agent.runtime.deepdive.jfrEvents."+eventType+"Event"), eventType);
        eventClass = Class.forName("oracle.apmaas.agent.runtime.deepdive.jfrEvents."+eventType+"Event");
        eventClassConstructor = eventClass.getDeclaredConstructor(EventToken.class)  ;
    }

    @Override
    DurationEvent startEvent(Object eventName) {
        ApmEvent apmEvent = null;
        try {
            // A null token means producer creation or event registration failed in EventProducer,
            // so no event can be recorded for this type.
            if(this.token == null) {
                if (_logger.isLoggable(Level.FINEST)) _logger.log(Level.FINEST, "Deepdive JFR Event Integration - Did not get token object for this event " + type);
                return null;
            }
            apmEvent = (ApmEvent) eventClassConstructor.newInstance(this.token) ;
            // A disabled event in the running recording yields null, so EventProducer.startEvent
            // neither begins nor tracks it.
            if(apmEvent != null && apmEvent.getEventInfo().isEnabled()) {
                apmEvent.setName(eventName.toString());
                if (_logger.isLoggable(Level.FINEST)) _logger.log(Level.FINEST, "Deepdive JFR Event Start - " + type);
                return apmEvent;
            }

        } catch (Exception e) {
            _logger.log(Level.WARNING,"Deepdive JFR Event Integration - Failed to start integration of APM event of type : "+ type +" with JFR. The data for this event will not be available in JFR dump",e);
            return null;
        }
        return null;
    }

    @Override
    String getProducerName() {
        return type+"Producer";
    }

    @Override
    String getProducerDesc() {
        return type + " event producer";
    }

    @Override
    String getEventExampleURL() {
        return "http://www.example.com/" + type.toString().toLowerCase();
    }
}
