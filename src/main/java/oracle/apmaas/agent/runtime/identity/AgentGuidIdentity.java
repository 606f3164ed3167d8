/*
 * Creates, persists, reloads and checks an agent identity that rests on a generated GUID. A new
 * identity comes from create(), and a stored one comes from loadProperties(); getProperties()
 * writes it back. Both create() and loadProperties() end in init(), which derives the display
 * name, the identity name and the ObjectId key from the current fields. setup() must run first,
 * because instance, container and logger are read throughout. check() compares a loaded identity
 * with the running machine and throws AgentIdentityException on a mismatch; when it appends the
 * runtime hostname, it sets a flag that isUpdated() reports once.
 */
package oracle.apmaas.agent.runtime.identity;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.helper.HostNameHelper;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.utility.GUID;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.security.CryptoProvider;

/*
 * Agent identity based on a generated GUID, persisted in the agent identity file.
 * 
 * Agent restart is allowed if:
 * hostname is part of the persisted list (unless hostname mismatch is configured to be ignored)
 * agent config directory is same as persisted value
 * tenant is same as persisted value
 * fingerprint is same
 */
public class AgentGuidIdentity extends AgentIdentityBase
{
    /**
     * Read by init() through StringUtil.fromHexString to build identityKey, and part of both the
     * fingerprint and the identity name.
     */
    private String guid;            // persisted
    /**
     * Comma-separated list; the first entry feeds the fingerprint, and check() may append the
     * runtime hostname to the end.
     */
    private String hostnames;       // persisted
    private String tenant;          // persisted
    private String configPath;      // persisted, agent config directory
    private String fingerprint;     // persisted
    /**
     * Stays null when the identity file has no such key; check() treats null the same as false.
     */
    private Boolean ignoreHostname = null;  // read but not written to identity file
    /**
     * Set by check() and cleared again by the first isUpdated() call.
     */
    private boolean updated = false;    // find if hostname was added to identity file

    public IdentitySeedEnum getSeed()
    {
        return IdentitySeedEnum.guid;
    }

    public void create()
    {
        // All fields must be assigned before buildFingerprint() and init(), since both read guid,
        // hostnames, configPath and tenant.
        guid = GUID.generateUniqueID();
        // hostnames has not been assigned yet here, and buildHostnames starts from
        // HostNameHelper.getUDSHostname() when the list is empty, then adds the runtime hostname
        // if it is absent.
        hostnames = buildHostnames(hostnames, instance.hostname);
        tenant = instance.tenant;
        configPath = DirectoryLocation.getAgentConfigDirectory(logger);
        fingerprint = buildFingerprint();
        init();
    }

    private void init()
    {
        agentName = buildAgentName(instance, container);
        agentIdentityName = buildAgentIdentityName(instance, container);
        // Depends on guid already being set by create() or loadProperties().
        identityKey = new ObjectId(StringUtil.fromHexString(guid));
    }

