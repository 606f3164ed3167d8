package oracle.apmaas.common.agentToEngine.discovery;

/**
 * Genres of operations; {@link #toString()} gives the genre string operations carry.
 */
public enum OperationGenreEnum
{
	/**
	 * Its enum name, which is what toString returns, is the genre string.
	 */
	JDBC
}
