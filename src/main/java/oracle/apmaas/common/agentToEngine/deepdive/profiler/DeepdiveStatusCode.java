package oracle.apmaas.common.agentToEngine.deepdive.profiler;

/**
 * Codes of the normal (non-error) deepdive statuses, sent as <code>"OK_" + code</code> in a diagnostic status
 * observation; errors are sent as <code>"Err_" + ErrMsgID number</code>. The value of each code is its number.
 */
public final class DeepdiveStatusCode
{
	/** profiler scheduled */
	public static final Integer APMS0001 = Integer.valueOf(1);
	/** profiler started collecting */
	public static final Integer APMS0002 = Integer.valueOf(2);
	/** dump taken or data collected */
	public static final Integer APMS0003 = Integer.valueOf(3);
	/** profiler finished; the chunk id of the status is the number of chunks sent */
	public static final Integer APMS0005 = Integer.valueOf(5);
	/** JFR file too big to be sent; the file size is given */
	public static final Integer APMS0007 = Integer.valueOf(7);
	/** JFR file not sent: a JVM argument looks like a password */
	public static final Integer APMS0008 = Integer.valueOf(8);
	/** JFR file not sent: an environment variable looks like a password */
	public static final Integer APMS0009 = Integer.valueOf(9);
	/** JFR file not sent: a system property looks like a password */
	public static final Integer APMS0010 = Integer.valueOf(10);

	/**
	 * Constants only, never instantiated. The status text uses the Integer's string form, so
	 * APMS0005 gives "OK_5" with no leading zeros.
	 */
	private DeepdiveStatusCode()
	{
	}
}
