package oracle.apmaas.common.agentToEngine.instance;

/**
 * Compressed text data attached to a request instance: its deepdive thread snapshots, or its error details.
 */
public interface IInstanceSnapshots
{
	/**
	 * Keep this equal to the length of the data given to setCompressedSnapshots. 0 means no data.
	 */
	void setCompressedDataSize(int size);

	/**
	 * @return the length of the compressed data, 0 when there is none
	 */
	int getCompressedDataSize();

	/**
	 * @param data the compressed data (text form)
	 */
	void setCompressedSnapshots(String data);

	/**
	 * @param algorithm name of the compression algorithm used for the data
	 */
	void setCompressionAlgorithmUsed(String algorithm);
}
