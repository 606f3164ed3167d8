/*
 * Sends agent traffic to service URLs built from fixed upload and collector roots held in an
 * EmaasStaticUrl, not to URLs looked up in a registry. It posts observation sets, fetches and
 * acknowledges notifications, and registers with the Security Service, caching the returned
 * managed entity id. Each service call that goes through invoke first checks the shared circuit
 * breaker, then records per-service metrics, flags failed URL contexts and, for a limited number
 * of calls, compares the server's Date header with the local clock. The constructor validates the
 * roots and the registration key before any field is set, and the base-class methods that need a
 * registry throw UnsupportedOperationException.
 */
package oracle.apmaas.agent.runtime.transport;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.context.CircuitBreaker;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.emaas.AcknowledgeMessageService;
import oracle.apmaas.common.agentToEngine.emaas.BaseService;
import oracle.apmaas.common.agentToEngine.emaas.EMServiceMetrics;
import oracle.apmaas.common.agentToEngine.emaas.EMaaSUtility;
import oracle.apmaas.common.agentToEngine.emaas.GetMessageService;
import oracle.apmaas.common.agentToEngine.emaas.GetResponseFromUrl;
import oracle.apmaas.common.agentToEngine.emaas.PostDataService;
import oracle.apmaas.common.agentToEngine.emaas.RegistryService;
import oracle.apmaas.common.agentToEngine.emaas.RestClientResponse;
import oracle.apmaas.common.agentToEngine.emaas.SecurityServiceNewRegKey;
import oracle.apmaas.common.agentToEngine.emaas.SecurityServiceRegister;
import oracle.apmaas.common.agentToEngine.emaas.ServiceScheme;
import oracle.apmaas.common.agentToEngine.notifications.IAgentNotificationSet;
import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;
import oracle.apmaas.common.agentToEngine.transport.ITransportImplementation;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.property.CommonProperty;
import oracle.apmaas.common.utility.property.DynamicPropertyInt;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

public class AgentEMaaSUtility extends EMaaSUtility {

    /**
     * Logs under the shared emaas logger category rather than one named after this class.
     */
    private static ICommonLogger s_lgr = CommonLogger.getLogger("oracle.apmaas.common.agentToEngine.emaas");

    /**
     * Built once in the constructor from the filtered root arrays; every URL and UrlContext used
     * by this class is resolved through it.
     */
    protected final EmaasStaticUrl emStatic;
    /**
     * Holds only entries that passed the checks: https, or http in a simulated agent, parse as a
     * URL and end with '/'. The constructor throws instead of leaving this empty.
     */
    protected final String[] uploadRoots;
    /**
     * May be an empty array when no collector root is configured; entries may be http or https and
     * end with '/'.
     */
    protected final String[] collectorRoots;
    /**
     * Set to "-" when the constructor gets a null or empty tenant.
     */
    protected final String tenant;
    /**
     * When false, postObservationSet always returns false, so callers never go on to collect
     * notifications after a post.
     */
    protected final boolean checkForNewMessage;
    /**
     * May be empty only when registration enforcement is disabled; registerWithSecurityService
     * then never contacts the service.
     */
    protected final String registrationKey;
    /**
     * Filled by invoke under each UrlContext's service name and read back by name, for example
     * "SecurityService" for HTTP status and "DataReceiver.storage" for bytes sent.
     */
    protected final EMServiceMetrics serviceMetrics = new EMServiceMetrics();

    /**
     * Cached managed entity id. It stays null until a registration call, an update call or
     * setClientId provides one, and registration is only attempted while it is empty.
     */
    protected String meId;
    /**
     * Minimum number of seconds between two true results of isThereNewMessage; the default is 60.
     */
    protected final DynamicPropertyInt MC_ACCESS_RATE = new DynamicPropertyInt(
            "oracle.apmaas.agent.MCAccessRateSeconds", 60);
    /**
     * Epoch millis before which isThereNewMessage returns false. It starts at 0, so the first
     * check returns true.
     */
    protected long messageControllerNextAccessTime;
    /**
     * Long.MIN_VALUE means no clock comparison has produced a result yet; invoke keeps trying
     * until this changes or the budget below runs out.
     */
    protected long clockTimeDiff = Long.MIN_VALUE;
    /**
     * Budget of clock-check attempts. It is only decremented while clockTimeDiff is still unset.
     */
    private int omcTimeCheckRemaining = 10;
    /**
     * Shared backoff manager from SingletonManager; while it reports backoff, invoke sends
     * nothing.
     */
    protected final CircuitBreaker circuitBreaker;

