package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;

/**
 * A WebLogic JDBC data source as discovered for the ConnectionPool observation.
 */
public class DataSourceInfo {

    private final String name;
    private final int maxCapacity;

    private DataSourceInfo(String name, int maxCapacity) {
        this.name = name;
        this.maxCapacity = maxCapacity;
    }

    /**
     * @return the data sources of the WebLogic server, or null where WebLogic (or a data source) is absent
     */
    public static DataSourceInfo[] getInfo() {
        List<MBeanHelper.MBeanInstance> instances = MBeanHelper.getMBeanInstances(MBeanHelper.getWeblogicMBeanObjectName("JDBCDataSourceRuntime"));
        // No JDBCDataSourceRuntime MBean means no WebLogic or no data source; callers get null
        // here, never an empty array.
        if (instances.isEmpty()) {
            return null;
        }
        DataSourceInfo[] result = new DataSourceInfo[instances.size()];
        for (int i = 0; i < result.length; i++) {
            String name = instances.get(i).getAttribute("Name", (String) null);
            // the configured capacity is on the data source's connection pool parameters bean
            MBeanHelper.MBeanInstance params = MBeanHelper.getMBeanInstance(MBeanHelper.getObjectName(
                    "com.bea:Type=weblogic.j2ee.descriptor.wl.JDBCConnectionPoolParamsBean,Name=" + name + ",*"));
            // -1 marks a capacity that could not be read, whether the params bean is missing or it
            // has no MaxCapacity attribute.
            result[i] = new DataSourceInfo(name, params == null ? -1 : params.getAttribute("MaxCapacity", -1));
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public int getMaxCapacity() {
        return maxCapacity;
    }

}
