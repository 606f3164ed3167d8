package oracle.apmaas.agent.instrumentation.definition;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * A boolean agent property whose current value is kept in {@link #value}. The constructor reads the property
 * and registers the object with {@link GlobalDefinitions}, which calls {@link #updatedProperty(String)} each
 * time the property changes; the default implementation re-reads the value. Subclasses override
 * {@link #updatedProperty(String)} to act on changes and then maintain {@link #value} themselves.
 */
public class DynamicPropertyBoolean implements IPropertyUpdate {

    /**
     * The default is kept so that every later re-read falls back to the same default the
     * constructor used.
     */
    private final boolean m_default;

    /** current value of the property */
    public volatile boolean value;

    /**
     * A property that is false when not set.
     */
    public DynamicPropertyBoolean(String name) {
        this(name, false);
    }

    public DynamicPropertyBoolean(String name, boolean defaultValue) {
        m_default = defaultValue;
        // The value is read before registering, so it already holds the first reading when updates
        // can start.
        value = GlobalDefinitions.getBoolean(name, defaultValue);
        // Registration hands out this object, so m_default has to be assigned above this line; an
        // update arriving right after registration reads it.
        GlobalDefinitions.registerForValueUpdate(name, this);
    }

    @Override
    public void updatedProperty(String propertyName) {
        // This re-reads the property under the name passed in, which is the name of the changed
        // property.
        value = GlobalDefinitions.getBoolean(propertyName, m_default);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