    /**
     * Passing null for the collector root and tenant makes the main constructor read the collector
     * root from the agent properties and use "-" as tenant.
     */
    public AgentEMaaSUtility(String uploadRoots) {
        this(uploadRoots, null, null, true);
    }

    /**
     * A null collector root falls back to the agent property; the tenant becomes "-".
     */
    public AgentEMaaSUtility(String uploadRoots, String collectorRoot) {
        this(uploadRoots, collectorRoot, null, true);
    }

    /**
     * AgentEMaaSUtility constructor
     *
     * @param uploadRoots
     *            comma separated list of upload root URLs
     * @param collectorRoots
     *            comma separated list of collector root URLs
     * @param tenant
     * @param checkForNewMessage
     */
    public AgentEMaaSUtility(String uploadRoots, String collectorRoots, String tenant, boolean checkForNewMessage) {
        // Only null falls back to the property. An empty string does not, and then fails the
        // emptiness check below.
        if (uploadRoots == null) {
            uploadRoots = GlobalDefinitions.getProperty("oracle.apmaas.agent.uploadRoot");
        }
        if (collectorRoots == null) {
            collectorRoots = GlobalDefinitions.getProperty("oracle.apmaas.agent.collectorRoot");
        }
        // Still empty after the fallback means no upload target at all, which is fatal.
        if (StringUtil.isEmpty(uploadRoots)) {
            throw new IllegalArgumentException("No 'uploadRoot' or it is empty. Check AgentStartup.properties");
        }
        // An empty collector root is turned into null so that the parsing loop below is skipped
        // and collectorRoots ends up as an empty array.
        if (StringUtil.isEmpty(collectorRoots)) {
            collectorRoots = null;
            s_lgr.log(Level.WARNING, "collectorRoot is null. No CollectorURL is built.");
        }

        List<String> _uploadRootList = new ArrayList<String>();
        for (String url : Arrays.asList(uploadRoots.trim().split("\\s*,\\s*"))) {
            if (!url.trim().startsWith("https://")
                    && !(GlobalDefinitions.isSimulatedAgent() && url.trim().startsWith("http://"))) { // in simulation use also http//
                s_lgr.log(Level.WARNING, "uploadRoot must use 'https://' protocol [invalidRoot=" + url + "]");
                continue;
            }
            String _url = url.trim();
            if (!_url.endsWith("/")) {
                _url += '/'; //to append later "context path"
            }
            try {
                // Only syntax is checked here; an entry that throws is logged and skipped, and the
                // loop continues with the next one.
                new URL(_url); //only to check if correct
                _uploadRootList.add(_url);
            } catch (Exception e) {
                s_lgr.log(Level.WARNING, "uploadRoot is malformed [uploadRoot=" + uploadRoots + "][malformedUrl=" + url
                        + "]", e);
            }
        }
        List<String> _collectorRootList = new ArrayList<String>();
        if (collectorRoots != null) {
            for (String url : Arrays.asList(collectorRoots.trim().split("\\s*,\\s*"))) {
                String _url = url.trim();
                // Unlike upload roots, collector roots accept plain http whether or not the agent
                // is simulated.
                if (!_url.startsWith("https://") && !_url.startsWith("http://")) {
                    s_lgr.log(Level.WARNING,
                            "collectorRoot must use 'https://' or 'http://' protocol [collectorRoot="
                                    + collectorRoots + "][malformedUrl=" + url + "]");
                    continue;
                }
                if (!_url.endsWith("/")) {
                    _url += '/'; //to append later "context path"
                }
                try {
                    new URL(_url); //only to check if correct
                    _collectorRootList.add(_url);
                } catch (Exception e) {
                    s_lgr.log(Level.WARNING, "collectorRoot is malformed [collectorRoot=" + collectorRoots
                            + "][malformedUrl=" + url + "]", e);
                }
            }
        }

        // Checked after both loops: every upload entry may have been rejected individually, while
        // an empty collector list is tolerated.
        if (_uploadRootList.isEmpty()) {
            throw new IllegalStateException("No acceptable URL found in 'uploadRoot' property [value=" + uploadRoots
                    + "]");
        }

        // The key comes from CommonProperty, not from GlobalDefinitions as the roots do.
        String _regKey = CommonProperty.getProperty("oracle.apmaas.common.registrationKey");
        if (StringUtil.isEmpty(_regKey)) {
            // A missing key is fatal unless disableRegistrationEnforcement is true; in that case
            // it is only logged and registration is skipped later.
            if (!CommonProperty.getBoolean("oracle.apmaas.common.disableRegistrationEnforcement", false)) {
                throw new IllegalStateException(
                        "No registration key has been specified. The agent must be provisioned with registration key property. [configFile=AgentStartup.properties][property=oracle.apmaas.common.registrationKey]");
            }
            s_lgr.log(
                    Level.WARNING,
                    "'oracle.apmaas.common.registrationKey' property is not specified. The agent will not attempt to register with the Security Service");
        }

        // Fields are assigned only after every validation has passed.
        this.uploadRoots = _uploadRootList.toArray(new String[_uploadRootList.size()]);
        this.collectorRoots = _collectorRootList.toArray(new String[_collectorRootList.size()]);
        this.tenant = StringUtil.isEmpty(tenant) ? "-" : tenant;
        this.checkForNewMessage = checkForNewMessage;
        this.registrationKey = _regKey;
        emStatic = new EmaasStaticUrl(this.uploadRoots, this.collectorRoots);
        // Taken last, after all checks; every instance shares the same breaker, so a backoff
        // triggered by one stops the others.
        this.circuitBreaker = SingletonManager.getBackoffManager();
    }

