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
import oracle.apmaas.agent.runtime.context.SimulatorFlowContext;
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

/**
 * An implementation of the Agent Instance for use in the 
 * simulator. The implementation knows how to translate a particular 
 * implementation of a Simulated Server context to a Agent container 
 * Instance context.
 */
public class AgentInstance implements IAgentInstance, IJVMContext {
	private String _instanceName;
	private String _obsReceiverUrl;
	private boolean _isOmcService;
	private ISimulatedServer _server;
	private boolean _initialized = false;
	private Logger _bootstrapLogger;
	private static final String ACTION_CLASS = "oracle.apmaas.agent.probe.simulator.action.SimulatorAction";	
	private APMSimulatorAction m_simulatorAction = null;
	private Map<String, Object> _properties = new HashMap<String, Object>();    
    private Logger APACHE = null;	
    private static final String DEFAULT_APACHE_LOG_LEVEL = Level.SEVERE.getName();

	/**
	 * Creates an Agent Instance through which the agent hooks into the simulation.
	 * 
	 * @param server the server that requests that this agent instance be created.
	 * @param url the url where observations go.
	 * @param isOmcService whether the url is an upload root (registry urls are converted) rather than a test server url.
	 */
	AgentInstance(ISimulatedServer server, String url, boolean isOmcService) {
	    if (isOmcService && (url.startsWith("https://") && url.contains("/registry"))) {
            String uploadRoot = url;
            uploadRoot = uploadRoot.endsWith("/registry/") ? uploadRoot.replace("/registry/", "/") : uploadRoot;
            uploadRoot = uploadRoot.endsWith("/registry") ? uploadRoot.replace("/registry", "/") : uploadRoot;
            System.out.println("*****************************************************************************************");
            System.out.println("* Convert RegistryURL to UploadRoot for AgentInstance [regUrl="+url+"][to="+uploadRoot+"]");
            System.out.println("*****************************************************************************************");
            url = uploadRoot;
        }

		_server = server;
		_obsReceiverUrl = url;
		_isOmcService = isOmcService;
		// The host name becomes the instance name, which startup later publishes as the server
		// name property.
		_instanceName = server.getHostName();
		String tenantName = server.getTenantName();	
		// When the server has no tenant, the property is left unset, so getPropertyValue falls
		// back to the JVM system property of that name.
		if (tenantName != null) {
		    setPropertyValue("oracle.apmaas.agent.tenant", tenantName);
		}
	}

	///////////////////////////////////////////
	// Properties:
	///////////////////////////////////////////	
	
	/**
     * Access to some of the properties and configurations set in the agent instance.
     */
	@Override
    public void setPropertyValue(String propertyName, String value) {
        // Values stored here take precedence over JVM system properties of the same name in
        // getPropertyValue.
        _properties.put(propertyName, value);
    }

	public void unsetProperty(String propertyName) {
        _properties.remove(propertyName);
    }

    /**
     * Access to some of the properties and configurations set in the agent instance.
     */
    @Override
    public void setPropertyReference(String propertyName, Object value) {
        _properties.put(propertyName, value);
    }

    /**
     * Access to some of the properties and configurations set in the agent instance.
     */
    @Override
    public Object getPropertyReference(String propertyName) {
        return _properties.get(propertyName);
    }

    /**
     * Access to some of the properties and configurations set in the agent instance.
     */
    @Override
    public String getPropertyValue(String propertyName) {
        // Lookup order is this instance's map first, then JVM system properties. A value stored by
        // reference is returned through its toString().
        Object value = _properties.get(propertyName);
        if (value != null) {
            return value.toString();
        }
        return System.getProperty(propertyName);
    }    
    
    
    ///////////////////////////////////////////
    // Startup
    ///////////////////////////////////////////    
    
