/*
 * Runs one simulated agent in a shared JVM, bound to one simulated server, and forwards that
 * server's request and call events to a simulator action loaded by reflection. Every entry point
 * that reaches agent singletons first installs this instance as the simulator context through
 * GlobalDefinitions and removes it in a finally block, so those lookups run under this instance.
 * startup must succeed before the event methods or shutdown do real work: it fills the property
 * map, loads the action, and waits on a barrier for agent initialization. Properties stored here
 * take precedence over system properties of the same name.
 */
package oracle.apmaas.agent.runtime.simulator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.config.IConfigurationManager;
import oracle.apmaas.agent.instrumentation.AgentSignalSender;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.simulator.IJVMContext;
import oracle.apmaas.agent.runtime.context.MemoryManager;
import oracle.apmaas.agent.runtime.context.SimulatorThreadBasedFlowContext;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.context.StartupStatus;
import oracle.apmaas.agent.runtime.instances.InstanceMemManager;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.testappsApi.simulator.api.IAgentInstance;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedOperation;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedRequestInstance;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;
import oracle.apmaas.common.utility.container.ContainerInformation;

public class ThreadBasedAgentInstance implements IAgentInstance, IJVMContext {

	/**
	 * Taken from the server's host name; it is used in log lines and stored as the serverName
	 * property during startup.
	 */
	private String _instanceName;
	private String _obsReceiverUrl;
	private boolean _isOmcService;
	private ISimulatedServer _server;
	/**
	 * Becomes true only when startup finds a non-failed instance cache. It guards against running
	 * startup twice and makes shutdown a no-op until then.
	 */
	private boolean _initialized = false;
	private Logger _bootstrapLogger;
	
	private static final String ACTION_CLASS = "oracle.apmaas.agent.probe.simulator.action.SimulatorAction";
	private APMSimulatorAction m_simulatorAction = null;
	/**
	 * Holds both string values and object references under property names; getPropertyValue
	 * consults it before falling back to system properties.
	 */
	private Map<String, Object> _properties = new HashMap<String, Object>();
	
	private Logger APACHE = null;
	/**
	 * The level name used when the apache trace level property is absent or cannot be parsed.
	 */
	private static final String  DEFAULT_APACHE_LOG_LEVEL = Level.SEVERE.getName();

	
	public ThreadBasedAgentInstance(ISimulatedServer server, String url, boolean isOmcService) {
		
		if (isOmcService && url != null && url.startsWith("https://") && url.contains("/registry")) {
			String uploadRoot = url;
			uploadRoot = (uploadRoot.endsWith("/registry/")) ? uploadRoot.replace("/registry/", "/") : uploadRoot;
			// Runs after the previous line, so a URL that already ended in /registry/ and now ends
			// in a slash is not changed again.
			uploadRoot = (uploadRoot.endsWith("/registry")) ? uploadRoot.replace("/registry", "/") : uploadRoot;
			
			System.out.println("*****************************************************************************************");
			System.out.println("* Convert RegistryURL to UploadRoot for AgentInstance [regUrl="+url+"][to="+uploadRoot+"]"  );
			System.out.println("*****************************************************************************************");
			
			url = uploadRoot;
		}
		
		_server = server;
		_obsReceiverUrl = url;
		_isOmcService = isOmcService;
		_instanceName = server.getHostName();

        // Check to see if the provided simulated server has a tenant name.
        // If so, set up a special global property that the agent will
        // pick up during initialization.
        String tenantName = server.getTenantName();
        // Stored in the local map, so agent code reading this property through this instance sees
        // the server's tenant.
        if (tenantName != null) {
        	setPropertyValue("oracle.apmaas.agent.tenant", tenantName);
        }
	}
	
