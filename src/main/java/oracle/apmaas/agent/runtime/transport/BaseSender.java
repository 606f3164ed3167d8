/*
 * Builds a transport for one tenant from agent system properties and uses it to send observation
 * sets or lists, counting bytes, connects and errors as it goes. The constructor resolves the
 * tenant and then picks an observation transport. With an upload root it uses an
 * AgentEMObservationTransport; otherwise it uses a DirectToObservationReader on a test server URL.
 * The chosen object also fills the metrics, managed entity id and URL collector fields, and is
 * wrapped in a TransportAgent. After each send, checkAndUpdateEntityProperties checks the volatile
 * needToUpdate flag and may push managed entity properties, rate-limited by updateBackoffInterval.
 * A successful push saves a registration id and clears the flag.
 */
package oracle.apmaas.agent.runtime.transport;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricNames;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadUpdate;
import oracle.apmaas.agent.agtutil.metric.collector.internal.SenderMetricUpdate;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.runtime.ContainerInfoProvider;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.identity.AgentIdentity;
import oracle.apmaas.agent.runtime.identity.AgentIdentityFactory;
import oracle.apmaas.common.agentToEngine.agent.IKeyMapUpdater;
import oracle.apmaas.common.agentToEngine.base.IGenericObservation;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationSet;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfigurationUpdater;
import oracle.apmaas.common.agentToEngine.emaas.EMServiceMetrics;
import oracle.apmaas.common.agentToEngine.emaas.IManagedEntityID;
import oracle.apmaas.common.agentToEngine.transport.DirectToObservationReader;
import oracle.apmaas.common.agentToEngine.transport.IObservationTransport;
import oracle.apmaas.common.agentToEngine.transport.ITransport;
import oracle.apmaas.common.agentToEngine.transport.ITransportMetrics;
import oracle.apmaas.common.agentToEngine.transport.IURLCollector;
import oracle.apmaas.common.agentToEngine.transport.ObsTransportException;
import oracle.apmaas.common.agentToEngine.transport.TransportBase;
import oracle.apmaas.common.agentToEngine.utils.SenderQueue;
import oracle.apmaas.common.utility.StringUtil;

/**
 * Extends SenderQueue, which the constructor prepares through initializeQueue before the transport
 * agent is built.
 */
