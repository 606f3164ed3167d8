package oracle.apmaas.agent.agtutil.trace;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts of the agent's log records of one status period, per level, with the distinct
 * INFO, WARNING and SEVERE messages (keyed by message text).
 */
public class TraceMetric
{
	/**
	 * The maps below are filled only under the lock of TraceMetricFormatter, so they are plain
	 * maps. The counters are atomic.
	 */
	public final AtomicInteger infoCount = new AtomicInteger();
	public final AtomicInteger warningCount = new AtomicInteger();
	public final AtomicInteger errorCount = new AtomicInteger();
	/** records below INFO */
	public final AtomicInteger traceCount = new AtomicInteger();

	/**
	 * Insertion order keeps messages in the order they were first logged. The formatter caps each
	 * map at 50 entries.
	 */
	public final Map<String, LogMessage> infoMessages = new LinkedHashMap<String, LogMessage>();
	public final Map<String, LogMessage> warningMessages = new LinkedHashMap<String, LogMessage>();
	public final Map<String, LogMessage> errorMessages = new LinkedHashMap<String, LogMessage>();

	/**
	 * A distinct message of the period: its level, text, how often it was logged and when last.
	 */
	public static class LogMessage
	{
		private final String m_level;
		private final String m_message;
		private int m_count;
		/**
		 * Millis of the last record logged with this text.
		 */
		private long m_lastTime;

		LogMessage(String level, String message)
		{
			m_level = level;
			m_message = message;
		}

		/**
		 * Also called for the record that creates the entry, so the count of a new message starts
		 * at 1.
		 */
		void logged(long time)
		{
			m_count++;
			m_lastTime = time;
		}

		public String getLevel()
		{
			return m_level;
		}

		public String getMessage()
		{
			return m_message;
		}

		public int getCount()
		{
			return m_count;
		}

		public long getLastTime()
		{
			return m_lastTime;
		}
	}
}
