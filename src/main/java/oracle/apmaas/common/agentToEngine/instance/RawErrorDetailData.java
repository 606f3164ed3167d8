package oracle.apmaas.common.agentToEngine.instance;

/**
 * An error recorded during a request, kept raw (with its throwable) until the instance's error
 * details are serialized.
 */
public class RawErrorDetailData
{
	/**
	 * The id that OperationInvocationBase.getErrorDetailsId refers to; it links invocations to
	 * this error.
	 */
	private String m_errorDetailsId;
	private String m_errorType;
	private String m_errorMessage;
	private String m_errorCode;
	private String m_phpException;
	/**
	 * Holding the throwable keeps its stack trace and cause chain reachable for as long as this
	 * object is kept.
	 */
	private Throwable m_throwable;

	public String getErrorDetailsId()
	{
		return m_errorDetailsId;
	}

	public void setErrorDetailsId(String errorDetailsId)
	{
		m_errorDetailsId = errorDetailsId;
	}

	public String getErrorType()
	{
		return m_errorType;
	}

	public void setErrorType(String errorType)
	{
		m_errorType = errorType;
	}

	public String getErrorMessage()
	{
		return m_errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		m_errorMessage = errorMessage;
	}

	public String getErrorCode()
	{
		return m_errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		m_errorCode = errorCode;
	}

	/**
	 * @return the text of a PHP exception (its first line is the error type, the others its frames), or null
	 */
	public String getPhpException()
	{
		return m_phpException;
	}

	public void setPhpException(String phpException)
	{
		m_phpException = phpException;
	}

	public Throwable getThrowable()
	{
		return m_throwable;
	}

	public void setThrowable(Throwable throwable)
	{
		m_throwable = throwable;
	}
}
