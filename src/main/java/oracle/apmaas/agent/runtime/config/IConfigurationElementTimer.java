package oracle.apmaas.agent.runtime.config;

/**
 * This interface is to be implemented by a manager of a specific configuration element
 */
public interface IConfigurationElementTimer {
    
    /**
     * ON marks a scheduled element as starting and OFF marks it as ending.
     */
    public enum STATE { ON, OFF };
    
    /**
     * Called when a scheduled element starts or ends. The reference is the object that was passed
     * in when the notification was scheduled.
     */
    public void configurationElementActivate(STATE state, String name, Object reference);
    
}
