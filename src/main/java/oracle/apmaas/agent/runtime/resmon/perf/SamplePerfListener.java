package oracle.apmaas.agent.runtime.resmon.perf;

// The perf listener that needs sampling
public interface SamplePerfListener extends PerfListener {
    /**
     * Called from PerfMonitor.startSample(). stop() closes the window whose figures getStatus()
     * then uses.
     */
    void start();

    void stop();
}
