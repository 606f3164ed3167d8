package oracle.apmaas.agent.runtime.resmon.perf;

/**
 * A named check that turns a measured percentage into a Status, using a low and a high threshold.
 */
public interface PerfListener {
    String name();

    // set the threshold dynamically
    void setLowThreshold(float low);

    float getLowThreshold();

    void setHighThreshold(float high);

    float getHighThreshold();

    // bind a status
    void useStatus(PerfStatus status);

    // get the status
    PerfStatus getStatus();
}
