package oracle.apmaas.agent.instrumentation.definition;

/**
 * Source of agent property values that override the startup property file and the system properties
 * (the configuration's property settings), registered with
 * {@link oracle.apmaas.agent.instrumentation.GlobalDefinitions#registerPropertyProvider(IPropertyProvider)}.
 */
public interface IPropertyProvider {

    /**
     * @return the current value of the property, or null when the provider does not set it
     */
    String getProperty(String name);

    /**
     * @return the setting that currently defines the property, or null when the provider does not set it
     */
    Object getPropertySetting(String name);
}
