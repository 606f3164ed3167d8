/*
 * Returns the container information object once the host container is ready, polling readiness
 * once a second for up to a configurable wait and caching the result. getContainerInfo drives the
 * loop, and isContainerReady probes readiness by calling instantiateContainerInformation, latching
 * success in containerReady. When a custom appserver name is set, instantiateContainerInformation
 * builds a custom container info; otherwise it uses the configured container class. While the
 * container is not ready, a shutdown hook holding the same readiness flag is registered so that a
 * JVM exit before readiness gets logged. The hook is removed when readiness is first seen.
 */
package oracle.apmaas.agent.runtime;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import oracle.apmaas.agent.agtutil.thread.AgentRuntimeThread;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.simulator.IJVMContext;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.container.ContainerNotReadyException;
import oracle.apmaas.common.utility.property.CommonProperty;

/**
 * Class to get the container info instance once the container is ready.
 */
public class ContainerInfoProvider
{
	/**
	 * Shared with the shutdown hook so it can read readiness at JVM exit; nothing in this class
	 * sets it back to false once it is true.
	 */
	private static AtomicBoolean containerReady = new AtomicBoolean(false);
	private static boolean containerReadyTraced    = false;
	/**
	 * Besides keeping the not-ready messages to one set, this flag ensures at most one readiness
	 * shutdown hook is ever registered.
	 */
	private static boolean containerNotReadyTraced = false;
        
	/**
	 * A null result is also stored here, but the null check below then treats it as not cached, so
	 * the next call repeats the whole wait.
	 */
	static ContainerInformation s_cachedContainerInfo = null;

	/**
	 * Gets container info. Waits until the container is up, at most the configured
	 * startup wait time (600 seconds by default).
	 *
	 * @return The container info instance
	 */
	public static ContainerInformation getContainerInfo()
	{
		ContainerInformation containerInfo;

        IJVMContext _simulatorContext = GlobalDefinitions.getSimulatorJVMContext();
        
        // With a simulator context the instance is read from a simulator property on every call,
        // with no waiting and no caching.
        if (_simulatorContext != null)
        {
            containerInfo = (ContainerInformation) _simulatorContext.getPropertyReference(
                "oracle.apmaas.agent.container.instance");
        }
        else
        {
            if (s_cachedContainerInfo != null)
            {
                return s_cachedContainerInfo;
            }
            
            final String WAIT_TIME_FOR_STARTUP_DEFAULT = "600";
            // With the default "600" and an increment of 1, the loop below sleeps at most 600
            // times for one second each.
            int waitIncrement = 1; // in seconds
            int waitTimeInSeconds;
    	    try
    	    {
                String waitTime = GlobalDefinitions.getProperty("oracle.apmaas.agent.container.startupWaitTime",
                    WAIT_TIME_FOR_STARTUP_DEFAULT);
                waitTimeInSeconds = Integer.parseInt(waitTime);
    	    }
            catch (NumberFormatException e)
            {
                // A non-numeric value such as "ten" falls back to 600 seconds; a zero or negative
                // value parses fine and simply means no sleeps.
                waitTimeInSeconds = Integer.parseInt(WAIT_TIME_FOR_STARTUP_DEFAULT);
                AgentStartup.logStartupMessage(Level.WARNING,
                    "Cannot parse value specified by oracle.apmaas.agent.container.startupWaitTime"
                        + " - defaulting to " + waitTimeInSeconds);
            }
    		
            try
    	    {   // try once without sleeping
                // The result is ignored; together with the loop condition the container is probed
                // twice before the first sleep.
                isContainerReady();
                // Each probe builds a container info object until one succeeds, so slow
                // construction stretches the real wait beyond waitTimeInSeconds.
                for (int wait = waitTimeInSeconds; !isContainerReady() && wait > 0; wait -= waitIncrement)
    			{
    				Thread.sleep(waitIncrement * 1000L);
    			}
    			
                if (!isContainerReady())
                {
                    AgentStartup.logStartupMessage(Level.SEVERE,
                        "Failed to get container information after waiting for " + waitTimeInSeconds + " seconds");
                }
    
    			// after the wait time, instantiate regardless of readiness
                containerInfo = instantiateContainerInformation();
                
                // Reached even when readiness never came, so whatever the final attempt returned,
                // including null, is stored.
                s_cachedContainerInfo = containerInfo;
    			
    		}
            catch (Exception ee)
    	    {
                // An interrupted sleep or a ContainerNotReadyException from the final attempt ends
                // here; the cache is left untouched, so a later call waits again.
                AgentStartup.logStartupMessage(Level.SEVERE, "Failed to get container information", ee);
                containerInfo = null;
    	    }
        }

		return containerInfo;
	}

