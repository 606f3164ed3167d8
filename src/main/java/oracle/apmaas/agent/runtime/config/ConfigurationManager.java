/*
 * Keeps one active configuration per type. Configurations come from JSON files in a root directory
 * and an optional separate cache directory, or from remote sets passed to update().
 * addConfiguration lets every subscriber of the type validate a configuration, keeps the newer one
 * by header timestamp (origin "Remote" always wins), writes it to the cache directory and marks
 * the type as updated; updateConfigTypes then tells subscribers it was refreshed or removed.
 * initialize must run first: it registers the servlet and resource managers, loads both
 * directories, takes a fingerprint of the JSON files and starts PollConfig, which reloads when
 * that fingerprint changes. A second timer fires timed ON/OFF configuration elements, and property
 * and trace calls are handed to their managers.
 */
package oracle.apmaas.agent.runtime.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.config.IConfigurationManager;
import oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.IPropertyProvider;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.runtime.AgentStartup;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationBase;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationSet;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IAgentPropertyState;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfigurationSet;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfigurationUpdater;
import oracle.apmaas.common.agentToEngine.configuration.agent.IPropertySetting;
import oracle.apmaas.common.agentToEngine.configuration.agent.PropertySetting;
import oracle.apmaas.common.agentToEngine.serialization.JacksonUtils;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.security.CryptoProvider;
import oracle.apmaas.common.utility.security.IHashBuilder;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Configuration manager implementation
 */