	@Override
	public void setPropertyValue(String propertyName, String value) {
		_properties.put(propertyName, value);
	}
	@Override
	public void setPropertyReference(String propertyName, Object value) {
		_properties.put(propertyName, value);
	}
	@Override
	public Object getPropertyReference(String propertyName) {
		return _properties.get(propertyName);
	}
	@Override
	public String getPropertyValue(String propertyName) {
		// Returns the stored object's toString when present; only a missing or null entry falls
		// back to System.getProperty.
		Object value = _properties.get(propertyName);
		
		if (value != null)
			return value.toString();
		else
			return System.getProperty(propertyName);
	}

	/**
	 * Synchronized, so two threads cannot both run initialization for this instance. Once
	 * initialized, a call only sets and clears the context. A failed barrier or Failed status
	 * leaves _initialized false, so a later call tries again.
	 */
	public synchronized void startup() {
		try {
			// Set up a thread local which identifies the current 
			// running JVM instance.
			
			GlobalDefinitions.setSimulatorJVMContext(this);
			
			if (!_initialized) {
			
				// Create the container information and set it on the properties.
				
				setPropertyReference("oracle.apmaas.agent.container.instance", new SimulatedServerContainerInfo());
	
				if (_obsReceiverUrl != null) {
					// An OMC service gets the uploadRoot key and anything else gets testServerUrl.
					// With a null URL neither key is set, and the next check throws unless a
					// system property supplies one.
					setPropertyValue(_isOmcService ? "oracle.apmaas.agent.uploadRoot" : "oracle.apmaas.agent.testServerUrl", _obsReceiverUrl);
				}
				
				// Needs the container object plus at least one of the two receiver URL keys, as
				// read through GlobalDefinitions.
				if (GlobalDefinitions.getProperty("oracle.apmaas.agent.container.instance") == null || (GlobalDefinitions.getProperty("oracle.apmaas.agent.testServerUrl") == null && GlobalDefinitions.getProperty("oracle.apmaas.agent.uploadRoot") == null)) {
					throw new IllegalStateException("Missing container information or server manager url property setting. The AgentInstanceSample cannot startup.");
				}
				
				// Force the use of the thread class loader when no class loader
				// base directory is configured.
				if (GlobalDefinitions.getProperty("oracle.apmaas.agent.classloader.baseDir") == null) { 
					// Only applies when no base directory is configured. An explicit baseDir
					// leaves useThreadCL unset.
					setPropertyValue("oracle.apmaas.agent.classloader.useThreadCL", "true");
				}

				// Set the server name into the properties.
				setPropertyValue("oracle.apmaas.agent.serverName", _instanceName);
	
				if (_server.getOSContainerType() != null) {
					// Container type and id are stored together. A null id is still put in the
					// map, and getPropertyValue then falls back to the system property for it.
					setPropertyValue("oracle.apmaas.agent.osContainerType", _server.getOSContainerType());
					setPropertyValue("oracle.apmaas.agent.osContainerId", _server.getOSContainerId());
				}
	
				_bootstrapLogger = Trace.getBootstrapLogger();

		    	
		    	APACHE = Logger.getLogger("org.apache.http");
		    	String apacheLevel =  GlobalDefinitions.getProperty("oracle.apmaas.agent.trace.apache.level", DEFAULT_APACHE_LOG_LEVEL);
		    	Level apacheLogLevel;
				// For example, FINE parses directly, while an unknown name such as verbose throws
				// and falls back to SEVERE. ThreadDeath is rethrown so thread termination is not
				// swallowed.
				try {
					apacheLogLevel = Level.parse(apacheLevel);
				}catch(ThreadDeath td) { throw td;
				}catch(Throwable e) {
					apacheLogLevel = Level.parse(DEFAULT_APACHE_LOG_LEVEL);
				}
		    	
		    	APACHE.setLevel(apacheLogLevel);		   
		    	
		        // Use jdk logging for commons logging
		    	System.setProperty("oracle.apmaas.repackaged.org.apache.commons.logging.Log", "oracle.apmaas.repackaged.org.apache.commons.logging.impl.Jdk14Logger");
	
		    	//Ensure we have a properly connected action class
		    	try {
		        	// Needs a public no-argument constructor on a class assignable to
		        	// APMSimulatorAction. A missing class, an instantiation failure or a cast
		        	// failure is logged and rethrown as IllegalStateException with its cause.
		        	Class actionClass = Class.forName(ACTION_CLASS);
		    		m_simulatorAction = (APMSimulatorAction) actionClass.newInstance();
		        }
		        catch( Exception e ) {
		            String msg = "Failed to instantiate an AgentInstanceSample simulator action - AgentInstanceSample startup failed.";
		            _bootstrapLogger.log(Level.SEVERE, msg, e);
		            throw new IllegalStateException(msg, e);
		        }
		        
		    	// Signal agent startup and wait for the initialization to complete.
	
		        _bootstrapLogger.log(Level.INFO, "Agent Instance "+_instanceName+" is being initialized.");
	
		        // Two parties: this thread and whoever AgentSignalSender hands the barrier to.
		        // await returns only once both have arrived.
		        CyclicBarrier barrier = new CyclicBarrier(2);
				
		        AgentSignalSender.signalAgentStartup(barrier);
		        
		        try
		        {
		            // A 120 second timeout, an interruption or a broken barrier all become
		            // IllegalStateException, and _initialized stays false.
		            barrier.await(120, TimeUnit.SECONDS);  // notify the launcher thread and wait for it to complete initialization.
		        }
		        catch (Exception e)
		        {
		            String msg = "AgentInstanceSample initialization failed";
		            _bootstrapLogger.log(Level.SEVERE, msg, e);
		            throw new IllegalStateException(msg, e);
		        }
		        
		        SingletonManager.PerInstanceCache pic = SingletonManager.getInstanceCache();
	
		        // A missing cache or a Failed status is only logged at INFO, not thrown, so
		        // callers must check isInitialized to detect it.
		        if (pic != null && pic.startupStatus != StartupStatus.Failed) {
		    	    _bootstrapLogger.log(Level.INFO, "Agent Instance "+_instanceName+" has been initialized.");
		    	    _initialized = true;
		        } else {
		    	    _bootstrapLogger.log(Level.INFO, "Agent Instance "+_instanceName+" failed to successfully initialize - StartupStatus = "+ (pic!=null?pic.startupStatus:"-"));
		    	    _initialized = false;
		        }
			}
		}
		finally {
			// Clears the context on every exit path, including the exceptions thrown above.
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}

	/**
	 * Stops the metric processor, then the sampling processor, then the sender, and releases the
	 * server from AgentFactory only after these. When the instance was never initialized, or is
	 * already shut down, only the context is set and cleared.
	 */
	@Override
	public void shutdown() {
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);

			if (_initialized) {
	
				// Shutdown any running low level agent subsystems.
				SingletonManager.getMetricProcessor().shutdown();
				SingletonManager.getSamplingProcessor().shutdown();
				SingletonManager.getSender().shutdown();
	
				_initialized = false;
	
				// _bootstrapLogger is non-null here because _initialized can only be true after
				// startup has assigned it.
				_bootstrapLogger.log(Level.INFO, "Agent Instance "+_instanceName+" has been shutdown.");
	
				// Release the agent instance
				AgentFactory.releaseAgentInstance(_server);
			}
		}
		finally {
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}
	
