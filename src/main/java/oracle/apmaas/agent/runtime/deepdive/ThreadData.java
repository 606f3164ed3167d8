/*
 * Wraps the JVM thread management bean to read per-thread stack snapshots, CPU time, blocked time
 * and allocated bytes for deep-dive reporting. A static initializer probes once which measurements
 * the running JVM offers. It caches flags and reflective handles for the bulk CPU and allocation
 * methods, which the standard interface does not declare, and later calls consult them. Most read
 * methods catch failures and return a sentinel instead of throwing: -1 for an unavailable number,
 * an array of -1 sized to the request, an empty map, or null for a full dump. Several flags are
 * cleared after a first failure, so later calls skip the bean entirely.
 */
package oracle.apmaas.agent.runtime.deepdive;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;

public class ThreadData {
    /**
     * Passed to Method.invoke as the argument array; a null array is accepted there for a method
     * that takes no parameters.
     */
    private static final Object[] _nullArguments = null;
    private static final String METHOD_GET_THREAD_MEM_UTILIZATION = "getThreadAllocatedBytes";
    private static final String METHOD_IS_THREAD_MEMORY_ENABLED = "isThreadAllocatedMemoryEnabled";
    /**
     * Set once by the static initializer; when false, getThreadCpuConsumption returns -1 without
     * querying the bean.
     */
    private static boolean _isThreadCpuTimeSupported = false;
    private static final String METHOD_GET_THREAD_CPU_UTILIZATION = "getThreadCpuTime";
    private static ThreadMXBean _threadMXBean = ManagementFactory.getThreadMXBean();
    /**
     * Both reflective handles stay null when the bean class lacks the method or allocation
     * tracking is off, and a null handle makes the matching bulk method fall back to an array of
     * -1.
     */
    private static Method getThreadAllocatedBytes = null;
    private static boolean _isThreadMemUtilizationSupported = false;
    private static Method getThreadCpuTime = null;
    /**
     * Starts true and is cleared for good the first time a blocked-time lookup throws
     * UnsupportedOperationException.
     */
    private static boolean _blockedTimeCollectionSupported = true;
    
