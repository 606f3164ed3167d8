package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * A performance factor (HeapMemory, GC, CpuTime) with the thresholds (percent) between its GREEN, YELLOW and RED states.
 */
public interface IPerfFactor
{
    String getName();

    /**
     * Percent values, for example 80 as the low threshold and 90 as the high one.
     */
    float getLowThreshold();

    float getHighThreshold();
}
