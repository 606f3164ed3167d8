/*
 * Runs the agent's startup on its own thread. It logs build and JVM details, then checks that
 * exactly one of the upload root or test server properties is set (or that unit-test mode is on),
 * and collects container information. processAgentStartup then validates the instrumentation
 * monitors, builds the per-instance cache and encryption state, runs core discovery, initializes
 * the singletons, registers shutdown hooks and sends the discovery observations through
 * sendStartupDiscovery, which can retry until a managed entity id is obtained and discovery is
 * delivered. The static s_shutdown flag is shared between the shutdown hook and those retry loops,
 * and the static logger is swapped for the bootstrap logger once the startup thread finishes.
 */
package oracle.apmaas.agent.runtime;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.metric.ObjectTracker;
import oracle.apmaas.agent.agtutil.thread.AgentRuntimeThread;
import oracle.apmaas.agent.instrumentation.Agent;
import oracle.apmaas.agent.instrumentation.AgentStateException;
import oracle.apmaas.agent.instrumentation.Config;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.StartupSignal;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.custom.CustomPointcutConfiguration;
import oracle.apmaas.agent.runtime.config.ConfigurationManager;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.context.StartupStatus;
import oracle.apmaas.agent.runtime.helper.AgentHelper;
import oracle.apmaas.agent.runtime.identity.AgentIdentity;
import oracle.apmaas.agent.runtime.identity.AgentIdentityFactory;
import oracle.apmaas.agent.runtime.identity.AgentPortIdentity;
import oracle.apmaas.agent.runtime.trace.TracePropagationStates;
import oracle.apmaas.agent.runtime.transport.BaseSender;
import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;
import oracle.apmaas.common.agentToEngine.discovery.AgentInfo;
import oracle.apmaas.common.agentToEngine.discovery.AppServer;
import oracle.apmaas.common.agentToEngine.discovery.Host;
import oracle.apmaas.common.agentToEngine.discovery.JVM;
import oracle.apmaas.common.agentToEngine.emaas.EMServiceMetrics;
import oracle.apmaas.common.agentToEngine.transport.ITransportMetrics;
import oracle.apmaas.common.utility.GUID;
import oracle.apmaas.common.utility.ObjectUtil;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.TimeUtils;
import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.httputils.creds.CredentialsFetcher;
import oracle.apmaas.common.utility.httputils.creds.WalletLibrariesUnavailableException;
import oracle.apmaas.common.utility.property.PropertiesUtil;
import oracle.apmaas.common.utility.security.EncryptionProvider;

/**
 * signalAgentStartup and signalAgentShutdown each start a separate AgentRuntimeThread and return
 * at once, so the caller never runs the work itself; a caller that needs to wait does so through
 * the barrier handed to startup.
 */