    private static ContainerInformation instantiateContainerInformation() throws ContainerNotReadyException
    {
        ContainerInformation containerInformation = null;
        // The hostname is only used on the custom appserver path.
        String hostname = GlobalDefinitions.getProperty("oracle.apmaas.agent.hostname");

        // check custom appserver
        String customAppServerName = CommonProperty.getProperty("oracle.apmaas.agent.custom.appserver.name");
        // A custom appserver name takes priority over any configured container class.
        if (StringUtil.isNotEmpty(customAppServerName))
        {
            File appServerInfoFile = new File(DirectoryLocation.getAgentConfigDirectory(null), "custom-appserver.properties");
            if(appServerInfoFile.exists() && appServerInfoFile.isFile())
            {
                if(appServerInfoFile.canRead())
                {
                    AgentStartup.logStartupMessage(Level.INFO,
                                    "Custom appserver properties file is found. [filePath="+ appServerInfoFile.getAbsolutePath() + "]");
                }
                else
                {
                    AgentStartup.logStartupMessage(Level.INFO,
                            "Custom appserver properties file cannot be read. Please make sure file is available "
                                    + "and accessible. [appServerName="+ customAppServerName+ "]" +
                                    "[filePath=" + appServerInfoFile.getAbsolutePath() + "]");
                    // An unreadable file is handed on as null, the same as a missing one.
                    appServerInfoFile = null;
                }
            }
            else
            {
                AgentStartup.logStartupMessage(Level.INFO,
                                "No custom appserver properties file is found. AppServer is assumed to be J2SE application. "
                                    + "[appServerName=" + customAppServerName + "]" +
                                    "[filePath=" + appServerInfoFile.getAbsolutePath() + "]");
                appServerInfoFile = null;
            }
            // A ContainerNotReadyException from construction propagates to the caller; other
            // construction failures yield null.
            containerInformation = ContainerInfoClass.getContainerInfoInstance(customAppServerName, appServerInfoFile, hostname);
        }
        else
        {
            // Resolves and loads the container class again on every call, then invokes its
            // no-argument constructor.
            containerInformation = ContainerInfoClass.getContainerInfoInstance();

            if (containerInformation != null)
            {
                AgentStartup.logStartupMessage(
                    Level.INFO,
                    "If you see such a message,container startup successfully. "
                        + "The Information about this Container:\n" + "name: " + containerInformation.getName()
                        + "\n" + "the primary listen address: " + containerInformation.getBaseAddressLocation()
                        + "\n" + "the primary ssl listen address: " + containerInformation.getSslBaseAddressLocation()
                        + "\n" + "the primary listen port: " + containerInformation.getPortsList());
            }
        }
        
        return containerInformation;

    }
    
    private static Thread s_shutdownHook = null;
    
    static boolean isContainerReady()
    {
        boolean ready;
        
        // A test container, which also covers the case where no container class was found, or a
        // simulator counts as ready at once, skipping the hook and the log messages.
        if (ContainerInfoClass.isTestContainer || (GlobalDefinitions.getSimulatorJVMContext() != null))
        {
            return true;
        }
        
        if (containerReady.get())
        {
            ready = true;
        }
        else
        {
            try
            {
                // This instance only proves readiness and is discarded; getContainerInfo creates
                // its own afterwards.
                ContainerInformation containerInfo = instantiateContainerInformation();
                if (containerInfo != null)
                {
                    // Latches readiness so later probes skip instantiation entirely.
                    containerReady.compareAndSet(false, true);
                    ready = true;
                }
                else
                {
                    ready = false;
                }
            }
            catch (Exception e)
            {
                ready = false;
            }
        }
        
        // add the container readiness shutdown hook if required
        if (!ready && !containerNotReadyTraced)
        {
            // The traced flag is set below whether or not registration succeeds, so a failed
            // registration is not retried.
            try
            {
                s_shutdownHook = new AgentRuntimeThread(
                    new ContainerReadinessShutdownHook(containerReady), "Shutdown");
                // Runtime rejects a new hook once shutdown has begun; that failure is caught and
                // only logged.
                Runtime.getRuntime().addShutdownHook(s_shutdownHook);
            }
            catch(ThreadDeath td) {
                throw td;
            }
            catch (Throwable ee)
            {
                AgentStartup
                        .logStartupMessage(
                            Level.INFO,
                            "Agent container readiness check failed adding a temporary shutdown hook. "
                                + "The agent will complete initialization and operate normally.", ee);
            }
            
            AgentStartup.logStartupMessage(Level.INFO,
                "The container is still initializing and is therefore not ready for observation processing");
            AgentStartup.logStartupMessage(Level.INFO,
                "Another message will get logged once the container is ready and agent initialization can start");
            AgentStartup.logStartupMessage(Level.INFO,
                "If you do not see such a message, please check the container startup logs.");
            containerNotReadyTraced = true;
        }
        
        if (ready && !containerReadyTraced)
        {
            // Runs once, on the first ready result; if the container was ready on the very first
            // probe, no hook exists and nothing is removed.
            AgentStartup.logStartupMessage(Level.INFO,
                "The container is initialized and ready - starting agent runtime initialization");
            containerReadyTraced = true;
            
            // remove the container readiness shutdown hook if required
			if (s_shutdownHook != null)
            {
                try
                {
                    // Removal fails if the JVM is already shutting down; the failure is logged and
                    // the hook stays registered.
                    Runtime.getRuntime().removeShutdownHook(s_shutdownHook);
                }
                catch(Exception e)
                {
                    AgentStartup
                        .logStartupMessage(
                            Level.INFO,
                            "Failed removing container readiness shutdown hook. Although this is unexpected, "
                                + "the agent is perfectly operational. Reason was: " + e.getMessage());
                } 
            }
        }
        
        return ready;
    }
    
    /**
     * Container readiness shutdown hook: logs a message if the JVM shuts down
     * before the container became ready.
     */
    private static class ContainerReadinessShutdownHook implements Runnable
    {
        AtomicBoolean   m_containerReady;

        ContainerReadinessShutdownHook(AtomicBoolean containerReady)
        {
            m_containerReady = containerReady;
        }

        @Override
        public void run()
        {
			// If readiness was latched but hook removal failed, this check keeps the hook from
			// logging a false failure.
			if (!m_containerReady.get())
            {
                AgentStartup
                        .logStartupMessage(
                            Level.INFO,
                            "The agent noticed that the container failed to start: the JVM is shutting down "
                                + "before the container being ready. If this is unexpected, please check the "
                                + "container startup logs for reasons. Note that any resource required by the "
                                + "container and already used would prevent it to start (e.g., port number). If "
                                + "this is a first time agent installation, make sure to stop the previous "
                                + "running container instance before restarting it.");
            }
        }
    }

}
