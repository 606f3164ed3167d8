/*
 * Builds discovery observations for the agent, host, JVM, application server, thread pool and
 * connection pools, and resends them on demand or on a deadline. discover calls
 * computeCoreIdentities and computeAdditionalIdentities, writes the resulting identity and version
 * keys into the shared per-instance cache, and registers each key against its observation type in
 * coreIdentities. notifyKeyUpdate maps a notified key back to its type and queues that type in
 * m_pendingCoreDiscovery. A daemon timer task then drains the queue by rediscovering just the
 * queued types, or every type once the forced-resend deadline has passed. updatedProperty
 * recomputes that deadline at construction and whenever its property changes, and
 * removeNotification cancels the timer.
 */
package oracle.apmaas.agent.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.IPropertyUpdate;
import oracle.apmaas.agent.instrumentation.simulator.IJVMContext;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.identity.AgentIdentity;
import oracle.apmaas.agent.runtime.identity.AgentIdentityFactory;
import oracle.apmaas.agent.runtime.metric.collector.osjvm.JvmInfo;
import oracle.apmaas.agent.runtime.metric.collector.osjvm.OsInfo;
import oracle.apmaas.agent.runtime.metric.collector.weblogic.DataSourceInfo;
import oracle.apmaas.agent.runtime.metric.collector.weblogic.ThreadPoolMetric;
import oracle.apmaas.agent.runtime.metric.collector.weblogic.ThreadPoolMetricListener;
import oracle.apmaas.agent.runtime.transport.BaseSender;
import oracle.apmaas.common.agentToEngine.agent.IKeyUpdateNotification;
import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;
import oracle.apmaas.common.agentToEngine.discovery.AgentInfo;
import oracle.apmaas.common.agentToEngine.discovery.AppServer;
import oracle.apmaas.common.agentToEngine.discovery.ConnectionPool;
import oracle.apmaas.common.agentToEngine.discovery.Host;
import oracle.apmaas.common.agentToEngine.discovery.JVM;
import oracle.apmaas.common.agentToEngine.discovery.ThreadPool;
import oracle.apmaas.common.agentToEngine.emaas.EMServiceMetrics;
import oracle.apmaas.common.agentToEngine.transport.ITransportMetrics;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.container.weblogic.WeblogicContainerInformation;

/**
 * Receives key-update notifications and property changes, and owns the timer that acts on the
 * state they leave behind.
 */
public class CoreDiscovery implements IKeyUpdateNotification, IPropertyUpdate {

