package oracle.apmaas.common.agentToEngine.base;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.common.agentToEngine.serialization.JacksonUtils;

/**
 * The observations of one agent collected for one upload. Its JSON form (see {@link #write(OutputStream)}) is
 * <pre>{"tenant":..,"agentIdentityKey":"hex","agentVersionKey":"hex","timestamp":ms,"observations":[{..,"type":"AgentInfo"},..]}</pre>
 */
public class ObservationSet implements IObservationSet
{
	private final String m_tenant;
	private final ObjectId m_agentIdentityKey;
	private final ObjectId m_agentVersionKey;
	/**
	 * Not final because the send time is set after the observations are collected; it stays 0
	 * until setTimestamp is called.
	 */
	private long m_timestamp;
	/**
	 * Kept in the order added, which is the order of the "observations" array in the JSON.
	 */
	private final List<IObservation> m_observations = new ArrayList<IObservation>();

	/**
	 * @param tenant tenant the observations belong to
	 * @param agentIdentityKey identity key of the agent
	 * @param agentVersionKey version key of the agent
	 */
	public ObservationSet(String tenant, ObjectId agentIdentityKey, ObjectId agentVersionKey)
	{
		m_tenant = tenant;
		m_agentIdentityKey = agentIdentityKey;
		m_agentVersionKey = agentVersionKey;
	}

	/**
	 * Adds an observation to the set.
	 */
	public void add(IObservation observation)
	{
		m_observations.add(observation);
	}

	/**
	 * @return the number of observations in the set
	 */
	public int size()
	{
		return m_observations.size();
	}

	/**
	 * Returns the live list, so changes made by the caller change what write() sends.
	 */
	public List<IObservation> getObservations()
	{
		return m_observations;
	}

	public ObjectId getAgentIdentityKey()
	{
		return m_agentIdentityKey;
	}

	public ObjectId getAgentVersionKey()
	{
		return m_agentVersionKey;
	}

	public String getTenant()
	{
		return m_tenant;
	}

	public long getTimestamp()
	{
		return m_timestamp;
	}

	/**
	 * @param timestamp time (ms) the set is sent at
	 */
	public void setTimestamp(long timestamp)
	{
		m_timestamp = timestamp;
	}

	/**
	 * Writes the JSON form of the set.
	 */
	@Override
	public void write(OutputStream out) throws IOException
	{
		// Jackson writes the public bean getters, so size() is not written because it is not a
		// getX method.
		JacksonUtils.getInstance().writeValue(out, this);
	}
}