public class ConfigurationManager implements IConfigurationManager, IConfigurationUpdater
{
	private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.CONFIG);
	/**
	 * Directory configurations are read from; while null, nothing is loaded from disk and
	 * PollConfig skips its directory check.
	 */
	private String m_rootConfigDir = null;
	/**
	 * Cache directory, set only when non-empty and different from the root; while null,
	 * writeConfigToCache writes nothing.
	 */
	private String m_agentConfigDir = null;
    private final static String NO_CACHE = "";

	/**
	 * Hash of the names, modification times and sizes of the JSON files in both directories;
	 * PollConfig compares a fresh hash against it to spot changes on disk.
	 */
	private String m_currentConfigFingerprint;
	private PropertiesManager m_propertyManager = new PropertiesManager();
	private TraceManager m_traceManager = new TraceManager();
	private ServletManager m_servletManager = new ServletManager();
	private ResourcePerfManager m_resPerfManager = new ResourcePerfManager();
	/**
	 * Types found on disk at the last load; PollConfig compares them with a new load to find types
	 * whose files are gone.
	 */
	private Set<ConfigurationTypeEnum> m_appliedConfigTypes = new HashSet<ConfigurationTypeEnum>();
	/**
	 * Poll period in milliseconds, read from global definitions with a default of 30 * 1000 =
	 * 30000 ms.
	 */
	private final static int POLL_INTERVAL_MILLIS = (int) GlobalDefinitions.getLong("oracle.apmaas.agent.configPollMillis", 30 * 1000); 
	/**
	 * Keyed by state name, so a later state with the same name replaces the earlier one.
	 */
	private Map<String, IAgentPropertyState> m_activePropertyConfiguration = new HashMap<String, IAgentPropertyState>();
	
	@Override
	public void addToActiveConfiguration(IAgentPropertyState config){
		m_activePropertyConfiguration.put(config.getName(), config);
	}
	
	/**
	 * Logs each recorded state and hands it to the sender; when nothing has been recorded, the
	 * property manager is asked to report its configuration before the loop runs over whatever the
	 * map then holds.
	 */
	public void reportActiveConfiguration(){
        if(m_activePropertyConfiguration.size() == 0)
            m_propertyManager.reportPropertyConfiguration();
		Iterator<IAgentPropertyState> itr = m_activePropertyConfiguration.values().iterator();
		s_logger.log(Level.INFO, "Agent Config : Reporting below configurations ");
		while(itr.hasNext()){
			IAgentPropertyState configState = itr.next();
			s_logger.log(Level.INFO, "config name : " + configState.getName() + ", value : " + Arrays.toString(configState.getValue()));
			SingletonManager.getSender().add(configState);
	    	}
	}
	/**
	 * Loads what has been cached from a previous run
	 * Subscribe the traceManager & propertyManager to the configuration updater
	 */
	public void initialize()
	{
		try 
		{
			// Subscriptions come before any file is read, so addConfiguration can run these
			// managers' validateConfiguration on cached files.
			subscribe(ConfigurationTypeEnum.Servlet, m_servletManager);
			subscribe(ConfigurationTypeEnum.BrowserAgent, m_servletManager);
			subscribe(ConfigurationTypeEnum.PathFormat, m_servletManager);
			subscribe(ConfigurationTypeEnum.AKKA, m_servletManager);
			subscribe(ConfigurationTypeEnum.ResourceManager, m_resPerfManager);
			
			m_rootConfigDir = DirectoryLocation.getAgentRootConfigDirectory( s_logger );
			if (m_rootConfigDir != null)
			{
				String agentConfigDir = DirectoryLocation.getAgentConfigDirectory( s_logger );
				// Cache directory is used only when it is non-empty and differs from the root;
				// otherwise m_agentConfigDir stays null and nothing is cached.
				if (StringUtil.isNotEmpty( agentConfigDir ) && ! m_rootConfigDir.equals( agentConfigDir )) 
				{
					m_agentConfigDir = agentConfigDir;
					AgentStartup.logStartupMessage( Level.INFO, "Agent cached configurations located in directory " + m_agentConfigDir );
				}
				else
				{
					if (PropertiesUtil.isTomcat) 
					{
						AgentStartup.logStartupMessage( Level.INFO, "Did not find CATALINA_BASE different from CATALINA_HOME, using " + m_rootConfigDir);
					}
					else
					{
						AgentStartup.logStartupMessage( Level.INFO, "Failed getting a cached configuration directory - configurations will not get cached on disk for this agent");
					}
				}
				// Read in and apply the cached configurations
				m_appliedConfigTypes = addConfigurations(getJSONFiles( m_rootConfigDir ));
				m_appliedConfigTypes.addAll(addConfigurations(getJSONFiles( m_agentConfigDir )));
				
				// Subscribers were already notified from inside addConfiguration, so any type left
				// over from loading is dropped here.
				m_updatedConfigTypes.clear();
				// Baseline fingerprint, so the first poll does not reload files that have not
				// changed.
				m_currentConfigFingerprint = getCurrentConfigurationsSignature();
			}
			else
			{
				AgentStartup.logStartupMessage( Level.WARNING, "No configuration root directory could be found: the agent will be unable to read and write configuration from local storage (e.g., no cached configuration)");
				m_currentConfigFingerprint = NO_CACHE;
			}

		}
		catch (Exception ee)
		{
			AgentStartup.logStartupMessage( Level.WARNING, "Agent ConfigurationManager failed to load configuration(s) from local storage", ee);
		}
		try 
		{
			// Runs in its own try block after the loading attempt, whether loading succeeded or
			// not, and a failure here still lets the poll timer be scheduled.
			m_propertyManager.configurationManagerReady(this);
			m_traceManager.configurationManagerReady(this);

		}
		catch (Exception ee)
		{
			AgentStartup.logStartupMessage( Level.WARNING, "Agent ConfigurationManager failed to register to the trace system - trace level won't be able to be changed", ee);
		}
		try
		{
			// Daemon timer, so it does not keep the JVM alive.
			m_pollConfigTimer = new Timer("Oracle APMaaS  pollConfigTimer",true);
			// First poll one interval after start, then at a fixed rate.
			m_pollConfigTimer.scheduleAtFixedRate(new PollConfig(), POLL_INTERVAL_MILLIS, POLL_INTERVAL_MILLIS); 
		}
		catch (Exception ee)
		{
			s_logger.log( Level.INFO, "Failed to schedule configuration poll timer task. Agent restart will be required to reload any agent configuration change.", ee);
		}
	}

	/**
	 * @return dir where the configurations are read from
	 */
	public String getConfigurationDirectory()
	{
		return m_rootConfigDir;
	}
	
	/**
	 * @return dir that can be written to contain the cached configuration
	 */
	public String getCacheConfigurationDirectory()
	{
		return m_agentConfigDir;
	}

	/**
	 * @param files the configuration files to read
	 * @return the configuration types read from the files
	 */
	private Set<ConfigurationTypeEnum> addConfigurations(List<File> files)
	{
		// A null list gives an empty set.
		Set<ConfigurationTypeEnum> parsedTypes = new HashSet<ConfigurationTypeEnum>();
		if (files == null) return parsedTypes;
		
		for (File file : files)
		{
			FileInputStream is = null;
			try
			{
				is = new FileInputStream(file);
				int size = 0;
				IConfigurationSet set = null;
				String absolutePath = null;

				// Attempt to read a configuration set first instead of a single configuration which doesn't know well how to 
				// read a set as there is no way to tell at first if there is a single or multiple configuration inside the stream
				try 
				{
					// Reading as a set comes first; failing that, the catch below only logs and
					// the file is tried as a single configuration.
					set = ConfigurationSet.readSet(is);
					absolutePath = file.getAbsolutePath();
					size = set.getSize();

				} 
				catch (Exception e) 
				{
					if (s_logger.isLoggable(Level.FINE))
					{
						s_logger.log(Level.FINE, "Attempt to read file " + file + " as a set failed - trying as a single configuration");						
					}
				}

				// A failed or empty set read falls back to a single configuration; the stream is
				// reopened because the first read has already used it.
				if (set == null || size == 0) 
				{
					is.close();
					is = new FileInputStream(file); // need to reset the stream
					IConfiguration config = ConfigurationBase.readConfiguration(is);
					// The header timestamp is replaced by the file's modification time, which is
					// what addConfiguration compares.
					config.getHeader().setTimestamp(file.lastModified());
					addConfiguration(config, absolutePath);
					parsedTypes.add(config.getType());
					is.close();
				}
				else
				{
					for (IConfiguration config : set.getConfigurations())
					{
						config.getHeader().setTimestamp(file.lastModified());
						addConfiguration(config, absolutePath);
						parsedTypes.add(config.getType());
					}
				}	
			}
			catch (Exception e)
			{
				// A file that cannot be parsed is skipped and the others are still read; its type
				// is missing from the result, so PollConfig treats a previously applied type as
				// removed.
				s_logger.log(Level.INFO, "Content from file " + file + " is ignored as a configuration entry.");
				if (s_logger.isLoggable(Level.FINE)){
					s_logger.log(Level.FINE, "Attempt to read file " + file + " as an agent configuration resulted into an exception", e);
				}
			}
			finally
			{
				// Closes the stream on every path; a close that fails, for example on a stream
				// already closed, is only logged.
				if (is != null)
				{
					try {
						is.close();
					} catch (IOException ee) {
						s_logger.log(Level.INFO, "Could not close input stream. May have already been closed.", ee);
					}
				}
			}
		}
		return parsedTypes;
	}
	
	/**
	 * Current configuration per type; besides storing, it is the lock that keeps update() and
	 * PollConfig from interleaving.
	 */
	private final Map<ConfigurationTypeEnum,IConfiguration>  m_configurations = new ConcurrentHashMap<ConfigurationTypeEnum,IConfiguration>();
	/**
	 * Subscriber lists per type; subscribe fills them and addConfiguration and updateConfigTypes
	 * read them.
	 */
	private final ConcurrentMap<ConfigurationTypeEnum,List<IRefreshConfigurationCallback>> m_refreshSubscribers = new ConcurrentHashMap<ConfigurationTypeEnum,List<IRefreshConfigurationCallback>>();

	/**
	 * Types changed since subscribers were last notified, guarded by synchronizing on the set
	 * itself.
	 */
	private final Set<ConfigurationTypeEnum> m_updatedConfigTypes = new HashSet<ConfigurationTypeEnum>();

	/**
	 * @param config a new configuration to either add or replace
	 * @return true if the configuration was added or replaced existing
	 */
	private boolean addConfiguration(IConfiguration config, String origin)
	{
		ConfigurationTypeEnum type = config.getType();
		// Unknown types are rejected: not stored, cached or notified.
		if (type.equals(ConfigurationTypeEnum.Unknown))
		{
			return false;
		}
		List<IRefreshConfigurationCallback> callbacks = m_refreshSubscribers.get(type);
		if (callbacks != null)
		{
			for (IRefreshConfigurationCallback callback : callbacks)
			{
				// A single subscriber that rejects the configuration drops it; nothing is stored
				// or cached.
				if (! callback.validateConfiguration(type,config))
				{
					s_logger.log(Level.WARNING, "Configuration " + type + " failed validation from " + callback.getClass().getName() + " and has been ignored.");
					return false;
				}
			}
		}

		// check if there's an existing config and make sure it's older, otherwise, use the one we just got
		// unless it's a configuration coming from a remote source, in which case it always prevails
		IConfiguration existingConfig = m_configurations.get(type);
		boolean newConfig = (existingConfig == null);
		boolean updatedConfig = false;
		if (!newConfig)
		{
			// Example: existing timestamp 1000 and incoming 2000 replaces it; incoming 1000 or 900
			// is ignored unless origin is "Remote", which always replaces.
			updatedConfig = "Remote".equals(origin) ||  existingConfig.getHeader().getTimestamp() < config.getHeader().getTimestamp();
		}

		// New config
		if (newConfig || updatedConfig)
		{	
			// writeConfigToCache comes first and may itself store the configuration with its
			// timestamp reset to the cache file's modification time.
			writeConfigToCache(type,config);
			m_configurations.put(type, config);
			if (newConfig)
			{
				s_logger.log(Level.INFO,"Loaded " + type + " configuration from "+origin);
			}
			else
			{
				s_logger.log(Level.INFO,"Loaded and replacing " + type + " configuration from "+origin+" [previous configuration TS="+StringUtil.formatDate(existingConfig.getHeader().getTimestamp())+" - new configuration TS="+StringUtil.formatDate(config.getHeader().getTimestamp())+"]");
			}
		}
		else 
		{
			s_logger.log(Level.INFO,"Ignoring " + type + " configuration from "+origin+"  - the active configuration is identical or more recent [existing configuration TS="+StringUtil.formatDate(existingConfig.getHeader().getTimestamp())+" - ignored configuration TS="+StringUtil.formatDate(config.getHeader().getTimestamp())+"]");
		}

		if (newConfig || updatedConfig)
		{
			// Notification happens at once; updateConfigTypes takes the same monitor again, which
			// Java allows for the same thread.
			synchronized(m_updatedConfigTypes)
			{
				m_updatedConfigTypes.add(type);
				updateConfigTypes();
			}
		}
        return (newConfig || updatedConfig);
	}
	
	/**
	 * Returns the non-directory entries directly inside the directory whose names end in ".json"
	 * in any case, not searching subdirectories; an empty or null name, a non-directory or a
	 * failed listing gives an empty list.
	 */
	private List<File> getJSONFiles(String dirName)
	{
		List<File> files = new ArrayList<File>();
		if (StringUtil.isNotEmpty(dirName))
		{
			File dir = new File(dirName);
			if (dir.isDirectory())
			{
				File[] contentDir = dir.listFiles();
				if (contentDir != null)
				{
					for (File entry : contentDir)
					{
						if (! entry.isDirectory())
						{
							String name = entry.getName().toLowerCase();
							if (name.toLowerCase().endsWith(".json"))
							{
								files.add(entry);
							}
						}
					}
				}
			}
		}
		return files;
	}
	
	/**
	 * Each file adds name + modification time + length, so "Servlet.json" modified at 1700 with
	 * 512 bytes adds "Servlet.json1700512"; adding, removing, renaming, touching or resizing a
	 * file changes the hash.
	 */
	private String getCurrentConfigurationsSignature()
	{
		StringBuilder signature = new StringBuilder();
		List<File> files = getJSONFiles(m_rootConfigDir);
		files.addAll(getJSONFiles(m_agentConfigDir));
		for (File file : files)
		{
			signature.append(file.getName()).append(String.valueOf(file.lastModified())).append(String.valueOf(file.length()));
		}
		IHashBuilder builder = CryptoProvider.getBuilder();
		builder.add(signature.toString());
		return builder.getHashAsHexString();
	}
	
	@Override
	public IConfiguration getConfiguration(ConfigurationTypeEnum type)
	{
		return m_configurations.get(type);
	}

	@Override
	public void subscribe(ConfigurationTypeEnum type, IRefreshConfigurationCallback callback) 
	{
		// putIfAbsent followed by a fresh get means concurrent callers for one type end up with
		// the same list; a callback already present is not added twice.
		List<IRefreshConfigurationCallback> list = m_refreshSubscribers.get(type);
		if (list == null)
		{
			m_refreshSubscribers.putIfAbsent(type, new ArrayList<IRefreshConfigurationCallback>());
		}
		list = m_refreshSubscribers.get(type);
		if (! list.contains(callback))
		{
			list.add(callback);
		}
	}
	
	public void unsubscribe(ConfigurationTypeEnum type, IRefreshConfigurationCallback callback)
	{
		// Unsubscribing from a type with no list does nothing.
		List<IRefreshConfigurationCallback> list = m_refreshSubscribers.get(type);
		if (list != null)
		{
			list.remove(callback);
		}
	}

	/**
	 * @param type
	 * @param timestamp
	 * @return true if there's a configuration of the given type and it has been updated after the passed timestamp
	 */
	public boolean hasNewConfiguration(ConfigurationTypeEnum type, long timestamp)
	{
		IConfiguration config = m_configurations.get(type);
		// Strictly later: a configuration with exactly the given timestamp is not new.
		return (config != null && config.getHeader().getTimestamp() > timestamp);
	}
	
	
	/**
	 * Interface to update the configurations at runtime.
	 * It will also write in cache the new configurations
	 * @param configurationSet
	 */
	public void update(IConfigurationSet configurationSet)
	{
		// An empty set changes nothing, not even the fingerprint.
		if (configurationSet.getSize() > 0)
		{
			synchronized (m_configurations)
			{
				for (IConfiguration config : configurationSet.getConfigurations())
				{
					updateConfig(config);
				}
				// Recomputed because writeConfigToCache may have written files; otherwise the next
				// poll would see a different fingerprint and reload.
				m_currentConfigFingerprint = getCurrentConfigurationsSignature();
			}
		}
	}

	public void update(IConfiguration configuration)
	{
		synchronized (m_configurations)
		{
			updateConfig(configuration);
			m_currentConfigFingerprint = getCurrentConfigurationsSignature();
		}
	}

	private void updateConfig(IConfiguration configuration)
	{
		// Origin "Remote" makes the incoming configuration replace the existing one whatever the
		// timestamps.
		addConfiguration(configuration, "Remote");
	}
	
	/**
	 * Writes the configuration as JSON to <cache dir>/<type>.json, so type Servlet goes to
	 * ".../Servlet.json"; with no cache directory or a null configuration it does nothing.
	 */
	public void writeConfigToCache(ConfigurationTypeEnum type, IConfiguration config)
	{
		if (m_agentConfigDir != null && config != null) 
		{
			File dir = new File(m_agentConfigDir);
			String path = dir.getAbsolutePath();
			//JSON config file name will be the configuration type enum value plus .json extension
			String fileName = path + File.separator + type + ".json";
			File configFile = new File(fileName);
			FileOutputStream fos = null;
			try
			{
				// An existing file modified at or after the configuration's timestamp is kept and
				// not overwritten.
				if(configFile.exists() && configFile.lastModified() >= config.getHeader().getTimestamp()){
					s_logger.log(Level.FINE, "Not caching configuration as its timestamp is older than last cached configuration. Last cached configuration timestamp : " + configFile.lastModified() + " received config timestamp : " + config.getHeader().getTimestamp());
				}else{
					fos = new FileOutputStream(configFile);
					ObjectMapper mapper = JacksonUtils.getInstance();
					JsonGenerator gen = JacksonUtils.getJsonFactory().createJsonGenerator(fos);
					mapper.writeValue(gen, config);
					fos.close();
					// A new File object is used to read the modification time after the write; the
					// configuration takes that time as its timestamp, so when PollConfig later
					// reads the same file the timestamps are equal and it is not replaced again.
					configFile = new File(fileName);
					config.getHeader().setTimestamp(configFile.lastModified());
					// Stored here as well, so callers other than addConfiguration also update the
					// active map.
					m_configurations.put(type, config);
				}
			}
			catch(IOException e){
				s_logger.log(Level.WARNING, "Can't write file to cache:" + fileName, e);
			}
			finally{
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Task to poll the config directories for changes
	 */
	private class PollConfig extends TimerTask
	{
		@Override
		public void run() {
			try
			{
				// Same lock as update(), so a remote update and a disk reload never run at the
				// same time.
				synchronized (m_configurations)
				{
					if (m_rootConfigDir != null)
					{
						String configFingerprint = getCurrentConfigurationsSignature();
						// Files are re-read only when the fingerprint has changed since the last
						// load or update.
						if (! configFingerprint.equals(m_currentConfigFingerprint))
						{
							List<File> files = getJSONFiles(m_rootConfigDir);
							files.addAll(getJSONFiles( m_agentConfigDir ));
							// Every JSON file is parsed again, but addConfiguration replaces a
							// type only when its file is newer than the stored timestamp.
							Set<ConfigurationTypeEnum> configTypes = addConfigurations(files);
							m_currentConfigFingerprint = configFingerprint;
							// check for deletion
							for (ConfigurationTypeEnum type : m_appliedConfigTypes)
							{
								// A type applied before but missing from this read is removed and
								// marked, so updateConfigTypes will call removedConfiguration for
								// it.
								if (! configTypes.contains(type))
								{
									m_configurations.remove(type);
									m_updatedConfigTypes.add(type);
								}
							}
							m_appliedConfigTypes = configTypes;
						}
					}
				}
				// Runs on every tick, outside the configurations lock, and delivers any pending
				// notifications, removals included.
				updateConfigTypes();
				
			}
			catch (Exception e) {
				s_logger.log(Level.INFO, "Failed to poll for new configuration", e);
			}
		}
		
	}
	
	/**
	 * For each pending type, calls refreshedConfiguration with the current timestamp when a
	 * configuration is stored, or removedConfiguration when none is; types with no subscribers are
	 * just cleared.
	 */
	private void updateConfigTypes()
	{
		synchronized(m_updatedConfigTypes)
		{
			for (ConfigurationTypeEnum type : m_updatedConfigTypes)
			{
				List<IRefreshConfigurationCallback> callbacks = m_refreshSubscribers.get(type);
				IConfiguration config = m_configurations.get(type); 
				if (callbacks != null)
				{
					for (IRefreshConfigurationCallback callback : callbacks)
					{
						if (config != null)
						{
							callback.refreshedConfiguration(type,config.getHeader().getTimestamp());
						}	
						else
						{
							callback.removedConfiguration(type);
						}
					}
				}
			}
			m_updatedConfigTypes.clear();
		}
	}
	
	
	/**
	 * Return the current signature for configuration as currently being used by the agent
	 */
	public String getFingerprint()
	{
		return m_currentConfigFingerprint;
	}
	
	/**
	 * Created on demand by scheduleForNotification; the reference is dropped once no scheduled
	 * signal is pending.
	 */
	private Timer m_configurationTimer = null;
	private Timer m_pollConfigTimer = null;	
	private final Object m_timerLock = new Object();
	/**
	 * Signals scheduled and not yet completed.
	 */
	private int m_scheduledCount; //protected by lock
	
	
	/**
	 * Schedules a time based configuration action callback based on state and time
	 * @param state State of the ConfigurationSignal; ON or OFF
	 * @param name Name that was used to add the agent property State
	 * @param reference Identity reference that was used to add the agent property
	 * @param callbackTime The time in milliseconds at which the callback is to be notified
	 */
	void scheduleForNotification(IConfigurationElementTimer.STATE state, String name, Object reference, long callbackTime, IConfigurationElementTimer callback)
	{
		synchronized(m_timerLock)
		{
			if (m_configurationTimer == null)
			{
				m_configurationTimer = new Timer("Oracle APMaaS  ConfigurationTimer", true);
			}
			// Example: callbackTime 5000 at now 6000 gives -1000, which is scheduled with a 1 ms
			// delay; Timer.schedule rejects a negative delay.
			long delay = callbackTime - System.currentTimeMillis();
			ConfigurationSignal cs = new ConfigurationSignal(state, name, reference, callback);
			m_configurationTimer.schedule(cs, delay <= 0 ? 1 : delay);
			m_scheduledCount++;
		}
	}
	
	/**
	 * Callback used to mark the state of the timed event and any attached agent property states
	 */
	class ConfigurationSignal extends TimerTask
	{
		private String m_name;
		private Object m_reference;
		private IConfigurationElementTimer m_callback;
		private IConfigurationElementTimer.STATE m_state;
		
		ConfigurationSignal(IConfigurationElementTimer.STATE state, String name, Object reference,IConfigurationElementTimer callback)
		{
			m_name = name;
			m_reference = reference;
			m_callback = callback;
			m_state = state;
		}
		
		/**
		 * When the scheduled time is reached, the handler is called with the registered name and reference
		 */
		@Override
		public void run()
		{
			try
			{								
				s_logger.log(Level.INFO, (m_state == IConfigurationElementTimer.STATE.ON ? "Activating" : "Deactivating") + " configuration -" 
						+ " name : " + m_name + " , state : " + m_state);
				
				m_callback.configurationElementActivate(m_state, m_name, m_reference);
				
				synchronized(m_timerLock)
				{
					m_scheduledCount--;
					// When the last pending signal finishes, the reference is dropped, so the next
					// schedule creates a new Timer.
					if (m_scheduledCount == 0)
					{
						m_configurationTimer = null;
					}
				}
				
				
			}
			catch (Exception e)
			{
				s_logger.log(Level.WARNING, "Failed activating a delayed configuration element named '" + m_name+"' for the state: "+m_state+" - this specific change in configuration will be ignored.", e);
			}
		}
	}

	public String getProperty(String name){
		return m_propertyManager.getProperty(name);
	}

	/**
	 * Adds a new property effective from the 'since' time and until the 'until' time
	 * @param propertyName
	 * @param propertyValue
	 * @param since
	 * @param until
	 */
	public void addProperty(String propertyName, String propertyValue, long since, long until, String identityLongKey){
		// since and until are kept as strings in the setting and passed on as longs.
		IPropertySetting prop = new PropertySetting(propertyName, propertyValue, String.valueOf(since), String.valueOf(until), identityLongKey);
		m_propertyManager.addProperty(propertyName, propertyValue, since, until, prop);
	}

	@Override
	public void addProperty(String propertyName, String propertyValue){
		// No time window (0, 0) and no identity key.
		addProperty(propertyName, propertyValue, 0, 0, null);
	}

	public void removeProperty(String propertyName){
		m_propertyManager.removeProperty(propertyName);
	}

	/**
	 * Sets the trace level for a given component (by name)
	 * @param logName
	 * @param level
	 */
	public void setTraceLevel(String logName, Level level){
		m_traceManager.setTraceLevel(logName, level);
	}
	
	/**
	 * Sets the trace level for a given logger for the duration specified (from since to until)
	 * @param logName
	 * @param level
	 * @param since
	 * @param until
	 */
	public void setTraceLevel(String logName, Level level, long since, long until){
		m_traceManager.setTraceLevel(logName, level, since, until);
	}

	public void resetTraces(){
		m_traceManager.resetTraces();
	}

	@Override
	public void cleanup()
	{
		// Cancels both timers and clears their references; a later scheduleForNotification creates
		// a new configuration timer, but polling stays stopped.
		if (m_configurationTimer != null)
		{
			m_configurationTimer.cancel();
			m_configurationTimer = null;
		}
		if (m_pollConfigTimer != null)
		{
			m_pollConfigTimer.cancel();
			m_pollConfigTimer = null;
		}
	}
	public IPropertyProvider getPropertyManager() {
		return m_propertyManager;
	}
}
