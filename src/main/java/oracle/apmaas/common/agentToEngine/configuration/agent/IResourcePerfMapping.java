package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.List;

/**
 * Maps a resource (by type and/or name) to the performance factors that shut it down, with the latency (ms) to wait.
 */
public interface IResourcePerfMapping
{
    String getType();

    String getName();

    long getLatency();

    /**
     * These are names of IPerfFactor entries in the same configuration.
     */
    List<String> getFactors();
}
