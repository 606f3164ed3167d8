/*
 * Result object that DataSourceMetricListener fills with one Usage per JDBCDataSourceRuntime MBean
 * found; getDataSources returns the public list as is.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "weblogic")
public class DataSourceMetric implements DataSourceMetricMXBean {

    public List<DataSourceMetricMXBean.Usage> dataSources = new ArrayList<DataSourceMetricMXBean.Usage>();

    @Override
    public List<DataSourceMetricMXBean.Usage> getDataSources() {
        return dataSources;
    }

}