    private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.DISCOVERY);

    /** Pending core discoveries **/
    Set<ObservationTypeEnum> m_pendingCoreDiscovery = new ConcurrentSkipListSet<ObservationTypeEnum>();

    /** When to force a re-discovery **/
    private long m_nextResendTime;

    /** Checker interval in ms **/
    private long m_checkInterval;

    /** Timer used for discovering **/
    private Timer timer = new Timer("Oracle APMaaS  CoreDiscovery", true);

    /** Observation attribute max length **/
    private static final int MAX_OBSERVATION_ATTR_LENGTH = 255;

    /**
     * Constructor
     */
    public CoreDiscovery() {
        // The property is in seconds and is scaled to milliseconds, so the default of 60 gives a
        // 60000 ms period.
        m_checkInterval = 1000 * GlobalDefinitions.getInt("oracle.apmaas.agent.discovery.core.frequencyCheckInSec", 60);
        // The first check runs one full interval after construction and then at a fixed rate; the
        // timer thread is a daemon, so it does not keep the JVM alive.
        timer.scheduleAtFixedRate(new CoreDiscoveryChecker(), m_checkInterval, m_checkInterval);
        // properties
        updatedProperty("oracle.apmaas.agent.discovery.core.forceResendInSec");
        // register for updates
        GlobalDefinitions.registerForValueUpdate("oracle.apmaas.agent.discovery.core.forceResendInSec", this);
    }

    @Override
    public void notifyKeyUpdate(ObjectId id) {
        // Only keys that addCoreIdentity registered (identity or version keys from an earlier
        // discovery) cause a rediscovery; any other key is ignored.
        SingletonManager.PerInstanceCache pic = SingletonManager.getInstanceCache();
        if (pic.coreIdentities.containsKey(id)) {
            ObservationTypeEnum type = pic.coreIdentities.get(id);
            // The concurrent set drops repeated notifications for the same type and lets this
            // thread add while the timer thread iterates and removes.
            m_pendingCoreDiscovery.add(type);
            s_logger.log(Level.INFO, "Received a rediscovery notification for the core observation type " + type);
        }
    }

    /**
     * Property update
     */
    @Override
    public void updatedProperty(String propertyName) {
        // Zero means no forced resend; the checker tests for a positive deadline before comparing
        // it with the clock.
        m_nextResendTime = 0;
        int forceResendInSeconds = GlobalDefinitions.getInt("oracle.apmaas.agent.discovery.core.forceResendInSec", 0);
        if (forceResendInSeconds > 0) {
            // The deadline counts from the time of this call, so a value of 3600 schedules the
            // next full resend 3,600,000 ms from now.
            m_nextResendTime = System.currentTimeMillis() + forceResendInSeconds * 1000;
        }
    }

    /**
     * Checker task - it takes care of:
     * <ul>
     * <li>Resending core discoveries as requested by notifications (as requested)</li>
     * <li>Resending core discoveries periodically (conditional)</li>
     * </ul>
     */
    class CoreDiscoveryChecker extends TimerTask {
        /**
         * Timer tick occurred
         */
        @Override
        public void run() {
            try {
                // A resend is due only when a deadline is set and has already passed.
                boolean resend = m_nextResendTime > 0 && m_nextResendTime < System.currentTimeMillis();
                if (m_pendingCoreDiscovery.size() > 0 || resend) {
                    // determine what to discover - if we will be resending set the set to null
                    Set<ObservationTypeEnum> discoverTypes = new HashSet<ObservationTypeEnum>();
                    // Takes a snapshot of the queue so the types removed after a successful send
                    // are exactly those that were discovered; a type queued during the send stays
                    // pending for the next tick.
                    for (ObservationTypeEnum type : m_pendingCoreDiscovery) {
                        discoverTypes.add(type);
                    }

                    // perform discovery
                    List<IObservation> toSend = CoreDiscovery.discover(SingletonManager.getContainerInfo(), SingletonManager.getInstanceCache(), !resend ?
                            discoverTypes : null);
                    // When a resend is due, null was passed, so every type was rediscovered;
                    // otherwise only the snapshot types were. If nothing comes back, nothing is
                    // sent and the queue is left as it is.
                    if (toSend.size() > 0) {
                        BaseSender sender = SingletonManager.getSender();
                        ITransportMetrics tm = sender.getTransportMetricsProvider();
                        // Delivery is judged by the change in transport metrics across the send: a
                        // start snapshot is taken here and the delta is read after the send.
                        EMServiceMetrics.CommunicationMetrics start = tm.getCommunicationMetricsStart("DataReceiver.storage");
                        sender.sendDiscoveryObservations(toSend);
                        EMServiceMetrics.CommunicationMetrics deltaMetrics = tm.getCommunicationMetricsDelta(start);
                        // The send counts as delivered only if there were no errors and at least
                        // one byte was sent.
                        if (deltaMetrics.getErrors() == 0 && deltaMetrics.getSentBytes() > 0) {
                            String msg = "";
                            // Removes only the types that were in the snapshot. During a forced
                            // resend the snapshot still holds every queued type, so those are
                            // cleared as well.
                            Iterator<ObservationTypeEnum> it = m_pendingCoreDiscovery.iterator();
                            while (it.hasNext()) {
                                ObservationTypeEnum type = it.next();
                                if (discoverTypes.contains(type)) {
                                    msg += type + " ";
                                    it.remove();
                                }
                            }
                            s_logger.log(Level.INFO, "Successfully sent rediscovery for core observations " + msg);
                        } else {
                            // Queued types are kept, so the next tick retries them.
                            s_logger.log(Level.INFO, "Failed sending rediscovery core observations. Retrying in " + (m_checkInterval / 1000) + " seconds");
                        }
                    }

                    // reset
                    if (resend) {
                        // After a forced resend the deadline is recomputed from now, whether or
                        // not the send succeeded.
                        updatedProperty("oracle.apmaas.agent.discovery.core.forceResendInSec");
                    }
                }
            } catch (ThreadDeath td) {
                // ThreadDeath is rethrown so the thread can still be stopped. Any other throwable
                // is logged, because an exception escaping a TimerTask would end the timer thread
                // and stop all further checks.
                throw td;
            } catch (Throwable ee) {
                s_logger.log(Level.WARNING, "Failed processing a resend of core observations as requested through notifications -  will keep retrying.", ee);
            }
        }
    }

    /**
     * Discover data
     */
    public static List<IObservation> discover(ContainerInformation containerInfo, SingletonManager.PerInstanceCache pic, Set<ObservationTypeEnum> discoverTypes)
            throws Throwable {

        // list of observations
        List<IObservation> discObservations = new ArrayList<IObservation>();

        // core discovery
        AgentInfo agentInfoDisc = new AgentInfo();
        // The four core objects are always built and filled in full, even when only some types are
        // requested, because each one's keys feed the next one.
        JVM jvmDisc = new JVM();
        Host hostDisc = new Host();
        AppServer appServerDisc = new AppServer();
        // Keys are chained: host gets the agent keys, the JVM gets the host keys, and the
        // application server gets the JVM keys.
        computeCoreIdentities(containerInfo, pic, agentInfoDisc, hostDisc, jvmDisc, appServerDisc);
        // update pic and output data
        if (discoverTypes == null || discoverTypes.contains(ObservationTypeEnum.AgentInfo)) {
            // Cache fields are updated only for requested types; a null type set means every type.
            pic.agentIdKey = agentInfoDisc.getIdentityKey();
            pic.agentVersionKey = agentInfoDisc.getVersionKey();
            discObservations.add(agentInfoDisc);
        }
        if (discoverTypes == null || discoverTypes.contains(ObservationTypeEnum.JVM)) {
            pic.jvmIdKey = jvmDisc.getIdentityKey();
            pic.jvmVersionKey = jvmDisc.getVersionKey();
            discObservations.add(jvmDisc);
        }
        if (discoverTypes == null || discoverTypes.contains(ObservationTypeEnum.Host)) {
            pic.hostIdKey = hostDisc.getIdentityKey();
            pic.hostVersionKey = hostDisc.getVersionKey();
            discObservations.add(hostDisc);
        }
        if (discoverTypes == null || discoverTypes.contains(ObservationTypeEnum.AppServer)) {
            pic.asIdKey = appServerDisc.getIdentityKey();
            pic.asVersionKey = appServerDisc.getVersionKey();
            discObservations.add(appServerDisc);
        }

        // additional discovery of thread and connection pools
        if (discoverTypes == null || discoverTypes.contains(ObservationTypeEnum.ThreadPool) || discoverTypes.contains(ObservationTypeEnum.ConnectionPool)) {
            ThreadPool threadPoolDisc = new ThreadPool();
            List<ConnectionPool> connectionPoolDiscList = new ArrayList<ConnectionPool>();
            // This reads the application-server keys from the cache. When AppServer was not
            // requested in this call, the keys are the ones cached by an earlier discovery.
            computeAdditionalIdentities(pic, threadPoolDisc, connectionPoolDiscList);
            // update the map
            pic.entityKeyMap.put(threadPoolDisc.getName(), new SingletonManager.PerInstanceCache.EntityKey(threadPoolDisc.getIdentityKey(), threadPoolDisc.getVersionKey()));
            for (ConnectionPool connectionPoolDisc : connectionPoolDiscList) {
                pic.entityKeyMap.put(connectionPoolDisc.getName(), new SingletonManager.PerInstanceCache.EntityKey(connectionPoolDisc.getIdentityKey(), connectionPoolDisc.getVersionKey()));
            }
            // store data
            discObservations.add(threadPoolDisc);
            for (ConnectionPool connectionPoolDisc : connectionPoolDiscList) {
                discObservations.add(connectionPoolDisc);
            }
        }

        // return the observation list
        return discObservations;
    }

    /**
     * Core discovery
     */
    private static void computeCoreIdentities(ContainerInformation containerInfo, SingletonManager.PerInstanceCache pic, AgentInfo agentInfoDisc, Host hostDisc,
            JVM jvmDisc, AppServer appServerDisc) throws Throwable {
        // Fills the four objects in dependency order and calls computeKeys on each before its keys
        // are handed to the next object.
        try {
            // This literal is the reported agent version unless a simulator property overrides it
            // below.
            String agentVersion = "1.32.0";
            String hostVersion = null;
            String jvmVersion = null;
            String appServerVersion = null;

            // Core identity info
            AgentIdentity agentIdentity = new AgentIdentityFactory(pic, containerInfo).getIdentity();
            // agent name / identity name
            /*if there are properties set to simulate these, so the fact that some
             * of them will be the same or differ in different agents is with
             * intention - e.g. to test default attributes sent. In
             * such cases we don't do anything special - otherwise we compute
             * sensible values for each agent.*/
            IJVMContext thisJVM = GlobalDefinitions.getSimulatorJVMContext();
            // With a simulator context, a configured value builds the names from the cached tenant
            // and hostname; for example host h1, tenant t and value a give "h1 - a" and "t - h1 -
            // a". Without that value, the identity factory's names are used and simulator version
            // overrides may apply.
            if (thisJVM != null) {
                if (thisJVM.getPropertyValue("APM Java AS Agent") != null) {
                    agentInfoDisc.setAgentName(pic.hostname + " - " + thisJVM.getPropertyValue("APM Java AS Agent"));
                    agentInfoDisc.setAgentIdentityName(pic.tenant + " - " + pic.hostname + " - " + thisJVM.getPropertyValue("APM Java AS Agent"));
                } else {
                    agentInfoDisc.setAgentName(agentIdentity.getAgentName());
                    agentInfoDisc.setAgentIdentityName(agentIdentity.getAgentIdentityName());
                    // Version overrides are read only in this branch. A null override later
                    // selects the collected value.
                    agentVersion = GlobalDefinitions.getProperty("oracle.apmaas.agent.test.simulator.agentVersion", agentVersion);
                    hostVersion = GlobalDefinitions.getProperty("oracle.apmaas.agent.test.simulator.hostVersion", null);
                    jvmVersion = GlobalDefinitions.getProperty("oracle.apmaas.agent.test.simulator.jvmVersion", null);
                    appServerVersion = GlobalDefinitions.getProperty("oracle.apmaas.agent.test.simulator.appServerVersion", null);
                }
            } else {
                agentInfoDisc.setAgentName(agentIdentity.getAgentName());
                agentInfoDisc.setAgentIdentityName(agentIdentity.getAgentIdentityName());
            }
            agentInfoDisc.setIdentityString(agentIdentity.getIdentityString());
            agentInfoDisc.setAgentVersion(agentVersion);
            // The agent keys must exist before the host copies them below.
            agentInfoDisc.computeKeys();
            // host name
            OsInfo osInfo = OsInfo.getInfo();
            hostDisc.setHostName(pic.hostname);
            // prop falls back to the named system property when the collector returns null or an
            // empty string.
            hostDisc.setOSName(prop(osInfo.getName(), "os.name"));
            if (hostVersion == null) {
                hostDisc.setOSVersion(prop(osInfo.getVersion(), "os.version"));
            } else {
                hostDisc.setOSVersion(hostVersion);
            }
            hostDisc.setArchitecture(prop(osInfo.getArch(), "os.arch"));
            // The processor count is stored as text.
            hostDisc.setProcessorCount(String.valueOf(osInfo.getAvailableProcessors()));
            hostDisc.setOSContainerType(pic.osContainerType);
            hostDisc.setOSContainerId(pic.osContainerId);
            // Carrying the agent keys ties the host to this agent, which is why the agent is
            // computed first.
            hostDisc.setAgentIdKey(agentInfoDisc.getIdentityKey());
            hostDisc.setAgentVerKey(agentInfoDisc.getVersionKey());
            hostDisc.computeKeys();
            // jvm
            JvmInfo jvmInfo = new JvmInfo();
            jvmDisc.setVendor(prop(jvmDisc.getVendor(), "java.vendor"));
            jvmDisc.setSpecName(prop(jvmDisc.getSpecName(), "java.vm.specification.name"));
            jvmDisc.setSpecVendor(prop(jvmDisc.getSpecVendor(), "java.vm.specification.vendor"));
            jvmDisc.setSpecVersion(prop(jvmDisc.getSpecVersion(), "java.vm.specification.version"));
            jvmDisc.setName(prop(jvmInfo.getName(), "java.vm.name"));
            if (jvmVersion == null) {
                jvmDisc.setVersion(prop(jvmInfo.getVmVersion(), "java.runtime.version"));
            } else {
                jvmDisc.setVersion(jvmVersion);
            }
            // The JVM takes the host keys, so the host must already have computed its keys.
            jvmDisc.setHostIdKey(hostDisc.getIdentityKey());
            jvmDisc.setHostVersionKey(hostDisc.getVersionKey());
            jvmDisc.computeKeys();
            // app server
            String appServerName = containerInfo instanceof WeblogicContainerInformation ? ((WeblogicContainerInformation) containerInfo).getLocalServerName() : containerInfo
                    .getName();
            String adminServerHost = containerInfo.getAdminServerHost();
            // prefix the server name with the domain name, if known
            if (appServerName != null && containerInfo.getAppServerDomainName() != null && containerInfo.getAppServerDomainName() != null) {
                // Prefixes the domain, so domain d1 and server s1 give "d1/s1".
                appServerName = containerInfo.getAppServerDomainName() + '/' + appServerName;
            }
            // With no server name, the host name stands in and the admin host is blanked.
            if (appServerName == null) {
                appServerName = pic.hostname;
                adminServerHost = "";
            }
            appServerDisc.setName(appServerName);
            appServerDisc.setAppSvrType(StringUtil.nonNull(containerInfo.getType()));
            // make sure listen address and mac addresses are sorted, so that they are always identical

            appServerDisc.setListenAddress(buildSortedAndLimitedString(containerInfo.getListenAddresses()));
            // Sorting gives the same string on every discovery regardless of the order the
            // container reports. Collections.sort reorders the list it is given.
            appServerDisc.setMAC(buildSortedAndLimitedString(containerInfo.getMacAddresses()));
            appServerDisc.setPortsList(containerInfo.getPortsList());
            appServerDisc.setPort(String.valueOf(containerInfo.getOpenPort()));
            appServerDisc.setSslPort(String.valueOf(containerInfo.getSslPort()));
            // admin server host and port
            appServerDisc.setAdminServerHost(StringUtil.nonNull(adminServerHost));
            appServerDisc.setAdminServerPort(String.valueOf(containerInfo.getAdminServerPort()));

            // association hints 'uses', classification, and tags
            appServerDisc.setAssociationHintsUses(getAppServerAnnotation("oracle.apmaas.agent.appServer.uses", "'uses' association hints", 2000));
            // Annotations longer than 2000 characters are dropped; tags have a 4000-character
            // limit and are also checked pair by pair.
            appServerDisc.setClassifications(getAppServerAnnotation("oracle.apmaas.agent.appServer.classifications", "classifications", 2000));
            appServerDisc.setTags(getTags("oracle.apmaas.agent.appServer.tags", "tags", 4000));

            // other app server fields
            if (appServerVersion == null) {
                // A simulator override, when set, replaces the container's reported version.
                appServerDisc.setVersion(containerInfo.getVersion());
            } else {
                appServerDisc.setVersion(appServerVersion);
            }
            String appServerPath = containerInfo.getPath();
            if (appServerPath == null) {
                // Without a container path, the JVM working directory property is used.
                appServerPath = GlobalDefinitions.getProperty("user.dir");
            }
            appServerDisc.setPath(StringUtil.nonNull(appServerPath));
            appServerDisc.setJVMIdKey(jvmDisc.getIdentityKey());
            appServerDisc.setJVMVersionKey(jvmDisc.getVersionKey());
            // A null or empty container type counts as not running inside an OS container.
            appServerDisc.setIsInsideOSContainer(pic.osContainerType != null && !pic.osContainerType.isEmpty());
            appServerDisc.computeKeys();

            // update the map
            addCoreIdentity(pic, agentInfoDisc.getType(), agentInfoDisc.getIdentityKey(), agentInfoDisc.getVersionKey());
            // Both the identity and version keys of every core object are registered, so a later
            // notification about either one can be mapped back to its type.
            addCoreIdentity(pic, jvmDisc.getType(), jvmDisc.getIdentityKey(), jvmDisc.getVersionKey());
            addCoreIdentity(pic, hostDisc.getType(), hostDisc.getIdentityKey(), hostDisc.getVersionKey());
            addCoreIdentity(pic, appServerDisc.getType(), appServerDisc.getIdentityKey(), appServerDisc.getVersionKey());
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable tt) {
            // Logs whatever was filled in before the failure. A failure while logging is caught on
            // its own so the original throwable still propagates.
            try {
                AgentStartup.logStartupMessage(Level.SEVERE, "Caught an exception while collecting and computing core agent identities - partially collected information:\n  "
                        + agentInfoDisc.toString() + "\n  " + jvmDisc.toString() + "\n  "
                        + hostDisc.toString() + "\n  " + appServerDisc.toString());
            } catch (Exception ee) {
                // This message is only a warning; the original failure is rethrown right after.
                AgentStartup.logStartupMessage(Level.WARNING, "Failed writing log content of partially captured identities", ee);
            }
            throw tt;
        }
    }

    /**
     * Gets an app server annotation from configuration, or <code>null</code> if the annotation value was not correctly defined.
     */
    private static String getAppServerAnnotation(String configName, String forLog, int maxLength) {
        // Returns an empty string unchanged when the property is empty, null when it is unset, and
        // null when it exceeds maxLength. A value of exactly maxLength is accepted.
        String value = GlobalDefinitions.getProperty(configName);
        if (value == null || value.isEmpty()) {
            AgentStartup.logStartupMessage(Level.INFO, "AppServer discovery will not be annotated with " + forLog + ", because none has been specified");
        } else {
            if (value.length() <= maxLength) {
                AgentStartup.logStartupMessage(Level.INFO, "AppServer discovery will be annotated with " + forLog + ": " + value);
            } else {
                AgentStartup.logStartupMessage(Level.WARNING, "Ignoring " + forLog + ". Property length " + value.length() + " exceeds the max (" + maxLength + "). Property: " + configName
                        + "=" + value);
                value = null;
            }
        }
        return value;
    }

    /**
     * Gets the configured name=value tags, or an empty string if none are configured or they are invalid. Tags are valid for as long as:
     * <ul>
     * <li> Their keys and values don't contain leading or trailing whitespace
     * <li> They each don't contain multiple '='
     * <li> Key or value is not longer than 256
     * </ul>
     */
    public static String getTags(String configName, String forLog, int maxLength) {
        // The raw string has already passed the overall length limit; an empty or dropped value
        // ends up as an empty result.
        String rawTags = getAppServerAnnotation(configName, forLog, maxLength);
        String tags = null;

        if (rawTags != null && !rawTags.isEmpty()) {

            // Only the whole string is trimmed, so whitespace around each comma still reaches the
            // per-tag checks.
            tags = rawTags.trim();

            // Splits into pairs, so "env=prod,tier=web" gives two tags.
            String[] tagsList = tags.split(",");

            for (String tag : tagsList) {
                // String.split drops trailing empty pieces: "a=" gives ["a"] with an empty value,
                // "flag" gives key flag with an empty value, and "a=b=c" gives three pieces and is
                // rejected.
                String[] tagKeyVal = tag.split("=");

                if (tagKeyVal.length > 2) {
                    // multiple equals signs
                    AgentStartup.logStartupMessage(Level.WARNING, "Tag " + tag + " has multiple '=' - Ignoring " + forLog);
                    // One invalid tag discards the whole tag string, not just that tag.
                    return "";
                }

                String tagKey = tagKeyVal[0];
                String tagValue = (tagKeyVal.length == 2 ? tagKeyVal[1] : "");

                // For example, "env = prod" fails because its key is "env ", and in "a=1, b=2" the
                // second tag fails because of its leading space.
                if (!tagKey.equals(tagKey.trim()) || !tagValue.equals(tagValue.trim())) {
                    AgentStartup
                            .logStartupMessage(Level.WARNING, "Tag key or value of tag " + tag + " contains leading or trailing whitespace, which is not allowed" + " - Ignoring "
                                    + forLog);
                    return "";
                }

                // max length
                if (tagKey.length() > 256 || tagValue.length() > 256) {
                    // Each key and value may be up to 256 characters; 257 is rejected.
                    AgentStartup.logStartupMessage(Level.WARNING, "Length of tag key or value of tag " + tag + " exceeds the max (256) - Ignoring " + forLog);
                    return "";
                }
                // else ok
            }
        }

        // An unset or rejected configuration yields an empty string, never null.
        return (tags == null ? "" : tags);
    }

    /**
     * Additional identities
     */
    private static void computeAdditionalIdentities(SingletonManager.PerInstanceCache pic, ThreadPool threadPoolDisc, List<ConnectionPool> connectionPoolDiscList) {
        // The first thread-pool metric reported by the listener names the pool.
        ThreadPoolMetricListener threadPoolMetricListener = new ThreadPoolMetricListener();
        ThreadPoolMetric tpMetric = threadPoolMetricListener.getMetric(null);
        // thread pool
        threadPoolDisc.setAppSvrIdKey(pic.asIdKey);
        threadPoolDisc.setAppSvrVerKey(pic.asVersionKey);
        // When no metric is available, the pool is named with the literal text "null" and still
        // gets keys and a registration.
        threadPoolDisc.setName(tpMetric == null ? "null" : tpMetric.getName());
        threadPoolDisc.computeKeys();
        addCoreIdentity(pic, threadPoolDisc.getType(), threadPoolDisc.getIdentityKey(), threadPoolDisc.getVersionKey());
        // connection pool
        DataSourceInfo[] dsInfoArray = DataSourceInfo.getInfo();
        // A null array means no connection pools are reported; only the thread pool is added.
        if (dsInfoArray != null) {
            for (DataSourceInfo dsInfo : dsInfoArray) {
                ConnectionPool cp = new ConnectionPool();
                cp.setAppSvrIdKey(pic.asIdKey);
                cp.setAppSvrVerKey(pic.asVersionKey);
                // Name and data source are both taken from the data source's name.
                cp.setName(dsInfo.getName());
                cp.setDataSource(dsInfo.getName());
                cp.setCapacity(dsInfo.getMaxCapacity());
                cp.computeKeys();
                connectionPoolDiscList.add(cp);
                addCoreIdentity(pic, cp.getType(), cp.getIdentityKey(), cp.getVersionKey());
            }
        }
    }

    /**
     * Computes an agent identity name from the tenant, the host, the server name (if known) and the optional partition suffix.
     */
    private static String getAgentIdentityName(SingletonManager.PerInstanceCache pic, ContainerInformation info) {
        // Builds tenant@host, then "/server" and "--suffix" when present, so t, h, s and p give
        // "t@h/s--p".
        String identityName = pic.tenant + "@" + pic.hostname;
        if (info.getName() != null) {
            // getName decides whether a server part is appended. For the subtype that has one, the
            // local server name is what gets appended.
            identityName += "/" + (info instanceof WeblogicContainerInformation ? ((WeblogicContainerInformation) info).getLocalServerName() : info.getName());
        }
        String emaasPartition = GlobalDefinitions.getProperty("oracle.apmaas.agent.agentPartitionSuffix");
        identityName += (StringUtil.isEmpty(emaasPartition) ? "" : "--" + emaasPartition);
        return identityName;
    }

    /**
     * Get a value from system properties if value is null or empty
     */
    private static String prop(String value, String propName) {
        // Both null and empty values fall back to the property, whose default is an empty string.
        if (StringUtil.isEmpty(value)) {
            return GlobalDefinitions.getProperty(propName, "");
        } else {
            return value;
        }
    }

    /**
     * Add a core identitiy
     */
    private static void addCoreIdentity(SingletonManager.PerInstanceCache pic, ObservationTypeEnum type, ObjectId identityKey, ObjectId versionKey) {
        // Null keys are skipped. A key that is already mapped is overwritten with the latest type.
        if (identityKey != null) {
            pic.coreIdentities.put(identityKey, type);
        }
        if (versionKey != null) {
            pic.coreIdentities.put(versionKey, type);
        }
    }

    /**
     * Build a comma separated sorted (just in case) sub string no longer than MAX_OBSERVATION_ATTR_LENGTH
     *
     * @param addresses
     *            List of String
     * @return listen address String
     */
    private static String buildSortedAndLimitedString(List<String> addresses) {
        // A null list gives an empty string.
        if (addresses == null) {
            return "";
        }
        // Sorting happens in place, so the caller's list keeps the new order.
        Collections.sort(addresses);
        StringBuilder sb = new StringBuilder();
        for (String addr : addresses) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(addr);
        }
        String listenAddress = sb.toString();

        // The cut is made purely by length and can fall inside an address; a 300-character join
        // keeps its first 255 characters.
        if (listenAddress.length() > MAX_OBSERVATION_ATTR_LENGTH) {
            listenAddress = listenAddress.substring(0, MAX_OBSERVATION_ATTR_LENGTH);
        }

        return listenAddress;

    }

    /**
     * Cancelling stops all future checks. A tick already running is allowed to finish, and the
     * pending queue is left as it is.
     */
    public void removeNotification() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
