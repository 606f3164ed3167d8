package oracle.apmaas.agent.runtime.context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks the cache sizes of hot types, per agent module.
 */
public class MemoryManager {
    /**
     * Keyed by class name, so same-named classes from different class loaders share one entry.
     */
    private ConcurrentHashMap<String, HotType> trackedTypes = new ConcurrentHashMap<>(3);

    /**
     * If two threads race, putIfAbsent keeps one instance and the second get returns that winner
     * to both, so no update lands on a discarded HotType.
     */
    private HotType getOrCreateHotType(Class hotTypeClass) {
        // this is the thread safe way to do it, try to get, create, put if absent, then safe to get.
        HotType hotType = trackedTypes.get(hotTypeClass.getName());
        if (hotType == null) {
            trackedTypes.putIfAbsent(hotTypeClass.getName(), hotType = new HotType());
            hotType = trackedTypes.get(hotTypeClass.getName());
        }
        return hotType;
    }

    /**
     * Sets the bytes of contribution of a hot type.
     * This is bytes must be in terms of the entire HotType class
     * instance that is passed in.  If the HotType holds a hashmap or
     * other collection - bytes must describe the whole HotType, not just
     * the actual collection itself.
     * @param hotTypeClass the hot type consuming this space.
     * @param agentModuleClass Used to keep track of which module is actually consuming this space.
     * @param bytes specific size in bytes the hot type currently consumes
     */
    public void setBytes(Class hotTypeClass, Class agentModuleClass, long bytes) {
        getOrCreateHotType(hotTypeClass).setBytes(agentModuleClass, bytes);
    }

    /**
     * Same as set bytes, but instead of updating totals, will add or subtract amount provided to the HotType instance
     * @param hotTypeClass the hot type consuming this space.
     * @param agentModuleClass Used to keep track of which module is actually consuming this space.
     * @param bytes The (+ or -) number of bytes growth/contraction of the hottype cache size.
     */
    public void addOrSubtractBytes(Class hotTypeClass, Class agentModuleClass, long bytes) {
        getOrCreateHotType(hotTypeClass).addOrSubtractBytes(agentModuleClass, bytes);
    }

    /**
     * Retreive current size of the hotType in bytes.
     * @return size in bytes summed over all modules
     */
    public long getCurrentBytes(Class hotTypeClass) {
        return getOrCreateHotType(hotTypeClass).getCurrentBytes();
    }

    public double getCurrentMB(Class hotTypeClass) {
        // Binary megabytes: 1048576 bytes gives 1.0.
        return getCurrentBytes(hotTypeClass) / (1024 *1024d);
    }

    /**
     * Percentage of the heap currently in use, e.g. 10 MB tracked of 200 MB used gives 5.0.
     */
    public double getHeapContribution(Class hotTypeClass) {
        long currentBytes = getCurrentBytes(hotTypeClass);
        long heapUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        return 100*currentBytes / (double)heapUsed;
    }
    private static class HotType {
        private ConcurrentHashMap<String, AtomicLong> currentBytes = new ConcurrentHashMap<>(2);

        /**
         * Same putIfAbsent-then-get pattern as getOrCreateHotType, per module class name.
         */
        private AtomicLong getOrCreateLong(Class moduleClass) {
            AtomicLong bytes = currentBytes.get(moduleClass.getName());
            if (bytes == null) {
                currentBytes.putIfAbsent(moduleClass.getName(), bytes = new AtomicLong(0));
                bytes = currentBytes.get(moduleClass.getName());
            }
            return bytes;
        }

        void setBytes(Class moduleClass, long bytes) {
            // Replaces only this module's total; other modules' counts are untouched.
            getOrCreateLong(moduleClass).getAndSet(bytes);
        }

        void addOrSubtractBytes(Class moduleClass, long bytes) {
            getOrCreateLong(moduleClass).addAndGet(bytes);
        }

        /**
         * Sums the modules one by one, so concurrent updates may be reflected only partly.
         */
        long getCurrentBytes() {
            long totalBytes = 0;
            for (AtomicLong bytes: currentBytes.values()) {
                totalBytes += bytes.get();
            }
            return totalBytes;
        }
    }
}
