package oracle.apmaas.agent.runtime.helper;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.discovery.OperationGenreEnum;
import oracle.apmaas.common.agentToEngine.discovery.OperationInfo;
import oracle.apmaas.common.agentToEngine.instance.OperationTierEnum;

/**
 * Builds OperationInfo records, maps them to operation ids, and queues discovery for them.
 */
public class OperationHelper
{
    protected static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.DISCOVERY);

    /**
     * Computes the operationId and sets it on the InvocationInfo. Does NOT send anything to the collector!!
     * 
     * @param invInfo - The InvocationInfo objects, the operationId will be set on this.
     * 
     * @param isExternal - Whether the operation is external, used to determine the operation tier.
     */
    public static void computeOperationId(InvocationInfo invInfo, boolean isExternal)
    {
        try
        {
            // create the OpInfo, but don't send it.
            OperationInfo opInfo = createOperationInfo(invInfo, isExternal, null);
            // The root flag is passed as null because only the version key of this info is used.
            invInfo.operationId = SingletonManager.getKeyMapManager().getMappedKey(opInfo.getVersionKey());
        }
        catch (Exception e)
        {
            // Failures are logged and swallowed, so operationId keeps whatever value it had
            // before.
            s_logger.log(Level.WARNING, "Failed to create/fetch operation ID for: " + invInfo, e);
        }

    }

    /**
     * Sends Operation discovery info to the collector if necessary.
     * 
     * @param info - The InvocationInfo objects, must have operationId set.
     * @param operationIsRoot - If true, the opInfo will have the isRoot flag set to true.
     * @param isExternal - If the operation hasn't previously been discovered, the operation tier will be determined based on this value.
     */
    public static void sendDiscoveryInfo(InvocationInfo info, boolean operationIsRoot, boolean isExternal)
    {
        // info.operationId must already be set, for example by computeOperationId. The required
        // flag is reset on read, so the info is sent once per time it becomes required.
        try
        {
            // see if we need to send operation discovery info
            if (SingletonManager.getKeyMapManager().getAndResetDiscoveryRequired((ObjectId) info.operationId, operationIsRoot))
            {
                s_logger.log(Level.INFO, "Sending OperationInfo discovery for " + info.toString());
                OperationInfo opInfo = createOperationInfo(info, isExternal, operationIsRoot);
                SingletonManager.getSender().add(opInfo);
            }
        }
        catch (Exception e)
        {
            s_logger.log(Level.WARNING, "Failed to process operation discovery for: " + info, e);
        }
    }

    /**
     * Determines the operation tier: DATABASE for JDBC operations, otherwise EXTERNAL or APPSERVER.
     */
    public static String getOperationTier(String operationGenre, boolean isExternal)
    {
        // The JDBC genre always maps to DATABASE, whatever isExternal says.
        return OperationGenreEnum.JDBC.toString().equals(operationGenre) ? OperationTierEnum.DATABASE.toString() : isExternal ? OperationTierEnum.EXTERNAL
                .toString() : OperationTierEnum.APPSERVER.toString();
    }

    /**
     * operationIsRoot may be null, meaning the root state is not specified.
     */
    private static OperationInfo createOperationInfo(InvocationInfo invInfo, boolean isExternal, Boolean operationIsRoot)
    {
        OperationInfo opInfo = null;

        // determine operation tier.
        String operationTier = getOperationTier(invInfo.operationGenre, isExternal);

        if (invInfo instanceof JdbcInvocationInfo)
        {
            // jdbc
            JdbcInvocationInfo jdbcInvInfo = (JdbcInvocationInfo) invInfo;
            String dbConnectInfo = jdbcInvInfo.jdbcUrl;
            String dbConnectType = null;
            // For example "jdbc:oracle:thin:@h:1521/s" gives "jdbc". A URL with no colon, or one
            // starting with a colon, falls back to "jdbc". A null jdbcUrl throws here, and the
            // public callers' catch blocks absorb it.
            int dbConnectTypeEndIndex = dbConnectInfo.indexOf(":");
            if (dbConnectTypeEndIndex > 0)
            {
                dbConnectType = dbConnectInfo.substring(0, dbConnectTypeEndIndex);
            }
            else
            {
                // Fall back to a generic connect type rather than failing
                dbConnectType = "jdbc";
            }

            // The sqlId is passed only for normalised SQL, and is null otherwise.
            String sqlId = jdbcInvInfo.isSqlNormal ? jdbcInvInfo.sqlId : null;
            opInfo = new OperationInfo((ObjectId) jdbcInvInfo.clientGeneratedOperationId, (ObjectId) jdbcInvInfo.deploymentIdKey, (ObjectId) jdbcInvInfo.deploymentId,
                    jdbcInvInfo.operationName, jdbcInvInfo.operationGenre, operationTier, dbConnectInfo, dbConnectType, jdbcInvInfo.truncatedSql, sqlId,
                    operationIsRoot);
        }
        else
        {
            // non-jdbc
            opInfo = new OperationInfo((ObjectId) invInfo.clientGeneratedOperationId, (ObjectId) invInfo.deploymentIdKey, (ObjectId) invInfo.deploymentId, invInfo.operationName,
                    invInfo.operationGenre, operationTier, operationIsRoot);
        }
        return opInfo;
    }
}
