/*
 * Builds the metric identity strings. Each nested enum is one group, and its getIdentity prefixes
 * the constant name with the group, so the same constant name in two groups gives two distinct
 * identities: for example Info.JVM is "Info.JVM" and AppServer.JVM is "AppServer.JVM".
 */
package oracle.apmaas.agent.agtutil.metric.collector;

/**
 * The metric identities the agent registers listeners for. An identity is "&lt;group&gt;.&lt;name&gt;",
 * e.g. "Jvm.Memory" or "Support.ActionDiagnostic"; the MetricCollector configuration disables metrics by identity.
 */
public class MetricNames
{
    public enum Internal
    {
        /**
         * Among these groups only Internal also offers getShortName, the bare constant name
         * without its group prefix.
         */
        OutOfBandThread, Map_MetricProcessor_RequestType, Map_MetricProcessor_Link, Map_SamplingProcessor_RequestSamples,
        ActionInstrumentation, ObjectSize, Sender;

        public String getIdentity()
        {
            // Example: Map_MetricProcessor_Link gives "Internal.Map_MetricProcessor_Link",
            // underscores kept as they are.
            return "Internal." + name();
        }

        public String getShortName()
        {
            return name();
        }
    }

    public enum AppServer
    {
        JVM, Host, AppServer, ThreadPool, ConnectionPool;

        public String getIdentity()
        {
            // The constant AppServer in this group yields "AppServer.AppServer".
            return "AppServer." + name();
        }
    }

    public enum Info
    {
        JVM, OS, Weblogic;

        public String getIdentity()
        {
            return "Info." + name();
        }
    }

    public enum Jvm
    {
        System, Memory, Threads, GC;

        public String getIdentity()
        {
            return "Jvm." + name();
        }
    }

    public enum Weblogic
    {
        Health, ThreadPool, ServerChannel, DataSource;

        public String getIdentity()
        {
            return "Weblogic." + name();
        }
    }

    public enum Support
    {
        AgentStatus, EMStatus, ActionDiagnostic;

        public String getIdentity()
        {
            return "Support." + name();
        }
    }
}
