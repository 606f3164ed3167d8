/*
 * Holds the Deepdive settings as dynamic properties, each created with its property key and a
 * default, and exposes them through getters. The enable, interval and compression properties are
 * public fields that other classes read directly. The three integer limits are private and are
 * read through getters that substitute the default for any value that is zero or negative.
 */
package oracle.apmaas.agent.runtime.deepdive;

import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyInt;
import oracle.apmaas.common.agentToEngine.deepdive.utility.Compression;

public final class DeepdiveGlobalConfigurations
{
	// properties related to global settings, system issues
	public DeepdiveEnableCollectionsDynamicProperty m_deeepDiveCollectionEnabledDynamicPropertyBoolean = null;

	public DeepdiveCollectionIntervalDynamicProperty m_deepdiveCollectionIntervalDynamicProperty = null;

	private DynamicPropertyInt m_deepdiveThresholdSampleCountDynamicPropertyInt = null;

	private DynamicPropertyInt m_deepdiveMaxThreadStackDepthDynamicPropertyInt = null;

	private DynamicPropertyInt m_deepdiveMaxAllowedSnapshotsPerInstanceDynamicPropertyInt = null;

	public SnapshotsCompressionAlgorithmDynamicProperty m_snapshotsCompressionAlgorithmDynamicProperty = null;

	public DeepdiveGlobalConfigurations()
	{
		// Constructing the enable property already applies its configured value, which may start
		// collection or clean it up.
		m_deeepDiveCollectionEnabledDynamicPropertyBoolean = new DeepdiveEnableCollectionsDynamicProperty();
		m_deepdiveCollectionIntervalDynamicProperty = new DeepdiveCollectionIntervalDynamicProperty("oracle.apmaas.agent.deepdive.collectionInterval", DeepdiveConstants.DEFAULT_COLLECTION_INTERVAL);
		m_deepdiveThresholdSampleCountDynamicPropertyInt = new DynamicPropertyInt("oracle.apmaas.agent.deepdive.thresholdSampleCount", DeepdiveConstants.DEFAULT_THRESHOLD_SAMPLE_COUNT);
		m_deepdiveMaxThreadStackDepthDynamicPropertyInt = new DynamicPropertyInt("oracle.apmaas.agent.deepdive.maxThreadFrameDepth", DeepdiveConstants.DEFAULT_MAX_THREAD_STACK_DEPTH);
		m_deepdiveMaxAllowedSnapshotsPerInstanceDynamicPropertyInt = new DynamicPropertyInt("oracle.apmaas.agent.deepdive.maxAllowedSnapshotsPerInstance", DeepdiveConstants.DEFAULT_MAX_ALLOWED_SNAPSHOTS_PER_INSTANCE);
		m_snapshotsCompressionAlgorithmDynamicProperty = new SnapshotsCompressionAlgorithmDynamicProperty("oracle.apmaas.agent.deepdive.snapshotCompressionAlgorithm", Compression.CompressionAlgorithm.JAVA_DEFLATER_BEST_SPEED);
	}

	public boolean isDeepdiveDisabled()
	{
		// Inverse of isDeepdiveEnabled; the collector checks this before scheduling, and its task
		// checks it again before each sample.
		return !m_deeepDiveCollectionEnabledDynamicPropertyBoolean.value;
	}

	public boolean isDeepdiveEnabled()
	{
		return m_deeepDiveCollectionEnabledDynamicPropertyBoolean.value;
	}

	public void enableDeepdiveCollection()
	{
		// Sets the flag directly, without starting the collector or reporting the configuration as
		// the property's update path does.
		m_deeepDiveCollectionEnabledDynamicPropertyBoolean.value = true;
	}

	public long getDeepdiveCollectionInterval()
	{
		// Unlike the integer getters below, this getter puts no default in place of a zero or
		// negative interval.
		return m_deepdiveCollectionIntervalDynamicProperty.value;
	}

	public int getDeepdiveThresholdSampleCount()
	{
		// For example, a configured count of 0 or -3 yields DEFAULT_THRESHOLD_SAMPLE_COUNT, while
		// 5 is returned as is.
		return (m_deepdiveThresholdSampleCountDynamicPropertyInt.value > 0) ? m_deepdiveThresholdSampleCountDynamicPropertyInt.value : DeepdiveConstants.DEFAULT_THRESHOLD_SAMPLE_COUNT;
	}

	public int getDeepdiveMaxThreadStackDepth()
	{
		return (m_deepdiveMaxThreadStackDepthDynamicPropertyInt.value > 0) ? m_deepdiveMaxThreadStackDepthDynamicPropertyInt.value : DeepdiveConstants.DEFAULT_MAX_THREAD_STACK_DEPTH;
	}

	public int getDeepdiveMaxAllowedSnapshotsPerInstance()
	{
		return (m_deepdiveMaxAllowedSnapshotsPerInstanceDynamicPropertyInt.value > 0) ? m_deepdiveMaxAllowedSnapshotsPerInstanceDynamicPropertyInt.value : DeepdiveConstants.DEFAULT_MAX_ALLOWED_SNAPSHOTS_PER_INSTANCE;
	}

}
