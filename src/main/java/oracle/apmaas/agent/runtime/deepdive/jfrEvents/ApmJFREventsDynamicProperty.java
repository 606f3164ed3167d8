/*
 * Boolean switch for APM JFR event integration that can be on only while DumpJFR reports JFR
 * support ON. Configuration updates re-read the property and ask the shared ApmJFREventHandler to
 * register producers, which it does once.
 */
package oracle.apmaas.agent.runtime.deepdive.jfrEvents;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.deepdive.diagnostics.DiagnosticBase;
import oracle.apmaas.agent.runtime.deepdive.diagnostics.DumpJFR;

/**
 * Enable/Disable APM JFR Event
 */
public class ApmJFREventsDynamicProperty extends DynamicPropertyBoolean {
    private final static Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);

    public ApmJFREventsDynamicProperty(String name) {
        // Defaults to enabled, then is forced off when JFR support is not ON.
        super(name, true);
        if(DumpJFR._status != DiagnosticBase.DIAGNOSTIC_SUPPORT.ON) {
            value = false;
        }
    }

    public void updatedProperty(String propertyName) {
        if(DumpJFR._status == DiagnosticBase.DIAGNOSTIC_SUPPORT.ON) {
            String enable = GlobalDefinitions.getProperty(propertyName);
            if(enable != null) {
                // Accepts true or false in any case, e.g. TRUE enables, since Boolean.valueOf also
                // ignores case. Other text such as yes leaves the value unchanged and logs a
                // warning.
                if(!enable.isEmpty() && enable.toLowerCase().matches("true|false")) {
                    Boolean newValue = Boolean.valueOf(enable);
                    if (value != newValue) {
                        value = newValue;
                        if(value) {
                            _logger.log(Level.INFO,"Deepdive JFR Event Integration - Successfully enabled Deepdive JFR event integration");
                        }
                        else {
                            _logger.log(Level.INFO,"Deepdive JFR Event Integration - Successfully disabled Deepdive JFR event integration");
                        }
                    }
                    // Called even when the value did not change; after the first successful
                    // registration the handler returns early, so repeats only log.
                    SingletonManager.getApmJFREventHandler().registerJFREventProducers();
                }
                else
                    _logger.log(Level.WARNING,"Deepdive JFR Event Integration - Failed to enable/disable Deepdive JFR event integration. It seems that the property value is not correct, please recheck it.");
            }
            else {
                // An absent property restores the default of enabled.
                value = true;
                _logger.log(Level.INFO,"Deepdive JFR Event Integration - JFR event integration is enabled by default. It can be disabled from config file");
                SingletonManager.getApmJFREventHandler().registerJFREventProducers();
            }
        }
        else {
            // Without JFR support the switch stays off whatever the configuration says.
            value = false;
            _logger.log(Level.INFO,"Deepdive JFR Event Integration - Ignoring enabling/disabling of JFR Event Integration as JFR support is "+DumpJFR._status);
        }
    }
}
