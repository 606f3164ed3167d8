/*
 * Declares the channel metric shape: a list of Usage records, each a channel name with six long
 * counters for connections, accepts, and messages and bytes in each direction.
 * ServerChannelMetricListener builds one record per ServerChannelRuntime MBean, and
 * ServerChannelMetric returns the list.
 */
package oracle.apmaas.agent.runtime.metric.collector.weblogic;

import java.util.List;

/**
 * Traffic of the WebLogic network channels (Weblogic.ServerChannel), from their ServerChannelRuntime MBeans.
 */
public interface ServerChannelMetricMXBean {

    List<ServerChannelMetricMXBean.Usage> getChannels();

    /**
     * The counters are long, unlike the int counters of the data source Usage; a -1 here comes
     * from the listener's default, not from WebLogic.
     */
    static class Usage {
        public String channelName;
        public long connectionsCount;
        public long acceptCount;
        public long messagesReceivedCount;
        public long messagesSentCount;
        public long bytesReceivedCount;
        public long bytesSentCount;

        public String getChannelName() {
            return channelName;
        }

        public long getConnectionsCount() {
            return connectionsCount;
        }

        public long getAcceptCount() {
            return acceptCount;
        }

        public long getMessagesReceivedCount() {
            return messagesReceivedCount;
        }

        public long getMessagesSentCount() {
            return messagesSentCount;
        }

        public long getBytesReceivedCount() {
            return bytesReceivedCount;
        }

        public long getBytesSentCount() {
            return bytesSentCount;
        }

    }

}
