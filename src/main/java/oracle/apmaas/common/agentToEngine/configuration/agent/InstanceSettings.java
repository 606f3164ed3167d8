package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * The "Instance" configuration (Instance.json): {"type":"Instance","instanceAbridgedThreshold":3,"instanceHaltThreshold":7},
 * percent of free heap used by in-flight request instances at which they are abridged / no longer collected.
 */
public class InstanceSettings extends ConfigurationBase implements IInstanceSettings
{
    /**
     * These defaults of 3 and 7 stay in effect when the JSON leaves a field out.
     */
    private int m_instanceAbridgedThreshold = 3;
    private int m_instanceHaltThreshold = 7;

    public InstanceSettings()
    {
        super(ConfigurationTypeEnum.Instance);
    }

    @Override
    public int getInstanceAbridgedThreshold()
    {
        return m_instanceAbridgedThreshold;
    }

    /**
     * Accepts any int, and nothing here checks it against the halt threshold.
     */
    public void setInstanceAbridgedThreshold(int instanceAbridgedThreshold)
    {
        m_instanceAbridgedThreshold = instanceAbridgedThreshold;
    }

    @Override
    public int getInstanceHaltThreshold()
    {
        return m_instanceHaltThreshold;
    }

    public void setInstanceHaltThreshold(int instanceHaltThreshold)
    {
        m_instanceHaltThreshold = instanceHaltThreshold;
    }
}
