package oracle.apmaas.common.agentToEngine.instance;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * A sampled request instance, the observation of type {@link ObservationTypeEnum#Instance}. Its JSON form is made
 * of exactly the properties declared here (the agent-side working state of an instance is not sent): type, agent
 * keys, metadata, the call tree, the compressed snapshots and the compressed error details. The error details are
 * serialized from the raw errors when the instance is written, if that was not done before.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public abstract class InstanceBase implements IObservation
{
	/**
	 * Autodetection is off, so only members annotated with JsonProperty are written. A new getter
	 * without it stays out of the JSON.
	 */
	@Override
	@JsonProperty("type")
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.Instance;
	}

	@JsonProperty("agentId")
	public abstract ObjectId getAgentId();

	@JsonProperty("agentVersionKey")
	public abstract ObjectId getAgentVersionKeyId();

	/**
	 * This is not written directly; the metadata goes out through getSerializedMetaData.
	 */
	public abstract IInstanceMetaData getMetaData();

	/**
	 * @return the metadata, once the error details are serialized (which tells whether the end fault's details are
	 *         among them)
	 */
	@JsonProperty("metaData")
	protected IInstanceMetaData getSerializedMetaData()
	{
		// Called for its side effect, so the metadata is read only after the error details exist,
		// whichever property Jackson writes first.
		getSerializedErrorDetailData();
		return getMetaData();
	}

	@JsonProperty("rootInvocation")
	public abstract IOperationInvocation getRootInvocation();

	@JsonProperty("snapshotData")
	public abstract IInstanceSnapshots getSnapshotData();

	/**
	 * @return the compressed error details, null when they have not been serialized (or there are none)
	 */
	public abstract IInstanceSnapshots getErrorDetailData();

	/**
	 * Serializes and compresses the raw errors recorded for the instance into its error details.
	 */
	public abstract void serializeAndCompressErrorContext();

	/**
	 * @return the error details, serialized now if that was not done before
	 */
	@JsonProperty("errorDetailData")
	protected IInstanceSnapshots getSerializedErrorDetailData()
	{
		// If serializing leaves the details null, every call serializes again.
		if (getErrorDetailData() == null)
		{
			serializeAndCompressErrorContext();
		}
		return getErrorDetailData();
	}
}
