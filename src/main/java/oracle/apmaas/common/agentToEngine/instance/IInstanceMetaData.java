package oracle.apmaas.common.agentToEngine.instance;

/**
 * Summary data of a request instance (or of a request type's portion of it).
 */
public interface IInstanceMetaData
{
	/**
	 * @return time (ms) spent in the application server
	 */
	long getAppserverTime();

	/**
	 * @return time (ms) spent in the database
	 */
	long getDatabaseTime();

	/**
	 * @return time (ms) spent in external calls
	 */
	long getExternalTime();
}
