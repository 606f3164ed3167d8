package oracle.apmaas.agent.agtutil.metric.collector.internal;

import java.util.List;

/**
 * One upload of the sender (identity Internal.Sender): the number of observations and their types.
 */
public class SenderMetricUpdate
{
    public int observationCount;
    /**
     * Types of the observations sent in this upload.
     */
    public List<String> observationTypeList;
}