    /**
	 * Starts up an instance of the agent, or does nothing if already started 
	 * up.
	 */
	public synchronized void startup() {
        // Every entry point installs this instance as the simulator JVM context before using
        // GlobalDefinitions or SingletonManager, and removes it in finally so an exception never
        // leaves it installed.
        try {
            GlobalDefinitions.setSimulatorJVMContext(this);        
            // Only a successful startup sets _initialized. After a failed attempt, calling startup
            // again repeats every step.
            if (!_initialized) {
                // for plugins that assume this, we provide a fake identification of the warmed server:
                setPropertyReference("oracle.apmaas.agent.container.instance", new SimulatedServerContainerInfo());
                
                // set property used for url for posting observations (either to OMC receiver or simulation manager app):
                if (_obsReceiverUrl != null) {
                    // Exactly one of the two URL properties is set, chosen by _isOmcService. A
                    // null url sets neither, and the check below then throws.
                    setPropertyValue(_isOmcService ? "oracle.apmaas.agent.uploadRoot" : "oracle.apmaas.agent.testServerUrl", _obsReceiverUrl);
                }
                
                // make sure these settings were provided upon creation of simulated server instance:
                if (GlobalDefinitions.getProperty("oracle.apmaas.agent.container.instance") == null ||
                    GlobalDefinitions.getProperty("oracle.apmaas.agent.testServerUrl") == null && 
                    GlobalDefinitions.getProperty("oracle.apmaas.agent.uploadRoot") == null) {
                    throw new IllegalStateException("Missing container information or server manager url property setting. The AgentInstanceSample cannot startup.");
                }
                
                // This if has no braces, so it governs only the single setPropertyValue call after
                // the comments.
                if (GlobalDefinitions.getProperty("oracle.apmaas.agent.classloader.baseDir") == null)
                    // no specific base dir was provided so make sure the standard way of loading it does not end up with a "cached" single class loader for the entire JVM 
                    // (which will not be appropriate):
                    setPropertyValue("oracle.apmaas.agent.classloader.useThreadCL", Boolean.TRUE.toString()); 
                
                setPropertyValue("oracle.apmaas.agent.serverName", _instanceName);
                if (_server.getOSContainerType() != null) {
                    setPropertyValue("oracle.apmaas.agent.osContainerType", _server.getOSContainerType());
                    setPropertyValue("oracle.apmaas.agent.osContainerId", _server.getOSContainerId());
                }
                
                // We would expect that the agent jar should be on the classpath 
                // for the simulation environment...
                _bootstrapLogger = Trace.getBootstrapLogger();
                // adjust the apache log level so that it does not fill the disk when in trace level INFO mode
                APACHE = Logger.getLogger("org.apache.http");
                // An unparsable level falls back to SEVERE. ThreadDeath is rethrown so that a
                // thread stop is not swallowed by the catch-all.
                String apacheLevel = GlobalDefinitions.getProperty("oracle.apmaas.agent.trace.apache.level", DEFAULT_APACHE_LOG_LEVEL); 
                Level apacheLogLevel;
                try {
                    apacheLogLevel = Level.parse(apacheLevel);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                    apacheLogLevel = Level.parse(DEFAULT_APACHE_LOG_LEVEL);
                }
                APACHE.setLevel(apacheLogLevel);
                // This is a JVM-wide system property, so it affects every instance in the process,
                // not just this one.
                System.setProperty("oracle.apmaas.repackaged.org.apache.commons.logging.Log",
                        "oracle.apmaas.repackaged.org.apache.commons.logging.impl.Jdk14Logger");
                
                try {
                    // The action class is loaded by name. It must be on the classpath and
                    // assignable to APMSimulatorAction. Any failure aborts startup with
                    // _initialized still false.
                    Class actionClass = Class.forName(ACTION_CLASS);
                    m_simulatorAction = (APMSimulatorAction) actionClass.newInstance();
                } catch (Exception e) {
                    String msg = "Failed to instantiate an AgentInstanceSample simulator action - AgentInstanceSample startup failed.";
                    _bootstrapLogger.log(Level.SEVERE, msg, e); 
                    throw new IllegalStateException(msg, e);
                }
                
                // Iniitalize agent instance, now that we have all the information needed:
                // Note that startup cannot be called from here because this will happen on another thread. For this
                // purpose we wait until the agent instance startup has completed.
                _bootstrapLogger.log(Level.INFO, "Agent Instance "+ _instanceName + " is being initialized.");
                // The barrier has two parties: this thread and the thread that runs agent startup.
                CyclicBarrier barrier = new CyclicBarrier(2);
                AgentSignalSender.signalAgentStartup(barrier);
                
                // A timeout, interrupt or broken barrier is only logged. The startup status read
                // below decides the outcome.
                try {
                    // wait for 5 seconds for agent startup to complete: 
                    barrier.await(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    String msg = "AgentInstanceSample initialization failed";
                    _bootstrapLogger.log(Level.SEVERE, msg, e);
                }
                
                SingletonManager.PerInstanceCache pic = SingletonManager.getInstanceCache();
                // A missing instance cache counts as failure, just like StartupStatus.Failed.
                // m_simulatorAction stays assigned even when startup fails.
                if (pic != null && pic.startupStatus != StartupStatus.Failed) {
                    _bootstrapLogger.log(Level.INFO, "Agent Instance "+ _instanceName + " has been initialized.");
                    _initialized = true;
                } else {
                    // FAILED.
                    _bootstrapLogger.log(Level.INFO, "Agent Instance "+ _instanceName + " failed to successfully initialize - StartupStatus = "+ (pic != null ? pic.startupStatus : "-"));
                    _initialized = false;
                }
            }
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();        
        }
	}

	/**
	 * Does nothing unless startup succeeded. The processors and sender are shut down in this
	 * order, and only then is the server's agent instance released.
	 */
	@Override
	public void shutdown() {
	    try {
	        GlobalDefinitions.setSimulatorJVMContext(this);
            if (_initialized) {
                SingletonManager.getMetricProcessor().shutdown();
                SingletonManager.getSamplingProcessor().shutdown();
                SingletonManager.getSender().shutdown();
            _initialized = false;
            _bootstrapLogger.log(Level.INFO, "Agent Instance "+ _instanceName + " has been shutdown.");
            AgentFactory.releaseAgentInstance(_server);
           }        
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();        
        }        
	}
	
    /**
     * Resets the cached keys of the key map manager.
     */
    public void resetCachedKeys() {
        try {
            GlobalDefinitions.setSimulatorJVMContext(this);
            SingletonManager.getKeyMapManager().reset();
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();        
        }
    }
    
    /**
     * Return the agent identity key of the agent if the agent is started.
     */
    public ObjectId getAgentIdentityKey() {
        // Throws NullPointerException when no instance cache exists; isReceiverAvailable checks
        // for that case first. The same holds for getAgentVersionKey.
        try {
            GlobalDefinitions.setSimulatorJVMContext(this);
            return SingletonManager.getInstanceCache().agentIdKey;
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();        
        }        
    }
    
    /**
     * Return the agent version key of the agent if the agent is started.
     */
    public ObjectId getAgentVersionKey() {
        try {
            GlobalDefinitions.setSimulatorJVMContext(this);        
            return SingletonManager.getInstanceCache().agentVersionKey;
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();        
        }        
    }

    /**
     * Returns the key that the key map manager maps the given id to.
     */
    public ObjectId getMappedKey(ObjectId id) {
        try {
            GlobalDefinitions.setSimulatorJVMContext(this);
            return SingletonManager.getKeyMapManager().getMappedKey(id);
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();        
        }
    }
    
    public InstanceMemManager getInstanceMemManager() {
        try {
            GlobalDefinitions.setSimulatorJVMContext(this);
            return SingletonManager.getInstanceManager();
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();        
        }        
    }
    
    public MemoryManager getMemoryManager() {
        try {
            GlobalDefinitions.setSimulatorJVMContext(this);
            return SingletonManager.getMemoryManager();
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();        
        }        
    }
    
    public IConfigurationManager getConfigurationManager() {
        try {
            GlobalDefinitions.setSimulatorJVMContext(this);        
            return SingletonManager.getConfigurationManager();
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();        
        }        
    }
    
    public String getLogDirectory() {
        try {
            GlobalDefinitions.setSimulatorJVMContext(this);        
            return DirectoryLocation.getAgentLogDirectory();
        } finally {
            GlobalDefinitions.removeSimulatorJVMContext();        
        }        
    }

	///////////////////////////////////////////
	// Matched startRequest, endRequest, startCall, endCall:
	///////////////////////////////////////////	
			
	/**
	 * Retrieves the request context for a given simulated request. Uses the 
	 * the context object available on the request. One will be created if 
	 * not available.
	 */
	private SimulatorFlowContext getRequestContext(ISimulatedRequestInstance ins) {
		// This runs as an argument to setSimulatorContext, before the caller has installed any
		// context. So it installs the JVM context itself before building a flow context from this
		// instance's cache. The context is created once per request instance and reused by every
		// later event on that request.
		if (ins.getContextObject() == null)
		{
		    GlobalDefinitions.setSimulatorJVMContext(this);		    
			ins.setContextObject(new SimulatorFlowContext(SingletonManager.getInstanceCache()));
		}
		return (SimulatorFlowContext)ins.getContextObject();
	}
	
	/**
	 * An request (operation) has started which has no "caller". This is the 
	 * root operation (operation at the top of the stack).
	 */
	public void opRequestStart(
			ISimulatedRequestInstance ins, ISimulatedOperation op) {
        try {
            GlobalDefinitions.setSimulatorContext(this, getRequestContext(ins));
    		// Called before the action on every request and call event, so any random abridge or
    		// halt setting applies to this event.
    		interference();
    		m_simulatorAction.requestStart(_server, ins, op);
        } finally {
            GlobalDefinitions.removeSimulatorContext();        
        }
	}

	/**
	 * A request is asked to stop. wasFault tells whether the request ended 
	 * in fault.
	 */
	public void opRequestEnd(ISimulatedRequestInstance ins,
	        ISimulatedOperation op, boolean wasFault) {
        try {
            GlobalDefinitions.setSimulatorContext(this, getRequestContext(ins));
    		interference();
    		m_simulatorAction.requestEnd(ins, op, wasFault);
        } finally {
            GlobalDefinitions.removeSimulatorContext();        
        }
	}

	/**
	 * A call is asked to start. The caller operation and called operation 
	 * are sent along with the call relationship.
	 */
	public void opCallStart(ISimulatedRequestInstance ins,
			ISimulatedOperation caller, ISimulatedOperation called,
			OperationRelationship callRelationship) {
        try {
            GlobalDefinitions.setSimulatorContext(this, getRequestContext(ins));
    		interference();
    		m_simulatorAction.callStart(ins, caller, called, callRelationship);
        } finally {
            GlobalDefinitions.removeSimulatorContext();        
        }
	}

	/**
	 * Same as call start, but for an asynchronous call.
	 */
	public void opAsyncCallStart(ISimulatedRequestInstance ins,
			ISimulatedRequestInstance asyncInst, ISimulatedOperation caller,
			ISimulatedOperation called, OperationRelationship callRelationship) {
        try {
            GlobalDefinitions.setSimulatorContext(this, getRequestContext(ins));
    		interference();
    		// ensure that the async is associated with a request context:
    		getRequestContext(asyncInst);
    		m_simulatorAction.callAyncStart(ins, asyncInst, caller, called, callRelationship);
        } finally {
            GlobalDefinitions.removeSimulatorContext();        
        }
	}

	/**
	 * End a call. The caller operation and called operation 
	 * are sent.
	 */
	public void opCallEnd(ISimulatedRequestInstance ins,
			ISimulatedOperation caller, ISimulatedOperation called,
			boolean wasFault) {
        try {
            GlobalDefinitions.setSimulatorContext(this, getRequestContext(ins));
    		interference();
    		m_simulatorAction.callEnd(ins, caller, called, wasFault);
        } finally {
            GlobalDefinitions.removeSimulatorContext();        
        }
	}

	///////////////////////////////////////////
    // Additional Implementations of Container Info
	///////////////////////////////////////////    

    private class SimulatedServerContainerInfo implements ContainerInformation {
        /**
         * The simulated server's type, vendor and host name are reported. The version is fixed at
         * "1.0". Every other address, port or path is null, -1 or false.
         */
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
            return _server.getHostName();
        }

        @Override
        public String getSslBaseAddressLocation() {
            return null;  // NOT IMPLEMENTED/N/A
        }

        public boolean isSSLEnabled() {
            return false;   // NOT IMPLEMENTED/N/A
        }

        public boolean isOnlySSLEnabled() {
            return false;   // NOT IMPLEMENTED/N/A
        }

        @SuppressWarnings("unchecked")
        public List getAlternateAddresses() {
            return null;    // NOT IMPLEMENTED/N/A
        }

        public String getAdministratorUI() {
            return null;    // NOT IMPLEMENTED/N/A
        }

        public boolean isLogicalContainer() {
            return false;
        }

        public List<String> getListenAddressIps() {
            return null;    // NOT IMPLEMENTED/N/A
        }

        @Override
        public List<String> getMacAddresses() {
            return null;    // NOT IMPLEMENTED/N/A
        }

        public boolean isWebLogic() {
            // This is a case-insensitive substring match on the server type. It throws
            // NullPointerException if the server reports no type.
            return (getType().toLowerCase().contains("weblogic"));
        }

        @Override
        public String getPortsList() {
            return null;    // NOT IMPLEMENTED/N/A
        }

        @Override
        public int getOpenPort() {
            return -1;       // NOT IMPLEMENTED/N/A
        }

        @Override
        public int getSslPort() {
            return -1;       // NOT IMPLEMENTED/N/A
        }

        @Override
        public String getAppServerDomainName() {
            return null;    // NOT IMPLEMENTED/N/A
        }

        @Override
        public String getAdminServerHost() {
            // An admin host is reported only for WebLogic-type servers; all others get null.
            return isWebLogic() ? _server.getHostName() : null;
        }

        @Override
        public int getAdminServerPort() {            
            return -1;       // NOT IMPLEMENTED/N/A
        }

        @Override
        public String getPath() {
            return null;    // NOT IMPLEMENTED/N/A
        }

        @Override
        public String getType() {
            return getName();
        }

        @Override
        public List<String> getListenAddresses() {
            return null;   // NOT IMPLEMENTED/N/A
        }

		public ContainerType getContainerType() {
			return null;   // NOT IMPLEMENTED/N/A
		}
       
    }

