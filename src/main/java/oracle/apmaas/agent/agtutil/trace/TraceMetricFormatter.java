package oracle.apmaas.agent.agtutil.trace;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Collects {@link TraceMetric} counts from log records, while enabled (the status metric is
 * active). The status metric listener feeds its events and takes the counts once per period.
 */
public class TraceMetricFormatter
{
	/** distinct messages kept per level and period */
	private static final int MAX_MESSAGES = 50;

	private static volatile boolean s_enabled = false;
	/**
	 * Replaced, never cleared, by getMetricAndReset. Guarded by the class lock.
	 */
	private static TraceMetric s_metric = new TraceMetric();

	public static void setEnableTraceMetricCollection(boolean enable)
	{
		s_enabled = enable;
	}

	/**
	 * Counts a log record (if collection is enabled).
	 */
	public static synchronized void updateMetric(LogRecord record)
	{
		if (!s_enabled || record == null)
		{
			return;
		}
		// Levels are compared by value, so a custom level falls into the band below it. For
		// example, 850 lies between INFO (800) and WARNING (900) and counts as INFO.
		int level = record.getLevel().intValue();
		if (level >= Level.SEVERE.intValue())
		{
			s_metric.errorCount.incrementAndGet();
			addMessage(s_metric.errorMessages, record);
		}
		else if (level >= Level.WARNING.intValue())
		{
			s_metric.warningCount.incrementAndGet();
			addMessage(s_metric.warningMessages, record);
		}
		else if (level >= Level.INFO.intValue())
		{
			s_metric.infoCount.incrementAndGet();
			addMessage(s_metric.infoMessages, record);
		}
		else
		{
			s_metric.traceCount.incrementAndGet();
		}
	}

	private static void addMessage(Map<String, TraceMetric.LogMessage> messages, LogRecord record)
	{
		// A null message becomes the key "null", so all null messages share one entry.
		String text = String.valueOf(record.getMessage());
		TraceMetric.LogMessage message = messages.get(text);
		if (message == null)
		{
			// A new text beyond the 50th is dropped. Known texts keep counting, and the level
			// count above was already incremented.
			if (messages.size() >= MAX_MESSAGES)
			{
				return;
			}
			message = new TraceMetric.LogMessage(record.getLevel().getName(), text);
			messages.put(text, message);
		}
		message.logged(record.getMillis());
	}

	/**
	 * @return the counts since the previous call; counting starts afresh
	 */
	public static synchronized TraceMetric getMetricAndReset()
	{
		// The old metric is handed off whole. The caller can read it while new records go to a
		// fresh one.
		TraceMetric metric = s_metric;
		s_metric = new TraceMetric();
		return metric;
	}
}
