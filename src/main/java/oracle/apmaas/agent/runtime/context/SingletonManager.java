/*
 * Builds and holds the agent's shared runtime components (configuration, metric collection and
 * processing, sampling, transport, deepdive and error handling) and hands them out through static
 * getters. initializeManager creates one manager, publishes it, then creates the components in
 * dependency order. Configuration comes first because the metric collector manager and the sender
 * take it, and the instance cache and container info are set before the circuit breaker and sender
 * that are built from them. The manager is published either in a static field or, when a simulator
 * JVM context exists, as a property of that context, and getManager looks in that same order. The
 * nested PerInstanceCache holds per-instance identity and host data that its initialize method
 * derives from container information and agent properties, and the sender reads its tenant and
 * agent keys. In simulator light mode several components are swapped for simulator
 * implementations.
 */
package oracle.apmaas.agent.runtime.context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import oracle.apmaas.agent.agtutil.config.IConfigurationManager;
import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.ReportingTask;
import oracle.apmaas.agent.instrumentation.AgentStateException;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.util.OSContainerUtil;
import oracle.apmaas.agent.runtime.AgentStartup;
import oracle.apmaas.agent.runtime.ContainerInfoProvider;
import oracle.apmaas.agent.runtime.config.BAInjectionPropertyReporter;
import oracle.apmaas.agent.runtime.config.ConfigurationManager;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveActiveThreadHandler;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveCollectionStats;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveDataCollector;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveGlobalConfigurations;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveSnapshotCompressor;
import oracle.apmaas.agent.runtime.deepdive.diagnostics.DeepdiveDiagnosticDump;
import oracle.apmaas.agent.runtime.deepdive.jfrEvents.ApmJFREventHandler;
import oracle.apmaas.agent.runtime.deepdive.profiler.DeepdiveProfiler;
import oracle.apmaas.agent.runtime.handler.EntryPointManager;
import oracle.apmaas.agent.runtime.handler.ErrorContextManager;
import oracle.apmaas.agent.runtime.handler.SyntheticDyeManager;
import oracle.apmaas.agent.runtime.helper.HostNameHelper;
import oracle.apmaas.agent.runtime.instances.InstanceMemManager;
import oracle.apmaas.agent.runtime.instances.SamplingProcessor;
import oracle.apmaas.agent.runtime.metric.IMetricProcessor;
import oracle.apmaas.agent.runtime.metric.MetricProcessor;
import oracle.apmaas.agent.runtime.metric.collector.AgentMetricCollector;
import oracle.apmaas.agent.runtime.metric.collector.MetricCollectorManager;
import oracle.apmaas.agent.runtime.resmon.ResourceMgr;
import oracle.apmaas.agent.runtime.simulator.SimConfigurationManager;
import oracle.apmaas.agent.runtime.simulator.SimDeepdiveDataCollector;
import oracle.apmaas.agent.runtime.simulator.SimDeepdiveProfiler;
import oracle.apmaas.agent.runtime.simulator.SimInstanceMemManager;
import oracle.apmaas.agent.runtime.simulator.SimMetricCollector;
import oracle.apmaas.agent.runtime.simulator.SimSamplingProcessor;
import oracle.apmaas.agent.runtime.transport.AgentSender;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;
import oracle.apmaas.common.utility.GUID;
import oracle.apmaas.common.utility.PlatformObjectUtil;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.UriCanonicalizer;
import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.container.EmptyContainerInformation;
import oracle.apmaas.common.utility.security.CryptoProvider;

/**
 * The overall instance context and lifecycle management class for the agent.
 * The main program areas for management are the per agent instance cache ({@link PerInstanceCache})
 * and the general singleton manager class.
 */
public class SingletonManager {
    /**
     * Property key under which the manager is stored in and read back from the simulator JVM
     * context; initializeManager and getManager must use the same string.
     */
    private static final String SINGLETON_MANAGER = "SingletonManager";
    /**
     * Holds the manager outside simulator mode; it is not assigned when a simulator JVM context
     * exists, in which case getManager falls back to that context.
     */
    private static SingletonManager s_manager = null;

    private AgentKeyMapManager m_keyMapManager;
    private ContainerInformation m_containerInfo;
    private AgentSender m_sender;
    private IMetricProcessor m_metricProcessor;
    /**
     * Implementation is chosen by the light-mode flag in initializeManager, a simulator subclass
     * or the real processor.
     */
    private SamplingProcessor m_samplingProcessor;

