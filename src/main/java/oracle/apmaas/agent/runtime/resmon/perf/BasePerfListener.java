/*
 * Base for perf listeners that turn a measured percentage into a GREEN, YELLOW or RED status using
 * a low and a high threshold. Subclasses compute the ratio in getStatus and pass it to
 * updateStatus. A threshold set to zero or below falls back to the default passed to this
 * constructor.
 */
package oracle.apmaas.agent.runtime.resmon.perf;

public abstract class BasePerfListener implements PerfListener {
    protected PerfStatus status;

    protected float lowThreshold;
    protected final float defaultLowThreshold;
    protected float highThreshold;
    protected final float defaultHighThreshold;

    public BasePerfListener(float defaultLowThreshold, float defaultHighThreshold) {
        this.defaultLowThreshold = defaultLowThreshold;
        this.defaultHighThreshold = defaultHighThreshold;
    }

    public void useStatus(PerfStatus status) {
        this.status = status;
        status.setName(name());
    }

    public PerfStatus getStatus() {
        PerfStatus res;
        // use the old one if possible
        if (this.status != null) {
            res = status;
            // Clearing the reused status means that a subclass which finds nothing to measure
            // returns it with a null status instead of the previous reading.
            res.setStatus(null);
        } else {
            res = new PerfStatus();
            res.setName(name());
        }

        return res;
    }

    protected void updateStatus(PerfStatus res, float ratio) {
        // Both bounds count as YELLOW: with low 30 and high 50, a ratio of 30 or 50 is YELLOW,
        // 29.9 is GREEN and 50.1 is RED.
        if (ratio < getLowThreshold()) {
            res.setStatus(Status.GREEN);
        } else if (ratio > getHighThreshold()) {
            res.setStatus(Status.RED);
        } else {
            res.setStatus(Status.YELLOW);
        }
    }

    @Override
    public void setLowThreshold(float low) {
        this.lowThreshold = low;
    }

    @Override
    public float getLowThreshold() {
        return lowThreshold > 0.0f ? lowThreshold : defaultLowThreshold;
    }

    @Override
    public void setHighThreshold(float high) {
        this.highThreshold = high;
    }

    @Override
    public float getHighThreshold() {
        return highThreshold > 0.0f ? highThreshold : defaultHighThreshold;
    }
}
