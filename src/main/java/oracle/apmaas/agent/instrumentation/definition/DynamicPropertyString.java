package oracle.apmaas.agent.instrumentation.definition;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * A String agent property whose current value (null when not set) is kept in {@link #value}; see
 * {@link DynamicPropertyBoolean} for how the value is kept up to date.
 */
public class DynamicPropertyString implements IPropertyUpdate {

    /** current value of the property, null when not set */
    public volatile String value;

    public DynamicPropertyString(String name) {
        // There is no default, so a property that is not set leaves value null.
        value = GlobalDefinitions.getProperty(name);
        GlobalDefinitions.registerForValueUpdate(name, this);
    }

    @Override
    public void updatedProperty(String propertyName) {
        // The new reading replaces the old one even when it is null, so readers must handle null
        // at any time.
        value = GlobalDefinitions.getProperty(propertyName);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
