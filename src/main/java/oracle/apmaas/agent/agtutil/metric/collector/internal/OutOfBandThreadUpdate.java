package oracle.apmaas.agent.agtutil.metric.collector.internal;

/**
 * Heartbeat of an agent background thread, pushed at the start and at the end of each of its runs
 * (identity Internal.OutOfBandThread).
 */
public class OutOfBandThreadUpdate
{
    public enum Type
    {
        MetricProcessor, SamplingProcessor, Sender, TracePropagation
    }

    public final Type type;
    /**
     * Taken when the update is constructed, so it should be created right when the run starts or
     * ends.
     */
    public final long timestamp = System.currentTimeMillis();

    public OutOfBandThreadUpdate(Type type)
    {
        this.type = type;
    }
}
