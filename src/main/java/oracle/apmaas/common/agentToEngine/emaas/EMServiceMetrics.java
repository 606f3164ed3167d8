package oracle.apmaas.common.agentToEngine.emaas;

import java.util.Map;
import java.util.TreeMap;

/**
 * Communication counters per service ("DataReceiver.storage", "MessageController",
 * "SecurityService"), updated after every service call. Readers get copies.
 */
public class EMServiceMetrics
{
	/**
	 * The TreeMap keeps the dump sorted by service name. It is touched only inside synchronized
	 * methods.
	 */
	private final Map<String, CommunicationMetrics> m_metrics = new TreeMap<String, CommunicationMetrics>();

	/**
	 * Adds the outcome of a finished service call to the counters of a service.
	 */
	public void addMetrics(String serviceName, BaseService service)
	{
		// Reads the service's state without the lock, so call it only after its invokeIt has
		// returned.
		addMetrics(serviceName, service.isConnected(), service.getStatus(), service.getSentBytesCount(),
				service.getReadBytesCount(), service.getSentTime());
	}

	/**
	 * Adds the outcome of one call to the counters of a service.
	 *
	 * @param connected true when an HTTP response was received
	 * @param status its HTTP status (Integer.MAX_VALUE when there was none)
	 */
	public synchronized void addMetrics(String serviceName, boolean connected, int status, long sentBytes,
			long readBytes, long sentTime)
	{
		CommunicationMetrics m = m_metrics.get(serviceName);
		if (m == null)
		{
			m = new CommunicationMetrics(serviceName);
			m_metrics.put(serviceName, m);
		}
		// Set even without a response, where the status is Integer.MAX_VALUE.
		m.lastResponseStatus = status;
		// Bytes and time of unconnected calls are not added.
		if (!connected)
		{
			m.connectErrors++;
			m.errors++;
			return;
		}
		m.connectSuccess++;
		m.sentBytes += sentBytes;
		m.readBytes += readBytes;
		m.sentTime += sentTime;
		// 401 and 403 count as authentication errors, not response errors, so errors always equals
		// connect plus authentication plus response errors. For example, 10 calls with 1 no
		// response, two 401, one 500 and six 200 give connects 9, connectErrors 1, authNErrors 2,
		// responseErrors 1, errors 4.
		if (status == 401 || status == 403)
		{
			m.authNErrors++;
			m.errors++;
		}
		else if (status >= 400)
		{
			m.responseErrors++;
			m.errors++;
		}
	}

	/**
	 * @return a copy of the current counters of a service (zeros when it was never called)
	 */
	public synchronized CommunicationMetrics getCommunicationMetricsValues(String serviceName)
	{
		CommunicationMetrics m = m_metrics.get(serviceName);
		// A copy, so callers such as getCommunicationMetricsDelta can subtract from it without
		// touching the live counters.
		return m == null ? new CommunicationMetrics(serviceName) : m.copy();
	}

	public CommunicationMetrics getCommunicationMetricsStart(String serviceName)
	{
		return getCommunicationMetricsValues(serviceName);
	}

	/**
	 * @return the counters accumulated since the given snapshot; the last status is the current one
	 */
	public CommunicationMetrics getCommunicationMetricsDelta(CommunicationMetrics start)
	{
		// Each counter is now minus start. For example, sentBytes 1500 now and 1000 at start give
		// 500. start must come from this instance for the same service.
		CommunicationMetrics now = getCommunicationMetricsValues(start.serviceName);
		now.connectSuccess -= start.connectSuccess;
		now.connectErrors -= start.connectErrors;
		now.authNErrors -= start.authNErrors;
		now.responseErrors -= start.responseErrors;
		now.errors -= start.errors;
		now.sentBytes -= start.sentBytes;
		now.readBytes -= start.readBytes;
		now.sentTime -= start.sentTime;
		return now;
	}

	public long getBytesSent(String serviceName)
	{
		return getCommunicationMetricsValues(serviceName).sentBytes;
	}

	public long getBytesRead(String serviceName)
	{
		return getCommunicationMetricsValues(serviceName).readBytes;
	}

	/**
	 * @return one line per service with all its counters
	 */
	public synchronized String dumpMetricsValues()
	{
		StringBuilder sb = new StringBuilder();
		for (CommunicationMetrics m : m_metrics.values())
		{
			sb.append(m).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Counters of one service.
	 */
	public static class CommunicationMetrics
	{
		final String serviceName;
		long connectSuccess;
		long connectErrors;
		long authNErrors;
		long responseErrors;
		long errors;
		long sentBytes;
		long readBytes;
		long sentTime;
		int lastResponseStatus;

		CommunicationMetrics(String serviceName)
		{
			this.serviceName = serviceName;
		}

		CommunicationMetrics copy()
		{
			CommunicationMetrics c = new CommunicationMetrics(serviceName);
			c.connectSuccess = connectSuccess;
			c.connectErrors = connectErrors;
			c.authNErrors = authNErrors;
			c.responseErrors = responseErrors;
			c.errors = errors;
			c.sentBytes = sentBytes;
			c.readBytes = readBytes;
			c.sentTime = sentTime;
			c.lastResponseStatus = lastResponseStatus;
			return c;
		}

		/** @return calls that received an HTTP response */
		public long getConnectSuccess()
		{
			return connectSuccess;
		}

		/** @return calls that got no HTTP response */
		public long getConnectErrors()
		{
			return connectErrors;
		}

		/** @return responses 401 or 403 */
		public long getAuthNErrors()
		{
			return authNErrors;
		}

		/** @return other responses of status 400 or above */
		public long getResponseErrors()
		{
			return responseErrors;
		}

		/** @return all failed calls (connect, authentication and response errors) */
		public long getErrors()
		{
			return errors;
		}

		public long getSentBytes()
		{
			return sentBytes;
		}

		/** @return milliseconds spent in calls */
		public long getSentTime()
		{
			return sentTime;
		}

		public int getLastResponseStatus()
		{
			return lastResponseStatus;
		}

		@Override
		public String toString()
		{
			return "[service=" + serviceName + "][connects=" + connectSuccess + "][connectErrors=" + connectErrors
					+ "][authNErrors=" + authNErrors + "][responseErrors=" + responseErrors + "][errors=" + errors
					+ "][sentBytes=" + sentBytes + "][readBytes=" + readBytes + "][sentTimeMs=" + sentTime
					+ "][lastStatus=" + lastResponseStatus + "]";
		}
	}
}
