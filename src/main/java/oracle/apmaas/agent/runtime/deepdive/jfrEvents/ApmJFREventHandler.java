/*
 * Maps each public field name of OperationGenre to an event type name and, when JFR event
 * integration is enabled, creates one ApmEventProducer per type. Instrumentation calls startEvent
 * with a genre and later passes the returned object to endEvent; both delegate to EventProducer's
 * static methods only while the dynamic property is on.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;

/**
 * This is the Driver which handles JFR events
 */
public class ApmJFREventHandler {
    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);
    /**
     * Set only after producers were created with integration on, so a call made while disabled can
     * still register them later.
     */
    private boolean m_initialized = false;
    private Field[] m_probes = OperationGenre.class.getFields();
    private Map<String,String> m_eventMap = new HashMap<String,String>();
    ApmJFREventsDynamicProperty m_enableJFREventIntegration = null;

    public ApmJFREventHandler() {
        // The property is created before registration because registerJFREventProducers reads its
        // value.
        m_enableJFREventIntegration = new ApmJFREventsDynamicProperty("oracle.apmaas.agent.deepdive.jfrEvent");
        registerJFREventProducers();
    }

    void registerJFREventProducers() {
        if(m_initialized) {
            _logger.log(Level.INFO, "Deepdive JFR Event Integration - already initialized.");
            return;
        }
        for(int i=0; i<m_probes.length; i++) {
            // Capitalizes only the first letter: HTTP_CLIENT becomes H plus ttp_client, giving
            // Http_client, which ApmEventProducer turns into class Http_clientEvent.
            String eventType = String.valueOf(m_probes[i].getName().charAt(0)).toUpperCase() + m_probes[i].getName().substring(1).toLowerCase();
            m_eventMap.put(m_probes[i].getName(), eventType);
        }
        if(m_enableJFREventIntegration.value) {
            for (String eventType : m_eventMap.values()) {
                try {
                    // The producer is not kept here; the EventProducer constructor stores it in
                    // its static map by type.
                    new ApmEventProducer(eventType);
                    _logger.log(Level.INFO, "Deepdive JFR Event Integration - APM JFR event : " + eventType + " registered successfully. The data for this event will be injected in JFR.");
                } catch (Exception e) {
                    _logger.log(Level.WARNING, "Deepdive JFR Event Integration - Failed to register APM JFR event : " + eventType + ". The data for this event will not be injected in JFR. ", e);
                }
            }
            // Set even if some types failed, so failed types are not retried by later calls.
            m_initialized = true;
        }
        else {
            _logger.log(Level.INFO,"Deepdive JFR Event Integration - Either APM JFR event collection is disabled from config file or JFR support is not 'ON'");
        }
    }

    public void endEvent(Object event, String eventName) {
        if(m_enableJFREventIntegration.value) {
            EventProducer.endEvent(event, eventName);
        }
        else if(_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST,"Deepdive JFR Event Integration - disabled from configuration file");
        }
    }

    public void endEvent(Object event) {
        if(m_enableJFREventIntegration.value) {
            EventProducer.endEvent(event);
        }
        else if(_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST,"Deepdive JFR Event Integration - disabled from configuration file");
        }
    }

    /**
     * Returns null when integration is off, the genre is unknown, or EventProducer declines;
     * endEvent ignores null, so callers can pass the result back unchanged.
     */
    public Object startEvent(String genre, Object eventInfo) {
        if(m_enableJFREventIntegration.value) {
            String type = m_eventMap.get(genre);
            if(type != null) {
                return EventProducer.startEvent(type, eventInfo);
            }
            else if(_logger.isLoggable(Level.FINE)) {
                _logger.log(Level.FINE,"Deepdive JFR Event Integration - Event type for genre : "+genre+" is not present.");
            }
        }
        else if(_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST,"Deepdive JFR Event Integration - disabled from configuration file");
        }
        return null;
    }

    public Map<String, String> getEventMap() {
        // Returns the live map, so a caller's changes alter genre lookups in startEvent.
        return m_eventMap;
    }
}
