package oracle.apmaas.common.agentToEngine.configuration.agent.servlet;

import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;

/**
 * A servlet related configuration (Servlet, BrowserAgent, PathFormat, AKKA), set up when it is accepted.
 */
public interface IServletConfiguration extends IConfiguration
{
    /**
     * Runs when the configuration is accepted, not when it is parsed.
     */
    void setup();
}