    private PerInstanceCache m_instanceCache;
    private MetricCollector m_metricCollector;
    private InstanceMemManager m_instanceManager;
    private MemoryManager m_memoryManager;
    /**
     * Starts false for each new manager and changes only through setAgentInitialized; atomic so
     * threads reading isAgentInitialized see updates without locking.
     */
    private AtomicBoolean m_isAgentInitialized = new AtomicBoolean(false);

    /**
     * Created empty as a ConcurrentHashMap in initializeManager and exposed as is through
     * getRequestTypeRootInfoMap, so all callers share and modify the same map.
     */
    private Map<String,InvocationInfo> m_requestTypeRootInfo;

    private ConfigurationManager m_configurationMgr;
    private EntryPointManager m_entryPointManager;
    private ErrorContextManager m_errorContextManager;
    private SyntheticDyeManager m_syntheticDyeManager;

    /**
     * Built from the instance cache and container info, so it can only be created after both are
     * set; exposed through getBackoffManager.
     */
    private CircuitBreaker m_circuitBreaker;

    // Detected deployment identity cache. The key is the deployment name, value is the deployment ID.
    private Map<String, ObjectId> m_deploymentIdCache;
    // Detected deployment identity cache. The key is the deployment name, value is the deployment version key.
    private Map<String, ObjectId> m_deploymentVerKeyCache;

    /**
     * Created only when the property oracle.apmaas.agent.resourceMgmt.enable equals the exact
     * string "true"; otherwise it remains null and getResourceMgr returns null.
     */
    private ResourceMgr m_resourceMgr;

    /************* For Deepdive or Event part ********************/

    // Deepdive global configuration
    private DeepdiveGlobalConfigurations m_deepdiveGlobalConfiguration = null;
    // Deepdive data read and compression
    private DeepdiveSnapshotCompressor m_deepdiveSnapshotCompressor = null;
    private DeepdiveCollectionStats m_deepdiveCollectionStats = null;
    private DeepdiveActiveThreadHandler m_deepdiveHandler = null;
    private DeepdiveDataCollector m_deepdiveDataCollector;
    private DeepdiveProfiler m_deepdiveProfiler;
    private DeepdiveDiagnosticDump m_deepdiveDiagnosticDump = null;
    private ApmJFREventHandler m_apmJFREventHandler = null;

    /**
     * Registers its properties once during initializeManager; no getter exposes it.
     */
    private BAInjectionPropertyReporter m_baPropertyReporter = null;