    public EmaasStaticUrl getEmStatic() {
        return emStatic;
    }

    /**
     * No registry is used in this subclass; URLs come from emStatic.
     */
    public String getRegistryServiceUrl() {
        throw new UnsupportedOperationException("Method not supported for Static URL [class=" + getClass().getName()
                + "]");
    }

    /**
     * tenantId and scheme are ignored, so the URL depends only on service name, version and
     * resource name.
     */
    public String getServiceUrl(String serviceName, String version, String resourceName, String tenantId,
            ServiceScheme scheme) {
        return emStatic.getUrl(serviceName, version, resourceName);
    }

    protected RegistryService newRegistryService(String serviceName, String version, String resourceName,
            String tenantId, ServiceScheme scheme) {
        // Each RegistryService gets its own new transport from createTransport.
        return new RegistryService(createTransport(), serviceName, version, resourceName, tenantId, scheme);
    }

    /**
     * Get the url corresponding to the service with default scheme
     * 
     * @param serviceName
     *                eg. "Storage","MesseagController" ...etc
     * @param version
     * @param resourceName
     *                eg. "storage"
     * @return the service url
     */
    public String getServiceUrl(String serviceName, String version, String resourceName) {
        // Fills in the instance tenant and HTTPS, though the five-argument overload ignores both.
        return getServiceUrl(serviceName, version, resourceName, tenant, ServiceScheme.HTTPS);
    }

    /**
     * Get the url corresponding to the service and scheme not using tenant
     * 
     * @param serviceName
     *                eg. "Storage","MesseagController" ...etc
     * @param version
     * @param resourceName
     *                eg. "storage"
     * @return the service url
     */
    public String getServiceUrl(String serviceName, String version, String resourceName, ServiceScheme scheme) {
        // The scheme passed here has no effect on the URL returned.
        return getServiceUrl(serviceName, version, resourceName, tenant, scheme);
    }

    /**
     * Get the url corresponding to the service and tenant with default scheme
     * 
     * @param serviceName
     *                eg. "Storage","MesseagController" ...etc
     * @param version
     * @param resourceName
     *                eg. "storage"
     * @return the service url
     */
    public String getServiceUrl(String serviceName, String version, String resourceName, String tenantId) {
        // The tenantId passed here has no effect on the URL returned.
        return getServiceUrl(serviceName, version, resourceName, tenantId, ServiceScheme.HTTPS);
    }

    @Override
    @Deprecated
    public String getMessageServiceUrl() {
        throw new UnsupportedOperationException("Method not supported for Static URL [class=" + getClass().getName()
                + "]");
    }

