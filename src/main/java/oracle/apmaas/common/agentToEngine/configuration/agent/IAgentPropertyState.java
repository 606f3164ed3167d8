package oracle.apmaas.common.agentToEngine.configuration.agent;

import oracle.apmaas.common.agentToEngine.base.IObservation;

/**
 * Observation reporting the state of an agent configuration property: its value(s), when it was set and the
 * error code if it could not be applied.
 */
public interface IAgentPropertyState extends IObservation
{
    String getName();

    /**
     * An array, so one property can report several values.
     */
    String[] getValue();

    void setValue(String[] value);

    void setTime(long time);

    String getError();

    void setError(String error);

    /**
     * Sets the identity key that is reported with the property state.
     */
    void setIdentityLongKey(String identityLongKey);
}
