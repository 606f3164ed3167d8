package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Several configurations in one JSON object: {"configurations":[{"type":...}, ...]}.
 */
public class ConfigurationSet implements IConfigurationSet
{
    private final List<IConfiguration> m_configurations = new ArrayList<IConfiguration>();

    /**
     * Kept out of the JSON, so the written form stays {"configurations":[...]} with no extra
     * "size" field.
     */
    @Override
    @JsonIgnore
    public int getSize()
    {
        return m_configurations.size();
    }

    @Override
    public List<IConfiguration> getConfigurations()
    {
        return m_configurations;
    }

    /**
     * @param is JSON of a configuration set
     * @return the set read; empty when the JSON object has no "configurations" field (e.g. it is a single configuration)
     * @throws IOException when the stream is not JSON or one of the configurations is invalid
     */
    public static IConfigurationSet readSet(InputStream is) throws IOException
    {
        JsonNode root = ConfigurationBase.getMapper().readTree(is);
        ConfigurationSet set = new ConfigurationSet();
        // A null root or a missing field gives an empty set rather than an error.
        JsonNode configurations = (root == null) ? null : root.get("configurations");
        if (configurations != null)
        {
            if (!configurations.isArray())
            {
                throw new JsonMappingException("\"configurations\" must be an array of configurations");
            }
            // Read in order, and the first invalid entry fails the whole set, so no partial set is
            // returned.
            for (JsonNode node : configurations)
            {
                // Each entry goes through readConfiguration, so it gets the class of its type and
                // the arrival-time default.
                set.m_configurations.add(ConfigurationBase.readConfiguration(node));
            }
        }
        return set;
    }
}
