package oracle.apmaas.common.agentToEngine.base;

import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;

/**
 * A group of observations of one agent, uploaded together (as opposed to other payloads such as registration data).
 */
public interface IObservationSet extends IWriteableSet
{
}
