package oracle.apmaas.agent.agtutil.trace;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.agentToEngine.agent.IEchoObservations;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;

/**
 * The agent's echo of its uploads: when the PROCESSING trace level is FINEST, the JSON of every
 * payload sent is written to the agent log.
 */
public class EchoObservationsAgent implements IEchoObservations
{
	private static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.PROCESSING);

	private final String m_domainName;

	/**
	 * @param emaasDomainName host of the service the payloads go to
	 */
	public EchoObservationsAgent(String emaasDomainName)
	{
		m_domainName = emaasDomainName;
	}

	@Override
	public void echo(IWriteableSet set, ObjectId agentIdKey, String dataType)
	{
		// Checked first, so a payload is serialized only when it will be logged.
		if (!s_logger.isLoggable(Level.FINEST))
		{
			return;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			set.write(out);
			// The payload is decoded as UTF-8; a null agent id is logged as null.
			s_logger.log(Level.FINEST, "Upload to " + m_domainName + " [agentId=" + (agentIdKey == null ? null : agentIdKey.asString())
					+ "][dataType=" + dataType + "]: " + out.toString("UTF-8"));
		}
		catch (Exception e)
		{
			// Exceptions from writing or decoding the payload are logged at FINE and never reach
			// the caller.
			s_logger.log(Level.FINE, "Could not echo an upload of type " + dataType, e);
		}
	}
}
