/*
 * Rates used heap as a percentage of maximum heap, with default thresholds of 80 and 90 percent,
 * reading current usage on each getStatus call.
 */
package oracle.apmaas.agent.runtime.resmon.perf;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class HeapMemPerfListener extends BasePerfListener {
    static final String NAME = "HeapMemory";
    static final MemoryMXBean MEMORY_MXBEAN;

    static {
        MEMORY_MXBEAN = ManagementFactory.getMemoryMXBean();
    }

    public HeapMemPerfListener() {
        super(80.0f, 90.0f);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public PerfStatus getStatus() {
        PerfStatus res = super.getStatus();

        MemoryUsage heapMU = MEMORY_MXBEAN.getHeapMemoryUsage();
        long max = heapMU.getMax();
        // A max of -1 means the maximum is undefined, so no status is set. Otherwise, for example,
        // 850 MB used of 1000 MB gives 85 percent, which is YELLOW.
        if (max != -1) {
            long used = heapMU.getUsed();
            float usage = (float)used / max * 100;
            updateStatus(res, usage);
        }
        return res;
    }
}