    public void check()
    {
        List<String> machineHostnames = HostNameHelper.getMachineHostnames();
        String runtimeHostname = instance.hostname;
        String [] identityHostArray = hostnames.split(",");
        
        if ( machineHostnames.isEmpty())
        {
            // Corner case: if no hostname can be built from machine, use the runtime hostname to avoid issues on check
            machineHostnames.add(runtimeHostname);
        }
        
        // identityHostnameFound decides whether start-up may continue; runtimeHostnameFound only
        // decides whether the list grows.
        boolean identityHostnameFound = false;
        boolean runtimeHostnameFound = false;
        
        // search if any of the identity hostname(s) matches one of the hostname(s) associated with this machine
        for( String host : identityHostArray )
        {
            host = host.trim();
            // The break leaves only this inner loop, so the runtime-hostname test below still runs
            // for every identity entry.
            for( String machineHost : machineHostnames )
            {
                if ( host.equalsIgnoreCase( machineHost ) )
                {
                    identityHostnameFound = true;
                    break;
                }
            }
            
            // Example: identity "web1,web2", machine [web2], runtime "web3" gives
            // identityHostnameFound true and runtimeHostnameFound false, so the list becomes
            // "web1,web2,web3".
            if ( host.equalsIgnoreCase( runtimeHostname ) )
            {
                runtimeHostnameFound = true;
            }
        }
        
        if (!identityHostnameFound)
        {
            // The hostname found does not match any of the configured hostname in Agent identity
            // Fail unless the hostname mismatch is configured to be ignored
            if ((ignoreHostname == null || !ignoreHostname) && !GlobalDefinitions.getBoolean("oracle.apmaas.agent.identity.ignore.hostname",false) )
            {
                String message = new StringBuilder()
                        .append( "The identified hostname does not match any of the identity hostname(s) specified in Agent identity file ")
                        .append("[identityFilePath=").append(configPath).append("]").append("[identityFile=").append("AgentIdentity.properties").append("]")
                        .append( "[identifiedHostname(s)=").append(machineHostnames).append("]")
                        .append("[identityHostname(s)=").append(hostnames).append("]. ")
                        .append("Therefore the agent identity cannot be trusted and agent initialization is stopped. ")
                        .append( "If the identity file has been copied from another agent instance, you should set property '")
                        .append("oracle.apmaas.agent.identity.seed").append("' to '").append(IdentitySeedEnum.reset).append("'. ")
                        .append( "The agent will reset identity, with a new one, on restart. If one of the identified hostnames is a valid ")
                        .append( "hostname for the current agent identity, you can add it to the Agent identity file in property '")
                        .append("oracle.apmaas.agent.hostname").append("' and separate hostnames by comma.").toString();
                throw new AgentIdentityException(message);                
            }
            else
            {
                String message = new StringBuilder()
                        .append( "The identified hostname does not match any of the identity hostname(s) specified in Agent identity file ")
                        .append("[identityFilePath=").append(configPath).append("]").append("[identityFile=").append("AgentIdentity.properties").append("]")
                        .append( "[identifiedHostname(s)=").append(machineHostnames).append("]")
                        .append("[identityHostname(s)=").append(hostnames).append("]. ")
                        .append( "Because the agent has been configured to ignore this hostname mismatch, the agent will ")
                        .append("proceed with its initialization sequence. If one of identified hostnames is expected, you should consider ")
                        .append("adding this hostname to the list of known hostnames in the agent identity file in property '")
                        .append("oracle.apmaas.agent.hostname").append("' and separate hostnames by comma.").toString();
                logger.log(Level.WARNING, message);
            }
        }
        
        if ( !runtimeHostnameFound )
        {
            // hostname that was used at startup is not found in list of known hostnames
            // Inform that it's added to list
            String message = new StringBuilder()
                    .append( "The runtime hostname does not match any of the identity hostname(s) specified in Agent identity file ")
                    .append("[identityFilePath=").append(configPath).append("]").append("[identityFile=").append("AgentIdentity.properties").append("]")
                    .append("[runtimeHostname=").append(runtimeHostname).append("]")
                    .append("[identityHostname(s)=").append(hostnames).append("]. ")
                    .append("The hostname is added to the list of known hostnames in the agent identity file.").toString();
            logger.log(Level.INFO, message);
            
            // The name is added at the end, so the first entry, which the fingerprint uses, keeps
            // its position.
            hostnames = buildHostnames(hostnames, runtimeHostname);
            updated = true;
               
        }        
        
        // A blank runtime tenant always fails, even when the stored tenant is blank too.
        if ( StringUtil.isEmpty( instance.tenant) ||
                !instance.tenant.equals( tenant) )
        {
            // Agent identity tenant differs from runtime-configured value
            String message = new StringBuilder()
                    .append( "The runtime tenant does not match identity tenant specified in Agent identity file ")
                    .append("[identityFilePath=").append(configPath).append("]").append("[identityFile=").append("AgentIdentity.properties").append("]")
                    .append("[tenant=").append(instance.tenant).append("]")
                    .append("[identityTenant=").append(tenant).append("]. ")
                    .append("Therefore the agent identity cannot be trusted and agent initialization is stopped. ")
                    .append("If the identity file has been copied from another agent instance, you should set property '")
                    .append("oracle.apmaas.agent.identity.seed").append("' to '").append(IdentitySeedEnum.reset).append("'. ")
                    .append("The agent will reset identity, with a new one, on restart.").toString();
            throw new AgentIdentityException(message);
        }
        
        String runtimeConfigPath = DirectoryLocation.getAgentConfigDirectory(logger);
        if ( !runtimeConfigPath.equals(configPath) )
        {
            // runtime identity file path differs from identity file path
            String message = new StringBuilder()
                    .append( "The runtime identity path does not match identity path specified in Agent identity file ")
                    .append("[identityFile=").append("AgentIdentity.properties").append("]")
                    .append("[path=").append(runtimeConfigPath).append("]")
                    .append("[identityPath=").append(configPath).append("]. ")
                    .append("Therefore the agent identity cannot be trusted and agent initialization is stopped. ")
                    .append("If the identity file has been copied from another agent instance, you should set property '")
                    .append("oracle.apmaas.agent.identity.seed").append("' to '").append(IdentitySeedEnum.reset).append("'. ")
                    .append("The agent will reset identity, with a new one, on restart.").toString();
            throw new AgentIdentityException(message);            
        }
        
        // Recomputed after any hostname append above; it uses only the first hostname entry, the
        // guid, configPath and tenant.
        String runtimeFingerprint = buildFingerprint();
        // The comparison ignores case, so upper- or lower-case hex digits in the stored value both
        // match.
        if ( !runtimeFingerprint.equalsIgnoreCase(fingerprint) )
        {
            String message = new StringBuilder()
                    .append( "Agent identity file fingerprint is invalid ")
                    .append("[identityFilePath=").append(configPath).append("]")
                    .append("[identityFile=").append("AgentIdentity.properties").append("]. ")
                    .append("Therefore the agent identity cannot be trusted and agent initialization is stopped. ")
                    .append("If the Agent identity file has been modified, you can restored it from original file.")
                    .append("Otherwise, you should set property '").append("oracle.apmaas.agent.identity.seed").append("' to '").append(IdentitySeedEnum.reset).append("'. ")
                    .append("The agent will reset identity, with a new one, on restart.").toString();
            throw new AgentIdentityException(message);   
        }
    }
    
