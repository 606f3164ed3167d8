package oracle.apmaas.common.agentToEngine.base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.codehaus.jackson.annotate.JsonCreator;

import oracle.apmaas.common.utility.StringUtil;

/**
 * Identity of an object known to the agent and to the service: agents, discovered entities, operations and
 * the ids the service assigns. Value object over 20 bytes (SHA-1 of the describing string for computed ids);
 * equal bytes make equal ids. Text and JSON form: the hex string of the bytes.
 */
public class ObjectId extends RepositoryId
{
	/** Id used in place of an operation that is not known (all zero) */
	public static final ObjectId UNKNOWN_OPERATION_ID = new ObjectId(new byte[20]);

	/**
	 * @param bytes the 20 byte key
	 */
	public ObjectId(byte[] bytes)
	{
		super(bytes);
	}

	/**
	 * Computes the id of a string: the same string always gives the same id.
	 *
	 * @param value describing string
	 * @return the id (SHA-1 of the UTF-8 bytes)
	 */
	public static ObjectId getObjectId(String value)
	{
		try
		{
			// A new digest per call, because a MessageDigest keeps state between updates and
			// cannot be shared across threads unguarded.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// String.valueOf turns a null value into the text "null", so null gets the id of that
			// text instead of failing.
			return new ObjectId(md.digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform is required to provide SHA-1, so this is not expected at run
			// time.
			throw new IllegalStateException("SHA-1 is not available", e);
		}
	}

	/**
	 * Reads the JSON (text) form of an id.
	 *
	 * @param hex the hex string of the bytes
	 * @return the id
	 */
	@JsonCreator
	public static ObjectId fromJsonRep(String hex)
	{
		return new ObjectId(StringUtil.fromHexString(hex));
	}

	/**
	 * @return the text form of the id (hex string)
	 */
	public String asString()
	{
		return toJsonRep();
	}
}
