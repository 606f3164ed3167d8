package oracle.apmaas.common.agentToEngine.instance;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Compressed snapshots (or error details) of a request instance, with the algorithm used.
 */
public class InstanceSnapshots implements IInstanceSnapshots
{
	/**
	 * Set on its own and never checked against the length of the snapshot string.
	 */
	@JsonProperty("compressedDataSize")
	private int m_compressedDataSize;
	@JsonProperty("compressedSnapshots")
	private String m_compressedSnapshots;
	@JsonProperty("compressionAlgorithmUsed")
	private String m_compressionAlgorithmUsed;

	@Override
	public void setCompressedDataSize(int size)
	{
		m_compressedDataSize = size;
	}

	@Override
	public int getCompressedDataSize()
	{
		return m_compressedDataSize;
	}

	@Override
	public void setCompressedSnapshots(String data)
	{
		m_compressedSnapshots = data;
	}

	@Override
	public void setCompressionAlgorithmUsed(String algorithm)
	{
		m_compressionAlgorithmUsed = algorithm;
	}

	/**
	 * @return the (approximate) number of bytes the data takes in memory
	 */
	@JsonIgnore
	public int getSize()
	{
		// Java chars take two bytes each, so a 1000-char string counts as 2000 bytes; object
		// headers are left out, and a null string counts as 0. @JsonIgnore keeps this figure out
		// of the JSON.
		return m_compressedSnapshots == null ? 0 : 2 * m_compressedSnapshots.length();
	}
}
