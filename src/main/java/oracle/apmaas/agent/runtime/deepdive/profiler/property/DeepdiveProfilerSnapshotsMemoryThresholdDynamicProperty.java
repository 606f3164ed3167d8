/*
 * Holds the limit, in megabytes, on memory the Deepdive profiler may use for collected samples,
 * and passes accepted changes to the shared profiler from SingletonManager. The text is trimmed,
 * must be plain digits, and must lie within the minimum and maximum in DeepdiveConstants.
 * Out-of-range or malformed values are logged with that range and change nothing.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler.property;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyLong;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveConstants;

/**
 * Dynamic Property for the Deepdive profiler snapshots memory threshold.
 * The property determines how much memory can be used for storing profiler collected samples data.
 */


public class DeepdiveProfilerSnapshotsMemoryThresholdDynamicProperty extends DynamicPropertyLong {

    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);

    public DeepdiveProfilerSnapshotsMemoryThresholdDynamicProperty(String name) {
        super(name);
    }

    public void updatedProperty(String propertyName) {

        String newValue = GlobalDefinitions.getProperty(propertyName);

        // At most 18 digits keeps parseLong within long range. Signs are rejected, so "-5" lands
        // in the malformed branch. Surrounding spaces are allowed because the text is trimmed
        // first.
        if ((newValue != null) && newValue.trim().matches("\\d{1,18}")) {

            Long newThreshold = Long.parseLong(newValue.trim());
            // Both bounds are inclusive: a value equal to either limit is accepted.
            if (newThreshold < DeepdiveConstants.PROFILER_COLLECTED_SNAPSHOTS_MEMORY_THRESHOLD_MIN_VALUE_MB  || newThreshold  > DeepdiveConstants.PROFILER_COLLECTED_SNAPSHOTS_MEMORY_THRESHOLD_MAX_VALUE_MB)  {
                _logger.log(Level.WARNING,
                        "Deepdive Profiler- Invalid property value : " + newValue + ". Set value in range "
                            + DeepdiveConstants.PROFILER_COLLECTED_SNAPSHOTS_MEMORY_THRESHOLD_MIN_VALUE_MB
                            + " - " + DeepdiveConstants.PROFILER_COLLECTED_SNAPSHOTS_MEMORY_THRESHOLD_MAX_VALUE_MB);
            }
             else if (this.value != newThreshold) {
                // Reached only for an in-range value that differs from the stored one.
                this.value = newThreshold;
                SingletonManager.getDeepdiveProfiler().setSnapshotsMemoryThreshold(this.value);
                _logger.log(Level.WARNING,
                        "Deepdive Profiler- Successfully set collected snapshots memory threshold for Deepdive profiler.");
            }
        } else {
            _logger.log(Level.WARNING,
                    "Deepdive Profiler- Invalid property value : " + newValue + ". Set value in range "
                        + DeepdiveConstants.PROFILER_COLLECTED_SNAPSHOTS_MEMORY_THRESHOLD_MIN_VALUE_MB
                        + " - " + DeepdiveConstants.PROFILER_COLLECTED_SNAPSHOTS_MEMORY_THRESHOLD_MAX_VALUE_MB);
        }
    }

}
