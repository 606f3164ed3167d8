/*
 * Keeps the Deepdive on/off switch in step with its configuration property: each update reads the
 * property, checks that it is true or false, and when the value changes either starts collection
 * or calls the collector's cleanup; every update ends by reporting the resulting value.
 */
package oracle.apmaas.agent.runtime.deepdive;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.runtime.config.ConfigurationReporter;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.utility.trace.ErrMsgID;

public class DeepdiveEnableCollectionsDynamicProperty extends DynamicPropertyBoolean
{
	private final static Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);

	public DeepdiveEnableCollectionsDynamicProperty()
	{
		super("oracle.apmaas.agent.deepdive.enableCollections", true);
		updatedProperty("oracle.apmaas.agent.deepdive.enableCollections");
	}

	@Override
	public void updatedProperty(String propertyName)
	{

		String enable = GlobalDefinitions.getProperty(propertyName);
		String errorMsg = null;

		if (enable != null)
		{
			// Matching is case-insensitive, so "TRUE" is accepted; any other text, such as "yes",
			// leaves the current value unchanged and only records an error for the report.
			if (enable.isEmpty() || !enable.toLowerCase().matches("true|false"))
			{
				errorMsg = "Err_" + ErrMsgID.APMS3001 + ": invalid configuration value : " + enable;
				_logger.log(Level.WARNING, "Deepdive - Failed to enable/disable Deepdive data collection. It seems that the property value is not correct, please recheck it.");
			}
			else
			{
				Boolean newValue = Boolean.valueOf(enable);

				if (value != newValue)
				{
					// Set before starting, since startDeepdiveDataCollection returns early while
					// the global configuration still reports collection as disabled.
					value = newValue;
					if (value)
					{
						SingletonManager.getDeepdiveDataCollector().startDeepdiveDataCollection();
						_logger.log(Level.INFO, "Deepdive - Successfully enabled Deepdive data collection");
					}
					else
					{
						SingletonManager.getDeepdiveDataCollector().cleanup();
						_logger.log(Level.INFO, "Deepdive - Successfully disabled Deepdive data collection");
					}

				}
			}
		}
		else if (!value)
		{
			value = true;
			SingletonManager.getDeepdiveDataCollector().startDeepdiveDataCollection();
		}

		ConfigurationReporter.reportConfiguration(propertyName, String.valueOf(value), errorMsg);
	}
}
