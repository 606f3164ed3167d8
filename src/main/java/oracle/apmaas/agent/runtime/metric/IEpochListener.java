package oracle.apmaas.agent.runtime.metric;

// Interface for listening to timeInterval related events from IMetricProcessor

public interface IEpochListener {
    /**
     * Called on the reporting thread after each interval's metric sets have been handed to the
     * sender.
     */
    void startNewInterval();
}
