/*
 * Holds the registration body as an ordered map of five entries, which write serializes through
 * the shared Jackson mapper straight onto the request stream.
 */
package oracle.apmaas.common.agentToEngine.emaas;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.apmaas.common.agentToEngine.serialization.IWriteableSet;
import oracle.apmaas.common.agentToEngine.serialization.JacksonUtils;

/**
 * Body of a registration with the security service, written as JSON:
 * <pre>{"tenant":..,"registrationKey":..,"agentId":..,"recovery":true|false,"properties":{name:value,..}}</pre>
 */
public class SecurityServiceRegistrationData implements IWriteableSet
{
	/**
	 * A LinkedHashMap keeps insertion order, so the JSON fields come out as tenant,
	 * registrationKey, agentId, recovery, properties.
	 */
	private final Map<String, Object> m_data = new LinkedHashMap<String, Object>();

	public SecurityServiceRegistrationData(String tenant, String registrationKey, String agentId, boolean recovery,
			Map<String, String> properties)
	{
		m_data.put("tenant", tenant);
		m_data.put("registrationKey", registrationKey);
		m_data.put("agentId", agentId);
		m_data.put("recovery", recovery);
		// Null properties are replaced by an empty map, so the body carries {} rather than null.
		m_data.put("properties", properties == null ? new LinkedHashMap<String, String>() : properties);
	}

	@Override
	public void write(OutputStream out) throws IOException
	{
		JacksonUtils.getInstance().writeValue(out, m_data);
	}
}
