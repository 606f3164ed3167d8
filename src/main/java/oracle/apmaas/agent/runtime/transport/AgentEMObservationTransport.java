package oracle.apmaas.agent.runtime.transport;

import java.util.Collection;
import java.util.Map;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.emaas.EMObservationTransport;
import oracle.apmaas.common.agentToEngine.emaas.EMServiceMetrics;
import oracle.apmaas.common.agentToEngine.emaas.EMaaSUtility;
import oracle.apmaas.common.agentToEngine.notifications.IAgentNotificationSet;
import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;
import oracle.apmaas.common.agentToEngine.transport.ObsTransportException;

/**
 * Agent-side transport that sends everything through an AgentEMaaSUtility built from statically
 * configured upload and collector roots, not from a registry lookup.
 */
public class AgentEMObservationTransport extends EMObservationTransport {

	final AgentEMaaSUtility emUtil;

	public AgentEMObservationTransport(String uploadRoots, String collectorRoot) {
		emUtil = new AgentEMaaSUtility(uploadRoots, collectorRoot, null, true);
	}

	public AgentEMObservationTransport(String uploadRoots, String collectorRoot, String tenant,
			boolean checkForNewMessage) {
		emUtil = new AgentEMaaSUtility(uploadRoots, collectorRoot, tenant, checkForNewMessage);
	}

	/**
	 * The utility is built in the constructors, so both base-class factory overloads throw
	 * UnsupportedOperationException if they are ever called.
	 */
	@Override
	@Deprecated
	protected EMaaSUtility createEMaaSUtility(String registryServiceUrls, String tenant, boolean checkForNewMessages) {
		throw new UnsupportedOperationException("Not needed");
	}

	@Override
	@Deprecated
	protected EMaaSUtility createEMaaSUtility(String registryServiceUrls) {
		throw new UnsupportedOperationException("Not needed");
	}

	@Override
	public Collection<IAgentNotificationSet> sendObservation(IWriteableSet observationSet, ObjectId agentIdKey,
			String tenant, String dataType, Map<String, String> properties) throws ObsTransportException {

		final String agentIdStr = agentIdKey.asString();
		// postObservationSet returns true only when new-message checking is on and the
		// message-controller rate window has elapsed. In every other case this returns null rather
		// than an empty collection, so callers must handle null.
		if (emUtil.postObservationSet(observationSet, agentIdStr, tenant, dataType, properties)) {
			return collectNotificationSets(emUtil, tenant, agentIdStr);
		}
		return null;
	}

	@Override
	public int drainNotifications(final ObjectId agentId, String tenant) throws ObsTransportException {
		final String agentIdStr = agentId.asString();
		// This counts notification sets, not individual notifications. An empty but non-null set
		// still counts and keeps the loop going; only null stops it.
		int cnt = 0;
		// fetch (and acknowledge) notifications until none remain
		while (emUtil.getNotifications(tenant, agentIdStr) != null) {
			cnt++;
		}
		return cnt;
	}
	
	
	//===============================================
	//=========== Registration/Property Methods =====
	//===============================================
	
	/**
	 * Update the agent properties in the Security Service
	 *
	 *
	 * @param tenant the tenant id of the agent
	 * @param agentIdKey agent id that is used to identify it
	 * @param properties agent properties
	 * @return meId (managed entity id) from ServiceSecurity, null if no meId retrieved
	 */
	
	public String updateEntityProperties(String tenant, ObjectId agentIdKey, Map<String, String> properties){
		return emUtil.updateEntityProperties(tenant, agentIdKey.asString(), properties);
	}
	
	/**
	 * Register the Agent to get an meID.
	 * 
	 * @param tenant the tenant id of the agent
	 * @param agentIdKey agent id that is used to identify it
	 * @param properties agent properties
	 * @return meId (managed entity id) from ServiceSecurity, null if no meId retrieved
	 */
	public String registerWithSecurityService(String tenant, ObjectId agentIdKey, Map<String, String> properties){
		return emUtil.registerWithSecurityService(tenant, agentIdKey.asString(), properties);
	}

	/**
	 * @return the meid that the agent has for use in transports, etc
	 */
	public String getMEId() {
		// Null until registration succeeds or setMEId is called.
		return emUtil.getClientId();
	}
	
	public void setMEId(String meId){
		emUtil.setClientId(meId);
	}
	
	@Override
	public String getDataPublisherStorageUrl(String tenant) {
		// The tenant is ignored because the URL comes from the static roots.
		return emUtil.getEmStatic().getDataStorageUrl();
	}

	public long getBytesSent() {
		return emUtil.getBytesSent();
	}

	public long getBytesReceived() {
		return emUtil.getBytesRead();
	}

	public EMServiceMetrics.CommunicationMetrics getCommunicationMetrics(String serviceName) {
		return emUtil.getCommunicationMetrics(serviceName);
	}

	public EMServiceMetrics.CommunicationMetrics getCommunicationMetricsStart(String serviceName) {
		return emUtil.getCommunicationMetricsStart(serviceName);
	}

	public EMServiceMetrics.CommunicationMetrics getCommunicationMetricsDelta(EMServiceMetrics.CommunicationMetrics metricsStart) {
		return emUtil.getCommunicationMetricsDelta(metricsStart);
	}
	
	public String getCollectorURL(String partitionSuffix){
		// The partition suffix has no effect, since the static utility returns one collector URL.
		return emUtil.getCollectorUrl(partitionSuffix);
	}
}
