package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the configuration classes and reader of a configuration from JSON. A configuration is a JSON object whose
 * "type" field names its {@link ConfigurationTypeEnum}; the other fields are the bean properties of the class of that
 * type, e.g. {"type":"Trace","loggerSettings":[{"functionalArea":"CONFIG","traceLevel":"FINE"}]}. The optional
 * "header" holds the timestamp (ms since the epoch; when absent, the time the configuration is read). Unknown fields
 * make the configuration invalid.
 */
@JsonPropertyOrder({ "type", "header" })
public abstract class ConfigurationBase implements IConfiguration
{
    // One shared mapper for every read, since ObjectMapper can be shared once it is configured.
    private static final ObjectMapper s_mapper = new ObjectMapper();

    private final ConfigurationTypeEnum m_type;
    // Never null, so readConfiguration can use getHeader() without a check.
    private ConfigurationHeader m_header = new ConfigurationHeader();

    protected ConfigurationBase(ConfigurationTypeEnum type)
    {
        m_type = type;
    }

    @Override
    public ConfigurationTypeEnum getType()
    {
        return m_type;
    }

    /** Accepts the "type" field of the JSON form, which must be the type of this class. */
    @JsonProperty("type")
    private void setType(ConfigurationTypeEnum type)
    {
        // "type" is only checked, never stored. A JSON type that differs from the class fails the
        // read instead of being ignored.
        if (type != m_type)
        {
            throw new IllegalArgumentException("Configuration of type " + type + " can't be read as a " + m_type + " configuration");
        }
    }

    @Override
    public ConfigurationHeader getHeader()
    {
        return m_header;
    }

    public void setHeader(ConfigurationHeader header)
    {
        // An explicit null header still leaves a usable header with timestamp 0, which
        // readConfiguration then fills.
        m_header = header == null ? new ConfigurationHeader() : header;
    }

    /**
     * @param is JSON of one configuration
     * @return the configuration, as an instance of the class of its type
     * @throws IOException when the stream is not JSON or not a valid configuration of a type this agent reads
     */
    public static IConfiguration readConfiguration(InputStream is) throws IOException
    {
        return readConfiguration(s_mapper.readTree(is));
    }

    /**
     * @param node JSON object of one configuration
     * @return the configuration, as an instance of the class of its type
     * @throws IOException when the node is not a valid configuration of a type this agent reads
     */
    public static IConfiguration readConfiguration(JsonNode node) throws IOException
    {
        // Arrays, text and null nodes are treated like an object with no "type".
        JsonNode typeNode = (node == null || !node.isObject()) ? null : node.get("type");
        if (typeNode == null || !typeNode.isTextual())
        {
            throw new JsonMappingException("Not a configuration: a JSON object with a \"type\" field is expected");
        }
        String typeName = typeNode.getTextValue();
        ConfigurationTypeEnum type;
        try
        {
            // Matching is case-sensitive, so "trace" is not a known type.
            type = ConfigurationTypeEnum.valueOf(typeName);
        }
        catch (IllegalArgumentException e)
        {
            // Rethrown as a JsonMappingException, so callers only see IOException for every kind
            // of bad input.
            throw new JsonMappingException("Unknown configuration type '" + typeName + "'");
        }
        // The type is checked twice: first by the class chosen here, then by setType against the
        // "type" field.
        ConfigurationBase config = s_mapper.readValue(node, getConfigurationClass(type));
        // A value of 0 or below counts as no timestamp, which also covers negative values.
        if (config.getHeader().getTimestamp() <= 0)
        {
            // no timestamp given: the configuration is as new as the moment it arrives
            config.getHeader().setTimestamp(System.currentTimeMillis());
        }
        return config;
    }

    // Package-private so ConfigurationSet parses with the same mapper.
    static ObjectMapper getMapper()
    {
        return s_mapper;
    }

    private static Class<? extends ConfigurationBase> getConfigurationClass(ConfigurationTypeEnum type) throws JsonMappingException
    {
        switch (type)
        {
            case Properties:      return PropertySettings.class;
            case Trace:           return TraceSettings.class;
            case EntryPoints:     return EntryPointSettings.class;
            case Instance:        return InstanceSettings.class;
            case MetricCollector: return MetricCollectorSettings.class;
            case ResourceManager: return ResourceConfiguration.class;
            // Servlet, BrowserAgent, PathFormat, AKKA and Unknown are valid names but have no
            // class, so they fail here rather than in valueOf.
            default:
                throw new JsonMappingException("Configuration type " + type + " is not supported by this agent");
        }
    }

    /**
     * @param value a time in ms since the epoch; null or empty = 0
     * @return the time in ms since the epoch, 0 for none
     */
    static long parseTime(String value)
    {
        // A blank value counts as absent, so " " gives 0.
        if (value == null || value.trim().length() == 0)
        {
            return 0;
        }
        try
        {
            // Surrounding spaces are allowed, so " 1500 " gives 1500. Only whole numbers parse, so
            // "1.5e3" fails.
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Invalid time '" + value + "': expected ms since the epoch");
        }
    }
}