	/**
	 * Each accessor below follows the same pattern: it sets this instance as the JVM context,
	 * makes a single SingletonManager or DirectoryLocation call, and clears the context in finally
	 * even if that call throws.
	 */
	public void resetCachedKeys() {
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);
			SingletonManager.getKeyMapManager().reset();
		}
		finally {
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}
	
	public ObjectId getAgentIdentityKey() {
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);
			return SingletonManager.getInstanceCache().agentIdKey;
		}
		finally {
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}
	
	public ObjectId getAgentVersionKey() {
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);
			return SingletonManager.getInstanceCache().agentVersionKey;
		}
		finally {
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}
	
	public ObjectId getMappedKey(ObjectId id) {
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);
			return SingletonManager.getKeyMapManager().getMappedKey(id);
		}
		finally {
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}
	
	public InstanceMemManager getInstanceMemManager() {
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);
			return SingletonManager.getInstanceManager();
		}
		finally {
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}
	
	public MemoryManager getMemoryManager() {
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);
			return SingletonManager.getMemoryManager();
		}
		finally {
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}
	
	public IConfigurationManager getConfigurationManager() {
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);
			return SingletonManager.getConfigurationManager();
		}
		finally {
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}
	
	public String getLogDirectory()
	{
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);
			return DirectoryLocation.getAgentLogDirectory();
		}
		finally {
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}

	/**
	 * Lazily creates one flow context per request instance and keeps it on the request object, so
	 * later events for the same request reuse it. The JVM context is set first so that
	 * getInstanceCache runs under this instance.
	 */
	private SimulatorThreadBasedFlowContext getRequestContext(ISimulatedRequestInstance ins) {
		if (ins.getContextObject() == null) {
			GlobalDefinitions.setSimulatorJVMContext(this);
			ins.setContextObject(new SimulatorThreadBasedFlowContext(SingletonManager.getInstanceCache()));
		}
		
		return (SimulatorThreadBasedFlowContext)ins.getContextObject();
	}
	
	/**
	 * Event methods share one order: install the combined JVM and flow context, optionally perturb
	 * the memory manager, then delegate to the action. The finally block always removes the
	 * context.
	 */
	public void opRequestStart(ISimulatedRequestInstance ins, ISimulatedOperation op) {
		try {
			// Setup the new simulator context - if it fails, then none of the following will happen.
			GlobalDefinitions.setSimulatorContext(this, getRequestContext(ins));
		
			interference();
			
			m_simulatorAction.requestStart(_server, ins, op);
		}
		finally {
			GlobalDefinitions.removeSimulatorContext();
		}
	}

	public void opRequestEnd(ISimulatedRequestInstance ins, ISimulatedOperation op, boolean wasFault) {
		try {
			// Setup the new simulator context - if it fails, then none of the following will happen.
			GlobalDefinitions.setSimulatorContext(this, getRequestContext(ins));
		
			interference();
			
			m_simulatorAction.requestEnd(ins, op, wasFault);
		}
		finally {
			GlobalDefinitions.removeSimulatorContext();
		}
	}

	public void opCallStart(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship) {
		try {
			// Setup the new simulator context - if it fails, then none of the following will happen.
			GlobalDefinitions.setSimulatorContext(this, getRequestContext(ins));

			interference();

			m_simulatorAction.callStart(ins, caller, called, callRelationship);
		}
		finally {
			GlobalDefinitions.removeSimulatorContext();
		}
	}
	
	public void opAsyncCallStart(ISimulatedRequestInstance ins, ISimulatedRequestInstance asyncInst, ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship) {
		try {
			// Setup the new simulator context - if it fails, then none of the following will happen.
			GlobalDefinitions.setSimulatorContext(this, getRequestContext(ins));

			interference();

			// Make sure we have a flow context object on the async instance
			getRequestContext(asyncInst);
			
			m_simulatorAction.callAyncStart(ins, asyncInst, caller, called, callRelationship);
		}
		finally {
			GlobalDefinitions.removeSimulatorContext();
		}
	}

	public void opCallEnd(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called, boolean wasFault) {
		try {
			// Setup the new simulator context - if it fails, then none of the following will happen.
			GlobalDefinitions.setSimulatorContext(this, getRequestContext(ins));

			interference();

			m_simulatorAction.callEnd(ins, caller, called, wasFault);
		}
		finally {
			GlobalDefinitions.removeSimulatorContext();
		}
	}

	/**
	 * Describes the simulated server as a container. The name and type both come from the server
	 * type, the version and friendly name are fixed, and SSL, ports, addresses and paths report
	 * null, false or -1.
	 */
	private class SimulatedServerContainerInfo implements ContainerInformation {

		@Override
		public String getName() {
			return _server.getServerType();
		}

		public String getVendor() {
			return _server.getVendorName();
		}

		@Override
		public String getVersion() {
			return "1.0";
		}

		public String getFriendlyName() {
			return "Simulated Server Container";
		}

		@Override
		public String getBaseAddressLocation() {
			// This should always be just host name.
			return _server.getHostName();
		}

		@Override
		public String getSslBaseAddressLocation() {
			// TODO implement SSL support.
			return null;
		}

		public boolean isSSLEnabled() {
			// TODO implement SSL support.
			return false;
		}

		public boolean isOnlySSLEnabled() {
			return false;
		}

		public List getAlternateAddresses() {
			return null;
		}
		
		public String getAdministratorUI() {
			return null;
		}

		public boolean isLogicalContainer() {
			return false;
		}

		public List<String> getListenAddressIps() {
			// TODO figure out how to handle access to these.
			return null;
		}

		@Override
		public List<String> getMacAddresses() {
			return null;
		}

		/**
		 * This is a case-insensitive substring test on the server type; for example, Oracle
		 * WebLogic Server gives true.
		 */
		public boolean isWebLogic() {
			return getType().toLowerCase().contains("weblogic");
		}

		@Override
		public String getPortsList() {
			return null;
		}

		@Override
		public int getOpenPort() {
			return -1;
		}

		@Override
		public int getSslPort() {
			return -1;
		}

		@Override
		public String getAppServerDomainName() {
			return null;
		}

		@Override
		public String getAdminServerHost() {
			// The admin host is reported only for WebLogic-type servers, as the server's host
			// name. Other types get null.
			return isWebLogic() ? _server.getHostName():null;
		}

		@Override
		public int getAdminServerPort() {
			return -1;
		}

		@Override
		public String getPath() {
			return null;
		}

		@Override
		public String getType() {
			return getName(); 
		}

		@Override
		public List<String> getListenAddresses() {
			return null;
		}

		public ContainerType getContainerType() {
			return null;
		}
	}
	
	/**
	 * Active only when the randomAbridgeHalt boolean is set. On each event it picks one of four
	 * equally likely memory manager states.
	 */
	private void interference() {
		
		// Check if we should do the mem abridge tests
		if (GlobalDefinitions.getBoolean("randomAbridgeHalt", false)) {
			
			InstanceMemManager manager = SingletonManager.getInstanceManager();
			double random = Math.random();
			
			// Each threshold of 0 is paired with its flag set true, and 1 with false. For example,
			// random 0.6 falls in the third band, so abridging and halting are both on with both
			// thresholds at 0.
			if (random < .25) {
				manager.abridgeThreshold = 0d;
				manager.setShouldAbridge(true);
				manager.haltThreshold = 1.0;
				manager.setShouldHaltInstances(false);
			} else if (random >= .25 && random < .50) {
				manager.abridgeThreshold = 1.0;
				manager.setShouldAbridge(false);
				manager.haltThreshold = 0d;
				manager.setShouldHaltInstances(true);
			} else if (random >= .50 && random < .75) {
				manager.abridgeThreshold = 0d;
				manager.setShouldAbridge(true);
				manager.haltThreshold = 0d;
				manager.setShouldHaltInstances(true);
			} else {
				manager.abridgeThreshold = 1d;
				manager.setShouldAbridge(false);
				manager.haltThreshold = 1d;
				manager.setShouldHaltInstances(false);
			}
			
		}
	}

	public boolean isInitialized() {
		return _initialized;
	}

	public boolean isReceiverAvailable() {
		// Returns false when there is no instance cache, or when its startup status is
		// TransportWarnings or Failed. Every other status counts as available.
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);
			if (SingletonManager.getInstanceCache() == null) {
				return false;
			}

			StartupStatus status = SingletonManager.getInstanceCache().startupStatus;
			// Pass any status that is not critical
			return status != StartupStatus.TransportWarnings && status != StartupStatus.Failed;
		} finally {
			GlobalDefinitions.removeSimulatorJVMContext();
		}
	}
}
