/*
 * Scheduled metric source: each getMetric call queries all WebLogic JDBCDataSourceRuntime MBeans
 * and copies each one's name, module id and four connection counters into a new DataSourceMetric.
 * getMetricType ties the listener to DataSourceMetric. setActive does nothing, and the listener
 * keeps no state between calls.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;

/**
 * WebLogic data source metric source; reports nothing where WebLogic (or a data source) is absent.
 */
@MetricObject(type = "weblogic")
public class DataSourceMetricListener implements ScheduledMetricListener {

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return DataSourceMetric.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public DataSourceMetric getMetric(String identity) {
        List<MBeanHelper.MBeanInstance> instances = MBeanHelper.getMBeanInstances(MBeanHelper.getWeblogicMBeanObjectName("JDBCDataSourceRuntime"));
        // When no data source MBean is found, this returns null rather than an empty metric.
        if (instances.isEmpty()) {
            return null;
        }
        DataSourceMetric result = new DataSourceMetric();
        for (MBeanHelper.MBeanInstance mbInstance : instances) {
            DataSourceMetricMXBean.Usage usage = new DataSourceMetricMXBean.Usage();
            usage.name = mbInstance.getAttribute("Name", (String) null);
            // The name read just above is the default for ModuleId, so a data source whose module
            // id can't be read reports its name there; if Name was also missing, both are null.
            usage.moduleId = mbInstance.getAttribute("ModuleId", usage.name);
            // Each counter is read with -1 as its default, so -1 in the output marks a value that
            // was not read, not a real count.
            usage.activeConnectionsCurrentCount = mbInstance.getAttribute("ActiveConnectionsCurrentCount", -1);
            usage.leakedConnectionCount = mbInstance.getAttribute("LeakedConnectionCount", -1);
            usage.numAvailable = mbInstance.getAttribute("NumAvailable", -1);
            usage.connectionDelayTime = mbInstance.getAttribute("ConnectionDelayTime", -1);
            // One Usage per MBean, in the order MBeanHelper returned them; nothing removes
            // duplicates.
            result.dataSources.add(usage);
        }
        return result;
    }

    /**
     * Metric sets are not supported: this returns null whatever the arguments.
     */
    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
