/*
 * Holds the switch for per-thread CPU collection in the Deepdive profiler, starting from the value
 * given to the constructor. On update the property text must be true or false in any case. A
 * changed value is stored and passed to the shared profiler from SingletonManager, and anything
 * else is logged and ignored.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler.property;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.runtime.context.SingletonManager;

public class DeepdiveProfilerEnableCpuCollectionDynamicProperty extends DynamicPropertyBoolean {
    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);

    public DeepdiveProfilerEnableCpuCollectionDynamicProperty(String name, Boolean value) {
        super(name, value);

    }

    public void updatedProperty(String propertyName) {

        String enableCpuCollection = GlobalDefinitions.getProperty(propertyName);

        // toLowerCase makes "TRUE" or "False" valid, which matches Boolean.valueOf ignoring case.
        if ((enableCpuCollection != null)
                && enableCpuCollection.toLowerCase().matches("true|false")) {

            Boolean newValue = Boolean.valueOf(enableCpuCollection);

            // Equal values end here with no call and no log.
            if (this.value != newValue) {

                this.value = newValue;
                SingletonManager.getDeepdiveProfiler().enableCpuCollection(this.value);
                if (this.value) {
                    _logger.log(Level.WARNING,
                            "Deepdive Profiler- Successfully enabled Deepdive profiler thread level cpu collection.");
                } else {
                    _logger.log(Level.WARNING,
                            "Deepdive Profiler- Successfully disabled Deepdive profiler thread level cpu collection.");
                }
            }
        } else {
            // Null or other text leaves the stored value as it was.
            _logger.log(Level.WARNING,
                    "Deepdive Profiler- Failed to enable/disable Deepdive profiler thread level cpu collection. Seems property value not correct, please recheck it.");
        }
    }
}
