package oracle.apmaas.common.agentToEngine.discovery;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.serialization.JacksonUtils;

/**
 * Base of the discovery observations: an entity with an identity key (stable: computed from what identifies the
 * entity) and a version key (computed from the identity key and every attribute, so it changes with any of them).
 */
public abstract class DiscoveryBase implements IObservation
{
	@JsonProperty("identityKey")
	private ObjectId m_identityKey;

	@JsonProperty("versionKey")
	private ObjectId m_versionKey;

	public ObjectId getIdentityKey()
	{
		return m_identityKey;
	}

	public ObjectId getVersionKey()
	{
		return m_versionKey;
	}

	/**
	 * Computes the keys from the given values.
	 *
	 * @param identity the values identifying the entity
	 * @param attributes the other values of the entity
	 */
	protected void computeKeys(Object[] identity, Object... attributes)
	{
		// The type name comes first so entities of different types with the same values get
		// different keys.
		StringBuilder sb = new StringBuilder(getType().name());
		append(sb, identity);
		m_identityKey = ObjectId.getObjectId(sb.toString());
		sb.setLength(0);
		// The version key starts from the identity key, so it changes whenever the identity does.
		// For a host "h1" with no container id, the identity text is "Host|h1|null".
		sb.append(m_identityKey.asString());
		append(sb, attributes);
		m_versionKey = ObjectId.getObjectId(sb.toString());
	}

	/**
	 * Sets keys computed before.
	 */
	protected void setKeys(ObjectId identityKey, ObjectId versionKey)
	{
		m_identityKey = identityKey;
		m_versionKey = versionKey;
	}

	private static void append(StringBuilder sb, Object[] values)
	{
		for (Object value : values)
		{
			// Each value is preceded by '|'; null is written as "null".
			sb.append('|').append(value);
		}
	}

	@Override
	public String toString()
	{
		try
		{
			return getType() + " " + JacksonUtils.getInstance().writeValueAsString(this);
		}
		catch (Exception e)
		{
			// Falls back to the keys alone when JSON writing fails, so toString never throws.
			return getType() + " identityKey=" + m_identityKey + " versionKey=" + m_versionKey;
		}
	}
}
