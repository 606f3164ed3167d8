package oracle.apmaas.common.agentToEngine.deepdive.profiler;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentLinkedQueue;

import oracle.apmaas.common.agentToEngine.instance.RawErrorDetailData;

/**
 * What the deepdive profiler knows of one request instance running while it profiles: its name and instance id
 * (samples of its thread are tagged with them) and, once the request has {@link #completed}, its resource use,
 * sent as a REQUEST_DETAIL line ({@link #getRequestInstanceData()}). The request thread fills the fields and sets
 * {@link #completed} last; the profiler threads read them.
 */
public class DeepdiveRequestInstanceContext
{
	public final String reqName;
	public final String instanceId;
	public final long startTime;
	/** end time (ms); the start time until the request completes */
	public long endTime;
	/** CPU time (ms) */
	public long cpuConsumed;
	/** memory allocated (MB) */
	public double memoryConsumed;
	/** GC time (ms) during the request */
	public long gcOverHead;
	public int faultCount;
	/**
	 * Held softly: the garbage collector may clear the queue under memory pressure, and then no
	 * errors are written.
	 */
	public SoftReference<ConcurrentLinkedQueue<RawErrorDetailData>> exceptionTraceData;
	public String requestTypeId;
	/**
	 * Set last by the request thread. Because it is volatile, a profiler thread that reads true
	 * also sees the plain fields written before it.
	 */
	public volatile boolean completed;

	/**
	 * @param reqName operation name of the request
	 * @param startTime start time (ms)
	 * @param instanceId id of the instance
	 * @param endTime end time (ms) known so far
	 */
	public DeepdiveRequestInstanceContext(String reqName, long startTime, String instanceId, long endTime)
	{
		this.reqName = reqName;
		this.startTime = startTime;
		this.instanceId = instanceId;
		this.endTime = endTime;
	}

	public String getRequestName()
	{
		return reqName;
	}

	/**
	 * @return the request on one line: <code>name=value</code> pairs separated by ';', the request name last
	 *         (it may contain any character but a line break), e.g.
	 *         <code>instanceId=ab12;requestTypeId=..;startTime=..;endTime=..;cpuConsumed=3;memoryConsumed=0.5;gcOverHead=0;faultCount=1;errors=java.io.IOException;requestName=/shop/cart</code>
	 */
	public String getRequestInstanceData()
	{
		StringBuilder data = new StringBuilder(128);
		data.append("instanceId=").append(instanceId);
		// Written as "null" when no type id was set.
		data.append(";requestTypeId=").append(requestTypeId);
		data.append(";startTime=").append(startTime);
		data.append(";endTime=").append(endTime);
		data.append(";cpuConsumed=").append(cpuConsumed);
		data.append(";memoryConsumed=").append(memoryConsumed);
		data.append(";gcOverHead=").append(gcOverHead);
		data.append(";faultCount=").append(faultCount);
		data.append(";errors=");
		// get() gives null once the queue is collected. The errors field is then left empty rather
		// than failing.
		ConcurrentLinkedQueue<RawErrorDetailData> errors = exceptionTraceData == null ? null : exceptionTraceData.get();
		if (errors != null)
		{
			String separator = "";
			// The queue iterator never throws ConcurrentModificationException. Errors added during
			// the loop may or may not appear.
			for (RawErrorDetailData error : errors)
			{
				data.append(separator).append(oneLine(error.getErrorType()));
				separator = ",";
			}
		}
		// Written last and with line breaks replaced, so a ';' or '=' in the name cannot shift the
		// other fields. "/a\nb" becomes "/a b".
		data.append(";requestName=").append(oneLine(reqName));
		return data.toString();
	}

	private static String oneLine(String text)
	{
		// Null passes through, and StringBuilder then appends "null".
		return text == null ? null : text.replace('\n', ' ').replace('\r', ' ');
	}
}