	///////////////////////////////////////////
	// Manipulation of probes for event duplication during shutdown or restarts 
	///////////////////////////////////////////

	/**
	 * When "randomAbridgeHalt" is enabled, randomly sets the abridge and halt
	 * thresholds and flags of the instance manager, for testing restart scenarios.
	 */
	private void interference() {
		// Math.random() lies in [0, 1), so each of the four branches has probability 0.25. Each
		// threshold is set together with its flag: 0F with the flag on, 1F with it off. The shared
		// instance manager is changed for every request of this instance.
		if (GlobalDefinitions.getBoolean("randomAbridgeHalt", false) == true)
		{	
			InstanceMemManager manager = SingletonManager.getInstanceManager();
			double random = Math.random();
			if (random < 0.25) {
				// abridge only:
				manager.abridgeThreshold = 0F;
				manager.setShouldAbridge(true);
				manager.haltThreshold = 1F;
				manager.setShouldHaltInstances(false);
			} else if (random >= 0.25 && random < 0.50) {
				// halt only:
				manager.abridgeThreshold = 1F;
				manager.setShouldAbridge(false);
				manager.haltThreshold = 0F;
				manager.setShouldHaltInstances(true);
			} else if (random >= 0.50 && random < 0.75) {
				// abridge and halt:
				manager.abridgeThreshold = 0F;
				manager.setShouldAbridge(true);
				manager.haltThreshold = 0F;
				manager.setShouldHaltInstances(true);
			} else {
				// do not abridge or halt at all:
				manager.abridgeThreshold = 1F;
				manager.setShouldAbridge(false);
				manager.haltThreshold = 1F;
				manager.setShouldHaltInstances(false);
			}
		}
	}
	
	///////////////////////////////////////////
	// Properties/Configuration access
	///////////////////////////////////////////	
	
	public boolean isInitialized() {
		return _initialized;
	}


	/**
	 * Returns false before any instance cache exists. Only TransportWarnings and Failed count as
	 * unavailable; every other status counts as available.
	 */
	public boolean isReceiverAvailable() {
		try {
			GlobalDefinitions.setSimulatorJVMContext(this);
			if (SingletonManager.getInstanceCache() == null) {
				return false;
			}
			StartupStatus status = SingletonManager.getInstanceCache().startupStatus;
			return (status != StartupStatus.TransportWarnings && status != StartupStatus.Failed);
		} finally {
			GlobalDefinitions.removeSimulatorJVMContext();	
		}
		
	}
}
