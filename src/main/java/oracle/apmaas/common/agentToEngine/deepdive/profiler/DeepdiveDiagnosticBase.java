package oracle.apmaas.common.agentToEngine.deepdive.profiler;

import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Base of the deepdive diagnostic observations the agent uploads (profiler chunks, histograms, dumps and their
 * statuses); its subclass holds the data. Their JSON form is that of their getters only: the subclass's public
 * fields hold the same values and are not written a second time.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeepdiveDiagnosticBase implements IDeepdiveDiagnosticData
{
	/**
	 * Every subclass reports this one observation type, whatever diagnostic it carries.
	 */
	@Override
	public ObservationTypeEnum getType()
	{
		return ObservationTypeEnum.DeepdiveDiagnosticData;
	}
}
