package oracle.apmaas.common.agentToEngine.discovery;

import org.codehaus.jackson.annotate.JsonProperty;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

/**
 * Discovery of an operation (servlet, JDBC statement, outbound call, ...) of a deployment. Its version key is the
 * operation id: the id the client generated when there is one, otherwise computed from the deployment keys, the name,
 * the genre and, for JDBC, the connect info and SQL id. Tier and root flag are attributes only.
 */
public class OperationInfo extends DiscoveryBase
{
	@JsonProperty("deploymentIdKey")
	private final ObjectId m_deploymentIdKey;
	@JsonProperty("deploymentId")
	private final ObjectId m_deploymentId;
	@JsonProperty("name")
	private final String m_name;
	@JsonProperty("genre")
	private final String m_genre;
	@JsonProperty("tier")
	private final String m_tier;
	@JsonProperty("dbConnectInfo")
	private final String m_dbConnectInfo;
	@JsonProperty("dbConnectType")
	private final String m_dbConnectType;
	@JsonProperty("truncatedSql")
	private final String m_truncatedSql;
	@JsonProperty("sqlId")
	private final String m_sqlId;
	@JsonProperty("isRoot")
	private final Boolean m_isRoot;

	/**
	 * An operation other than JDBC.
	 */
	public OperationInfo(ObjectId clientGenOpId, ObjectId deploymentIdKey, ObjectId deploymentId, String name, String genre, String tier, Boolean isRoot)
	{
		// Connect info, connect type, SQL text and SQL id are null, and the null connect info and
		// SQL id still go into the computed key array.
		this(clientGenOpId, deploymentIdKey, deploymentId, name, genre, tier, null, null, null, null, isRoot);
	}

	/**
	 * A JDBC operation.
	 */
	public OperationInfo(ObjectId clientGenOpId, ObjectId deploymentIdKey, ObjectId deploymentId, String name, String genre, String tier,
			String dbConnectInfo, String dbConnectType, String truncatedSql, String sqlId, Boolean isRoot)
	{
		m_deploymentIdKey = deploymentIdKey;
		m_deploymentId = deploymentId;
		m_name = name;
		m_genre = genre;
		m_tier = tier;
		m_dbConnectInfo = dbConnectInfo;
		m_dbConnectType = dbConnectType;
		m_truncatedSql = truncatedSql;
		m_sqlId = sqlId;
		m_isRoot = isRoot;
		// A client-generated id is used as is for both keys, and nothing else is used for them
		// then.
		if (clientGenOpId != null)
		{
			setKeys(clientGenOpId, clientGenOpId);
		}
		else
		{
			// Tier, root flag, connect type and truncated SQL are not passed, so operations
			// differing only in them get the same key inputs.
			computeKeys(new Object[] { deploymentIdKey, name, genre, dbConnectInfo, sqlId }, deploymentId);
		}
	}

	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.OperationInfo;
	}
}
