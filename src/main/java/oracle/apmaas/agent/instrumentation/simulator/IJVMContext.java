package oracle.apmaas.agent.instrumentation.simulator;

/**
 * A simulated JVM, in which one simulated agent runs: its own properties and the objects the agent keeps per
 * JVM. While it is bound to a thread (see <code>GlobalDefinitions.setSimulatorJVMContext</code>), the agent's
 * property lookups and singletons resolve against it.
 */
public interface IJVMContext {

    /**
     * @return the value of the property in this JVM (String form of a reference), or null
     */
    String getPropertyValue(String propertyName);

    /**
     * Affects only this simulated JVM.
     */
    void setPropertyValue(String propertyName, String value);

    /**
     * @return the object held under that name in this JVM, or null
     */
    Object getPropertyReference(String propertyName);

    /**
     * Holds the object itself, which getPropertyReference returns for lookups of the agent's
     * per-JVM objects.
     */
    void setPropertyReference(String propertyName, Object value);
}