    /**
     * Initializes the {@link SingletonManager} to include per instance cache and configuration properties.
     */
    public static void initializeManager(PerInstanceCache cache, Map<String, String> properties) {
        // A new manager is built on every call; outside simulator mode, assigning it to s_manager
        // replaces the manager from any earlier call along with all its components.
        SingletonManager manager = new SingletonManager();

        boolean isSimulatorLightMode = false;
        if(GlobalDefinitions.getSimulatorJVMContext() == null){
            // Published before any component exists, so component initializers below that call a
            // getter see this manager with the fields not yet created still null.
            s_manager = manager;
        }
        else{
            // Set the manager to JVM properties for simulator mode
            GlobalDefinitions.getSimulatorJVMContext().setPropertyReference(SINGLETON_MANAGER, manager);
            // Light mode is read only when a simulator context exists; outside simulator mode the
            // flag stays false and the real implementations are used.
            if(GlobalDefinitions.getBoolean("oracle.apmaas.agent.simulator.lightMode", false)){
                isSimulatorLightMode = true;
            }
        }

        // Initialize the resource manager when resource management is enabled
        if (null == manager.m_resourceMgr && "true".equals(GlobalDefinitions.getProperty("oracle.apmaas.agent.resourceMgmt.enable"))) {
            manager.m_resourceMgr = new ResourceMgr();
            manager.m_resourceMgr.initialize();
            AgentStartup.logStartupMessage(Level.INFO, "ResourceMgr initialized");
        }

        // Configuration manager is initialized before the other components
        if (null == manager.m_configurationMgr) {
            // Created before the metric collector and sender because MetricCollectorManager and
            // AgentSender below take this configuration manager as a constructor argument.
            if(isSimulatorLightMode){
                manager.m_configurationMgr = SimConfigurationManager.getInstance();
            }
            else{
                manager.m_configurationMgr = new ConfigurationManager();
            }
            manager.m_configurationMgr.initialize();
            AgentStartup.logStartupMessage(Level.INFO, "ConfigurationManager initialized");
        }
        // Start the metric collector and register the agent metrics
        if (null == manager.m_metricCollector) {
            if(isSimulatorLightMode){
                manager.m_metricCollector = new SimMetricCollector();
                // The simulated collector is also published in the simulator context under
                // "metric_collector", so simulator code can reach it without going through this
                // class.
                GlobalDefinitions.getSimulatorJVMContext().setPropertyReference("metric_collector", manager.m_metricCollector);
            }
            else{
                // Outside light mode the collector from MetricCollector.getSingleton is used
                // instead of a new instance.
                manager.m_metricCollector = MetricCollector.getSingleton();
            }
            // Collection is started before the agent metric groups are registered on the
            // collector; this MetricCollectorManager object is not kept after the block.
            MetricCollectorManager metricCollectorManager = new MetricCollectorManager(manager.m_configurationMgr);
            metricCollectorManager.startMetricCollector();

            // Each registration targets the collector chosen above, simulated or shared.
            AgentMetricCollector.registerAppServer(manager.m_metricCollector);
            AgentMetricCollector.registerSupport(manager.m_metricCollector);
            AgentMetricCollector.registerJvm(manager.m_metricCollector);
            AgentMetricCollector.registerInternal(manager.m_metricCollector);
            // WebLogic metrics are registered only when MBeanHelper reports WebLogic as available;
            // the other four groups are registered unconditionally.
            if (MBeanHelper.isWeblogicAvailable)
                AgentMetricCollector.registerWeblogic(manager.m_metricCollector);

            AgentStartup.logStartupMessage(Level.INFO, "MetricCollector initialized");
        }

        // The cache is stored as passed; the sender construction below dereferences it, so a null
        // cache fails there with a NullPointerException.
        manager.m_instanceCache = cache;
        // Set here so the circuit breaker below, which takes both the cache and this value, is
        // created with them.
        manager.m_containerInfo = ContainerInfoProvider.getContainerInfo();

        manager.m_keyMapManager = new AgentKeyMapManager();

        manager.m_requestTypeRootInfo = new ConcurrentHashMap<>();

        // Check if a simulated metric processor was defined in the simulator JVM context
        if(null != GlobalDefinitions.getSimulatorJVMContext()) {
            // Test hook: an object stored under this key that implements IMetricProcessor is
            // initialized and used in place of MetricProcessor; an object of another type, or
            // none, leaves the field null so the default is created below.
            Object obj = GlobalDefinitions.getSimulatorJVMContext().getPropertyReference("oracle.apmaas.agent.test.metric.processorClassName");
            if(obj instanceof IMetricProcessor){
                manager.m_metricProcessor = (IMetricProcessor)obj;
                manager.m_metricProcessor.initialize();
                AgentStartup.logStartupMessage(Level.INFO, "Initialized custom MetricProcessor: " + obj.getClass().getName());
            }
        }

        if(null == manager.m_memoryManager) {
            manager.m_memoryManager = new MemoryManager();
        }
        // Runs only when no custom processor was installed from the simulator context above.
        if(null == manager.m_metricProcessor) {
            manager.m_metricProcessor = new MetricProcessor();
            manager.m_metricProcessor.initialize();
            AgentStartup.logStartupMessage(Level.INFO, "MetricProcessor initialized");
        }
        if(null == manager.m_entryPointManager) {
            manager.m_entryPointManager = new EntryPointManager();
            manager.m_entryPointManager.initialize();
            AgentStartup.logStartupMessage(Level.INFO, "EntryPointManager initialized");
        }

        if(manager.m_circuitBreaker == null) {
            manager.m_circuitBreaker = new CircuitBreaker(manager.m_instanceCache, manager.m_containerInfo);
        }

        // Reads tenant, agentIdKey and agentVersionKey from the cache at this point, so they must
        // already be filled in; the key map manager and configuration manager passed in are the
        // ones created earlier in this method.
        manager.m_sender = new AgentSender(cache.tenant, cache.agentIdKey, cache.agentVersionKey, manager.m_keyMapManager, manager.m_configurationMgr, properties);
        AgentStartup.logStartupMessage(Level.INFO, "AgentSender initialized");

        if (null == manager.m_samplingProcessor) {
            if (isSimulatorLightMode) {
                manager.m_samplingProcessor = new SimSamplingProcessor();
            }
            else{
                manager.m_samplingProcessor = new SamplingProcessor();
            }
            manager.m_samplingProcessor.initialize();
            AgentStartup.logStartupMessage(Level.INFO, "SamplingProcessor initialized");
        }
        if(null == manager.m_instanceManager) {
            if (isSimulatorLightMode) {
                manager.m_instanceManager = new SimInstanceMemManager();
            }
            else{
                manager.m_instanceManager = new InstanceMemManager();
            }
            manager.m_instanceManager.initialize();
            AgentStartup.logStartupMessage(Level.INFO, "InstanceManager initialized");
        }
        if(null == manager.m_deepdiveGlobalConfiguration){
            manager.m_deepdiveGlobalConfiguration = new DeepdiveGlobalConfigurations();
        }

        if(null == manager.m_deepdiveCollectionStats){
            manager.m_deepdiveCollectionStats = new DeepdiveCollectionStats();
        }

        if(null == manager.m_deepdiveSnapshotCompressor){
            manager.m_deepdiveSnapshotCompressor = new DeepdiveSnapshotCompressor();
        }
        if(manager.m_deepdiveHandler == null) {
            manager.m_deepdiveHandler = new DeepdiveActiveThreadHandler();
        }
        if(null == manager.m_deepdiveDataCollector) {
            if (isSimulatorLightMode) {
                manager.m_deepdiveDataCollector = new SimDeepdiveDataCollector();
            }
            else{
                manager.m_deepdiveDataCollector = new DeepdiveDataCollector();
            }
            // Deepdive data collection starts as soon as the collector is created, in both
            // simulator and real mode.
            manager.m_deepdiveDataCollector.startDeepdiveDataCollection();
        }

        if(null == manager.m_baPropertyReporter){
            manager.m_baPropertyReporter = new BAInjectionPropertyReporter();
            manager.m_baPropertyReporter.registerBAProperties();
        }

        if(manager.m_errorContextManager == null) {
            manager.m_errorContextManager = new ErrorContextManager();
        }
        if(manager.m_syntheticDyeManager == null){
            manager.m_syntheticDyeManager = new SyntheticDyeManager();
        }
        // The profiler implementation follows the same light-mode flag as the sampling, instance
        // and deepdive collectors above.
        if(null == manager.m_deepdiveProfiler){
            if (isSimulatorLightMode) {
                manager.m_deepdiveProfiler = new SimDeepdiveProfiler();
            }
            else{
                manager.m_deepdiveProfiler = new DeepdiveProfiler();
            }
        }
        if(manager.m_deepdiveDiagnosticDump == null){
            manager.m_deepdiveDiagnosticDump = new DeepdiveDiagnosticDump();
        }
        if(manager.m_apmJFREventHandler == null){
            manager.m_apmJFREventHandler = new ApmJFREventHandler();
        }

        // Both deployment caches start empty on each initialization, so entries held by any
        // earlier manager are not carried over.
        manager.m_deploymentIdCache = new ConcurrentHashMap<String, ObjectId>();
        manager.m_deploymentVerKeyCache = new ConcurrentHashMap<String, ObjectId>();
    }

