/*
 * Tracks which compression algorithm applies to thread stack snapshots, parsing the configured
 * property into the algorithm enum on each update and keeping the previous algorithm when parsing
 * fails.
 */
package oracle.apmaas.agent.runtime.deepdive;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyString;
import oracle.apmaas.common.agentToEngine.deepdive.utility.Compression;

/**
 * Deepdive thread stack snapshots compression algorithm 
 *
 */
public class SnapshotsCompressionAlgorithmDynamicProperty extends DynamicPropertyString
{
	private final static Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);

	/**
	 * Volatile so that threads calling getValue see an update made on another thread without
	 * locking.
	 */
	private volatile Compression.CompressionAlgorithm value;

	/**
	 * @param name Property name of the Deepdive thread stack snapshots compression algorithm
	 * @param value Initial default value
	 */
	public SnapshotsCompressionAlgorithmDynamicProperty(String name, Compression.CompressionAlgorithm value)
	{
		super(name);
		this.value = value;
	}

	@Override
	public void updatedProperty(String propertyName)
	{
		String newValue = GlobalDefinitions.getProperty(propertyName);
		try
		{
			value = Compression.CompressionAlgorithm.getEnum(newValue);
		}
		catch (Exception e)
		{
			// The failure is logged at INFO, and the value set before, initially the constructor's
			// default, stays in effect.
			_logger.log(Level.INFO, "Invalid Deepdive thread stack snapshots compression algorithm name : " + newValue + ". Supported values are : " + Arrays.toString(Compression.CompressionAlgorithm.values()));
		}
	}

	public Compression.CompressionAlgorithm getValue()
	{
		return value;
	}

}
