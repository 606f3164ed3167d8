/*
 * On each getMetric call, reads every WebLogic ServerChannelRuntime MBean and builds one Usage per
 * channel, with its name and six traffic counters, in the order MBeanHelper returns the MBeans.
 * All the records go into a new ServerChannelMetric. No state is kept between calls, and the
 * remaining listener methods return fixed values.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;

/**
 * WebLogic network channel metric source; reports nothing where WebLogic is absent.
 */
@MetricObject(type = "weblogic")
public class ServerChannelMetricListener implements ScheduledMetricListener {

    public void setActive(boolean active) {
    }

    public Class getMetricType() {
        return ServerChannelMetric.class;
    }

    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public ServerChannelMetric getMetric(String identity) {
        List<MBeanHelper.MBeanInstance> instances = MBeanHelper.getMBeanInstances(MBeanHelper.getWeblogicMBeanObjectName("ServerChannelRuntime"));
        // When no channel MBean exists, this returns null rather than an empty channel list.
        if (instances.isEmpty()) {
            return null;
        }
        ServerChannelMetric result = new ServerChannelMetric();
        for (MBeanHelper.MBeanInstance mbInstance : instances) {
            ServerChannelMetricMXBean.Usage usage = new ServerChannelMetricMXBean.Usage();
            // Null is the default, so a channel whose name can't be read is reported with a null
            // name.
            usage.channelName = mbInstance.getAttribute("ChannelName", (String) null);
            // The counters use long -1L defaults to match the long fields; -1 marks a value that
            // was not read.
            usage.connectionsCount = mbInstance.getAttribute("ConnectionsCount", -1L);
            usage.acceptCount = mbInstance.getAttribute("AcceptCount", -1L);
            usage.messagesReceivedCount = mbInstance.getAttribute("MessagesReceivedCount", -1L);
            usage.messagesSentCount = mbInstance.getAttribute("MessagesSentCount", -1L);
            usage.bytesReceivedCount = mbInstance.getAttribute("BytesReceivedCount", -1L);
            usage.bytesSentCount = mbInstance.getAttribute("BytesSentCount", -1L);
            // Channels are appended in lookup order and are not merged or deduplicated by name.
            result.channels.add(usage);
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