    /**
     * Resolves the current manager from the static field first, then from the simulator JVM
     * context, else returns null; callers that dereference the result without checking throw
     * NullPointerException before initializeManager has run.
     */
    private static SingletonManager getManager() {
        if(null != s_manager) {
            return s_manager;
        }
        else if(null != GlobalDefinitions.getSimulatorJVMContext()){
            return (SingletonManager)GlobalDefinitions.getSimulatorJVMContext().getPropertyReference(SINGLETON_MANAGER);
        }
        return null;
    }

    /**
     * This flag indicates whether the agent has been initialized or not.
     */
    public static boolean isAgentInitialized() {
        // Returns false instead of failing when no manager has been published yet.
        SingletonManager sm = getManager();
        if (sm != null)
            return sm.m_isAgentInitialized.get();
        else
            return false;
    }
    /**
     * Does nothing when no manager exists; otherwise it also enables or disables ReportingTask
     * with the same value, so reporting follows the initialized flag.
     */
    public static void setAgentInitialized(boolean isInitialized) {
        SingletonManager sm = getManager();
        if (sm != null) {
            sm.m_isAgentInitialized.set(isInitialized);
            ReportingTask.enabled(isInitialized);
        }
    }

    /**
     * Dereferences the manager directly and throws NullPointerException if called before
     * initializeManager; the getters below behave the same way, except getSender and
     * getConfigurationManager, which return null.
     */
    public static AgentKeyMapManager getKeyMapManager() {
        return getManager().m_keyMapManager;
    }

