package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * The "Instance" configuration: memory thresholds (percent of free heap) at which request instance collection
 * is abridged and halted.
 */
public interface IInstanceSettings extends IConfiguration
{
    /**
     * Percent values; InstanceSettings defaults to 3 for abridged and 7 for halt.
     */
    int getInstanceAbridgedThreshold();

    int getInstanceHaltThreshold();
}
