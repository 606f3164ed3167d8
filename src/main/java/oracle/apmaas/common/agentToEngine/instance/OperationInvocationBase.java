package oracle.apmaas.common.agentToEngine.instance;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Base of the operation invocations of a call tree: the thread the invocation ran on and the id of the error
 * details recorded for it. The JSON form of an invocation is its getters (fields are never written; the temporary
 * field map is sent as its JSON string form instead).
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE)
@JsonIgnoreProperties({ "tempFieldsJson" })
public abstract class OperationInvocationBase implements IOperationInvocation
{
	// With field visibility NONE these fields reach the JSON only through their getters, so
	// renaming a getter renames the property.
	private long m_threadId;
	private String m_errorDetailsId;

	public long getThreadId()
	{
		return m_threadId;
	}

	public void setThreadId(long threadId)
	{
		m_threadId = threadId;
	}

	/**
	 * @return id of the error details (in the instance's error data) of the fault of this invocation, or null
	 */
	public String getErrorDetailsId()
	{
		return m_errorDetailsId;
	}

	// Must match the errorDetailsId of a RawErrorDetailData for the link to that error to hold.
	public void setErrorDetailsId(String errorDetailsId)
	{
		m_errorDetailsId = errorDetailsId;
	}
}
