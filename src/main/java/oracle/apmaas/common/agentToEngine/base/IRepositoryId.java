package oracle.apmaas.common.agentToEngine.base;

/**
 * Anything that can be resolved to the repository id (the 20 byte SHA-1 key) it stands for.
 */
public interface IRepositoryId
{
	/**
	 * @return the repository id this object stands for
	 */
	RepositoryId getRepositoryId();

	/**
	 * @return the 20 byte key, or null when only the short key is known
	 */
	byte[] getBytes();

	/**
	 * @return a short (int) form of the key
	 */
	int getShortKey();
}
