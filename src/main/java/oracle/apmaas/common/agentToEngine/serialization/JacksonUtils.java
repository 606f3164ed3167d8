package oracle.apmaas.common.agentToEngine.serialization;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The one Jackson (1.x) mapper of the agent: the JSON form in which observation sets are uploaded and
 * configurations are read and cached. Beans are written through their getters, null values are left out,
 * unknown properties are ignored when reading, and writing to a stream does not close it.
 */
public final class JacksonUtils
{
	private static final ObjectMapper s_mapper = createMapper();

	private JacksonUtils()
	{
	}

	private static ObjectMapper createMapper()
	{
		ObjectMapper mapper = new ObjectMapper();
		// Beans without getters are written as {} instead of failing the upload.
		mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
		// Fields the agent does not know are skipped, so configurations and notifications with
		// added fields still read.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// The caller owns the stream. IWriteableSet.write must leave it open, for example a
		// ByteArrayOutputStream whose bytes the caller reads afterwards.
		mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		return mapper;
	}

	/**
	 * @return the shared (thread-safe) mapper
	 */
	public static ObjectMapper getInstance()
	{
		return s_mapper;
	}

	/**
	 * @return the factory of the shared mapper (its generators and parsers use the mapper as codec)
	 */
	public static JsonFactory getJsonFactory()
	{
		return s_mapper.getJsonFactory();
	}
}
