package oracle.apmaas.common.agentToEngine.base;

/**
 * The kinds of observations an agent sends. Each observation reports its kind through
 * {@link IObservation#getType()}, which is also written as the "type" property of its JSON form.
 */
public enum ObservationTypeEnum
{
	// core discovery
	AgentInfo, Host, JVM, AppServer, ThreadPool, ConnectionPool,
	// application discovery
	DeploymentInfo, OperationInfo, OperationMapping,
	// request instances
	Instance,
	// metric sets
	RequestTypeMetricSet, LinkMetricSet, AppServerMetricSet, HostMetricSet, JVMMetricSet, ThreadPoolMetricSet, ConnectionPoolMetricSet,
	MetricGroupSet,
	// agent state and diagnostics
	AgentPropertyState, DeepdiveDiagnosticData;

	/**
	 * @return true for the types of request instance samples
	 */
	public static boolean isInstance(ObservationTypeEnum type)
	{
		// Only Instance counts; the metric sets, the other types and null all give false.
		return type == Instance;
	}
}