public abstract class BaseSender extends SenderQueue {
	protected static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.PROCESSING);
	
	/**
	 * Milliseconds; used when the upload interval property is missing, unparsable, zero or
	 * negative.
	 */
	private final static long DEFAULT_UPLOAD_INTERVAL = 15000; 	
	/**
	 * 60 × 1000 × 10 = 600000 ms, the least gap between two managed entity property update
	 * attempts unless the property overrides it.
	 */
	private final static long DEFAULT_UPDATE_BACKOFF_INTERVAL = (60L * 1000 * 10);  //10 mins.

	/**
	 * Set to a TransportAgent only when an observation transport was found; otherwise it stays
	 * null.
	 */
	private ITransport m_transport; 
	private ITransportMetrics m_transportMetrics;
	/**
	 * Upload interval in milliseconds; once a transport exists it is always greater than zero.
	 */
	protected long uploadInterval;
	/* Provider of the managed entity id */
	private IManagedEntityID m_meIDProvider; 

	/* URL collector interface so we can read the collection root */
	private IURLCollector m_urlCollector;
	/**
	 * Volatile so a value written through setNeedToUpdate is seen by whichever thread next runs
	 * checkAndUpdateEntityProperties.
	 */
	private volatile boolean needToUpdate;
	private long updateBackoffInterval;
	/**
	 * Stored as given and later passed to TransportAgent and to updateEntityProperties.
	 */
	private Map properties;

	/**
	 * A null tenant falls back to the tenant property; if that is also null, construction fails
	 * before any transport is set up.
	 */
	public BaseSender(String tenant, ObjectId agentIdKey, ObjectId agentVerKey,IKeyMapUpdater updater, IConfigurationUpdater configUpdater,Map<String,String> properties) {
		needToUpdate = false; 

		String tname = tenant;
		if (tname == null) {
			tname = GlobalDefinitions.getProperty("oracle.apmaas.agent.tenant");
		}
		if (tname == null) {
			throw new IllegalStateException("No tenant name has been specified. You might use the property 'oracle.apmaas.agent.tenant' to specify a tenant name.");
		}

		s_logger.log(Level.INFO, "Initializing Sender for tenant name '"+tname+"'");

		this.properties= properties;
		/*
		 * Work out where we are going to send the observations
		 * If we have an upload root, then we start the ME observation transport to collect
		 * all the information required to send data to the data service / message controller
		 */
		IObservationTransport obsTrans = getObservationTransport(tname,agentIdKey);	
		// A null transport means neither an upload root nor a working test reader was found.
		if (obsTrans != null) {
			// Reset to 0 so that a missing or bad setting is caught by the check below and
			// replaced with the default.
			uploadInterval = 0;
			initializeQueue(tname, agentIdKey, agentVerKey);
			// Check we have an upload interval
			String uploadIntervalSetting = GlobalDefinitions.getProperty("oracle.apmaas.agent.uploadInterval");
			if (uploadIntervalSetting!=null&&!uploadIntervalSetting.isEmpty()) {
				try {
					uploadInterval = Long.parseLong(uploadIntervalSetting);
					if (uploadInterval < 0) {
						s_logger.log(Level.WARNING, "Upload interval must be greater than or equal to 0. Not: "+uploadInterval+". Reverting to default of "+DEFAULT_UPLOAD_INTERVAL+"ms");
					}
				} catch (Exception e) {
					s_logger.log(Level.WARNING, "Error parsing upload interval: "+uploadIntervalSetting+" defaulting to "+DEFAULT_UPLOAD_INTERVAL);
				}
			}
			// Example: "-5" parses to -5, logs a warning and becomes 15000; "abc" fails to parse,
			// leaves 0 and also becomes 15000.
			if (uploadInterval <= 0) {
				uploadInterval = DEFAULT_UPLOAD_INTERVAL;
			}
			
			// Initialize the transport agent
			m_transport = new TransportAgent(tname, obsTrans, updater,configUpdater,properties);
			
			// Falls back to 600000 ms when the property is not set.
			updateBackoffInterval = GlobalDefinitions.getLong("oracle.apmaas.agent.updateBackoffInterval",DEFAULT_UPDATE_BACKOFF_INTERVAL);
			
			// Register ourselves with the metric collector, if this is the default tenant
			if (tname.equals(GlobalDefinitions.getProperty("oracle.apmaas.agent.tenant"))) {

				// Only the sender whose tenant equals the tenant property registers with the
				// metric collector, so a sender built for another tenant does not.
				MetricCollector.getSingleton().setSender(this);
			}
		} else if (GlobalDefinitions.getProperty("oracle.apmaas.agent.unitTest") == null) {
			// Without a transport the constructor fails, unless the unitTest property is present,
			// in which case m_transport stays null.
			throw new IllegalStateException("No engine URL address has been specified");
		}
	}

	public IManagedEntityID getManagedEntityProvider() {
		return m_meIDProvider;
	}
	
	public ITransportMetrics getTransportMetricsProvider() {
		return m_transportMetrics;
	}
	
	
	/**
	 * Besides returning the transport, sets m_transportMetrics, m_meIDProvider and m_urlCollector
	 * to the same object. The constructor relies on these being filled before any getter is used.
	 */
	private IObservationTransport getObservationTransport(String tenant,ObjectId agentIdKey) {
		AgentEMObservationTransport emTransport;
		IObservationTransport transport = null;

		String dataReceiverUrl = null;
		/*
		 * If an upload root has been provided, look up the addresses there.
		 * Otherwise fall back to a test server URL, and fail if there is none.
		 */	
		String uploadRoots =  GlobalDefinitions.getProperty("oracle.apmaas.agent.uploadRoot");
		String collectorRoot = GlobalDefinitions.getProperty("oracle.apmaas.agent.collectorRoot");
		if (uploadRoots != null) {
			/*
			 * Get information about where to upload data to
			 */
			emTransport = new AgentEMObservationTransport(uploadRoots,collectorRoot, tenant, true);
			// The EM transport plays all four roles, so metrics and managed entity updates go
			// through the same connection setup.
			transport = emTransport;
			m_transportMetrics = emTransport;
			m_meIDProvider = emTransport;
			m_urlCollector = emTransport;
			/* Get the data service */

			dataReceiverUrl = emTransport.getDataPublisherStorageUrl(tenant);						

		} else {

			/*
			 * For JUnits, we can specify a server where the data receiver is running
			 */
			dataReceiverUrl = GlobalDefinitions.getProperty("oracle.apmaas.agent.testServerUrl");
			// A null or empty test URL is fatal here, whether or not the unitTest property is set.
			if (StringUtil.isEmpty(dataReceiverUrl)) {
				s_logger.log(Level.SEVERE, "No URL location to send observations could be found. This will prevent the agent from starting up. Please, check that the agent is provisioned with a upload root location specified with the property 'oracle.apmaas.agent.uploadRoot'");
				throw new IllegalStateException("No upload root location has been specified therefore the agent will not be able to lookup an address to send its observations. Use the property 'oracle.apmaas.agent.uploadRoot' to specify the upload root location.");			
			}
			/* For testing - send observations to a URL */

			try{
				// If the reader cannot be built, only a warning is logged; the fields stay null
				// and the constructor then decides whether to fail.
				DirectToObservationReader dtor = new DirectToObservationReader(dataReceiverUrl);
				transport = dtor;
				m_transportMetrics = dtor;
				m_meIDProvider = dtor;
				m_urlCollector = dtor;
			} catch (ObsTransportException e) {
				s_logger.log(Level.WARNING, "Unable to initialize test reader",e);
			}
		}
		// The URL is only logged; the returned transport does not depend on it.
		if (StringUtil.isNotEmpty(dataReceiverUrl)) {			
			s_logger.log(Level.INFO, "Data receiver storage URL is "+dataReceiverUrl);
		} else {
			s_logger.log(Level.WARNING, "Data receiver storage URL is not specified or could not be looked up");
		}

		return transport;
	}

	/**
	 * Delegates to the transport agent.
	 */
	public void shutdown() {
		m_transport.shutdown();
	}

	/**
	 * Posts a Sender-type out-of-band thread update, but only when that internal metric is active.
	 */
	protected void sendObservationsStart() {
		if (MetricCollector.getSingleton().isActive(MetricNames.Internal.OutOfBandThread.getIdentity())) {
			MetricCollector.getSingleton().updateMetric(MetricNames.Internal.OutOfBandThread.getIdentity(), 
					new OutOfBandThreadUpdate(OutOfBandThreadUpdate.Type.Sender));
		}
	}
	/**
	 * Posts the same update as sendObservationsStart, so each send produces two updates when the
	 * metric is active.
	 */
	protected void sendObservationsEnd() {
		if (MetricCollector.getSingleton().isActive(MetricNames.Internal.OutOfBandThread.getIdentity())) {
			MetricCollector.getSingleton().updateMetric(MetricNames.Internal.OutOfBandThread.getIdentity(), 
					new OutOfBandThreadUpdate(OutOfBandThreadUpdate.Type.Sender));
		}
	}
	
	/**
	 * Always true here; a subclass can override it to change the answer.
	 */
	protected boolean reportObservationTypeList() {
		return true;
	}
	
	/**
	 * Packs the count and type list into one SenderMetricUpdate for the internal Sender metric.
	 */
	protected void reportObservationTypeList(List<String> observationTypeList,int observationCount) {
		SenderMetricUpdate senderMetric = new SenderMetricUpdate();  
		senderMetric.observationCount = observationCount;
		senderMetric.observationTypeList = observationTypeList;
		MetricCollector.getSingleton().updateMetric(MetricNames.Internal.Sender.getIdentity(), senderMetric);
		
	}

	protected void reportSenderQueueSize(int queueSize) {
		ObservationMetricCollector.reportSenderQueueSize(queueSize);
		
	}

	
	/**
	 * Send the observations in the set to the data service.
	 * 
	 * @param oSet The observations to send
	 * @param dataType The type of data being sent
	 */

	protected void sendObservationSet(ObservationSet oSet,String dataType) {
		// Stamps the set with the send time, overwriting any earlier timestamp.
		oSet.setTimestamp(System.currentTimeMillis());
		// The agent identity key comes from the set itself, unlike the list overload, which takes
		// it as an argument.
		m_transport.transport(oSet,oSet.getAgentIdentityKey(),dataType);
		ObservationMetricCollector.incTransportCount(oSet.size());
		if (s_logger.isLoggable(Level.FINE)) { 
			s_logger.log(Level.FINE,"Sending observation set to engine. Type: "+dataType + " , Size: "+oSet.getObservations().size());
		}
		// Every send may trigger a managed entity property update when needToUpdate is set.
		checkAndUpdateEntityProperties();
	}

	/**
	 * Send the observations in the list to the data service.
	 *
	 *
	 * @param oSet The observations to send
	 * @param agentIdKey The agent  instance identifier
	 */

	protected void sendObservationSet(List<IGenericObservation> oSet,ObjectId agentIdKey,String dataType) {
		
		
		// Each observation is transported separately under the same key and type; the total is
		// counted as EM transports, not set transports.
		for (IGenericObservation observation : oSet) {
			m_transport.transport(observation,agentIdKey,dataType);
		}
		
		
		ObservationMetricCollector.incEMTransportCount(oSet.size());
		if (s_logger.isLoggable(Level.FINE)) { 
			s_logger.log(Level.FINE,"Sending observation list to engine. Type: "+dataType + " , Size: "+oSet.size());
		}
		checkAndUpdateEntityProperties();
	}

	
	


	
	/**
	 * The metric getters return 0 when no metrics provider was set up.
	 */
	public long getBytesSent() {
		if (m_transportMetrics != null) {
			return m_transportMetrics.getBytesSent();
		}
		return 0l;
	}	

	public long getBytesReceived() {
		if (m_transportMetrics != null) {
			return m_transportMetrics.getBytesReceived();
		}
		return 0l;
	}	

	/**
	 * Reads the "DataReceiver.storage" channel, which getSentTime and getDataServiceErrors share.
	 */
	public long getDataServiceConnects() {
		if (m_transportMetrics != null) {
			return m_transportMetrics.getCommunicationMetrics("DataReceiver.storage").getConnectSuccess();
		}
		return 0l;
	}

	public long getSentTime() {
		if (m_transportMetrics != null) {
			return m_transportMetrics.getCommunicationMetrics("DataReceiver.storage").getSentTime();
		}
		return 0l;
	}
	
	public long getDataServiceErrors() {
		if (m_transportMetrics != null) {
			return m_transportMetrics.getCommunicationMetrics("DataReceiver.storage").getErrors();
		}
		return 0l;
	}


	/**
	 * Reads the "MessageController" channel, as getMessageServiceErrors does.
	 */
	public long getMessageServiceConnects() {
		if (m_transportMetrics != null) {
			return m_transportMetrics.getCommunicationMetrics("MessageController").getConnectSuccess();
		}
		return 0l;
	}
	public long getMessageServiceErrors() {
		if (m_transportMetrics != null) {
			return m_transportMetrics.getCommunicationMetrics("MessageController").getErrors();
		}
		return 0l;
	}
	
	/**
	 * Relies on m_transport being a TransportBase.
	 */
	public long getDiscoveryNeededReceived() {
		return ((TransportBase)m_transport).getDiscoveryNeededMetrics();
	}
	
	public long getConfigurationReceived() {
		return ((TransportBase)m_transport).getConfigurationMetrics();
	}
	
	/**
	 * The partition suffix may be null and is passed through unchanged.
	 */
	public String getCollectorUrl() {
		if (m_urlCollector != null) {
			String suffix = GlobalDefinitions.getProperty("oracle.apmaas.agent.dataservicePartitionSuffix");
			return m_urlCollector.getCollectorURL(suffix);
		}
		return null;
	}

	public void setNeedToUpdate(boolean needToUpdate) {
		this.needToUpdate = needToUpdate;
	}

	public boolean isNeedToUpdate() {
		return needToUpdate;
	}
	


	/**
	 * Builds a registration id from the current agent identity, saves it with the identity, then
	 * clears needToUpdate.
	 */
	private void updateInternalMeIdUpdateState() {
			// save registration id 
			AgentIdentityFactory agentIdFactory = new AgentIdentityFactory(
					SingletonManager.getInstanceCache(), ContainerInfoProvider.getContainerInfo());
			AgentIdentity agentIdentity= agentIdFactory.getIdentity();
			String registrationId = agentIdentity.buildRegistration();
			
			agentIdentity.setRegistration(registrationId);
			agentIdFactory.saveIdentity(agentIdentity);
			s_logger.log(Level.INFO, "Saved registration hash "+registrationId+".");
			needToUpdate = false;
	}


	public void setMeIdProvider(IManagedEntityID provider){
		this.m_meIDProvider = provider;
	}

	public IManagedEntityID getMeIDProvider (){
		return this.m_meIDProvider;
	}


	/**
	 * Epoch milliseconds of the last update attempt; starting at 0 lets the first call through the
	 * backoff check.
	 */
	volatile private long lastUpdateAttemptEpochTime=0l;

	/**
	 * Returns the managed entity id from the update, or null when the provider is not an EM
	 * transport or the backoff has not elapsed.
	 */
	public String recoverMeIdAndUpdateEntityProperties(){
		String meId=null;
		if(m_meIDProvider instanceof AgentEMObservationTransport){

			// Example: with the last attempt at T and an interval of 600000, nothing happens until
			// the clock passes T + 600000. The time is recorded before the call, so a failed
			// attempt also waits.
			if(System.currentTimeMillis() > lastUpdateAttemptEpochTime + updateBackoffInterval){
				lastUpdateAttemptEpochTime= System.currentTimeMillis();
				AgentEMObservationTransport transport = (AgentEMObservationTransport)m_meIDProvider;
				SingletonManager.PerInstanceCache instance = SingletonManager.getInstanceCache();
				//Store the current security metrics before updating the ME properties
				EMServiceMetrics.CommunicationMetrics startSecSvc = m_transportMetrics.getCommunicationMetricsStart("SecurityService");
				// The security service metrics are read before and after this call, so the delta
				// covers only this update.
				meId = transport.updateEntityProperties(instance.tenant, instance.agentIdKey,properties);

				//Extract the security service metrics after the ME properties update
				EMServiceMetrics.CommunicationMetrics secSvcMetrics = m_transportMetrics.getCommunicationMetricsDelta(startSecSvc);
				// The message names a connect failure first, then an authentication failure, or
				// neither if the delta shows no such errors.
				if (StringUtil.isEmpty(meId)) {
					String msg = "The agent failed to update managed entity properties ";
					if(secSvcMetrics.getConnectErrors()>0){
						msg+="due to a connection failure with the security service";
					}
					else if(secSvcMetrics.getAuthNErrors()>0){
						msg+="due to an authentication failure with the security service";
					}

					msg+=" - please check the logs for additional information.";
					s_logger.log(Level.WARNING,msg);
				}
				else if(secSvcMetrics.getErrors()==0 && secSvcMetrics.getSentBytes()>0) {
					//Metadata properties have been uploaded successfully to security service and we have a meid
					s_logger.log(Level.INFO,"Connection to security service successful");
					// The flag is cleared only when an id came back, the delta shows no errors and
					// bytes were sent. Otherwise it stays set and the update is retried after the
					// backoff.
					updateInternalMeIdUpdateState();

				}
			}
		}
		else{
			// Without an EM transport nothing is sent, yet the registration is saved and the flag
			// cleared, so no retries happen.
			s_logger.log(Level.INFO, "Did not find instance of AgentEMObservationTransport, found:"+this.m_meIDProvider+" will not send updated properties");
			updateInternalMeIdUpdateState();    
		}
		return meId;
	}
	
	
	/**
	 * Called after each send; does nothing until setNeedToUpdate(true) has been called.
	 */
	public void checkAndUpdateEntityProperties(){
		//Try to get new ME id and update ME properties
		if(isNeedToUpdate()){
			recoverMeIdAndUpdateEntityProperties();
		}
	}

	/**
	 * Returns the same map passed to the constructor.
	 */
	public Map getManagedEntityProperties(){
		return this.properties;
	}

}
