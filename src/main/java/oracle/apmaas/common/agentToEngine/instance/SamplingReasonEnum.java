package oracle.apmaas.common.agentToEngine.instance;

/**
 * Why a request instance was sampled (sent).
 */
public enum SamplingReasonEnum
{
	/**
	 * Sent as sampleReason in InstanceMetaData, so a receiver has to know every constant.
	 */
	NONE, NORMAL, MAX_TIME, MIN_TIME, FAULT, SYNTHETIC, ALL
}