    @Override
    @Deprecated
    public String getDataPublisherBaseUrl() {
        throw new UnsupportedOperationException("Method not supported for Static URL [class=" + getClass().getName()
                + "]");
    }

    @Override
    public String getDataPublisherUrlFromLinks(String resourceName, String tenantId) {
        // tenantId is ignored; the storage URL is always the "DataReceiver.storage" service,
        // version "1.0+", for the given resource.
        return getServiceUrl("DataReceiver.storage", "1.0+", resourceName);
    }

    @Override
    public String getDataPublisherUrlFromLinks(String resourceName) {
        return getServiceUrl("DataReceiver.storage", "1.0+", resourceName);
    }

    /**
     * Fetches the next notification set and acknowledges it when one was received.
     */
    public IAgentNotificationSet getNotifications(final String tenantId, final String agentId) {
        // A new transport is created for each fetch; nothing is reused between calls.
        GetMessageService messageService = new GetMessageService(createTransport(), agentId, tenantId);

        // invoke returns without sending anything while the circuit breaker is backing off.
        invoke(messageService, emStatic.getNextMessageUrlContext(), tenantId);

        IAgentNotificationSet notificationSet = messageService.getNotificationSet();
        String messageId = messageService.getStorageId();

        // The acknowledgement is sent only when a set was received, and it carries the storage id
        // reported by the same message service call.
        if (notificationSet != null) {
            AcknowledgeMessageService ackSvc = new AcknowledgeMessageService(createTransport(), agentId, tenantId,
                    messageId);

            invoke(ackSvc, emStatic.getAcknowledgeUrlContext(), tenantId);
        }
        return notificationSet;
    }

    public RestClientResponse invokeRestApi(String partitionSuffix, String tenantId, String userName, String password, String queryPath, Map<String, String> params,
            Map<String, String> headers) {
        throw new UnsupportedOperationException("Method not supported for Static URL [class=" + getClass().getName()
                + "]");       
    }

    public RestClientResponse invokeRestApi(String partitionSuffix, String tenantId, String userName, String password, String queryPath, String httpMethod, Map<String, String> params,
            Map<String, String> headers, IWriteableSet payload) {
        throw new UnsupportedOperationException("Method not supported for Static URL [class=" + getClass().getName()
                + "]");
    }

    protected void invoke(BaseService service, String serviceName, String serviceVersion, String resourceName,
            String tenant) {
        // Looks up the UrlContext by service name, version and resource name, for callers that
        // have no ready-made context.
        invoke(service, emStatic.getUrlContext(serviceName, serviceVersion, resourceName), tenant);
    }

    protected void invoke(BaseService service, EmaasStaticUrl.UrlContext urlContext, String tenant) {
        // During backoff the service is not called, and no metrics, status check, clock check or
        // failure flag are recorded.
        if (circuitBreaker.isBackoff()) {
            return;
        }
        String serviceUrl = urlContext.getUrl();
        // The response status goes to the circuit breaker whether or not the call succeeded, so
        // error codes can trigger backoff.
        boolean ok = service.invokeIt(serviceUrl);
        int responseCode = service.getStatus();
        circuitBreaker.checkStatus(responseCode);
        // clockTimeDiff is tested first, so the counter only drops while no result exists. Ten
        // calls without a Date header use up the budget; a header that fails to parse sets 0 and
        // also ends the checks.
        if (clockTimeDiff == Long.MIN_VALUE && omcTimeCheckRemaining-- > 0) {
            clockTimeDiff = logTimeDiff(service.getResponseHeader("Date"));
        }
        // Metrics are keyed by the context's service name; the status reads in the registration
        // methods depend on this entry.
        serviceMetrics.addMetrics(urlContext.getServiceName(), service);
        // Metrics are recorded above even for failed calls; only afterwards is the context
        // flagged.
        if (!ok) {
            urlContext.setFailed();
        }
    }

    @Deprecated @Override
    protected boolean keepUsingUrl(String serviceName, boolean keepUsingUrl) {
        throw new UnsupportedOperationException("Method not supported for Static URL [class=" + getClass().getName()
                + "]");
    }