    public void loadProperties(Properties props)
    {
        String _guid=props.getProperty("oracle.apmaas.agent.identity.guid");
        String _hostnames=props.getProperty("oracle.apmaas.agent.identity.hostname");
        String _tenant=props.getProperty("oracle.apmaas.agent.identity.tenant");
        String _configPath= props.getProperty("oracle.apmaas.agent.identity.path");
        String _fingerPrint=props.getProperty("oracle.apmaas.agent.identity.fingerprint");
        String _ignoreHostname=props.getProperty("oracle.apmaas.agent.identity.ignore.hostname");
        String _meId=props.getProperty("oracle.apmaas.agent.identity.meid");
        String _agentStatus=props.getProperty("oracle.apmaas.agent.identity.status");
        String _registration=props.getProperty("oracle.apmaas.agent.identity.registration");
        
        // Only guid, hostnames and fingerprint are required; tenant and path may be absent and are
        // caught later by check().
        if ( _guid==null || _hostnames==null || _fingerPrint==null )
        {
            throw new IllegalArgumentException("Invalid identity fields [seed="+getSeed()+"][guid="+_guid+"][hostnames="+_hostnames+"][fingerprint="+_fingerPrint+"]");
        }

        guid=_guid;
        hostnames=_hostnames;
        tenant = _tenant;
        configPath=_configPath;
        fingerprint=_fingerPrint;
        // Boolean.valueOf returns true only for "true" in any letter case; any other present value
        // gives false.
        ignoreHostname=_ignoreHostname != null ? Boolean.valueOf(_ignoreHostname) : null;
        // Replaces the base class default of "" with null when the key is absent.
        meId = _meId;     // could be null
        agentStatus=_agentStatus;     // could be null
        registration = _registration; // could be null
        
        init();
    }

