package oracle.apmaas.common.agentToEngine.base;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonValue;

import oracle.apmaas.common.utility.StringUtil;

/**
 * The key of an entity (operation, request type, discovered object) as carried inside observations:
 * a 20 byte SHA-1 value with value equality. Its text and JSON form is the hex string of the bytes.
 */
public class RepositoryId implements IRepositoryId
{
	private final byte[] m_bytes;

	/**
	 * @param bytes the key (20 bytes of SHA-1)
	 */
	public RepositoryId(byte[] bytes)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("A repository id needs a key");
		}
		// The array is kept as given and getBytes hands it out, so changing it changes this id's
		// equality and hash.
		m_bytes = bytes;
	}

	@Override
	public RepositoryId getRepositoryId()
	{
		return this;
	}

	@Override
	public byte[] getBytes()
	{
		return m_bytes;
	}

	@Override
	public int getShortKey()
	{
		int key = 0;
		// Packs at most the first four bytes big-endian. For example, 01 02 03 04 gives
		// 0x01020304, and a shorter key gives a smaller value.
		for (int i = 0; i < 4 && i < m_bytes.length; i++)
		{
			// The & 0xff stops a negative byte from sign-extending into the higher bits.
			key = (key << 8) | (m_bytes[i] & 0xff);
		}
		return key;
	}

	/**
	 * @return the JSON (and text) form of the key: its hex string
	 */
	@JsonValue
	public String toJsonRep()
	{
		return StringUtil.toHexString(m_bytes);
	}

	/**
	 * Compares two ids by their bytes; two nulls are equal.
	 */
	public static boolean compare(RepositoryId id1, RepositoryId id2)
	{
		// A null only equals another null, and it never reaches the byte comparison.
		if (id1 == null || id2 == null)
		{
			return id1 == id2;
		}
		return Arrays.equals(id1.m_bytes, id2.m_bytes);
	}

	/**
	 * @return the bytes of the id, or null for a null id
	 */
	public static byte[] asBytes(RepositoryId id)
	{
		return id == null ? null : id.m_bytes;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof RepositoryId && Arrays.equals(m_bytes, ((RepositoryId) obj).m_bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(m_bytes);
	}

	@Override
	public String toString()
	{
		return toJsonRep();
	}
}
