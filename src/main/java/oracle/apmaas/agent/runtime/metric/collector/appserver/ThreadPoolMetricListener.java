/*
 * Reads WebLogic's ThreadPoolRuntime MBean to build a ThreadPoolMetric with the pending request
 * count, the stuck thread count and the total execute thread count. Each metric is tagged with the
 * repository id of the version key that the agent's per-instance cache maps to the pool's Name
 * attribute. getMetric builds one metric per call, and getMetricSet wraps the metrics it is handed
 * into a timestamped ThreadPoolMetricSet. The stuck thread count comes either from a single
 * attribute or from counting per-thread flags, chosen by a WebLogic version check whose result is
 * cached in a field across calls.
 */
package oracle.apmaas.agent.runtime.metric.collector.appserver;

import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.ScheduledMetricListener;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.metrics.ThreadPoolMetric;
import oracle.apmaas.common.agentToEngine.metrics.ThreadPoolMetricSet;
import oracle.apmaas.common.utility.container.ContainerInformation;

import weblogic.management.runtime.ExecuteThread;

/**
 * This class provides hooks to generate 
 *         ThreadPoolMetric instances.
 */
@MetricObject(type = "appserver")
public class ThreadPoolMetricListener implements ScheduledMetricListener {
    
    /**
     * Three-state cache of the version check: null means not yet decided, and once it holds true
     * or false the check is not run again.
     */
    private Boolean weblogicVersion1212OrHigher = null;
    
    @Override
    public void setActive(final boolean active) {
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.agtutil.metric.collector.MetricListener#getMetricType()
     */
    @Override
    public Class getMetricType() {
        return ThreadPoolMetric.class;
    }

    @Override
    public ThreadPoolMetric getMetric(final String identity) {
        
        final ThreadPoolMetric result = new ThreadPoolMetric();
        
        //Get weblogic Thread pool MBean instance
        final MBeanHelper.MBeanInstance mbInstance = MBeanHelper.getMBeanInstance(MBeanHelper.getWeblogicMBeanObjectName("ThreadPoolRuntime"));
        // If the thread pool MBean is missing, the instance cache is missing, or the pool name has
        // no entity key, no metric is built and the caller gets null.
        if (mbInstance == null) {
            return null;
        }
        
        final SingletonManager.PerInstanceCache agentInstanceCache = SingletonManager.getInstanceCache();
        if (agentInstanceCache == null) {
            return null;
        }
        final SingletonManager.PerInstanceCache.EntityKey entityKey = agentInstanceCache.entityKeyMap.get(mbInstance.getAttribute("Name", (String)null));
        if (entityKey == null) {
            return null;
        }

        result.setVersionKey(entityKey.versionKey.getRepositoryId());
                
        // -1 is passed as the fallback value for each attribute read, which keeps an unreadable
        // attribute apart from a real count of zero.
        result.setQueueLength(mbInstance.getAttribute("PendingUserRequestCount", -1));
        result.setStuckThreadCount(getStuckThreadCount(mbInstance));
        result.setThreadCount(mbInstance.getAttribute("ExecuteThreadTotalCount", -1));

        return result;
    }

    /*
     * (non-Javadoc)
     * @see oracle.apmaas.agent.agtutil.metric.collector.MetricListener#getMetricSet(java.lang.String, java.lang.Object[])
     */
    @Override
    public Object getMetricSet(final String identity, final Object... metrics) {
        
        final ThreadPoolMetricSet result = new ThreadPoolMetricSet();
        // The epoch is stamped when the set is built, not taken from the individual metrics.
        result.setMetricEpoch(System.currentTimeMillis());
        
        final List<ThreadPoolMetric> list = new ArrayList<ThreadPoolMetric>();
        for (final Object o: metrics) {
            // Anything that is not a ThreadPoolMetric, null included, is dropped, so the set may
            // be empty.
            if (o instanceof ThreadPoolMetric) {
                list.add((ThreadPoolMetric)o);
            }
        }
        result.setMetricSet(list);
        
        return result;
    }
    
    // From WebLogic 12.1.2 on the stuck thread count is read directly, otherwise it is counted over the execute threads
    private int getStuckThreadCount(final MBeanHelper.MBeanInstance mbInstance){
    	// Stays -1 when the ExecuteThreads array cannot be read, while an empty array gives 0.
    	int stuckThreadCount = -1;
    	if(isWeblogicVersion1212OrHigher()){
    		stuckThreadCount = mbInstance.getAttribute("StuckThreadCount", -1);
    	}else{
    		final ExecuteThread[] threads = (ExecuteThread[])mbInstance.getAttribute("ExecuteThreads", ExecuteThread[].class);
            if (threads != null) {
                stuckThreadCount = 0;
                for (int i = 0, length = threads.length; i < length; i++) {
                    ExecuteThread thread = threads[i];
                    boolean isStuck = thread.isStuck();
                    if (isStuck) {
                        stuckThreadCount++;
                    }
                }
            }
    	}
    	return stuckThreadCount;
    }
    
    private boolean isWeblogicVersion1212OrHigher(){
    	
    	if(weblogicVersion1212OrHigher == null){
    		try{
    			final ContainerInformation container = SingletonManager.getContainerInfo();
	    		// A missing container returns false without caching, so the check runs again on
	    		// the next call.
	    		if(container==null){
	    			return false;
	    		}
	    		final String weblogicVersion = container.getVersion();
	    		// False is cached before parsing, so a null version or a part that fails to parse
	    		// leaves false stored for later calls.
	    		weblogicVersion1212OrHigher = false;
	    		if(weblogicVersion==null){
	    			return false;
	    		}
	    		final String[] versionParts = weblogicVersion.split("\\.");
	    		final int welogicV12_part_1 = 12;
	    		final int welogicV12_part_2 = 1;
	    		final int welogicV12_part_3 = 2;
	    		
	    		if(versionParts.length >= 3){
	    			final int version_part_1 = Integer.parseInt(versionParts[0]);
	    			final int version_part_2 = Integer.parseInt(versionParts[1]);
	    			final int version_part_3 = Integer.parseInt(versionParts[2]);
	    			
	    			if(version_part_1 > welogicV12_part_1){
	    				weblogicVersion1212OrHigher = true;
	    			}else if(version_part_1 == welogicV12_part_1){
	    				if(version_part_2 > welogicV12_part_2){
	    					weblogicVersion1212OrHigher = true;
	    				}else if(version_part_2 == welogicV12_part_2){
	    					if(version_part_3 >= welogicV12_part_3){
	    						weblogicVersion1212OrHigher = true;
	    					}
	    				}
	    			}
	    		}
	    	} catch (Exception e){
	    		return false;
	    	}
    	}
    	return weblogicVersion1212OrHigher;
    }

	@Override
	public int getCollectionInterval() {
		return 0;
	}
}
