package oracle.apmaas.common.agentToEngine.discovery;

/**
 * Kinds of deployments; the names match the (upper-case) suffixes of deployment files.
 */
public enum DeploymentTypeEnum
{
	/**
	 * The names go into deployment identity keys, so renaming a constant changes the identity of
	 * existing deployments.
	 */
	WAR, EAR, JAR, RAR, DB, UNKNOWN
}
