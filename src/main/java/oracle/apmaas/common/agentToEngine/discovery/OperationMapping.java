package oracle.apmaas.common.agentToEngine.discovery;

import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;
import oracle.apmaas.common.agentToEngine.base.RepositoryId;

/**
 * Tells the service that an operation was also called under another (alias) id, e.g. the id a caller
 * computed and propagated for it.
 */
public class OperationMapping implements IObservation
{
	/**
	 * The operation's own id. The alias below is the other id it was also called under. Neither
	 * setter rejects null.
	 */
	private RepositoryId m_id;
	private RepositoryId m_aliasId;

	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.OperationMapping;
	}

	public RepositoryId getId()
	{
		return m_id;
	}

	public void setId(RepositoryId id)
	{
		m_id = id;
	}

	public RepositoryId getAliasId()
	{
		return m_aliasId;
	}

	public void setAliasId(RepositoryId aliasId)
	{
		m_aliasId = aliasId;
	}
}
