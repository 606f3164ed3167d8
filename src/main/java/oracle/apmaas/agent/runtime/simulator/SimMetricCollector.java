/*
 * Implements a metric collector whose overrides forward to MetricCollector. The startup, shutdown,
 * setSender, getConfig and register overrides add a lock on this collector, while the rest forward
 * without one. Instead of creating a timer during initialization, it hands out one daemon Timer
 * that is created on first request.
 */
package oracle.apmaas.agent.runtime.simulator;

import java.util.Timer;

import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricConfig;
import oracle.apmaas.agent.agtutil.metric.collector.MetricListener;
import oracle.apmaas.common.agentToEngine.utils.SenderQueue;

public class SimMetricCollector extends MetricCollector {
	
	/**
	 * Static, so every SimMetricCollector in the JVM schedules on the same timer thread instead of
	 * each creating its own.
	 */
	static Timer timer;
	
	protected void initTimer() {
		// The timer is created lazily in getTimer().
	}

	/**
	 * Uses double-checked creation under the class lock, so concurrent first callers end up
	 * sharing one Timer. The true flag makes its thread a daemon, so the timer alone does not keep
	 * the JVM alive.
	 */
	protected Timer getTimer() {
		if (timer == null) {
			synchronized(SimMetricCollector.class) {
				if (timer == null)
					timer = new Timer("Oracle APMaaS  MetricCollectorTimer", true);
			}
		}
		return timer;
	}

	/**
	 * These synchronized overrides lock on this collector object, so a startup cannot interleave
	 * with shutdown, setSender, getConfig or register on the same collector.
	 */
	@Override
	public synchronized void startup() {
		super.startup();
	}

	@Override
	public synchronized void startup(MetricConfig config) {
		super.startup(config);
	}

	@Override
	public synchronized void shutdown() {
		super.shutdown();
	}

	@Override
	public boolean isRunning() {
		return super.isRunning();
	}

	@Override
	public synchronized void setSender(SenderQueue sender) {
		super.setSender(sender);
	}

	@Override
	public synchronized MetricConfig getConfig() {
		return super.getConfig();
	}

	@Override
	public synchronized boolean register(String identity,
			MetricListener listener) {
		return super.register(identity, listener);
	}

	@Override
	public void unregister(String identity) {
		super.unregister(identity);
	}

	@Override
	public boolean isEnabled(String identity) {
		return super.isEnabled(identity);
	}

	@Override
	public boolean isActive(String identity) {
		return super.isActive(identity);
	}

	@Override
	public void setActive(String identity, boolean active) {
		super.setActive(identity, active);
	}

	@Override
	public boolean updateMetric(String identity, Object metric) {
		return super.updateMetric(identity, metric);
	}

	@Override
	public void resetMBeanLifetime(String identity) {
		super.resetMBeanLifetime(identity);
	}

	@Override
	public long getUpdateMetricCount() {
		return super.getUpdateMetricCount();
	}
	
	@Override
	public long getStartupCount() {
		return super.getStartupCount();
	}

	@Override
	public long getRegisterCount() {
		return super.getRegisterCount();
	}

	@Override
	public long getUnregisterCount() {
		return super.getUnregisterCount();
	}
}