    /**
     * Fetches notifications until no more non-empty notification sets are returned.
     */
    public void drainAllNotifications(final String tenantId, final String agentId) {
        boolean done = false;
        // The loop stops on a null set or a set with no notifications. By contrast,
        // drainNotifications in AgentEMObservationTransport stops only on null.
        while (!done) {
            IAgentNotificationSet nSet = getNotifications(tenantId, agentId);
            if (nSet != null && nSet.getNotifications().size() != 0) {
                continue;
            }
            done = true;
        }
    }

    public boolean isThereNewMessage(final String tenantId, final String agentId) {
        long currentTime = System.currentTimeMillis();
        // Rate limiting: with the default of 60, a true result at t=1,000,000 ms moves the next
        // access time to 1,060,000. Calls up to that point return false, and a call at 1,060,001
        // returns true again.
        if (currentTime > messageControllerNextAccessTime) {
            // The 1000L literal makes the product a long before it is added to currentTime.
            messageControllerNextAccessTime = currentTime + (MC_ACCESS_RATE.value * 1000L);
            return true;
        }
        return false;
    }

    public boolean postObservationSet(IWriteableSet observationSet, String agentId, String tenant,
            String payloadType, Map<String, String> properties) {

        // using and handling the response of this PostServiceData instance is not essential to this logic in any case.
        PostDataService dataService = new PostDataService(createTransport(), observationSet, agentId, tenant,
                payloadType);

        // The outcome of the post does not affect the return value; failures show up only in
        // metrics, the circuit breaker and the context's failed flag.
        invoke(dataService, emStatic.getDataStorageUrlContext(), tenant);

        // True tells the caller that it may fetch notifications now. This happens at most once per
        // MC_ACCESS_RATE interval, and only when checking is enabled.
        return checkForNewMessage && isThereNewMessage(tenant, agentId);
    }

    /**
     * Update entity properties in the Security service 
     *
     * @param tenant the tenant id of the agent
     * @param agentId agent id that is used to identify it
     * @param properties agent properties
     * @return meId returned by the Security service, null if none (the cached meId is then kept)
     */
    public String updateEntityProperties(String tenant, String agentId, Map<String, String> properties) {
        // Built with recovery set to true, unlike the initial registration, and sent to the
        // regmanager context.
        SecurityServiceRegister securityService = newSecurityServiceRegister(tenant, registrationKey, agentId, true, properties);
        invoke(securityService, emStatic.getRegManagerUrlContext(), tenant);

        // try update clientId cache and return it:
        final String _meId = securityService.getClientId();
        // The warning fires only when both ids exist and differ; an id arriving while none is
        // cached is adopted without a warning.
        if (_meId != null && meId != null && !meId.equals(_meId)) {
            s_lgr.log(
                    Level.WARNING,
                    "Security Service returned a new managed entity ID that the agent did not explicitly register for (different from its current cached value). "
                            + "Although not an error, this is unexpected and is therefore signaled as a warning. This new meID value is now used by the agent in place of the previous one.");
        }
        // A null response leaves the cached id untouched.
        if (_meId != null) {
            meId = _meId;
        }
        // Reads the status that invoke stored under "SecurityService". If the call was skipped for
        // backoff, this is the status of an earlier call.
        int status = serviceMetrics.getCommunicationMetricsValues("SecurityService").getLastResponseStatus();
        if (status >= 400) {
            s_lgr.log(Level.INFO, "The agent could not update its managed entity properties (received http status: "
                    + status + ") - the agent will keep trying periodically.");
        } else {
            s_lgr.log(Level.INFO,
                    "The agent has successfully sent new managed entity properties, received http status: " + status);
        }

        // Returns the id from this response, which may be null even when an id is cached.
        return _meId;
    }