    /**
     * Returns null when no manager has been published yet, so callers must check the result.
     */
    public static AgentSender getSender() {
        return (getManager() != null) ? getManager().m_sender : null;
    }

    public static ContainerInformation getContainerInfo() {
        return getManager().m_containerInfo;
    }

    public static IMetricProcessor getMetricProcessor() {
        return getManager().m_metricProcessor;
    }

    public static SamplingProcessor getSamplingProcessor() {
        return getManager().m_samplingProcessor;
    }
    public static PerInstanceCache getInstanceCache() {
        return getManager().m_instanceCache;
    }
    public static InstanceMemManager getInstanceManager() {
        return getManager().m_instanceManager;
    }
    public static MemoryManager getMemoryManager() {
        return getManager().m_memoryManager;
    }
    public static MetricCollector getMetricCollector() {
        return getManager().m_metricCollector;
    }
    /**
     * Null-safe like getSender; returns the configuration manager typed as its interface.
     */
    public static IConfigurationManager getConfigurationManager() {
        return (getManager() != null) ? getManager().m_configurationMgr : null;
    }
    public static EntryPointManager getEntryPointManager() {
        return getManager().m_entryPointManager;
    }
    /**
     * Returns the shared map field itself, so changes made by callers are seen by every other
     * caller.
     */
    public static Map<String,InvocationInfo> getRequestTypeRootInfoMap(){
        return getManager().m_requestTypeRootInfo;
    }

    public static DeepdiveGlobalConfigurations getDeepdiveGlobalConfigurations(){
        return getManager().m_deepdiveGlobalConfiguration;
    }

    public static DeepdiveCollectionStats getDeepdiveCollectionStats(){
        return getManager().m_deepdiveCollectionStats;
    }


    /**
     * Gets the deepdive data collector that collects deepdive snapshots
     * @return {@link DeepdiveDataCollector}
     */
    public static DeepdiveDataCollector getDeepdiveDataCollector(){
        return getManager().m_deepdiveDataCollector;
    }

    /**
     * Gets the deepdive handler that decides the action on a deepdive active thread.
     * @return {@link DeepdiveActiveThreadHandler}
     */
    public static DeepdiveActiveThreadHandler getDeepdiveActiveThreadHandler(){
        return getManager().m_deepdiveHandler;
    }

    /**
     * Gets the deepdive data compressor.
     */
    public static DeepdiveSnapshotCompressor getDeepdiveSnapshotCompressor(){
        return getManager().m_deepdiveSnapshotCompressor;
    }

    public static ErrorContextManager getErrorContextManager(){
        return getManager().m_errorContextManager;
    }
    public static SyntheticDyeManager getSyntheticDyeManager() { return getManager().m_syntheticDyeManager; }

    public static DeepdiveProfiler getDeepdiveProfiler(){
        return getManager().m_deepdiveProfiler;
    }
    public static ApmJFREventHandler getApmJFREventHandler(){
        return getManager().m_apmJFREventHandler;
    }
    /**
     * Returns the CircuitBreaker created in initializeManager.
     */
    public static CircuitBreaker getBackoffManager(){
        return getManager().m_circuitBreaker;
    }

    /**
     * Null when resource management was not enabled at initialization.
     */
    public static ResourceMgr getResourceMgr(){ return getManager().m_resourceMgr; }

    /**
     * Cache of detected deployment identities, keyed by deployment Name
     */
    public static Map<String, ObjectId> getDeploymentIdCache() { return getManager().m_deploymentIdCache; }

    /**
     * Cache of detected deployment version keys, keyed by deployment Name
     */
    public static Map<String, ObjectId> getDeploymentVerKeyCache() { return getManager().m_deploymentVerKeyCache; }

    /**
     * Sets the agent startup status - defaults to 'Initializing' status.
     */
    public static void setStartupStatus(StartupStatus status) {
        // Silently ignored when the manager or its instance cache is not yet set, so status
        // updates made before initialization are lost.
        SingletonManager sm = getManager();
        if (sm != null && sm.m_instanceCache != null)
            sm.m_instanceCache.startupStatus = status;
    }

