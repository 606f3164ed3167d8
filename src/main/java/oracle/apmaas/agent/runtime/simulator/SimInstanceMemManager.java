/*
 * Provides an inert instance memory manager for the simulator. Its run, initialize, setters,
 * estimate counters, interval and configuration callbacks do nothing, so no state is kept, and
 * validateConfiguration accepts every configuration.
 */
package oracle.apmaas.agent.runtime.simulator;

import oracle.apmaas.agent.runtime.instances.InstanceMemManager;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;

public class SimInstanceMemManager extends InstanceMemManager {

	public SimInstanceMemManager() {
		super();
	}

	@Override
	public void run() {
	}

	@Override
	public void initialize() {
	}

	
	@Override
	public boolean shouldAbridge() {
		// Always false, because setShouldAbridge stores nothing. A caller that sets true still
		// reads false here, and shouldHaltInstances behaves the same way.
		return false;
	}

	@Override
	public void setShouldAbridge(boolean shouldAbridge) {
	}

	@Override
	public boolean shouldHaltInstances() {
		return false;
	}

	@Override
	public void setShouldHaltInstances(boolean shouldHaltInstances) {
	}

	@Override
	public void incrementInvocationEstimate(int num) {
	}

	@Override
	public void decrementInvocationEstimate(int num) {
	}

	@Override
	public void startNewInterval() {
	}

	@Override
	public void refreshedConfiguration(ConfigurationTypeEnum type, long timestamp) {}
	@Override
	public void removedConfiguration(ConfigurationTypeEnum type) {}
	@Override
	public boolean validateConfiguration(ConfigurationTypeEnum type, IConfiguration configuration) {return true;}

}
