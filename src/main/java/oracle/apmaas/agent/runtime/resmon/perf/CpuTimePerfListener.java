/*
 * Measures what share of the process CPU time between start and stop went to agent
 * instrumentation, and rates it against default thresholds of 30 and 50 percent. start records a
 * CPU-time baseline, resets the shared agent-time counter and turns on sampling in
 * InternalInstrumentationMetricCollector. stop takes the CPU-time delta, reads and resets that
 * counter, and restores the saved metric flag. getStatus then computes the ratio and decides
 * whether the next sample uses wall-clock timing.
 */
package oracle.apmaas.agent.runtime.resmon.perf;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricCollector;

public class CpuTimePerfListener extends BasePerfListener implements SamplePerfListener {
    static final String NAME = "CpuTime";

    long lastProcessTime;
    long processTime;
    long agentTime;
    boolean enableInstrumentationMetric;
    boolean useWallClock = false;

    public CpuTimePerfListener() {
        super(30.0f, 50.0f);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public PerfStatus getStatus() {
        PerfStatus res = super.getStatus();

        if (processTime > 0) {
            // For example, agentTime 12 against processTime 100 gives 12 percent, which is GREEN
            // with the default thresholds.
            float ratio = (float)agentTime / (float)processTime * 100;
            updateStatus(res, ratio);
        } else if (agentTime == 0) {
            res.setStatus(Status.GREEN);
        }

        if (res.getStatus() == Status.GREEN) {
            // No problem so far, swith to use CPUTime
            useWallClock = false;
        } else {
            // Any non-GREEN result, including a null status, makes the next start() ask the
            // collector for wall-clock timing.
            useWallClock = true;
        }
        return res;
    }

    @Override
    public void start() {
        lastProcessTime = getProcessTime();
        InternalInstrumentationMetricCollector.agentTime.getAndSet(0);

        // Saved so that stop() can restore the caller's setting after the next line forces metrics
        // on for the sample.
        enableInstrumentationMetric = InternalInstrumentationMetricCollector.enableInstrumentationMetric;
        InternalInstrumentationMetricCollector.useWallClock = useWallClock;
        InternalInstrumentationMetricCollector.perfSampling = true;
        InternalInstrumentationMetricCollector.enableInstrumentationMetric = true;
    }

    private long getProcessTime() {
        long time = 0;

        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            time = ((com.sun.management.OperatingSystemMXBean)bean).getProcessCpuTime();
        } else {
            try {
                // Falls back to reading the same attribute through the platform MBean server; any
                // failure leaves the time at zero.
                final MBeanServer mbServer = ManagementFactory.getPlatformMBeanServer();
                final ObjectName osObjectName = MBeanHelper.getObjectName("java.lang:type=OperatingSystem");
                time = (Long)mbServer.getAttribute(osObjectName, "ProcessCpuTime");
            } catch (Exception e) {
            }
        }

        return time;
    }

    @Override
    public void stop() {
        long time = getProcessTime();
        this.processTime = time - this.lastProcessTime;
        InternalInstrumentationMetricCollector.perfSampling = false;
        InternalInstrumentationMetricCollector.enableInstrumentationMetric = enableInstrumentationMetric;
        this.agentTime = InternalInstrumentationMetricCollector.agentTime.getAndSet(0);
    }
}