    public static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);
    
    static {
        try { 
            _isThreadCpuTimeSupported = _threadMXBean.isThreadCpuTimeSupported();
 
            if (_logger.isLoggable(Level.INFO)) {   
                if(_isThreadCpuTimeSupported) {
                    _logger.log(Level.INFO, "JVM thread CPU utilization collection is enabled");
                } else {
                    _logger.log(Level.WARNING, "JVM thread CPU utilization collection is disabled. Reported instances might lack cpu timing information ");
                }
            }
            
            // Both bulk lookups use this signature: the extended bean methods take an array of
            // thread ids and return one value per id. They are looked up by name on the runtime
            // class because the java.lang.management interface does not declare them.
            Class[] argTypes = new Class[] {long[].class};
            try {
                getThreadCpuTime = _threadMXBean.getClass().getMethod(METHOD_GET_THREAD_CPU_UTILIZATION, argTypes);
                // Lets later invoke calls reach the method even when the implementation class
                // itself is not public.
                getThreadCpuTime.setAccessible(true); 
            } catch(Exception e) {}

            if ( getThreadCpuTime == null) {
                _logger.log(Level.INFO, "JVM ALL thread CPU utilization collection is disabled. Reported instances might lack cpu timing information ");
            }
            
    
            try {
                // getDeclaredMethod finds only a method declared on the runtime class itself, not
                // an inherited one; if it is absent, the exception is caught and allocation
                // collection stays off.
                Method m = _threadMXBean.getClass().getDeclaredMethod(METHOD_IS_THREAD_MEMORY_ENABLED);
                m.setAccessible(true);
    
                // The allocation handle is resolved only when tracking reports enabled, so a JVM
                // with tracking switched off keeps a null handle and gets the -1 fallback.
                if ((Boolean) m.invoke(_threadMXBean, _nullArguments)) {
                    getThreadAllocatedBytes = _threadMXBean.getClass().getMethod(METHOD_GET_THREAD_MEM_UTILIZATION, argTypes);
                    getThreadAllocatedBytes.setAccessible(true);
                }
            } catch (Exception e) {
                // in case of error just no more retry  
                _logger.log(Level.FINER, "JVM thread memory utilization check failed ", e);             
                getThreadAllocatedBytes = null; 
            }
            
            if(getThreadAllocatedBytes == null) {
                _logger.log(Level.INFO, "JVM thread memory utilization collection is disabled. Reported instances might lack memory information");
            }
        } catch(Exception e) {
            _logger.log(Level.WARNING, "Exception while checking support for thread CPU and Memory for deep-dive purpose. Reported instances might lack cpu and memory information ", e);
        }
    }
    
    public static Map<Long, ThreadInfo> getThreadInfo(long[] threadIds) {
        Map<Long, ThreadInfo> threadInfoMap = new HashMap<Long, ThreadInfo>();
        
        try {
            
            if(threadIds != null) {
                // The second argument caps each captured stack at the configured depth. The
                // returned array is parallel to threadIds, with null entries for ids whose threads
                // are not alive or do not exist.
                ThreadInfo currentInfo[] = _threadMXBean.getThreadInfo(threadIds, SingletonManager.getDeepdiveGlobalConfigurations().getDeepdiveMaxThreadStackDepth()); 
                
                if(currentInfo != null) {
                    for(int i = 0; i < threadIds.length; i++) {
                      // Null entries are skipped, so the map holds only threads that could be
                      // sampled; a null threadIds or a failed query leaves the map empty.
                      if(currentInfo[ i ] != null) {
                          threadInfoMap.put(threadIds[ i ], currentInfo[ i ]);
                      } 
                    }
                }
            } 
        } catch(Exception e) {
            _logger.log(Level.WARNING, "Failed to collect thread info data for deep-dive purpose. Reported instances might lack stack snapshot data", e);
        }
        
        return threadInfoMap;
    }
    
    
    
    /**
     * Returns null instead of throwing when the dump fails, so callers must handle a null array.
     */
    public static ThreadInfo[] dumpAllThreads(boolean collectLockedMonitors, boolean collectLockedSynchronizers) {
        try {
            return _threadMXBean.dumpAllThreads(collectLockedMonitors, collectLockedSynchronizers);
        } catch(Exception e) {
            _logger.log(Level.WARNING, "Failed to collect thread info data for deep-dive thread profiling purpose. Reported thread profiler dump may miss some snapshots", e);
            return null;
        }
    }
    
    public static Long getThreadBlockedTime(long threadId) {
        try {
            if(_blockedTimeCollectionSupported) {
                // getThreadInfo returns null for a thread that is not alive; the resulting
                // NullPointerException is caught and gives -1 without disabling collection.
                // getBlockedTime itself returns -1 while contention monitoring is disabled.
                ThreadInfo info = _threadMXBean.getThreadInfo(threadId);
                return info.getBlockedTime();
            } 
        } catch(Exception e) {
            // Only this exception type means the JVM cannot measure blocked time at all, so only
            // it turns the feature off for every later call.
            if(e instanceof UnsupportedOperationException) {
                _blockedTimeCollectionSupported = false;
                _logger.log(Level.WARNING, "JVM does not support thread Blocked time collection. Reported instances might lack blocked time information");
            } 
        } 
     
        return -1L;
    }


    
    public static Long getThreadCpuConsumption(long threadId) {
        try {
            if (_isThreadCpuTimeSupported) {
                // Value is in nanoseconds; the bean itself returns -1 when the thread is not alive
                // or CPU time measurement is disabled.
                long cpuConsumed = _threadMXBean.getThreadCpuTime(threadId);
                return cpuConsumed;
            }
        } catch(Exception exp) {
            _logger.log(Level.WARNING, "Failed to get Thread CPU utilization for deep-dive purpose. Reported instances might lack cpu time information ",exp);
        }        
        return -1L;
    }

    public static long [] getThreadCpuTime(long[] ids) {
        try {
            if (getThreadCpuTime != null) {           
                // The id array is wrapped in an Object[] so invoke passes it as the single long[]
                // parameter instead of spreading it.
                return (long[]) getThreadCpuTime.invoke(_threadMXBean, new Object[] {ids});
            }
        } catch(Exception exp) {
        	_logger.log(Level.WARNING, "Failed to get all threads cpu utilization  " , exp);
        }
        
        // The fallback keeps the result parallel to ids, with one -1 per id; ids must be non-null
        // because its length sizes the array.
        long[] cpuU = new long[ids.length];
        Arrays.fill(cpuU, -1L);
        return cpuU;
    }
    

    public static Long getThreadMemoryAllocation(long threadId) {
       // Delegates to the array form with one id, so both paths share the same handle and -1
       // fallback, and memU always has exactly one element.
       long[] memU = getThreadMemoryAllocation(new long[]{ threadId });
       if(_logger.isLoggable(Level.FINER)) {
           _logger.log(Level.FINER, "Thread '"+threadId+"' Memory utilization = " + memU[ 0 ]);
       }
       return memU[ 0 ];
   }

    public static long[] getThreadMemoryAllocation(long[] ids) {
        try {
            if (getThreadAllocatedBytes != null) {

                return (long[]) getThreadAllocatedBytes.invoke(_threadMXBean, new Object[] { ids });
            }
        } catch (Exception exp) {
            _logger.log(Level.WARNING, "Failed to get thread memory utilization for deep-dive purpose. Reported instances might lack memory allocation time information ", exp.getMessage());
        }

        long[] memU = new long[ids.length];
        Arrays.fill(memU, -1L);
        return memU;
    }

 
    
     
    /**
     * Unlike the other readers, this method and getAllThreadIds let exceptions from the bean
     * propagate.
     */
    public static int getThreadCount() {
        return _threadMXBean.getThreadCount();
    }

    public static long[] getAllThreadIds() {
        return _threadMXBean.getAllThreadIds();
    }
    
    /**
     * The first exception from the matching bean call clears the flag, and from then on the method
     * returns -1 at once without retrying.
     */
    static boolean isCurrThreadCpuTimeSupported = true;
    static boolean isCurrThreadUserTimeSupported = true;
    public static long getCurrentThreadCpuTime() {
        try {
            if (!isCurrThreadCpuTimeSupported) {
                return -1L;
            }
            return _threadMXBean.getCurrentThreadCpuTime();
        } catch (Exception e) {
            _logger.log(Level.WARNING, "Current thread CPU time is not supported");
            isCurrThreadCpuTimeSupported = false;
            return -1L;
        }
    }
    

    public static long getCurrentThreadUserTime() {
        try {
            if (!isCurrThreadUserTimeSupported) {
                return -1L;
            }
            return _threadMXBean.getCurrentThreadUserTime();
        } catch (Exception e) {
            _logger.log(Level.WARNING, "Current thread user time is not supported");
            isCurrThreadUserTimeSupported = false;
            return -1L;
        }
    }


}
