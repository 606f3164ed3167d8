package oracle.apmaas.agent.instrumentation.definition;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * A long agent property whose current value is kept in {@link #value}; see {@link DynamicPropertyBoolean}
 * for how the value is kept up to date. A value that is not a number leaves the default.
 */
public class DynamicPropertyLong implements IPropertyUpdate {

    /**
     * The default is kept so that every re-read falls back to the default given at construction,
     * for an unset property or one that is not a number.
     */
    private final long m_default;

    /** current value of the property */
    public volatile long value;

    /**
     * A property that is 0 when not set.
     */
    public DynamicPropertyLong(String name) {
        this(name, 0L);
    }

    public DynamicPropertyLong(String name, long defaultValue) {
        m_default = defaultValue;
        value = GlobalDefinitions.getLong(name, defaultValue);
        // Registration comes last because updatedProperty reads m_default, which has to be
        // assigned before this object is handed out.
        GlobalDefinitions.registerForValueUpdate(name, this);
    }

    @Override
    public void updatedProperty(String propertyName) {
        // A property that is not a number resets the value to the default; the last valid number
        // is not kept.
        value = GlobalDefinitions.getLong(propertyName, m_default);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