    /**
     * Register entity in the Security service 
     * (only when no meId is cached yet)
     *
     * @param tenant the tenant id of the agent
     * @param agentId agent id that is used to identify it
     * @param properties agent properties
     * @return meId
     */
    public String registerWithSecurityService(String tenant, String agentId, Map<String, String> properties) {
        String _meId = null;
        // With an id already cached, or no registration key, no request is made and the cached id
        // is returned as is.
        if (StringUtil.isEmpty(meId) && !StringUtil.isEmpty(registrationKey)) {
            // Built with recovery set to false, marking an initial registration rather than the
            // property update above.
            SecurityServiceRegister securityService = newSecurityServiceRegister(tenant, registrationKey, agentId, false, properties);
            // Resolves the regmanager context by name through the five-argument invoke.
            invoke(securityService, "SecurityService", "1.0+", "regmanager", tenant);

            // try update clientId cache and return it:
            _meId = securityService.getClientId();
            // Given the guard above, meId here is null or empty, so both ids are non-null only
            // when the cached value is an empty string.
            if (_meId != null && meId != null) {
                if (meId.equals(_meId)) {
                    s_lgr.log(
                            Level.INFO,
                            "The agent re-registered to the Security Service and retrieved the same managed entity ID.");
                } else {
                    s_lgr.log(Level.INFO,
                            "The agent re-registered to the Security Service and retrieved a new managed entity ID.");
                }
            } else if (_meId != null) {
                s_lgr.log(Level.INFO,
                        "The agent registered to the Security Service and retrieved a managed entity ID.");
            } else {
                // No id came back; 403 and 400 statuses get extra warnings before the general
                // retry notice.
                int status = serviceMetrics.getCommunicationMetricsValues("SecurityService").getLastResponseStatus();
                if (status == 403) {
                    s_lgr.log(
                            Level.WARNING,
                            "Registration attempt did not return a managed entity ID. Please check transport content. If registration don't found,Please try to change the value of registrationKey.");
                }
                if (status == 400) {
                    s_lgr.log(
                            Level.WARNING,
                            "Registration attempt did not return a managed entity ID.Please check transport content. If The tenantID is not valid,Please try to change the value of tenant.");
                }
                s_lgr.log(
                        Level.INFO,
                        "Registration attempt did not return a managed entity ID. The agent will keep trying to register to the Security Service.");
            }
        }

        // The new id replaces the cache only when it differs, which keeps the success log from
        // repeating for the same id.
        if (_meId != null && (meId == null || !meId.equals(_meId))) {
            meId = _meId;
            s_lgr.log(Level.INFO, "Successfully registered and obtained a managed entity Id: " + meId);
        }

        // Returns the cached id, which stays null or empty after a failed attempt.
        return meId;
    }

    /**
     * Creates a {@link SecurityServiceRegister} object
     * @param tenant tenant id
     * @param regKey registration key
     * @param agentId agent id
     * @param recovery
     * @param properties agent properties
     * @return created {@link SecurityServiceRegister} object
     */
    protected SecurityServiceRegister newSecurityServiceRegister(String tenant, String regKey, String agentId,
            boolean recovery, Map<String, String> properties) {
        // Each register or update request gets a fresh transport.
        return new SecurityServiceRegister(createTransport(), tenant, regKey, agentId, recovery, properties);
    }

    public String getClientId() {
        return meId;
    }

    /**
     * Overrides the cached id directly, with no call to the Security Service.
     */
    public void setClientId( String clientId ) {
        meId = clientId;
    }

    /**
     * Post to Security Service to get a new registration Key for the account.
     * 
     * @return string with registration key or null
     */
    public String getNewRegKey( String tenant ) {
        // Uses the regmanager context, like the property update.
        SecurityServiceNewRegKey newRegKeyService = new SecurityServiceNewRegKey( createTransport(),tenant );
        invoke(newRegKeyService,  emStatic.getRegManagerUrlContext(),tenant);
        // Null when the call was skipped during backoff or returned no key, as far as the service
        // object reports.
        return  newRegKeyService.getRegistrationKey();
    }

    /**
     * @return total number of bytes sent by the agent - available from communication metrics.
     */
    public long getBytesSent() {
        // Counts only traffic recorded for "DataReceiver.storage", that is, observation posts.
        return serviceMetrics.getBytesSent("DataReceiver.storage");
    }

    /**
     * @return total number of bytes read by the agent - available from communication metrics.
     */
    public long getBytesRead() {
        // Counts only traffic recorded under "MessageController".
        return serviceMetrics.getBytesRead("MessageController");
    }

    public EMServiceMetrics.CommunicationMetrics getCommunicationMetrics(String serviceName) {
        return serviceMetrics.getCommunicationMetricsValues(serviceName);
    }