public class AgentStartup implements StartupSignal {
  // this logger will be replaced with the bootstrap logger
  // at the end of agent startup thread processing
  private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.STARTUP);
  /**
   * Wall-clock milliseconds, set only when processAgentStartup reaches the end of its try block;
   * it stays 0 on every failure path, and getAgentStartupTime returns that 0.
   */
  private static long s_startupTime;
    /**
     * Filled by logAgentVersion before processAgentStartup runs, then copied into the per-instance
     * cache and the managed entity properties; null when the build properties resource or its
     * buildId key is missing.
     */
    private static String s_buildId;
  /**
   * Upper bound in seconds for the wait loop in processAgentStartup, because each pass of that
   * loop sleeps one second.
   */
  public static final int COMMUNICATIONS_INIT_WAIT_PERIOD = 60;

  /**
   * The barrier is passed on unchanged and may be null, in which case processAgentStartup skips
   * the await in its finally block.
   */
  public void signalAgentStartup(CyclicBarrier barrier) {
    logStartupMessage(Level.INFO, "Agent startup sequence has been signaled");

    Runnable startup = new AgentStartupProcessing(barrier);
    Thread startupThread = new AgentRuntimeThread(startup, "Startup");
    startupThread.start();
  }

  @Override
  public void signalAgentShutdown() {
    // Runs the same ShutdownHook body as the JVM hook registered during startup, but immediately
    // and on its own thread; setting s_shutdown there ends the retry loops in sendStartupDiscovery
    // after their current sleep.
    Thread shutdownThread = new AgentRuntimeThread(new ShutdownHook(), "Shutdown");
    shutdownThread.start();
  }

  /**
   * Body of the startup thread; it keeps the barrier only to hand it to processAgentStartup.
   */
  private class AgentStartupProcessing implements Runnable {
    CyclicBarrier m_barrier;

    AgentStartupProcessing(CyclicBarrier barrier) {
      m_barrier = barrier;
    }

    @Override
    public void run() {
      // Records whether stream redirection already happened, so that the finally block redirects
      // exactly once on every path, including rejected service properties and a null container.
      boolean containerInfoCollected = false;
      try {
        logStartupMessage(Level.INFO, "Initiating agent startup sequence");
        logAgentVersion();
        logJvmInputArgs();

        boolean started = false;
        if (checkServicePropertiesSet()) {
          ContainerInformation containerInfo = ContainerInfoProvider.getContainerInfo();

          // Matches the container by its fully qualified class name string instead of instanceof,
          // so no compile-time reference to that type is needed; a null or any other container
          // leaves the flag untouched.
          if (containerInfo != null && containerInfo.getClass().getName().equals("oracle.apmaas.common.utility.container.tomcat.TomcatContainerInformation")) {
            oracle.apmaas.agent.instrumentation.util.PropertiesUtil.isTomcat = true;
          }

          //should redirect early as possible
          if (containerInfo != null) {
            Trace.redirectStreamToFile();
            containerInfoCollected = true;
          }

          // processAgentStartup runs only with non-null container info. A null container leaves
          // started false, so the failure is logged, and on that path the barrier is never
          // awaited.
          started = containerInfo != null && processAgentStartup(containerInfo, m_barrier);
        }
        // Reached both when the service properties were rejected and when processing returned
        // false.
        if (!started) {
          logStartupMessage(Level.SEVERE, "Agent failed to start");
          Trace.logStatus("Agent failed to start. See AgentStartup.log and AgentErrors.log " +
                  "for details.");
        }
      } finally {
        // Redirection still has to happen when startup stopped before container info was found,
        // because later logging in this block relies on it.
        if (!containerInfoCollected) {
          Trace.redirectStreamToFile();

        }
        // once the startup sequence is complete, redirect subsequent
        // logging to the agent log
        Trace.removeRedirectToStartup();
        // Replaced only after the startup redirect is removed. From then on, every
        // logStartupMessage call, including those made by the shutdown hooks, writes through the
        // bootstrap logger.
        s_logger = Trace.getBootstrapLogger();
      }
    }
  }

  /**
   * Returns true when exactly one of uploadRoot and testServerUrl is set, or when neither is set
   * but the unitTest property exists. For example, uploadRoot set with testServerUrl null passes
   * and logs the root; both set fails; both null without unitTest fails. An empty string counts as
   * set in these checks, but it is not logged because logging uses isNotEmpty.
   */
  private static boolean checkServicePropertiesSet() {
    String uploadRootLocation = GlobalDefinitions.getProperty("oracle.apmaas.agent.uploadRoot");
    String testEngineLocation = GlobalDefinitions.getProperty("oracle.apmaas.agent.testServerUrl");

    if (uploadRootLocation != null && testEngineLocation != null) {
      logStartupMessage(Level.SEVERE, "The agent cannot start because both upload root location and " +
      		"test server engine address have been set. Only set one of the following " +
          "system properties oracle.apmaas.agent.uploadRoot or oracle.apmaas.agent.testServerUrl");
      return false;
    } else if (uploadRootLocation == null && testEngineLocation == null 
               && GlobalDefinitions.getProperty("oracle.apmaas.agent.unitTest") == null) {
      logStartupMessage(Level.SEVERE, "The agent cannot start because no upload root address has been set. " +
              "An upload root URL must be specified using the system property 'oracle.apmaas.agent.uploadRoot'");
      return false;
    } else {
      if (StringUtil.isNotEmpty(uploadRootLocation)) {
        logStartupMessage(Level.INFO, "Upload root location is '" + uploadRootLocation + "'");
      }

      if (StringUtil.isNotEmpty(testEngineLocation)) {
        logStartupMessage(Level.INFO, "Test engine location is '" + testEngineLocation + "'");
      }
    }
    return true;
  }



  /**
   * Synchronized on this instance, so concurrent calls on one AgentStartup run one after the
   * other. It returns false when the monitor checks fail or a Throwable other than ThreadDeath
   * escapes, and true after discovery sending and the wait loop finish. Before either return, the
   * finally block tries to meet the barrier with a one-second timeout.
   */
  public synchronized boolean processAgentStartup(ContainerInformation containerInfo,
                                                   CyclicBarrier barrier) {
    // Kept so that this initialization-time hook can be removed once the regular shutdown hook is
    // in place; it stays null for simulated agents.
    Thread shutdownHookAgentInit = null;
    try {

      if(!GlobalDefinitions.isSimulatedAgent()) {
        ObjectUtil.setAgentType(ObjectUtil.AgentType.WebLogicDeployedAgent);
        try {
          // This temporary hook only logs that the JVM stopped during initialization. If adding it
          // fails, for instance because the JVM is already shutting down, the failure is logged
          // and startup continues.
          shutdownHookAgentInit = new AgentRuntimeThread(new ShutdownHookInitializing(), "ShutdownHookInitSequence");
          Runtime.getRuntime().addShutdownHook(shutdownHookAgentInit);
        } catch (ThreadDeath td) {
          // ThreadDeath is rethrown ahead of the generic Throwable catch so that a thread stop is
          // not swallowed; the same pattern recurs throughout this class.
          throw td;
        } catch (Throwable ee) {
          logStartupMessage(Level.INFO, "Agent startup failed adding an initialization shutdown hook. The agent will " +
                  "complete initialization and operate normally.", ee);
        }
      } else {
        ObjectUtil.setAgentType(ObjectUtil.AgentType.SimulatedAgent);
        // For simulated agents, registration enforcement defaults to disabled, but a value already
        // present in the simulator context is left as it is.
        if (GlobalDefinitions.getSimulatorJVMContext().getPropertyValue("oracle.apmaas.common.disableRegistrationEnforcement") == null) {
          GlobalDefinitions.getSimulatorJVMContext().setPropertyValue("oracle.apmaas.common.disableRegistrationEnforcement", "true");
        }
      }

      if(!GlobalDefinitions.isSimulatedAgent()) {

      // A value of -1 means monitor initialization never completed. A count of 0 is accepted only
      // if custom pointcuts produced monitors: for example, 0 built-in and 3 custom passes, while
      // 0 and 0 stops startup with false.
      if (Config.s_initializedMonitors == -1) {
        logStartupMessage(Level.SEVERE, "The agent instrumentation monitors initialization did not " +
                "take place or did not complete");
        return false;
      }
      // check there has been some monitor created
      else if (Config.s_initializedMonitors == 0 &&
              CustomPointcutConfiguration.CUSTOM.getInitializedMonitors() == 0) {
        logStartupMessage(Level.SEVERE, "The list of agent instrumentation monitors created from " +
                "pointcut definitions is empty");
        return false;
      }

      logStartupMessage(Level.INFO, "Agent instrumentation monitors initialized - " + Config.s_initializedMonitors + " instantiated");
      // Union of the built-in and custom technology names; the HashSet drops any name that both
      // report.
      Set<String> technologies = new HashSet<String>();
      technologies.addAll(Config.s_monitoredTechnologies);
      technologies.addAll(CustomPointcutConfiguration.CUSTOM.getMonitoredTechnologies());
      if (technologies.size() > 0) {
        StringBuilder msg = new StringBuilder("Overall set of known instrumentation per technology across " +
                "supported containers: ");
        for (String name : technologies) {
          msg.append(name).append(" ");
        }
        // After logging, the built-in technology set is replaced with a new empty set; the custom
        // set is left untouched.
        logStartupMessage(Level.INFO, msg.toString());
        // reset the set of monitored technologies once logged
        Config.s_monitoredTechnologies = new HashSet<String>();
      }
      }
      // Runs for simulated and real agents alike, and only ever logs warnings; it never stops
      // startup.
      checkPresenceOfOtherAgents();
      // use the object tracker
      Trace.setObjectTracker(ObjectTracker.getObjectTracker());
      // Links the tracker to the instrumentation singleton right after installing it as the Trace
      // object tracker.
      ObjectTracker.setInstrumentation(Agent.getInstSingleton());
      //initialize the per instance cache
      SingletonManager.PerInstanceCache pic = new SingletonManager.PerInstanceCache();
      // The cache must be filled first, because its tenant, hostname and agentIdKey feed the
      // encryption setup, the location seed and the registration below.
      pic.initialize(containerInfo);

      // Carries the build id read by logAgentVersion, which is null if the build properties could
      // not be read.
      pic.buildId = s_buildId;
      // Encryption has to be initialized before the registration key below is tested for
      // encryption and decrypted.
      EncryptionProvider.initialize(pic.tenant, GlobalDefinitions.isSimulatedAgent());
      //secure the startup properties file
      String pathToPropertyFile = GlobalDefinitions.getPathToStartupPropertyFile();
      PropertiesUtil.secureProperties(pathToPropertyFile);

      // pass the registration key if present, decrypting it first
      // if the registration key is encrypted
      String registrationKey = GlobalDefinitions.getProperty("oracle.apmaas.common.registrationKey");
      if (StringUtil.isNotEmpty(registrationKey)) {
        // A decrypt result equal to its input is treated as failure. The AgentStateException
        // thrown then reaches the generic Throwable catch, so startup returns false with status
        // Failed.
        if (EncryptionProvider.isEncrypted(registrationKey)) {
          String decryptedValue = EncryptionProvider.decrypt(registrationKey);
          if (decryptedValue.equals(registrationKey)) {
            throw new AgentStateException("The Agent failed decrypting the secured registration key during startup. Since the registration key is necessary to the startup sequence, the agent failed starting up and is therefore inactive. No application will get monitored until the decryption failure is resolved and the container restarted.");
          }
          registrationKey = decryptedValue;
        }
        // Only a non-empty key is handed on; an absent or empty property sets nothing here.
        EncryptionProvider.setRegistrationKey(registrationKey);
      }

      // Credential securing is skipped for simulated agents. A WalletLibrariesUnavailableException
      // raised on this path gets its own catch and message below.
      if (!GlobalDefinitions.isSimulatedAgent()) {
        // secure the credentials
        CredentialsFetcher.secureCredentials(true);
      }
      String emaasPartition = GlobalDefinitions.getProperty("oracle.apmaas.agent.agentPartitionSuffix");

      // The seed concatenates host, config directory, tenant, partition suffix and a random UUID
      // before hashing them into an ObjectId, so each startup gets a different seed even on the
      // same host; a null partition suffix is concatenated as the text "null".
      String locationSeed = ObjectId.getObjectId(pic.hostname +
          DirectoryLocation.getAgentConfigDirectory(s_logger) +
          pic.tenant +
          emaasPartition +
          UUID.randomUUID().toString()).asString();
      // initialize the GUID with the location seed
      GUID.setLocationSeed(locationSeed.getBytes());
      // run the discovery
      List<IObservation> discObservations = CoreDiscovery.discover(
          containerInfo, pic, null);

      // retrieve the various identities
      AgentInfo agentInfoDisc = (AgentInfo) getObservation(discObservations, ObservationTypeEnum.AgentInfo);
      // getObservation yields the first observation of each type, or null. The AppServer and Host
      // results are dereferenced below without checks, so if discovery lacks either one, the
      // exception ends startup through the generic catch.
      JVM jvmDisc = (JVM) getObservation(discObservations, ObservationTypeEnum.JVM);
      Host hostDisc = (Host) getObservation(discObservations, ObservationTypeEnum.Host);
      AppServer appServerDisc = (AppServer) getObservation(discObservations, ObservationTypeEnum.AppServer);

      String namePort;
      // ConcurrentHashMap throws on null values, which is why optional entries such as
      // displayName, buildId, entityType and entityName are put only when present.
      Map<String, String> managedEntityProps = new ConcurrentHashMap<String, String>();
      // The SSL port is preferred for the default display name, falling back to the plain port
      // when it is null, blank or "-1". For example, an SSL port of "-1" with port "7001" gives
      // hostname:7001.
      namePort = appServerDisc.getSslPort();
      if (namePort == null || namePort.trim().isEmpty() || namePort.trim().equals("-1")) {
          namePort = appServerDisc.getPort();
      }
      // An explicit displayName property replaces the derived host:port name.
      String displayName = GlobalDefinitions.getProperty("displayName");
      if (displayName != null) {
          managedEntityProps.put("displayName", displayName);
      } else {
          managedEntityProps.put("displayName", hostDisc.getHostName() + ":" + namePort);
      }
      managedEntityProps.put("orcl_gtp_target_version", agentInfoDisc.getAgentVersion());
      // A missing build id only produces a warning; startup goes on without a buildId entry.
      if (s_buildId == null)
      {
          logStartupMessage(Level.WARNING, "No buildID found, please ensure ApmAgentRuntime.jar contains oracle_apm_java_as_agent_build.properties");
      } else {
          managedEntityProps.put("buildId", s_buildId);
      }

      // Both listen ports are recorded as reported, independently of which one was chosen for the
      // display name.
      managedEntityProps.put("containerHTTPListenPort", appServerDisc.getPort());
      managedEntityProps.put("containerHTTPSListenPort", appServerDisc.getSslPort());
      managedEntityProps.put("agentInstanceDir", DirectoryLocation.getAgentInstallDirectory(null));
      //update entity name and entity type from deployment file
      String entityType = GlobalDefinitions.getProperty("entityType");
      if(entityType != null) {
          managedEntityProps.put("entityType", entityType);
      }
      String entityName = GlobalDefinitions.getProperty("entityName");
      if(entityName != null) {
          managedEntityProps.put("entityName", entityName);
      }


      // display identities
      try {
        // Wrapped in its own try so that a failure while building the identity text only logs a
        // message and does not stop startup.
        logStartupMessage(Level.INFO, "Startup discovered identities:" +
            "\n  " + agentInfoDisc.toString() +
            "\n  " + jvmDisc.toString() +
            "\n  " + hostDisc.toString() +
            "\n  " + appServerDisc.toString());
      } catch (Exception ee) {
        logStartupMessage(Level.INFO, "Could not display startup identities: " + ee.getMessage() +
            " -  proceeding with initialization");
      }

      // initialize the other singletons
      logStartupMessage(Level.INFO, "Initializing agent sub-systems");
      // initialize the other singletons used in this container
      SingletonManager.initializeManager(pic, managedEntityProps);

      // set the initialized property of the agent to false
      SingletonManager.setAgentInitialized(false);
      // set a shut down hook so that we can properly stop any agent
      // components on container shutdown
      if (!GlobalDefinitions.isSimulatedAgent()) {
        // The regular shutdown hook is added before the initialization hook is removed, so there
        // is never a window without a hook. Removal happens only when that first hook was actually
        // created.
        try {
          Runtime.getRuntime().addShutdownHook(new AgentRuntimeThread(new ShutdownHook(), "Shutdown"));
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable ee) {
          logStartupMessage(Level.INFO, "Agent startup failed adding a shutdown hook. The agent will " +
                  "complete initialization and operate normally. Pending observations might get lost when the agent is " +
                  "shutdown.", ee);
        }
        if (null != shutdownHookAgentInit) {
          Runtime.getRuntime().removeShutdownHook(shutdownHookAgentInit);
        }
      }
      //find out if we are previously registered (and the properties are saved in file)
      //look up our registration information (meId) and update entity props within sender
      //then we send discovery observations even if we already have meId
        BaseSender sender = SingletonManager.getSender();
        // A non-empty meId cached in the identity file is set on the sender's provider before
        // discovery, so that sendStartupDiscovery takes the already-registered branch.
        String meId = loadMeIdFromFile(pic,containerInfo);
        if (!StringUtil.isEmpty(meId)) {
            sender.getManagedEntityProvider().setMEId(meId);
        }

      // Set by sendStartupDiscovery when the first discovery post fails, and read by the wait loop
      // below. sendStartupDiscovery runs on this thread and can block here for a long time in its
      // retry loops, until it succeeds or s_shutdown is set.
      final AtomicBoolean communicationErrors = new AtomicBoolean(false);
      // send initial discovery observations
      sendStartupDiscovery(discObservations, meId, communicationErrors, managedEntityProps, containerInfo);

      // display a status indicator that startup has succeeded
      boolean logStatus = GlobalDefinitions.getBoolean("oracle.apmaas.agent.status.report.local", true);
      // The local status legend is logged unless the property is explicitly false; the default is
      // true.
      if (logStatus) {
        Trace.logStatus("Agent core non-aggregated count values, logged per status reporting period:" +
                "\n    Traffic:     inbound and outbound observed messages" +
                "\n    Metrics:     observed request and link metrics (count < reported metrics)" +
                "\n    Instance:    observed request instances (count < reported instances)" +
                "\n    Failures:    exceptions caught (count <= warnings + errors)" +
                "\n    Warnings:    logged warnings (details logged in AgentErrors.log)" +
                "\n    Errors:      logged severe messages (details logged in AgentErrors.log)" +
                "\n    Traces:      logged trace messages (details logged in Agent.log)" +
                "\n    Transport:   count of APM observations sent" +
                "\n    Mtm:         count of MTM observations sent" +
                "\n    Queues:      maximum queue size for request, link, instances, sender" +
                "\n    CallTree:    maximum observed call tree size (#nodes) and maximum depth (root-leaf)" +
                "\n    Concurrency: maximum # call trees being observed simultaneously" +
                "\n    dsCount:     number of data service connections over the last reporting period" +
                "\n    dsAvgSize:   average data service post size over the last reporting period" +
                "\n    dsAvgTime:   average data service post duration over the last reporting period" +
                "\n    BProcessed:  http requests processed by browser agent" +
                "\n    Injected:    http requests browser agent javascript injected" +
                "\n    NoneHtml:    http requests injection excluded due to none html" +
                "\n    ConfExclude: http requests injection excluded due to browser agent configuration" +
                "\n    Reset:       http requests injection excluded due to request have been reset" +
                "\n    Exception:   http requests injection excluded due to exception thrown" +
                "\n    rMetricMem:  request metric bytes the agent currently holds" +
                "\n    lMetricMem:  link metric bytes the agent currently holds" +
                "\n    opInvMem:    operation invocation bytes the agent currently holds" +
                "\n    insDeepdiveSnapshotMem:    instance deepdive snapshot bytes the agent currently holds" +
                "\n    GENRE:       traffic per operation genre" +
              		"\n\n=> If Traffic count is 0, no request is being observed and the agent is idle." +
              		"\n=> Look for any Warnings or Errors, count should be 0, if not, details are " +
              		"logged in AgentErrors.log.\n");
        // The identity and version keys are logged next to the legend so that status lines can be
        // matched to this agent instance.
        Trace.logStatus("Agent idKey: " + agentInfoDisc.getIdentityKey() + ", verKey: " + agentInfoDisc.getVersionKey());
        if (ObjectTracker.isEnabled()) {
          Trace.logStatus("Agent core types tracking enabled\n");
        }
      } else {
        Trace.logStatus("Local status log can be enabled by setting the property '" +
            "oracle.apmaas.agent.status.report.local" + "'");
      }

      // wait for the communications initialization to complete
      int waitSec = 0;
      // Because sendStartupDiscovery has already returned, either the initialized flag reflects
      // success or communicationErrors is set, and the loop exits at once. It waits only when
      // neither holds, for example after sendStartupDiscovery aborted with an exception, and then
      // for at most 60 one-second sleeps.
      while (waitSec < COMMUNICATIONS_INIT_WAIT_PERIOD &&
          !SingletonManager.isAgentInitialized() &&
          communicationErrors.get() == false) {
        // loop and wait
        TimeUtils.sleepInSec(1);
        waitSec++;
      }

      // Still false here after a failed, abandoned or aborted discovery send; only a message is
      // logged, and the method still returns true.
      if (!SingletonManager.isAgentInitialized()) {
        // the agent is not yet flagged as initialized, which happens
        // once the core discovery observations have been sent
        logStartupMessage(Level.INFO,
            "Agent startup is waiting for the full initialization of its " +
                "communications with remote services, and successful " +
                "delivery of its core observations. Another message will get " +
                "logged when the agent is operational and its initialization " +
                "complete.");
      }
      // note the startup time
      s_startupTime = System.currentTimeMillis();

    } catch (ThreadDeath td) {
      // Rethrown so that a thread stop is not logged as a startup failure.
      throw td;
    } catch (WalletLibrariesUnavailableException w) {
      // Raised while securing credentials when the wallet libraries are missing; the agent stays
      // inactive with status Failed until the container restarts.
      logStartupMessage(Level.SEVERE, "The Oracle Wallet libraries are unavailable in this environment. " +
              "oracle.apmaas.common.pathToCredentials should point to a properties file, " +
              "or alternatively the credentials should be specified in config/AgentHttpBasic.properties");
      logStartupMessage(Level.SEVERE, "The Agent will not be monitoring traffic until the container " +
              "gets restarted.");
      SingletonManager.setStartupStatus(StartupStatus.Failed);
      return false;
    } catch (Throwable ee) {
      // Catches every other failure, including the AgentStateException from a failed registration
      // key decryption and a missing discovery observation.
      logStartupMessage(Level.SEVERE, "Agent startup processing caught an unexpected exception, " +
          "startup sequence cannot complete.", ee);
      logStartupMessage(Level.SEVERE, "The Agent will not be monitoring traffic until the container " +
          "gets restarted.");
      SingletonManager.setStartupStatus(StartupStatus.Failed);
      return false;
    } finally {
      // Runs on every return path of this method. If the other parties do not arrive within one
      // second, the barrier breaks and the exception is only logged, so the startup result is
      // unchanged. Since this follows the discovery loops, a thread waiting on the barrier is
      // released only after they end.
      if (barrier != null) {
        try {
          barrier.await(1, TimeUnit.SECONDS);
        } catch (Exception e) {
          logStartupMessage(Level.INFO, "Failed signaling startup readiness to the starting thread " +
              "(a CyclicBarrier was provided)", e);
        }
      }
    }
    // initialization was successful
    return true;
  }

  /**
   * Linear scan that returns the first observation of the requested type, or null when there is
   * none, including for an empty list.
   */
  private IObservation getObservation(List<IObservation> discObservations, ObservationTypeEnum type) {
    for (IObservation obs : discObservations) {
      if (obs.getType() == type) {
        return obs;
      }
    }
    return null;
  }

  /**
   * Static and never reset, so once any ShutdownHook runs, every retry loop of every AgentStartup
   * instance stops after its current sleep.
   */
  private static AtomicBoolean s_shutdown = new AtomicBoolean(false);
  /**
   * Ten minutes between registration attempts; sendStartupDiscovery converts it to milliseconds,
   * giving 600000.
   */
  private static final int ME_ID_CONNECT_RETRY_IN_SEC = 600;
  /**
   * Seconds slept before each resend of the core discovery observations.
   */
  private static final int CORE_DISCOVERY_CONNECT_RETRY_IN_SEC = 60;
  /**
   * Holds the transport delta of the first discovery post only, because the retry loop keeps its
   * own local deltas; volatile so that other threads see the latest reference.
   */
  volatile EMServiceMetrics.CommunicationMetrics m_communicationMetrics;

  /**
   * Clears the initialized flag first, then stops the processors, sender and collectors, then
   * cleans up the remaining managers in a fixed order. Everything runs in one try, so the first
   * exception skips all later steps and is logged only at INFO.
   */
  private class ShutdownHook implements Runnable {

    @Override
    public void run() {
      logStartupMessage(Level.INFO, "The JVM signaled it is shutting down - Agent is being stopped");
      s_shutdown.set(true);

      try {
	      // Cleared before the components stop, so the startup wait loop stops treating the agent
	      // as initialized.
	      SingletonManager.setAgentInitialized(false);
	      SingletonManager.getMetricProcessor().shutdown();
	      SingletonManager.getSamplingProcessor().shutdown();
	      SingletonManager.getSender().shutdown();
	      SingletonManager.getMetricCollector().shutdown();
	      SingletonManager.getDeepdiveDataCollector().cleanup();
	      SingletonManager.getDeepdiveProfiler().cleanup();
	      SingletonManager.getInstanceManager().cancel();
	      SingletonManager.getConfigurationManager().cleanup();
	      SingletonManager.getKeyMapManager().cleanup();
	      // The resource manager is the only component checked for null before cleanup.
	      if (SingletonManager.getResourceMgr() != null) SingletonManager.getResourceMgr().cleanup();
        // Trace logs are closed only when the agent was not loaded through agentmain.
        if (!GlobalDefinitions.isAgentmain()) {
          TracePropagationStates.stopLog(true);
          Trace.close();
        }
      } catch( Exception e ) {
        s_logger.log(Level.INFO, "Shutdown failed, the agent may already down.");
      }
    }
  }

  /**
   * Registered only for the duration of initialization, and it logs a message without stopping
   * anything.
   */
  private class ShutdownHookInitializing implements Runnable {
    @Override
    public void run() {
       logStartupMessage(Level.INFO, "The JVM signaled it is shutting down. Shutdown happened during the agent " +
               "initialization, therefore nothing has been monitored. If this container shutdown is unexpected, please " +
               "consult the container logs.");
    }
  }

  /**
   * Probes the system class loader for the other agents' entry classes without initializing them.
   * ClassNotFoundException means absent and stays silent; any other failure only logs a warning,
   * and startup always continues.
   */
  private static void checkPresenceOfOtherAgents() {
    try {
      String btmClassName = "com.amberpoint.nanoagent.plugins.Agent";
      try {
        Class.forName(btmClassName, false, ClassLoader.getSystemClassLoader());
        logStartupMessage(Level.WARNING, "BTM observer detected - proceeding with APM agent initialization");
      } catch (ClassNotFoundException e) {}
      String adpClassName = "com.acsera.javaagent.PreMain";
      try {
        Class.forName(adpClassName, false, ClassLoader.getSystemClassLoader());
        logStartupMessage(Level.WARNING, "ADP agent detected - proceeding with APM agent initialization");
      } catch (ClassNotFoundException e) {}
    } catch (ThreadDeath threadDeath) {
      throw threadDeath;
    } catch (Throwable t) {
      logStartupMessage(Level.WARNING, "Unexpected (yet harmless) error checking for BTM/ADP presence " +
          " - proceeding with APM agent initialization", t);
    }
  }

  /**
   * Delegates to s_logger, which points at the startup logger until the startup thread finishes
   * and at the bootstrap logger afterwards.
   */
  public static void logStartupMessage(Level level, String message) {
    s_logger.log(level, message);
  }

  public static void logStartupMessage(Level level, String message, Throwable tt) {
    s_logger.log(level, message, tt);
  }

  // This method is to get the startup time of the agent.
  public static long getAgentStartupTime() {
    // Returns 0 until processAgentStartup completes its try block successfully.
    return s_startupTime;
  }

  /**
   * Ensures a managed entity id exists, registering in a loop when enforcement requires one, then
   * posts the discovery observations and keeps resending them until they are delivered or shutdown
   * is signaled. It sets the startup status and the initialized flag, and any Exception marks
   * startup Failed without reaching the caller.
   */
  private void sendStartupDiscovery(List<IObservation> toSend, String meId,
                                    AtomicBoolean communicationErrors,
                                    Map<String, String> properties,
                                    ContainerInformation containerInfo) {
    try {
      final BaseSender sender = SingletonManager.getSender();
      final ITransportMetrics tm = sender.getTransportMetricsProvider();
      final SingletonManager.PerInstanceCache pic = SingletonManager.getInstanceCache();

      // An empty meId means nothing was cached in the identity file.
      if (StringUtil.isEmpty(meId)) {
          if (!GlobalDefinitions.getBoolean("oracle.apmaas.common.disableRegistrationEnforcement", false)) {
              logStartupMessage(Level.INFO,
                      "No managed entity Id could be retrieved from file. For a new agent installation this is perfectly " +
                              "normal.  Since the agent needs a meId to be operational, the agent will now try to " +
                              "register to obtain an meId.  It will continue to try until an meId is obtained. " +
                              "A message will get logged once it succeeds. No traffic will get monitored until then.");

              // The status remains MissingManagedEntityID until discovery later succeeds or fails.
              SingletonManager.setStartupStatus(StartupStatus.MissingManagedEntityID);
              AgentIdentityFactory agentIdFactory = new AgentIdentityFactory(pic, containerInfo);
              AgentIdentity agentIdentity = agentIdFactory.getIdentity();


              // Each pass first tries recovery for port identities, sleeping one second if that
              // fails, then registers with the security service. If both fail, it sleeps ten
              // minutes. For example, two failed passes followed by a success take over twenty
              // minutes. s_shutdown is checked only after each sleep returns.
              String retrievedMeId = null;
              // retrieve or register and retrieve an ME Id - if it fails retry every 10 minutes
              int retryInterval = ME_ID_CONNECT_RETRY_IN_SEC * 1000;  // seconds to millisc

              do {
                  // first, check whether there is an agent port identity
                  if (agentIdentity instanceof AgentPortIdentity) {
                      retrievedMeId = sender.recoverMeIdAndUpdateEntityProperties();
                      // if the ME Id could not be recovered, sleep 1s
                      if (StringUtil.isEmpty(retrievedMeId)) {
                          TimeUtils.sleepInMillSec(1000);
                      }
                  }
                  // if there's no AgentPortIdentity or failed to retrieve the ME Id, register with the security service
                  if (StringUtil.isEmpty(retrievedMeId)) {
                      retrievedMeId = sender.getManagedEntityProvider().registerWithSecurityService(pic.tenant,
                              pic.agentIdKey, properties);
                  }
                  if (StringUtil.isNotEmpty(retrievedMeId)) {
                      // saveMeId writes the id to the file only when the file has none yet; the
                      // loop ends because the local meId is now non-empty.
                      meId = retrievedMeId;
                      // try to save the meId
                      saveMeId(meId, pic, containerInfo, sender);
                  } else {
                      logStartupMessage(Level.INFO,
                              "Agent still trying to lookup an managed entity id value from the target model and " +
                                      "security service. Agent still not operational.");
                      TimeUtils.sleepInMillSec(retryInterval);
                  }
              } while (StringUtil.isEmpty(meId) && !s_shutdown.get());
          } else {
              // With enforcement disabled, startup goes on with an empty meId and proceeds
              // straight to sending discovery.
              logStartupMessage(Level.WARNING,
                      "No managed entity Id could be retrieved from file. Since registration has been configured to be optional (" +
                      "oracle.apmaas.common.disableRegistrationEnforcement" + " set to true ), startup will proceed but no target " +
                      "model agent metrics will get sent until a meId can be looked up (the agent will keep trying to get a " +
                      "value).");
          }
      } else {
          // With a cached id, registration is not repeated; instead, the current registration is
          // compared with the saved one.
          logStartupMessage(Level.INFO, "Managed entity Id: " + meId);

          // since we already have a meId locally, we need to check if registration information
          // has changed. if it has changed we set a flag so it will be updated later by the sender
          determineAndSetMeIdUpdateStatus();
      }

      logStartupMessage(Level.INFO, "Sending core agent discovery information");

      // note the communication errors if any and check whether the discovery
      // is actually posted
      // if not sent, retry periodically
        EMServiceMetrics.CommunicationMetrics start = tm.getCommunicationMetricsStart("DataReceiver.storage");

        // The communication delta is taken around exactly this post of the data receiver storage
        // channel.
        sender.sendDiscoveryObservations(toSend);
        m_communicationMetrics = tm.getCommunicationMetricsDelta(start);
        boolean success;
        // The first post counts as failed on any error or when no bytes were sent. For example,
        // errors 0 and sentBytes 512 succeed, while errors 0 and sentBytes 0 fail. A retry is held
        // to a stricter test that also requires no connect errors and at least one successful
        // connect.
        if (m_communicationMetrics.getErrors() != 0 || m_communicationMetrics.getSentBytes() <= 0) {
            // there was at least one error or we did not send anything, retry
            SingletonManager.setStartupStatus(StartupStatus.TransportWarnings);
            communicationErrors.set(true);
            String msg = "Failed sending the initial core agent discovery information due to ";
            // The message names the first matching cause, checked in this order: connect,
            // authentication, response status, and finally a generic no-bytes case.
            if (m_communicationMetrics.getConnectErrors() > 0) {
                msg += "a connection error to the data publisher service.";
            } else if (m_communicationMetrics.getAuthNErrors() > 0) {
                msg += "an authentication error with the data publisher service.";
            } else if (m_communicationMetrics.getResponseErrors() > 0) {
                msg += "a response error from the data publisher service (" +
                        m_communicationMetrics.getLastResponseStatus() + ").";
            } else {
                msg += "a communication error with the data publisher service (no bytes sent).";
            }
            logStartupMessage(Level.WARNING, msg);
            logStartupMessage(Level.INFO, "The agent will keep trying sending core discoveries " +
                    "until the communication channels are operational. No traffic will get " +
                    "monitored until then.");
            // Sleeps before every attempt, so the first retry comes a minute after the failure. If
            // shutdown ends the loop, success stays false.
            do {
                // give time for the remote service to come up
                TimeUtils.sleepInSec(CORE_DISCOVERY_CONNECT_RETRY_IN_SEC);

                start = tm.getCommunicationMetricsStart("DataReceiver.storage");
                sender.sendDiscoveryObservations(toSend);
                EMServiceMetrics.CommunicationMetrics dataSvcDelta = tm.getCommunicationMetricsDelta(start);
                success = dataSvcDelta.getConnectErrors() <= 0 &&
                        dataSvcDelta.getErrors() <= 0 &&
                        dataSvcDelta.getSentBytes() != 0 &&
                        dataSvcDelta.getConnectSuccess() > 0;
                if (!success) {
                    logStartupMessage(Level.INFO,
                            "Agent still trying to send agent core discovery observations " +
                                    "(see AgentErrors.log for details). Agent still not monitoring traffic.");
                }
            } while (!success && !s_shutdown.get());

            if (success) {
                logStartupMessage(Level.INFO, "Agent core discovery observations successfully sent");
            }
        } else {
            logStartupMessage(Level.INFO, "Agent core discovery observations successfully sent");
            success = true;
        }
        // Only on success does the status become Success and CoreDiscovery get registered for key
        // map update notifications.
        if (success) {
            SingletonManager.setStartupStatus(StartupStatus.Success);
            logStartupMessage(Level.INFO, "Agent startup successfully completed - the agent is now " +
                    "operational and monitoring traffic");

            SingletonManager.getKeyMapManager().registerForUpdateNotification(new CoreDiscovery());
        }

      // once the startup sequence is complete, redirect subsequent
      // logging to the agent log
      Trace.removeRedirectToStartup();

      // once successful, flag that the agent is operational
      SingletonManager.setAgentInitialized(success);
      // Runs after the initialized flag has been set to the send outcome, so the collector URL and
      // active configuration are reported whether or not discovery succeeded.
      AgentHelper.getCollectorUrl(s_logger);
      ConfigurationManager cm = (ConfigurationManager) SingletonManager.getConfigurationManager();
      cm.reportActiveConfiguration();
    } catch (Exception ee) {
      // The exception is not propagated; processAgentStartup goes on to its wait loop and still
      // returns true.
      logStartupMessage(Level.SEVERE, "Thread sending agent core discovery observations aborted - " +
          "core observations will not be sent. The agent is NOT operational and " +
          "will not be operational until the next container restart.", ee);
      SingletonManager.setStartupStatus(StartupStatus.Failed);
    }

  }

  /**
   * Reads the build properties from this class's own class loader. A missing resource makes the
   * load fail, which is logged as a warning; s_buildId then stays null and startup continues.
   */
  private void logAgentVersion() {
    try {
      Properties props = new Properties();
      ClassLoader classLoader = getClass().getClassLoader();
        InputStream inputStream = classLoader.getResourceAsStream("oracle_apm_agent_build.properties");
      try {
        props.load(inputStream);
      } finally {
        inputStream.close();
      }
        s_buildId = props.getProperty("buildId");
      // The platform line separator is used so that each build field appears on its own line in
      // the log.
      String lineSeparator = System.getProperty("line.separator");
      logStartupMessage(Level.INFO, "Build Information:" +
              lineSeparator + "  BranchName=" + props.getProperty("git-branch") +
              lineSeparator + "  HeadRevision=" + props.getProperty("git-rev") +
              lineSeparator + "  Time=" + props.getProperty("time") +
              lineSeparator + "  Id=" + s_buildId);
    } catch (Exception e) {
      logStartupMessage(Level.WARNING, "Exception logging version -  proceeding with agent initialization", e);
    }
  }

  /**
   * Logs the JVM arguments on one line, leaving out any argument containing "pass" or "pw". For
   * example, -Ddb.password=x is dropped while -Xmx512m is kept; the match is case-sensitive. Any
   * failure only logs a warning.
   */
  private void logJvmInputArgs() {
    try {
      RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
      if(runtime != null) {
        List<String> jvmInputArgs = runtime.getInputArguments();
        if (jvmInputArgs != null && jvmInputArgs.size() > 0) {
          StringBuilder builder = new StringBuilder();
          for(String jvmInputArg : jvmInputArgs) {
            // There would be password and password related information.
            // We should skip such lines to avoid security vulnerability.
            if (jvmInputArg.contains("pass") || jvmInputArg.contains("pw")) {
              continue;
            }
            builder.append(" ");
            builder.append(jvmInputArg);
          }
          logStartupMessage(Level.INFO, "JVM input arguments:" + builder.toString());
        } else {
          logStartupMessage(Level.INFO, "No JVM input arguments detected");
        }
      } else {
        logStartupMessage(Level.INFO, "No RuntimeMXBean could be obtained to log JVM input arguments");
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      logStartupMessage(Level.WARNING, "Exception logging JVM input arguments -  proceeding with agent initialization", t);
    }
  }

  /**
   * Builds a fresh identity from the cache and container info and returns its stored meId
   * unchanged, so the result may be null or empty; only the logging differs between the two cases.
   */
  private String loadMeIdFromFile(SingletonManager.PerInstanceCache pic, ContainerInformation containerInfo) {
    //load from file
    AgentIdentityFactory agentIdFactory = new AgentIdentityFactory(pic, containerInfo);
    AgentIdentity agentIdentity = agentIdFactory.getIdentity();
    final String savedMeId = agentIdentity.getMeId();

      if (StringUtil.isEmpty(savedMeId)) {
          logStartupMessage(Level.INFO, "Did not find cached meId in file config/<instance>/AgentIdentity.properties.");
      } else {
          logStartupMessage(Level.INFO, "Retrieved managed entity id from file: " + savedMeId);
      }
      return savedMeId;
  }

  /**
   * Writes meId to the identity file only when the file has none and meId is non-empty, and
   * returns it. When the file already has an id, that saved id is returned and nothing is written;
   * when both are empty, it returns null.
   */
  private String saveMeId(String meId, SingletonManager.PerInstanceCache pic, ContainerInformation containerInfo, final BaseSender sender) {
    //if there is already an meId in the file, keep using it and don't overwrite it,
    //but if there was no meId in file, then save the meId just retrieved

    AgentIdentityFactory agentIdFactory = new AgentIdentityFactory(pic, containerInfo);
    AgentIdentity agentIdentity = agentIdFactory.getIdentity();
    final String savedMeId = agentIdentity.getMeId();
    if (StringUtil.isEmpty(savedMeId) && !StringUtil.isEmpty(meId)) {
      logStartupMessage(Level.INFO, "Saving managed entity id to AgentIdentity.properties: " + meId);

      agentIdentity.setMeId(meId);
      agentIdFactory.saveIdentity(agentIdentity);
      return meId;
    } else if (!StringUtil.isEmpty(savedMeId)) {
        logStartupMessage(Level.INFO, "Already have a managed entity id, continuing to use: " + savedMeId);
        return savedMeId;
    }
    return null;
  }

    /**
     * Rebuilds the registration from the current cache and container info and compares it with the
     * one saved in the identity file. If the saved one is empty or different, the sender is
     * flagged to update the managed entity properties; otherwise only a message is logged.
     */
    public void determineAndSetMeIdUpdateStatus() {

        AgentIdentityFactory agentIdFactory = new AgentIdentityFactory(
                SingletonManager.getInstanceCache(),
                ContainerInfoProvider.getContainerInfo());
        AgentIdentity agentIdentity = agentIdFactory.getIdentity();

        String currentRegistration = agentIdentity.buildRegistration();

        // determine if the registration properties are different than those previously sent
        // (by comparing to what is in the agent id file)
        String savedRegistration = agentIdentity.getRegistration();
        if (StringUtil.isEmpty(savedRegistration) || !savedRegistration.equals(currentRegistration)) {
            logStartupMessage(Level.INFO, "Need to update managed entity properties. " +
                    "Saved registration: " + savedRegistration + " currentRegistration: " + currentRegistration);
            SingletonManager.getSender().setNeedToUpdate(true);
        } else {
            logStartupMessage(Level.INFO, "Managed entity properties are up to date.");
        }
    }

}
