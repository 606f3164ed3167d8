package oracle.apmaas.common.utility.property;

/**
 * Source of property values for the common classes, registered with
 * {@link CommonProperty#registerPropertyProvider(ICommonPropertyProvider)} (the agent's property manager).
 */
public interface ICommonPropertyProvider
{
    /**
     * @return the current value of the property, or null when the provider does not know it
     */
    String getCommonProperty(String name);

    /**
     * Registers a callback invoked whenever the value of the named property changes.
     */
    void registerForCommonPropertyChange(String name, ICommonPropertyChange callback);
}
