package oracle.apmaas.common.agentToEngine.base;

import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;

/**
 * An observation that is not grouped in an observation set but written and uploaded on its own.
 */
public interface IGenericObservation extends IObservation, IWriteableSet
{
}
