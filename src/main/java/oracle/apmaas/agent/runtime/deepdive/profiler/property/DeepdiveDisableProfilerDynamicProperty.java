/*
 * Keeps the flag that turns the Deepdive profiler off. It is read once from the global properties
 * at construction and re-read on each update. Updates accept only true or false, in any letter
 * case. A valid change is pushed to the shared profiler obtained from SingletonManager. Every
 * update ends by reporting the current value, with any error text, to ConfigurationReporter.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler.property;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.runtime.config.ConfigurationReporter;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.utility.trace.ErrMsgID;

/**
 * Dynamic Property for the {@code oracle.apmaas.agent.deepdive.disableProfiler} property.
 */

public class DeepdiveDisableProfilerDynamicProperty extends DynamicPropertyBoolean {

    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);
    //property for disabling the profiler. value is false by default.
    private static final String DEEPDIVE_PROFILER_DISABLE_PROPERTY_NAME = "oracle.apmaas.agent.deepdive.disableProfiler";

    /**
     * Boolean.valueOf gives true only for "true" in some letter case, so a missing or malformed
     * property starts with the profiler enabled (value false).
     */
    public DeepdiveDisableProfilerDynamicProperty() {
        super(DEEPDIVE_PROFILER_DISABLE_PROPERTY_NAME);
        String disable = GlobalDefinitions.getProperty(DEEPDIVE_PROFILER_DISABLE_PROPERTY_NAME);
        value = Boolean.valueOf(disable);
        if (value) {
            _logger.log(Level.INFO, "Deepdive Profiler- this feature is disabled");
        }
    }

    /**
     * Re-reads the property by name; the profiler is called only when a valid value differs from
     * the stored one.
     */
    public void updatedProperty(String propertyName) {
        String disable = GlobalDefinitions.getProperty(propertyName);
        String errorMsg = null;

        if (disable != null) {
            // Empty or non-boolean text such as "yes" keeps the old value and sets errorMsg for
            // the report below.
            if (disable.isEmpty() || !disable.toLowerCase().matches("true|false")) {
                errorMsg = "Err_" + ErrMsgID.APMS3001 + ": invalid configuration value : " + disable;

                _logger.log(Level.WARNING,
                        "Deepdive Profiler- Failed to enable/disable Deepdive profiler. Seems property value not correct, please recheck it.");
            }

            else {
                Boolean newValue = Boolean.valueOf(disable);
                if (this.value != newValue) {
                    this.value = newValue;
                    // The stored value is assigned before this call; the returned flag only
                    // chooses which message is logged.
                    Boolean disableProfilerSuccess =
                            SingletonManager.getDeepdiveProfiler().disableProfiler(this.value);
                    if (disableProfilerSuccess) {
                        if (this.value) {
                            _logger.log(Level.INFO,
                                    "Deepdive Profiler- Successfully disabled Deepdive Profiler");
                        } else {
                            _logger.log(Level.INFO,
                                    "Deepdive Profiler- Successfully enabled Deepdive Profiler");
                        }
                    } else {
                        _logger.log(Level.WARNING,
                                "Deepdive Profiler- Failed to enable/disable Deepdive profiler.");
                    }
                }
            }
        }

        else {
            // A removed property resets the stored flag to false without calling the profiler, so
            // the report then shows "false".
            this.value = false;
        }

        // Runs on every path, so the null and invalid cases are reported too; errorMsg stays null
        // unless the value was rejected.
        ConfigurationReporter.reportConfiguration(propertyName, String.valueOf(this.value), errorMsg);
    }
}
