package oracle.apmaas.common.agentToEngine.transport;

import oracle.apmaas.common.agentToEngine.emaas.EMServiceMetrics;

/**
 * Communication counters of a transport, per service ("DataReceiver.storage",
 * "MessageController", "SecurityService").
 */
public interface ITransportMetrics
{
	/** @return bytes of observation data sent since start */
	long getBytesSent();

	/** @return bytes read from the message service since start */
	long getBytesReceived();

	/** @return a snapshot of the current counters of a service (never null) */
	EMServiceMetrics.CommunicationMetrics getCommunicationMetrics(String serviceName);

	/** @return a snapshot to pass later to {@link #getCommunicationMetricsDelta} */
	EMServiceMetrics.CommunicationMetrics getCommunicationMetricsStart(String serviceName);

	/** @return the counters of the snapshot's service accumulated since the snapshot */
	EMServiceMetrics.CommunicationMetrics getCommunicationMetricsDelta(EMServiceMetrics.CommunicationMetrics metricsStart);
}
