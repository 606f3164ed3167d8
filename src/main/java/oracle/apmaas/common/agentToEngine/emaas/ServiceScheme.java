package oracle.apmaas.common.agentToEngine.emaas;

/**
 * URL scheme under which a service is looked up.
 */
public enum ServiceScheme
{
	HTTPS
}
