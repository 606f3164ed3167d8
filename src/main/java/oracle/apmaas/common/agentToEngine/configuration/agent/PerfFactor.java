/*
 * Bean for one entry of the "ResourceManager" factors list; Jackson fills the name and the two
 * percent thresholds, and a threshold missing from the JSON stays 0.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * A performance factor of the "ResourceManager" configuration: {"name":"HeapMemory","lowThreshold":80,"highThreshold":90}.
 */
public class PerfFactor implements IPerfFactor
{
    private String m_name;
    /**
     * Stored as float, so a JSON value such as 85.5 keeps its fraction.
     */
    private float m_lowThreshold;
    private float m_highThreshold;

    @Override
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public float getLowThreshold()
    {
        return m_lowThreshold;
    }

    public void setLowThreshold(float lowThreshold)
    {
        m_lowThreshold = lowThreshold;
    }

    @Override
    public float getHighThreshold()
    {
        return m_highThreshold;
    }

    public void setHighThreshold(float highThreshold)
    {
        m_highThreshold = highThreshold;
    }
}
