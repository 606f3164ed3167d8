package oracle.apmaas.common.utility.property;

/**
 * Callback informed when the value of a common property changes.
 */
public interface ICommonPropertyChange
{
    /**
     * Receives only the name; implementations re-read the new value themselves.
     */
    void propertyValueChanged(String propertyName);
}