    public String dumpCommunicationMetrics() {
        return serviceMetrics.dumpMetricsValues();
    }

    public EMServiceMetrics.CommunicationMetrics getCommunicationMetricsStart(String serviceName) {
        return serviceMetrics.getCommunicationMetricsStart(serviceName);
    }

    public EMServiceMetrics.CommunicationMetrics getCommunicationMetricsDelta(EMServiceMetrics.CommunicationMetrics metricsStart) {
        return serviceMetrics.getCommunicationMetricsDelta(metricsStart);
    }

    @Deprecated
    public String getResponseFromUrl(String url) {
        GetResponseFromUrl getResponseFromUrlService = new GetResponseFromUrl(createTransport());
        // Calls invokeIt directly, so the circuit breaker, metrics and clock check are all
        // bypassed.
        getResponseFromUrlService.invokeIt(url);// no metrics are recorded for this call
        return getResponseFromUrlService.getResponseString();
    }

    @Override
    public String getCollectorUrl(String partition) {
        // The partition argument is ignored; one collector URL serves all partitions.
        return emStatic.getCollectorUrl();
    }

    @Override
    public String getJsLibraryUrl(String partition) {
        // The partition argument is ignored here as well.
        return emStatic.getJsLibraryUrl();
    }

    @Deprecated
    @Override
    public String getCollectorUrlWorkAround(String partition) {
        return emStatic.getCollectorUrl();
    }

    protected ITransportImplementation createTransport() {
        // Each call returns a new transport instance; callers do not share one.
        return new ApacheHttpTransport();
    }

    @Deprecated
    protected ITransportImplementation createCacheTransport() {
        return new ApacheHttpTransport();
    }

    /**
     * Checks time difference between OMC time and the local JVM time.
     * OMC date is provided by its response "Date" http header param.
     * It logs difference in info or warning level.
     * 
     * @param omcDateStr the date string that is received from OMC. 
     * @return the difference between machine time and OMC time, 0 if no valid OMC date is received, Long.MIN_VALUE if no param received
     */
    private long logTimeDiff(String omcDateStr) {
        // An empty header returns Long.MIN_VALUE, which leaves the check pending for a later
        // invoke while the budget lasts.
        if (StringUtil.isNotEmpty(omcDateStr)) {
            // Five minutes is 300,000 ms; an absolute difference above this is logged as a warning
            // instead of info.
            long timeDiffThreshold = 5 * 60 * 1000L; //msec
            // kk is the 1-24 hour field. The parser uses the JVM default locale, so day and month
            // names must match that locale or parsing falls into the catch below.
            String omcResponseHeaderDateFormat = "EEE, dd MMM yyyy kk:mm:ss z";
            long diff;
            try {
                long machineTime = System.currentTimeMillis();
                // SimpleDateFormat is NOT a thread safe class, so a new instance is created each time
                long responseTime = new SimpleDateFormat(omcResponseHeaderDateFormat).parse(omcDateStr).getTime();

                // The absolute value drops the sign, so the result does not tell which clock is
                // ahead.
                diff = Math.abs(machineTime - responseTime);

                if (diff <= timeDiffThreshold) {
                    s_lgr.info("Time difference between system time and OMC time is within reasonable range. ["
                            + "MachineDate=" + new Date(machineTime) + "]" + "[OmcDate=" + new Date(responseTime) + "]"
                            + "[difference=" + diff + "ms][threshold=" + timeDiffThreshold + "ms]");
                } else {
                    s_lgr.warning("Time difference between system time and OMC time is larger than threshold. "
                            + "Please check machine clock accuracy. ["
                            + "MachineDate=" + new Date(machineTime) + "]" + "[OmcDate=" + new Date(responseTime) + "]"
                            + "[difference=" + diff + "ms][threshold=" + timeDiffThreshold + "ms]");
                }
            } catch (ParseException e) {
                // 0 marks a failed parse. Because it differs from Long.MIN_VALUE, invoke stops
                // trying after this.
                diff = 0;
                s_lgr.info("Unable to parse OMC time. No clock check is done. [ReceivedOmcDate=" + omcDateStr
                        + "][AcceptedFormat=" + omcResponseHeaderDateFormat + "]");
            }
            return diff;
        }
        return Long.MIN_VALUE;
    }
}
