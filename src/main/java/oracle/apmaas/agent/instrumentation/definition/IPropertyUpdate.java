package oracle.apmaas.agent.instrumentation.definition;

/**
 * Listener of agent property changes, registered with
 * {@link oracle.apmaas.agent.instrumentation.GlobalDefinitions#registerForValueUpdate(String, IPropertyUpdate)}.
 */
public interface IPropertyUpdate {

    /**
     * Called when the value of the property may have changed; the new value is read with
     * {@link oracle.apmaas.agent.instrumentation.GlobalDefinitions#getProperty(String)}.
     *
     * @param propertyName the name of the changed property
     */
    void updatedProperty(String propertyName);
}
