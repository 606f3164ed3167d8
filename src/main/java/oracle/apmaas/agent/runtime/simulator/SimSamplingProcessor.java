/*
 * Provides a no-op sampling processor: samples are discarded, nothing is stored, and the
 * invocation count is always 0.
 */
package oracle.apmaas.agent.runtime.simulator;

import oracle.apmaas.agent.runtime.instances.AgentInstanceSample;
import oracle.apmaas.agent.runtime.instances.SamplingProcessor;

public class SimSamplingProcessor extends SamplingProcessor {

	@Override
	public void initialize() {}

	@Override
	public void updateSample(AgentInstanceSample instance) {}

	@Override
	public void shutdown() {}

	@Override
	public int getSamplesInvocationCount() {return 0;} 

	@Override
	public void clearSamples() {}
}
