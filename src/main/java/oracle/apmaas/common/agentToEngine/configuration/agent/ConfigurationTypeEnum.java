package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * The types of agent configuration. The name of a constant is the value of the "type" field of a configuration
 * in JSON, and the name of the file a configuration of that type is cached in (&lt;type&gt;.json).
 */
public enum ConfigurationTypeEnum
{
    /**
     * Constant names are the JSON "type" values and the cache file names, so renaming one stops
     * existing configurations from being read.
     */
    Properties,
    Trace,
    EntryPoints,
    Instance,
    MetricCollector,
    ResourceManager,
    Servlet,
    BrowserAgent,
    PathFormat,
    AKKA,
    Unknown
}
