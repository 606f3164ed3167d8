package oracle.apmaas.agent.instrumentation.definition;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * An int agent property whose current value is kept in {@link #value}; see {@link DynamicPropertyBoolean}
 * for how the value is kept up to date. A value that is not a number leaves the default.
 */
public class DynamicPropertyInt implements IPropertyUpdate {

    /**
     * The default is kept so that every re-read falls back to the default given at construction.
     * An unset property or one that is not a number yields it.
     */
    private final int m_default;

    /** current value of the property */
    public volatile int value;

    /**
     * A property that is 0 when not set.
     */
    public DynamicPropertyInt(String name) {
        this(name, 0);
    }

    public DynamicPropertyInt(String name, int defaultValue) {
        m_default = defaultValue;
        value = GlobalDefinitions.getInt(name, defaultValue);
        // Registration comes last because updatedProperty reads m_default, which has to be
        // assigned before this object is handed out.
        GlobalDefinitions.registerForValueUpdate(name, this);
    }

    @Override
    public void updatedProperty(String propertyName) {
        // A property that is not a number resets the value to the default; the last valid number
        // is not kept.
        value = GlobalDefinitions.getInt(propertyName, m_default);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
