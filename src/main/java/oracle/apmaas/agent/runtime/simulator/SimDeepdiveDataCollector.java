/*
 * Makes deepdive data collection a no-op in the simulator: start, suspend and cleanup do nothing,
 * so no collection tasks are scheduled or cancelled here, and the executor getter returns whatever
 * the parent provides.
 */
package oracle.apmaas.agent.runtime.simulator;

import java.util.concurrent.ScheduledExecutorService;

import oracle.apmaas.agent.runtime.deepdive.DeepdiveDataCollector;

/**
 * Deepdive data collector that collects nothing in the simulator.
 */
public class SimDeepdiveDataCollector extends DeepdiveDataCollector {

    @Override
    public void startDeepdiveDataCollection() {
    }

    @Override
    public void suspendAllScheduledDataCollectionTasks() {
    }


    @Override
    public void cleanup() {
        
    }

    @Override
    public ScheduledExecutorService getExecuterServive() {
        return super.getExecuterServive();
    }
}
