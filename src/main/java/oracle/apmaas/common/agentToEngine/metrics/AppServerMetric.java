package oracle.apmaas.common.agentToEngine.metrics;

/**
 * Vital signs of the application server.
 */
public class AppServerMetric extends EntityMetric
{
}
