package oracle.apmaas.agent.instrumentation.handlers;

/**
 * Invocation record of a JDBC call: the connection URL and the SQL statement identity, which make up the
 * database operation discovered for the call.
 */
public class JdbcInvocationInfo extends InvocationInfo {
    /**
     * These fields stay null or false until the JDBC probe fills them in before the start call.
     */
    public String jdbcUrl;
    public boolean isSqlNormal;
    public String sqlId;
    public String truncatedSql;
}
