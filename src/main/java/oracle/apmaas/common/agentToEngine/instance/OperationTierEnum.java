package oracle.apmaas.common.agentToEngine.instance;

/**
 * The tier an operation's time is spent in.
 */
public enum OperationTierEnum
{
	/**
	 * The three named tiers match the appserver, database and external times kept by
	 * InstanceMetaData.
	 */
	UNKNOWN, APPSERVER, DATABASE, EXTERNAL
}
