/*
 * Holds the Deepdive profiler's sample collection interval in milliseconds and pushes accepted
 * changes to the shared profiler from SingletonManager. Values must be plain decimal digits and at
 * least 125; anything else, including null, is only logged.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler.property;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyInt;
import oracle.apmaas.agent.runtime.context.SingletonManager;

public class DeepdiveProfilerCollectionIntervalDynamicProperty extends DynamicPropertyInt {
    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);

    public DeepdiveProfilerCollectionIntervalDynamicProperty(String name) {
        super(name);
    }

    public void updatedProperty(String propertyName) {

        String collectionInterval = GlobalDefinitions.getProperty(propertyName);

        // One to nine digits keeps parseInt inside int range and rules out signs and spaces; for
        // example "100" fails the 125 minimum, while "250" passes.
        if ((collectionInterval != null) && collectionInterval.matches("\\d{1,9}")
                && Integer.parseInt(collectionInterval) >= 125) {
            // An unchanged value skips both the profiler call and the log.
            if (this.value != Integer.parseInt(collectionInterval)) {
                this.value = Integer.parseInt(collectionInterval);
                SingletonManager.getDeepdiveProfiler().setCollectionInterval(this.value);
                _logger.log(Level.WARNING,
                        "Deepdive Profiler- Successfully set collection interval for Deepdive profiler.");
            }
        } else {
            // Rejected input leaves the stored interval unchanged.
            _logger.log(Level.WARNING, " Deepdive Profiler - Invalid Deepdive profiler collection interval(milliseconds) = "
                    + collectionInterval
                    + " . Please note profiler collection interval should be greater than or equal to "
                    + 125
                    + " milliseconds and less than or equal to the duration for which the profiler is scheduled ");
        }
    }
}
