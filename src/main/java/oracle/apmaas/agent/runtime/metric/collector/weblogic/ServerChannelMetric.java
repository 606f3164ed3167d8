/*
 * Result object that ServerChannelMetricListener fills with one Usage per ServerChannelRuntime
 * MBean; getChannels returns the public list as is.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "weblogic")
public class ServerChannelMetric implements ServerChannelMetricMXBean {

    public List<ServerChannelMetricMXBean.Usage> channels = new ArrayList<ServerChannelMetricMXBean.Usage>();

    @Override
    public List<ServerChannelMetricMXBean.Usage> getChannels() {
        return channels;
    }

}