    /**
     * This class is used to cache various meta data and state related to the agent instance.
     * When the empty container information is configured, initialization is performed on construction.
     */
    public static class PerInstanceCache {
        /**
         * Pairs an object id key with its version key for one internal entity; instances are
         * stored in entityKeyMap.
         */
        public static class EntityKey {
            public EntityKey(ObjectId idKey, ObjectId versionKey) {
                this.idKey = idKey;
                this.versionKey = versionKey;
            }

            public ObjectId idKey;
            public ObjectId versionKey;
        }

        /**
         * Construction initializes the cache only when the container information property names
         * EmptyContainerInformation; otherwise the caller must call initialize with real container
         * information.
         */
        public PerInstanceCache() {
            if (EmptyContainerInformation.class.getName()
                    .equals(GlobalDefinitions.getProperty("oracle.apmaas.container.ContainerInformation"))) {
                // Seeds GUID generation with a random long followed by "testhost", so each such
                // instance gets a different location seed.
                GUID.setLocationSeed(("" + new Random().nextLong() + "testhost").getBytes());
                initialize(new EmptyContainerInformation());
            }
        }

        /**
         * Every new cache starts as Initializing until setStartupStatus changes it.
         */
        public StartupStatus startupStatus = StartupStatus.Initializing;
        public ObjectId agentIdKey;
        public ObjectId agentVersionKey;
        public ObjectId jvmIdKey;
        public ObjectId jvmVersionKey;
        public ObjectId hostIdKey;
        public ObjectId hostVersionKey;
        public ObjectId asIdKey;
        public ObjectId asVersionKey;

        // A map to cache the ObjectId and ObjectVersionId for various internal objects
        public Map<String, EntityKey> entityKeyMap = new ConcurrentHashMap<String, EntityKey>();

        public String hostname;
        public String port;
        public String tenant;
        public String osContainerType; // OS container type
        public String osContainerId;   // OS container full id
        public String osContainerShortId;   // OS container short id
        public byte[] tenantId;        // Tenant name bytes, SHA1 digest when too long
        public String buildId;

        // Track reported core managed entity identities
        public Map<ObjectId, ObservationTypeEnum> coreIdentities;

