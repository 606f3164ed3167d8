package oracle.apmaas.agent.runtime.helper;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.AgentStateException;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.discovery.AgentInfo;
import oracle.apmaas.common.utility.StringUtil;

/**
 * Static helpers for the agent's identity, its server and friendly names, and the collector URL
 * lookup.
 */
public class AgentHelper
{
    protected static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.DISCOVERY);

    /**
     * Get the current process's ObjectId.
     *
     * @return ObjectId - The identity id of this process
     */
    public static ObjectId getAgentIdentity()
    {
        return SingletonManager.getInstanceCache().agentIdKey;
    }

    /**
     * Create an agent identity (ObjectId) for the given hostname and port
     * 
     * @param hostname The hostname to create an agent id with
     * @param port The port to associate with the agent id, or null if none
     * @param tenant The tenant service id if applicable, otherwise null
     * @return ObjectId - An natural agent id for the given hostname and port
     */
    public static ObjectId createAgentIdentity(String hostname, String port, String tenant)
    {
        ObjectId agentId = null;
        // Only the hostname is mandatory. A null or empty port or tenant is simply left out of the
        // server name.
        if (hostname == null)
        {
            throw new AgentStateException("Cannot create an agent identity from a null hostname value");
        }
        // The id is built from the combined server name, so host "h", port "80" and tenant "t"
        // feed "t@h:80" into AgentInfo.createId.
        agentId = AgentInfo.createId(createServerName(hostname, port, tenant));
        s_logger.log(Level.INFO, "Created AgentId " + agentId + " for '" + hostname + ":" + port + "' and tenant '" + tenant + "'");
        return agentId;
    }

    /**
     * Create a server name from the given hostname, port and tenant
     * 
     * Returns the combination as tenant@hostname:port
     * 
     * @param hostname The hostname to create server name from
     * @param port The port to associate with the agent id, or null if none
     * @param tenant The tenant service id, or null
     * @return String - A server name for the given values
     */
    private static String createServerName(String hostname, String port, String tenant)
    {
        // The port is appended first and the tenant prefixed afterwards, which gives
        // tenant@host:port. For example "h","80","t" gives "t@h:80", "h","","t" gives "t@h", and
        // "h",null,null gives "h".
        String serverName = hostname;
        if (StringUtil.isNotEmpty(port))
        {
            serverName = hostname + ":" + port;
        }
        if(StringUtil.isNotEmpty(tenant)) {
            serverName = tenant+"@"+serverName;
        }
        return serverName;       
    }

    /**
     * Create a server name from the given hostname and port
     * 
     * Returns the combination as hostname:port
     * 
     * @param hostname The hostname to create server name from
     * @param port The port to associate with the agent id, or null if none
     * @return String - A server name for the given values
     */
    public static String createServerName(String hostname, String port)
    {
        return createServerName(hostname, port, null);
    }

    /**
     * Create a new agent (UDS) friendly name for based on the hostname and port
     * 
     * @param hostname The hostname to use for the name
     * @param port The port to append to the name (if > 0)
     * @param sslPort The ssl port, if present and > 0 replace the port value with this
     * @return The "friendly" name for the agent
     */
    public static String createAgentFriendlyName(String hostname, int port, int sslPort)
    {
        String agentFriendlyName = hostname;
        // A positive sslPort always wins over port, and port is used only when sslPort is not
        // positive. For example ("h",80,443) gives "h:443 - APM Java AS Agent", and ("h",0,0)
        // gives "h - APM Java AS Agent".
        if(port > 0 && sslPort <= 0)
        {
            agentFriendlyName = agentFriendlyName + ":" + port;
        }
        else if (sslPort > 0)
        {
            agentFriendlyName = agentFriendlyName + ":" + sslPort;
        }

        agentFriendlyName = agentFriendlyName + " - APM Java AS Agent";
        return agentFriendlyName;
    }

    /**
     * Helper method that will determine the collector url that has been defined or retrieved for this agent. It will first check if a collector url property
     * is defined (overrides all other settings), then it will attempt to retrieve the url from the service manager (if available).
     * 
     * @param logger The logger for the current context (or null if silent)
     * @return A (possibly null) string URL value for the collector endpoint 
     */
    public static String getCollectorUrl(Logger logger)
    {
        /*
         * First check to see if the system property is defined. If so, this overrides all other settings
         */
        String collectorUrl = GlobalDefinitions.getProperty("oracle.apmaas.agent.collectorUrl");
        // Any non-null property value is returned as is, and the sender is not consulted at all.
        if (collectorUrl != null)
        {
            if(logger != null)
                logger.log(Level.INFO, "Using collectorUrl " + collectorUrl + " specified via property " + "oracle.apmaas.agent.collectorUrl");
        }
        /*
         * Next we will check if the agent is initialized, then using the service manager try to retrieve the url
         */
        else if((SingletonManager.isAgentInitialized()) && (SingletonManager.getSender() != null))
        {
            collectorUrl = SingletonManager.getSender().getCollectorUrl();
            if(collectorUrl != null)
            {
                if(logger != null)
                {
                    logger.log(Level.INFO, "Retrieved collectorUrl from service manager [url=" +collectorUrl  + "]");
                }
            }
            else
            {
                if(logger != null)
                {
                    logger.log(Level.WARNING, "No CollectorUrl value could be found because none has been defined locally (property oracle.apmaas.agent.collectorUrl is not set), and none could be retrieved from the service manager (property oracle.apmaas.agent.collectorRoot is not set). If this is unexpected, please check the agent log for transport related messages or define a local property value.");
                }
            }
        }
        else if(logger != null)
        {
            logger.log(Level.INFO, "Collector URL is not available until Agent is fully initialized");
        }
        
        // Null when the property is unset and either the agent is not yet initialized, there is no
        // sender, or the sender has no URL. Callers must handle null.
        return collectorUrl;
    }
}
