package oracle.apmaas.agent.runtime.deepdive;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyLong;
import oracle.apmaas.agent.runtime.context.SingletonManager;

/**
 * This is the dynamic property class to change the Deepdive data collection frequency. This triggers to registered listener, once property is updated by running instrumentation definition timer.
 */
public class DeepdiveCollectionIntervalDynamicProperty extends DynamicPropertyLong {

    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);

    public DeepdiveCollectionIntervalDynamicProperty(String name, long defaultValue) {
        super(name, defaultValue);
    }

    /**
     * A new value is accepted only if it is at least MIN_COLLECTION_INTERVAL and differs from the
     * current one. With 250 current, 40 logs a warning and keeps 250, while 250 again does
     * nothing. An accepted value also replaces any interval that adaptive rescheduling had set.
     */
    @Override
    public void updatedProperty(String propertyName) {

        // Set the value 'newValue' as the new snapshot collection interval after validation
        long newValue = GlobalDefinitions.getLong(propertyName, this.value);
        if (newValue >= DeepdiveConstants.MIN_COLLECTION_INTERVAL && newValue != this.value) {

            this.value = newValue;
            if (_logger.isLoggable(Level.INFO)) {
                    _logger.log(Level.INFO, " Rescheduling Deepdive snapshot collections with new interval(milliseconds) = " + this.value);
            }
            // The stats copy is updated as well because isRescheduleDeepdiveCollectionTask scales
            // from m_currentSampleCollectionInterval.
            SingletonManager.getDeepdiveCollectionStats().m_currentSampleCollectionInterval = this.value;
            SingletonManager.getDeepdiveDataCollector().suspendAllScheduledDataCollectionTasks();
            SingletonManager.getDeepdiveDataCollector().startDeepdiveDataCollection();

        } else if (newValue != this.value) {
                _logger.log(Level.WARNING, " Invalid Deepdive snapshot collection interval(milliseconds) = " + newValue + " . Please note snapshot collection interval should be greater than 0");
        }
    }

}
