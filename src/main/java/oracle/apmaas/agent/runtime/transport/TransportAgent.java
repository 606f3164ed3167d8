/*
 * Agent-side Transport that passes all constructor arguments unchanged to the base Transport and
 * supplies EchoObservationsAgent as its echo-observations object.
 */
package oracle.apmaas.agent.runtime.transport;

import java.util.Map;

import oracle.apmaas.agent.agtutil.trace.EchoObservationsAgent;
import oracle.apmaas.common.agentToEngine.agent.IEchoObservations;
import oracle.apmaas.common.agentToEngine.agent.IKeyMapUpdater;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfigurationUpdater;
import oracle.apmaas.common.agentToEngine.transport.IObservationTransport;
import oracle.apmaas.common.agentToEngine.transport.Transport;

public class TransportAgent extends Transport {
    public TransportAgent(String profileName, IObservationTransport observationTransport, 
    		IKeyMapUpdater keyMapUpdater,
    		IConfigurationUpdater configurationUpdater, Map<String,String> urlParams) {
    	super(profileName,observationTransport,keyMapUpdater,configurationUpdater,urlParams);    	
    }
    
    /**
     * Only the domain name reaches EchoObservationsAgent; the tenant name is part of the
     * overridden signature but is not used here.
     */
    @Override
    protected IEchoObservations newEchoObservations(String emaasDomainName, String emaasTenantName) {
    	return new EchoObservationsAgent(emaasDomainName);
    }
}
