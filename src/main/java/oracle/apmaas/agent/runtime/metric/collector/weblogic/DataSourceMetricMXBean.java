/*
 * Defines the shape of the data source metric: a list of Usage records, each with a data source
 * name, a module id and four int counters. DataSourceMetricListener fills the records field by
 * field and stores -1 for counters it could not read.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import java.util.List;

/**
 * Usage of the WebLogic JDBC data sources (Weblogic.DataSource), from their JDBCDataSourceRuntime MBeans.
 */
public interface DataSourceMetricMXBean {

    List<DataSourceMetricMXBean.Usage> getDataSources();

    /**
     * Public mutable fields with matching getters; the getters return the fields unchanged, so a
     * -1 set by the listener passes straight through.
     */
    static class Usage {
        public String name;
        public String moduleId;
        public int activeConnectionsCurrentCount;
        public int leakedConnectionCount;
        public int numAvailable;
        public int connectionDelayTime;

        public String getName() {
            return name;
        }

        public String getModuleId() {
            return moduleId;
        }

        public int getActiveConnectionsCurrentCount() {
            return activeConnectionsCurrentCount;
        }

        public int getLeakedConnectionCount() {
            return leakedConnectionCount;
        }

        public int getNumAvailable() {
            return numAvailable;
        }

        public int getConnectionDelayTime() {
            return connectionDelayTime;
        }

    }

}
