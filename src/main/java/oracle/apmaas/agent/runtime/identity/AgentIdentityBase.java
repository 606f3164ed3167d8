/*
 * Shared state and behaviour for the agent identity implementations: the instance cache, container
 * information and logger given by setup(), plus the derived names, the key, the ME id, the status
 * and the registration value. Subclasses fill agentName, agentIdentityName and identityKey; the
 * rest is set through accessors. setup() has to run before any method that reads instance,
 * container or logger.
 */
package oracle.apmaas.agent.runtime.identity;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.security.CryptoProvider;

abstract class AgentIdentityBase implements AgentIdentity
{
    protected SingletonManager.PerInstanceCache instance;
    protected ContainerInformation container;
    
    protected Logger logger;
    
    protected String agentName;
    protected String agentIdentityName;
    protected ObjectId identityKey;
    /**
     * Starts as "", but a subclass load may replace it with null.
     */
    protected String meId = "";
    protected String agentStatus;
    protected String registration;
    
    AgentIdentityBase()
    {
    }
    
    /**
     * Final, so every subclass receives the same three collaborators the same way.
     */
    public final void setup(  SingletonManager.PerInstanceCache instance, ContainerInformation container, Logger logger)
    {
        this.instance = instance;
        this.container = container;
        this.logger = logger;
    }

    public String getAgentName() {
        return agentName;
    }
    
    public String getAgentIdentityName() {
        return agentIdentityName;
    }

    public ObjectId getIdentityKey() {
        return identityKey;
    }
    
    public String getIdentityString() {
        // Returns null until a subclass has set identityKey.
        return identityKey==null? null : identityKey.toString();
    }

    public String getMeId() {
        return meId;
    }
    
    public void setMeId(String _meId) {
        meId = _meId;
    }
    
    public String getAgentStatus() {
        return agentStatus;
    }
    public void setAgentStatus(String agentStatus) {
        this.agentStatus = agentStatus;
    }
    
    
    /**
     * Computes a SHA-1 hex digest of install directory, build id, a fixed version text and the
     * container ports list; the result is returned and not stored in registration.
     */
    public String buildRegistration() {
        
        String agentInstanceDir = DirectoryLocation.getAgentInstallDirectory(logger);
        String buildId          = instance.buildId ;
        String version          = "1.32.0";
        String portsList        = container.getPortsList();
                
        String registration =StringUtil.toHexString(CryptoProvider.digestWithSHA1(agentInstanceDir+buildId+version+portsList));
        
        logger.log(Level.INFO, "Building registration hash from agentInstanceDir:"+agentInstanceDir+ " buildId:"+buildId+" version:"+version+" portsList:"+portsList);
        
        return registration;
    }
    
    public String getRegistration() {
        return registration;
    }
    
    public void setRegistration(String registration) {
        this.registration = registration;
    }
}
