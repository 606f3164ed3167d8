package oracle.apmaas.common.agentToEngine.discovery;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * Discovery of an application deployed in the application server.
 * Identity: app server identity key, deployment name, type and additional info.
 */
public class DeploymentInfo extends DiscoveryBase
{
	@JsonProperty("appSvrIdKey")
	private final ObjectId m_asIdKey;
	@JsonProperty("appSvrVerKey")
	private final ObjectId m_asVerKey;
	@JsonProperty("name")
	private final String m_name;
	@JsonProperty("deploymentType")
	private final DeploymentTypeEnum m_deploymentType;
	@JsonProperty("additionalInfo")
	private final String m_additionalInfo;

	/**
	 * Creates the deployment and computes its keys.
	 */
	public DeploymentInfo(ObjectId asIdKey, ObjectId asVerKey, String name, DeploymentTypeEnum type, String additionalInfo)
	{
		m_asIdKey = asIdKey;
		m_asVerKey = asVerKey;
		m_name = name;
		m_deploymentType = type;
		m_additionalInfo = additionalInfo;
		// Keys are computed once, here. The fields are final, so they cannot drift from the keys.
		// The enum is written by its name.
		computeKeys(new Object[] { asIdKey, name, type, additionalInfo }, asVerKey);
	}

	/**
	 * Creates the deployment with keys computed before.
	 */
	public DeploymentInfo(ObjectId asIdKey, ObjectId asVerKey, String name, DeploymentTypeEnum type, String additionalInfo, ObjectId idKey, ObjectId verKey)
	{
		m_asIdKey = asIdKey;
		m_asVerKey = asVerKey;
		m_name = name;
		m_deploymentType = type;
		m_additionalInfo = additionalInfo;
		// Keys are taken as given and not checked against the fields. They must come from the same
		// values to match the other constructor.
		setKeys(idKey, verKey);
	}

	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.DeploymentInfo;
	}
}