        /**
         * Fills tenant, hostname, port, OS container fields, tenantId and coreIdentities, and
         * throws AgentStateException when no usable address or hostname can be established.
         */
        public void initialize(ContainerInformation containerInfo) {
            // Null when the property is unset; tenantId is then left unset below.
            tenant = GlobalDefinitions.getProperty("oracle.apmaas.agent.tenant");

            // Derive the hostname from the container info, or from the configured hostname override
            String address = containerInfo.getBaseAddressLocation();
             // The plain base address is preferred; the SSL address is used only when the plain
             // one is null.
             if (null == address) {
                address = containerInfo.getSslBaseAddressLocation();
            }

            if (null == address) {
                // Fail if address is not available
                throw new AgentStateException("Failed getting the container base address - cannot complete agent initialization.");
            }
            else {
                // Assume the address is a URL, but if not, set the hostname address anyway
                if (address.toLowerCase().startsWith("http")) {
                    // The prefix check ignores case and also matches https; for a URL with host h
                    // and port 7001, hostname becomes h and port "7001", and with no explicit
                    // port, getPort returns -1, so port becomes "-1".
                    try {
                        URL url = new URL(address);
                        hostname = url.getHost();
                        port = Integer.toString(url.getPort());
                    }
                    catch (MalformedURLException e) {
                        throw new AgentStateException("Failed parsing the container base address - cannot complete agent initialization.", e);
                    }
                }
                else {
                    // Any other address is taken as a bare hostname with an empty port.
                    hostname = address;
                    port = "";
                }
            }

            // For non-simulated agents, the hostname derived from the address is replaced by one
            // of the three branches below; only the port from the address is kept.
            if(!GlobalDefinitions.isSimulatedAgent()){
                String configuredHostname = GlobalDefinitions.getProperty("oracle.apmaas.agent.hostname");
                if (StringUtil.isEmpty(configuredHostname)) {
                    // With no configured hostname, the platform host name is used.
                    hostname = PlatformObjectUtil.getUDSHostName();
                }
                else if (GlobalDefinitions.getBoolean("oracle.apmaas.agent.exact.hostname", false)) {
                    // With exact.hostname set, the configured value is used verbatim and the
                    // machine IP check below is also skipped.
                    hostname = configuredHostname;
                }
                else {
                    // Convert the configured hostname to its FQN
                    String fqnHostname = UriCanonicalizer.hostToFQN(configuredHostname);
                    // The comparison ignores case, so an FQN that differs only in letter case
                    // keeps the configured spelling and logs nothing.
                    if (!fqnHostname.equalsIgnoreCase(configuredHostname)) {
                        AgentStartup.logStartupMessage(Level.INFO, "Convert specified hostname to FQN [original="+configuredHostname+"][FQN="+fqnHostname+"]");
                        hostname = fqnHostname;
                    }
                    else {
                        hostname = configuredHostname;
                    }
                }

                // Check if the specified hostname is one of machine IPs
                if (!GlobalDefinitions.getBoolean("oracle.apmaas.agent.exact.hostname", false) &&
                        !GlobalDefinitions.getBoolean("oracle.apmaas.agent.ignore.hostname", false)) {
                    // Applies to every hostname chosen above, including the platform name, unless
                    // exact.hostname or ignore.hostname is set; when HostNameHelper rejects it,
                    // initialization stops, and configuredHostname shows as null in the message if
                    // none was configured.
                    if (!HostNameHelper.isMachineIpAddress(hostname)) {
                        throw new AgentStateException(
                                new StringBuilder().append("Hostname does not resolve into host machine IP ")
                                        .append("[original=").append(configuredHostname).append("]")
                                        .append("[FQN=").append(hostname).append("]")
                                        .append("[resolvedIp=").append(UriCanonicalizer.hostToIp(hostname)).append("]")
                                        .append("[hostIPs=").append(HostNameHelper.getMachineIpAddresses()).append("] ")
                                        .append("Therefore agent initialization is stopped. ")
                                        .append("Please make sure specified hostname can be resolved into host machine IP. ")
                                        .append("You can consider ")
                                        .append("[Option1=Add entry of '<resolvedIp>  <hostname FQN>' as first entry of etc/hosts file]")
                                        .append("[Option2=Add property 'oracle.apmaas.agent.ignore.hostname=true' to apmagent/AgentStartup.properties file ")
                                        .append("if you are sure the hostname is correct for the machine]")
                                        .toString()
                        );
                    }
                }
            }

            // Set the OS container information
            String osContainerTypeProperty = GlobalDefinitions.getProperty("oracle.apmaas.agent.osContainerType");
            String osContainerIdProperty = GlobalDefinitions.getProperty("oracle.apmaas.agent.osContainerId");
            if (StringUtil.isNotEmpty(osContainerTypeProperty) && StringUtil.isNotEmpty(osContainerIdProperty)) {
                // Explicit values are applied only when both type and id are non-empty; otherwise
                // OSContainerUtil's own values are read below.
                OSContainerUtil.setOSContainerTypeAndId(osContainerTypeProperty, osContainerIdProperty);
                AgentStartup.logStartupMessage(Level.INFO, "OS Container information is specified in properties");
            }
            // Read back from OSContainerUtil in every case, so these fields reflect whatever it
            // holds, possibly null, as the log line below states.
            osContainerType = OSContainerUtil.getOSContainerType();
            osContainerId = OSContainerUtil.getOSContainerId();
            osContainerShortId = OSContainerUtil.getOSContainerShortId();

            AgentStartup.logStartupMessage(Level.INFO, "OS Container information (null means not available): "
                    + "type="+osContainerType+" , id="+osContainerId+", shortId="+osContainerShortId);

            // Make tenantId the SHA1 digest of the tenant name, but only if needed
            if (null != tenant) {
                // Limit in bytes of the UTF-8 tenant name; a SHA-1 digest is also 20 bytes, so
                // tenantId never exceeds 20 bytes.
                final int maxIdLen = 20;
                byte[] tenantBytes = StringUtil.getUTF8Bytes(tenant);
                // Example: a 12-character ASCII tenant gives 12 bytes and is kept as is; a
                // 30-character one gives 30 bytes and is replaced by its 20-byte digest;
                // multi-byte characters count per byte.
                if (tenantBytes.length > maxIdLen)
                    tenantBytes = CryptoProvider.digestWithSHA1(tenantBytes);
                tenantId = tenantBytes;
            }

            // Created fresh on each initialize call, so previously tracked identities are dropped;
            // the field stays null until initialize runs.
            coreIdentities = new ConcurrentHashMap<ObjectId, ObservationTypeEnum>();
        }
    }
}
