package oracle.apmaas.common.agentToEngine.transport;

/**
 * Gives the URL of the browser-agent data collector.
 */
public interface IURLCollector
{
	/**
	 * @param partitionSuffix optional data service partition suffix
	 * @return the collector URL, or null when none is known
	 */
	String getCollectorURL(String partitionSuffix);
}
