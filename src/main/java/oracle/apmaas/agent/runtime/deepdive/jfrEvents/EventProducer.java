/*
 * Keeps a static registry from type name to producer and a weak set of open events. A subclass
 * instance creates and registers a JFR Producer for one event class when built; startEvent finds
 * the producer by type, gets an event from it, begins and tracks it, and endEvent ends, commits
 * and untracks it.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import com.oracle.jrockit.jfr.DurationEvent;
import com.oracle.jrockit.jfr.EventToken;
import com.oracle.jrockit.jfr.Producer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveConstants;

/**
 * Create events and its producers
 */
public abstract class EventProducer {
    static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);
    protected EventToken token;
    protected Producer producer;
    protected String type;
    /**
     * Weak keys let events that are started but never ended drop out after garbage collection; the
     * map's size caps how many events may be open at once.
     */
    private static Map<Object, Boolean>  _weakEventMap = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    private static Map<String, EventProducer>  _producersMap = new HashMap<String, EventProducer>();
    private EventProducer(){
        //Not to be used directly.
    }

    public EventProducer(Class eventClass, String type) {
        // Registered before the Producer exists, so a type whose producer or token failed is still
        // found, and ApmEventProducer.startEvent then returns null for it.
        _producersMap.put(type, this);
        // type must be set before createProducer, which calls the subclass name, description and
        // URL hooks that read it.
        this.type = type;
        this.producer = createProducer();
        if (this.producer != null) {
            token = createToken(eventClass);
            if(token != null)
                producer.register();
        }
    }

    private  <E extends DurationEvent> EventToken createToken(Class<E> classType) {
        try {
            return producer.addEvent(classType);
        } catch (Exception e) {
            _logger.log(Level.WARNING,"Deepdive JFR Event Integration - Failed to register APM event of type : "+ type +" with its respective producer. Hence cannot inject data for this event in JFR ",e);
            return null;
        }
    }

    private Producer createProducer() {
        try {
            return new Producer(getProducerName(), getProducerDesc(), getEventExampleURL());
        } catch (Exception e) {
            _logger.log(Level.WARNING,"Deepdive JFR Event Integration - Failed to create producer for event of type : "+type+". Hence cannot inject data for this event in JFR ",e);
            return null;
        }
    }

    static void endEvent(Object event, String eventName) {
        if(event != null && event instanceof ApmEvent) {
            ApmEvent durationEvent = (ApmEvent) event;
            durationEvent.setName(eventName);
            endEvent(event);
        }
    }

    static void endEvent(Object event) {
        if(event != null && event instanceof ApmEvent) {
            DurationEvent durationEvent = (DurationEvent) event;
            try {
                // end then commit records the duration and writes the event to the recording.
                durationEvent.end();
                durationEvent.commit();
                if (_logger.isLoggable(Level.FINEST)) _logger.log(Level.FINEST, "Deepdive JFR Event End - " + event.getClass().getName());
            } catch (Exception e) {
                _logger.log(Level.WARNING,"Deepdive JFR Event Integration - Failed to end the event for type : "+durationEvent.getEventInfo().getName(),e);

            } finally {
                // Untracking happens even on failure so a broken event does not keep counting
                // toward the cap.
                _weakEventMap.remove(event);
            }
        }
    }
    /**
     *
     * @param type of event
     * @param eventInfo
     * @return Depending upon the type of event, returns that subtype of DurationEvent by the call of startEvent()
     */
    static DurationEvent startEvent(String type, Object eventInfo) {
        // Strictly greater: with threshold N, a start at size N is allowed and raises the size to
        // N+1, after which starts return null until events end.
        if(_weakEventMap.size() >DeepdiveConstants.JFR_APM_EVENTS_THRESHOLD) {
            return null;
        }
        EventProducer producer = _producersMap.get(type);
        if(producer != null) {
            DurationEvent event = producer.startEvent(eventInfo);
            if (event != null) {
                event.begin();
                _weakEventMap.put(event, null);
                return event;
            }
        }
        return null;
    }

    abstract DurationEvent startEvent(Object eventName);
    abstract String getProducerName();
    abstract String getProducerDesc();
    abstract String getEventExampleURL();
}
