package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.utils.SenderQueue;

/**
 * Collects the metrics of the listeners registered by identity (see {@link MetricNames}).
 * <ul>
 * <li>While running, every identity enabled by the {@link MetricConfig} is active: its listener is told so and a
 * {@link ReportingTask} runs on the collector's timer thread every collection interval (the listener's own, else
 * the configured one), aligned to the wall clock.</li>
 * <li>Each run takes the metric object of a {@link ScheduledMetricListener}, the period snapshot of an
 * {@link AggregateMetricListener} or the {@link InstanceMetric} of an {@link InstanceMetricListener}; a metric
 * object implementing an *MXBean interface is published (when JMX is enabled) as the platform MBean
 * "oracle.apmaas.agent.metric:type=&lt;MetricObject type&gt;,name=&lt;identity&gt;"; the listener's metric set, if
 * any, is added to the sender.</li>
 * <li>{@link #updateMetric(String, Object)} hands pushed updates to the identity's instance or aggregate listener;
 * metric objects pushed to an instance listener are published the same way.</li>
 * </ul>
 * {@link #startup(MetricConfig)} (re)starts the collector with new settings; {@link #shutdown()} deactivates every
 * identity and removes its MBean.
 */
public class MetricCollector
{
    private static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.METRIC);
    private static final String MBEAN_DOMAIN = "oracle.apmaas.agent.metric";
    private static volatile MetricCollector s_singleton;

    private final Map<String, Registration> m_registry = new ConcurrentHashMap<String, Registration>();
    /**
     * The same fallback settings that startup uses for a null config.
     */
    private volatile MetricConfig m_config = MetricUtils.ConfigHelper.convert(null);
    private volatile boolean m_running = false;
    private volatile SenderQueue m_sender;
    /**
     * Read and replaced only under the collector's lock (startup, shutdown, apply).
     */
    private Timer m_timer;

    private final AtomicLong m_updateMetricCount = new AtomicLong();
    private final AtomicLong m_startupCount = new AtomicLong();
    private final AtomicLong m_registerCount = new AtomicLong();
    private final AtomicLong m_unregisterCount = new AtomicLong();

    public MetricCollector()
    {
        initTimer();
    }

    /**
     * @return the collector of the agent
     */
    public static MetricCollector getSingleton()
    {
        // Double-checked locking; it is correct only because s_singleton is volatile.
        if (s_singleton == null)
        {
            synchronized (MetricCollector.class)
            {
                if (s_singleton == null)
                {
                    s_singleton = new MetricCollector();
                }
            }
        }
        return s_singleton;
    }

    protected void initTimer()
    {
        // A daemon thread, so the collector never keeps the JVM alive.
        m_timer = new Timer("Oracle APMaaS  MetricCollectorTimer", true);
    }

    protected Timer getTimer()
    {
        return m_timer;
    }

    /**
     * Starts (or restarts) the collector with its current settings.
     */
    public synchronized void startup()
    {
        startup(m_config);
    }

    /**
     * Starts (or restarts) the collector with the settings: identities are (de)activated and rescheduled.
     */
    public synchronized void startup(MetricConfig config)
    {
        m_config = config != null ? config : MetricUtils.ConfigHelper.convert(null);
        // Shutdown cancels and drops the timer, and a cancelled Timer cannot schedule again, so a
        // restart needs a new one.
        if (getTimer() == null)
        {
            initTimer();
        }
        // Must be set before apply, which deactivates every identity while not running.
        m_running = true;
        m_startupCount.incrementAndGet();
        // Every registration is reapplied, so active identities are rescheduled with the new
        // interval.
        for (Registration reg : m_registry.values())
        {
            apply(reg);
        }
        s_logger.log(Level.INFO, "MetricCollector started with settings " + m_config);
    }

    /**
     * Deactivates every identity, removes the published MBeans and stops the timer.
     */
    public synchronized void shutdown()
    {
        // Cleared first so that no apply during shutdown can reactivate an identity.
        m_running = false;
        for (Registration reg : m_registry.values())
        {
            deactivate(reg);
        }
        if (m_timer != null)
        {
            // Cancelling drops all scheduled tasks, but a run already in progress may finish.
            m_timer.cancel();
            m_timer = null;
        }
        s_logger.log(Level.FINE, "MetricCollector stopped");
    }

    public boolean isRunning()
    {
        return m_running;
    }

    /**
     * @param sender the queue the metric sets are added to
     */
    public synchronized void setSender(SenderQueue sender)
    {
        m_sender = sender;
    }

    public synchronized MetricConfig getConfig()
    {
        return m_config;
    }

    /**
     * Registers the listener for the identity and activates it if the collector runs and the identity is enabled.
     *
     * @return false if the identity already has a listener, or a singular instance listener already serves
     *         another identity
     */
    public synchronized boolean register(String identity, MetricListener listener)
    {
        if (identity == null || listener == null)
        {
            return false;
        }
        if (m_registry.containsKey(identity))
        {
            s_logger.log(Level.INFO, "Metric identity " + identity + " already has a listener, " + listener.getClass().getName() + " not registered");
            return false;
        }
        // Same-object check: one singular listener instance may serve only one identity.
        if (listener instanceof InstanceMetricListener && ((InstanceMetricListener)listener).isSingular())
        {
            for (Registration reg : m_registry.values())
            {
                if (reg.listener == listener)
                {
                    s_logger.log(Level.WARNING, "Metric listener " + listener.getClass().getName() + " serves a single identity, already "
                            + reg.identity + ", not " + identity);
                    return false;
                }
            }
        }
        Registration reg = new Registration(identity, listener);
        m_registry.put(identity, reg);
        m_registerCount.incrementAndGet();
        // Registration succeeds even while stopped; the identity is activated by the next startup.
        apply(reg);
        return true;
    }

    public synchronized void unregister(String identity)
    {
        Registration reg = m_registry.remove(identity);
        if (reg != null)
        {
            deactivate(reg);
            m_unregisterCount.incrementAndGet();
        }
    }

    /**
     * @return whether the settings allow collecting the identity
     */
    public boolean isEnabled(String identity)
    {
        return m_config.isEnabled(identity);
    }

    /**
     * @return whether the identity is registered and being collected
     */
    public boolean isActive(String identity)
    {
        Registration reg = m_registry.get(identity);
        return reg != null && reg.active;
    }

    /**
     * Suspends (false) or resumes (true) a registered identity; a resumed identity is active only while the
     * collector runs and the identity is enabled.
     */
    public synchronized void setActive(String identity, boolean active)
    {
        Registration reg = m_registry.get(identity);
        if (reg != null)
        {
            // The suspension survives restarts; apply keeps the identity inactive until it is
            // resumed.
            reg.suspended = !active;
            apply(reg);
        }
    }

    /**
     * Hands a pushed update to the listener of an active identity.
     *
     * @return true if a listener took the update
     */
    public boolean updateMetric(String identity, Object metric)
    {
        Registration reg = m_registry.get(identity);
        // Updates for an unknown or inactive identity, or with a null metric, are dropped.
        if (reg == null || !reg.active || metric == null)
        {
            return false;
        }
        m_updateMetricCount.incrementAndGet();
        try
        {
            // A listener implementing both interfaces takes the instance path.
            if (reg.listener instanceof InstanceMetricListener)
            {
                ((InstanceMetricListener)reg.listener).updateMetric(identity, metric);
                publish(reg, metric);
                return true;
            }
            if (reg.listener instanceof AggregateMetricListener)
            {
                // Read once because deactivation may clear the field concurrently. Locking the
                // aggregate serializes this with the collection's reset.
                AggregateMetric aggregate = reg.aggregate;
                if (aggregate != null)
                {
                    synchronized (aggregate)
                    {
                        ((AggregateMetricListener)reg.listener).updateMetric(identity, aggregate, metric);
                    }
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            s_logger.log(Level.FINE, "Failed to update metric " + identity, e);
        }
        return false;
    }

    /**
     * Ends the life of the identity's MBean: it is removed, and registered anew from the next metric object.
     */
    public void resetMBeanLifetime(String identity)
    {
        Registration reg = m_registry.get(identity);
        if (reg != null)
        {
            unpublish(reg);
        }
    }

    public long getUpdateMetricCount()
    {
        return m_updateMetricCount.get();
    }

    public long getStartupCount()
    {
        return m_startupCount.get();
    }

    public long getRegisterCount()
    {
        return m_registerCount.get();
    }

    public long getUnregisterCount()
    {
        return m_unregisterCount.get();
    }

    /**
     * One collection of the identity (run by its {@link ReportingTask}).
     */
    void collect(String identity)
    {
        Registration reg = m_registry.get(identity);
        if (reg == null || !reg.active)
        {
            return;
        }
        try
        {
            Object metric;
            if (reg.listener instanceof AggregateMetricListener)
            {
                AggregateMetric aggregate = reg.aggregate;
                // Deactivated between the active check and here.
                if (aggregate == null)
                {
                    return;
                }
                synchronized (aggregate)
                {
                    metric = ((AggregateMetricListener)reg.listener).getAggregateMetricAndReset(identity, aggregate);
                }
            }
            else if (reg.listener instanceof ScheduledMetricListener)
            {
                metric = ((ScheduledMetricListener)reg.listener).getMetric(identity);
            }
            else if (reg.listener instanceof InstanceMetricListener)
            {
                metric = ((InstanceMetricListener)reg.listener).getInstanceMetricAndReset();
            }
            else
            {
                return;
            }
            // A null metric means nothing for this period: nothing is published or sent, and the
            // run still counts as a success.
            if (metric != null)
            {
                publish(reg, metric);
                send(identity, reg.listener.getMetricSet(identity, metric));
            }
            // The first failure logs at WARNING, repeats log at FINE, and a successful run re-arms
            // the warning.
            reg.failed = false;
        }
        catch (Throwable t)
        {
            // Everything else is caught so nothing escapes to the shared java.util.Timer thread.
            // An uncaught exception would end that Timer and every identity's schedule with it.
            if (t instanceof ThreadDeath)
            {
                throw (ThreadDeath)t;
            }
            s_logger.log(reg.failed ? Level.FINE : Level.WARNING, "Failed to collect metric " + identity, t);
            reg.failed = true;
        }
    }

    private void send(String identity, Object metricSet)
    {
        if (metricSet == null)
        {
            return;
        }
        SenderQueue sender = m_sender;
        // A set that is not an IObservation, or one produced before a sender is set, is dropped
        // with a FINE log.
        if (sender != null && metricSet instanceof IObservation)
        {
            sender.add((IObservation)metricSet);
        }
        else
        {
            s_logger.log(Level.FINE, "Metric set of " + identity + " not sent [sender=" + sender + ", set=" + metricSet.getClass().getName() + "]");
        }
    }

    private void publish(Registration reg, Object metric) throws Exception
    {
        // Only *MXBean metric objects are published; this check needs no lock.
        if (MBeanManager.getMXBeanInterface(metric.getClass()) == null)
        {
            return;
        }
        // The lock serializes publish and unpublish of one identity between update threads and the
        // timer thread.
        synchronized (reg)
        {
            // checked under the lock: a restart that turned JMX off or deactivated the identity has unpublished it
            if (!m_config.isEnableJmx() || !reg.active)
            {
                return;
            }
            // If the MBean was removed meanwhile, e.g. by resetMBeanLifetime, it is registered
            // anew.
            if (reg.published && MBeanManager.isRegistered(reg.identity))
            {
                MBeanManager.updateMetricMBean(reg.identity, metric);
            }
            else
            {
                MetricObject type = metric.getClass().getAnnotation(MetricObject.class);
                if (type == null)
                {
                    type = reg.listener.getClass().getAnnotation(MetricObject.class);
                }
                // Example: type "Heap" and identity "jvm" give
                // "oracle.apmaas.agent.metric:type=Heap,name=jvm". An identity containing ',', '='
                // or ':' makes the name malformed, and the metric is not published.
                ObjectName name = MBeanHelper.getObjectName(MBEAN_DOMAIN + ":type=" + (type != null ? type.type() : "metric") + ",name="
                        + reg.identity);
                if (name == null)
                {
                    return;
                }
                MBeanManager.registerMBean(reg.identity, name, metric);
                reg.published = true;
            }
        }
    }

    private void unpublish(Registration reg)
    {
        synchronized (reg)
        {
            if (reg.published)
            {
                MBeanManager.unregisterMBean(reg.identity);
                reg.published = false;
            }
        }
    }

    /**
     * Brings the registration in line with the collector state and settings; called with the collector locked.
     */
    private void apply(Registration reg)
    {
        // An identity is active only while running, not suspended and enabled; otherwise it is
        // deactivated.
        if (!m_running || reg.suspended || !m_config.isEnabled(reg.identity))
        {
            deactivate(reg);
            return;
        }
        if (!reg.active)
        {
            // The aggregate is created only on becoming active, so a restart keeps the one already
            // accumulating.
            if (reg.listener instanceof AggregateMetricListener)
            {
                reg.aggregate = ((AggregateMetricListener)reg.listener).initializeAggregateMetric();
            }
            reg.active = true;
            setListenerActive(reg, true);
        }
        if (!m_config.isEnableJmx())
        {
            // With JMX off the MBean is removed; it is registered again from the next metric once
            // JMX is back on.
            unpublish(reg);
        }
        if (reg.task != null)
        {
            // Cancelling the previous task keeps exactly one task per identity.
            reg.task.cancel();
        }
        long period = getInterval(reg);
        reg.task = new ReportingTask(this, reg.identity);
        // Aligned to the wall clock. Example: period 60000 at now%period = 36789 gives a first
        // delay of 23211, i.e. the next whole minute. At a remainder of 0 the delay is a full
        // period. The period must be positive.
        getTimer().scheduleAtFixedRate(reg.task, period - System.currentTimeMillis() % period, period);
    }

    private void deactivate(Registration reg)
    {
        if (reg.task != null)
        {
            reg.task.cancel();
            reg.task = null;
        }
        if (reg.active)
        {
            reg.active = false;
            // Updates accumulated since the last collection are discarded, and reactivation starts
            // a fresh aggregate.
            reg.aggregate = null;
            setListenerActive(reg, false);
        }
        // Always called, so a published MBean never outlives an inactive identity.
        unpublish(reg);
    }

    private void setListenerActive(Registration reg, boolean active)
    {
        try
        {
            // A failing listener is only logged; the registration's state changes regardless.
            reg.listener.setActive(active);
        }
        catch (RuntimeException e)
        {
            s_logger.log(Level.WARNING, "Metric listener of " + reg.identity + " failed to " + (active ? "start" : "stop"), e);
        }
    }

    private int getInterval(Registration reg)
    {
        int own = 0;
        if (reg.listener instanceof ScheduledMetricListener)
        {
            own = ((ScheduledMetricListener)reg.listener).getCollectionInterval();
        }
        else if (reg.listener instanceof AggregateMetricListener)
        {
            own = ((AggregateMetricListener)reg.listener).getCollectionInterval();
        }
        // An own interval of 0 or less, and every instance listener, uses the configured interval.
        return own > 0 ? own : m_config.getCollectionInterval();
    }

    /**
     * A registered identity and its collection state.
     */
    private static class Registration
    {
        final String identity;
        final MetricListener listener;
        /**
         * Written under the collector's lock but read without it by updateMetric, collect and
         * isActive.
         */
        volatile boolean active;
        volatile boolean suspended;
        volatile AggregateMetric aggregate;
        volatile ReportingTask task;
        /**
         * Guarded by the registration's own lock in publish and unpublish.
         */
        volatile boolean published;
        volatile boolean failed;

        Registration(String identity, MetricListener listener)
        {
            this.identity = identity;
            this.listener = listener;
        }
    }
}
