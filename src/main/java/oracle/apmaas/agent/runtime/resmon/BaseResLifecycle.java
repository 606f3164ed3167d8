/*
 * Holds the latency every lifecycle carries, starting at Long.MAX_VALUE until configuration sets
 * it.
 */
package oracle.apmaas.agent.runtime.resmon;

public abstract class BaseResLifecycle implements ResLifecycle {
    @Override
    public void setLatency(long v) {
        this.latency = v;
    }

    @Override
    public long getLatency() {
        return this.latency;
    }
    
    protected long latency = ResConstants.DEFAULT_LATENCY;
}
