package oracle.apmaas.agent.runtime.identity;

import java.util.Properties;
import java.util.logging.Logger;

import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.utility.container.ContainerInformation;

public interface AgentIdentity 
{
	// Type of agent identity seed. Also defines the strategy to generate them
	public IdentitySeedEnum getSeed();
	
	// Must be called on each identity instance 
	// Setup used during create and load to initialize display names
	public void setup( SingletonManager.PerInstanceCache instance, ContainerInformation container, Logger logger);
	
	// Create a new identity
	public void create();
		
	// The agent name, built during create or load
	public String getAgentName();
	
	// Unique agent identity name composed of persisted values
	public String getAgentIdentityName();
	
	// The object identifier of this identity
	public ObjectId getIdentityKey();	
	/**
	 * Text form of the identity key. Null until the key has been built.
	 */
	public String getIdentityString();
		
	// Check a persisted identity for trusting restart
	public void check() throws AgentIdentityException;

	// Persist/restore using properties
	public void loadProperties( Properties props);
	/**
	 * The result must be accepted by loadProperties() to restore the same identity.
	 */
	public Properties getProperties();

	// ME-id of the agent
	public String getMeId();
	public void setMeId( String meId);

	// returns true if identity file has been updated and needs to be persisted
	// Usually called after check() has been called
	public boolean isUpdated();
	
	/**
	 * Persisted with the identity when set. May be null.
	 */
	public String getAgentStatus();
	public void setAgentStatus(String agentStatus);
	
	/**
	 * Computes a hash from the current install and ports. It does not store it; setRegistration()
	 * does that.
	 */
	public String buildRegistration();
	public String getRegistration();
	public void setRegistration(String registration);
	
}
