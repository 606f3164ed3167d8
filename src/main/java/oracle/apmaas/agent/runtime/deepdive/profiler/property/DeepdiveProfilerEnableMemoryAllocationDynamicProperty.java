/*
 * Holds the switch for per-thread memory allocation statistics in the Deepdive profiler; the
 * starting value comes from the superclass constructor. Updates take true or false in any case,
 * store a changed value and pass it to the shared profiler's enableMemoryAlloc. Null or other text
 * is logged and leaves the value alone.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler.property;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.runtime.context.SingletonManager;

public class DeepdiveProfilerEnableMemoryAllocationDynamicProperty
        extends DynamicPropertyBoolean {

    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);

    public DeepdiveProfilerEnableMemoryAllocationDynamicProperty(String name) {
        super(name);

    }

    public void updatedProperty(String propertyName) {

        String enableMemoryCollection = GlobalDefinitions.getProperty(propertyName);

        // "True" and "FALSE" pass because the text is lowercased before matching, and
        // Boolean.valueOf ignores case too.
        if ((enableMemoryCollection != null)
                && enableMemoryCollection.toLowerCase().matches("true|false")) {

            // Reapplying the current value does nothing, so the profiler is called only on a real
            // change.
            if (this.value != Boolean.valueOf(enableMemoryCollection)) {

                this.value = Boolean.valueOf(enableMemoryCollection);
                SingletonManager.getDeepdiveProfiler().enableMemoryAlloc(this.value);
                if (this.value) {
                    _logger.log(Level.INFO, "Deepdive Profiler- Successfully enabled Deepdive profiler thread level memory stat collections");
                } else {
                    _logger.log(Level.INFO, "Deepdive Profiler- Successfully disabled Deepdive profiler thread level memory stat collections");
                }
            }
        } else {
            _logger.log(Level.WARNING, "Deepdive Profiler- Failed to enable/disable thread level memory collection. Seems property value not correct, please recheck it.");
        }
    }
}
