package oracle.apmaas.common.utility.property;

/**
 * Integer property whose public {@link #value} follows the property's current value through
 * {@link CommonProperty}: read at construction and again on each change signalled by the property provider.
 * Values that are not integers give the default.
 */
public class DynamicPropertyInt implements ICommonPropertyChange
{
    private final String m_name;
    private final int m_default;

    /** The current value of the property. */
    public volatile int value;

    public DynamicPropertyInt(String name, int defaultValue)
    {
        m_name = name;
        m_default = defaultValue;
        // Read before registering, so the value is set even when no provider is registered yet.
        value = CommonProperty.getInt(name, defaultValue);
        CommonProperty.registerForPropertyChange(name, this);
    }

    public void propertyValueChanged(String propertyName)
    {
        // Each instance listens to one property, so it re-reads its own name and ignores the one
        // passed in.
        value = CommonProperty.getInt(m_name, m_default);
    }
}