    public Properties getProperties()
    {
        // tenant and configPath must be non-null here, because Properties rejects null values;
        // ignoreHostname is never written back.
        Properties props = new Properties();
        props.setProperty("oracle.apmaas.agent.identity.guid", guid);
        props.setProperty("oracle.apmaas.agent.identity.hostname", hostnames);
        props.setProperty("oracle.apmaas.agent.identity.tenant", tenant);
        props.setProperty("oracle.apmaas.agent.identity.path", configPath);
        props.setProperty("oracle.apmaas.agent.identity.fingerprint", fingerprint);
        if (meId!=null) { props.setProperty("oracle.apmaas.agent.identity.meid", meId); }
        if (agentStatus!=null) {  props.setProperty("oracle.apmaas.agent.identity.status", agentStatus); }
        if (registration != null) { props.setProperty("oracle.apmaas.agent.identity.registration", registration); }
        return props;
    }

    public boolean isUpdated()
    {
        // The try/finally returns the current flag and then clears it, so a second call gives
        // false until check() appends another hostname.
        try
        {
            return updated;
        }
        finally
        {
            updated = false;    // reset on reading
        }
    }

    private String buildFingerprint()
    {
        String [] hostnamesArray=hostnames.split(",");
        // Splitting an empty string gives one empty element, so firstHostname becomes "" rather
        // than the array being empty.
        String firstHostname = hostnamesArray.length>0?hostnamesArray[0].trim():"";
        
        // Plain concatenation with no separators; a null tenant or configPath is added as the text
        // "null".
        return StringUtil.toHexString(CryptoProvider.digestWithSHA1(guid+firstHostname+configPath+tenant));
    }
    
    private String buildAgentName(SingletonManager.PerInstanceCache instance, ContainerInformation container)
    {
        String agentFriendlyName = instance.hostname;
        
        // If container defines an open port, append it to the name; prefer the open port over the SSL port
        if ((container.getOpenPort() > 0) &&  (container.getSslPort() <=0))
        {
                agentFriendlyName = agentFriendlyName + ":" + container.getOpenPort();
        }
        else if ( container.getSslPort() > 0 )
        {
            agentFriendlyName = agentFriendlyName + ":" +container.getSslPort();
        }

        agentFriendlyName = agentFriendlyName + " - " + "APM Java AS Agent";
        
        // If container ID is defined and not yet part of the name, append it 
        if (StringUtil.isNotEmpty( instance.osContainerShortId) &&  !agentFriendlyName.contains(instance.osContainerShortId) )
        {
            agentFriendlyName = agentFriendlyName + " - " + instance.osContainerShortId;
        }
        
        return agentFriendlyName;
    }

    // Build agent identity name from persisted values
    private String buildAgentIdentityName(SingletonManager.PerInstanceCache instance, ContainerInformation container)
    {
        StringBuilder sb = new StringBuilder(128);

        // Example result: "GUID:" followed by the guid, then "++tenantA++" and the config
        // directory.
        sb.append("GUID:");
        sb.append(guid);
        sb.append("++").append(tenant);
        sb.append("++").append(configPath);
        return sb.toString();
    }

    private String buildHostnames(String hostnames, String inputHostname)
    {
        // Only the input is normalised here; a list that already contains the name is returned
        // with its original case.
        inputHostname = inputHostname.trim().toLowerCase();
        
        String workHostnames = hostnames;
        if ( StringUtil.isEmpty( workHostnames))
        {
            workHostnames = HostNameHelper.getUDSHostname();
        }
        
        for (String hn : workHostnames.split(","))
        {
            if (hn.trim().equalsIgnoreCase( inputHostname) )
            {
                return workHostnames;
            }
        }

        // The whole list is lower-cased on append, so "Web1" plus "web2" becomes "web1,web2".
        return (workHostnames+','+inputHostname).toLowerCase();
    }

}
