package oracle.apmaas.agent.runtime.context;

import oracle.apmaas.common.agentToEngine.agent.BaseKeyMapManager;

/**
 * Extends the BaseKeyMapManager, delegating to the key map manager held by SingletonManager.
 */
public class AgentKeyMapManager extends BaseKeyMapManager {

    /**
     * Constructor
     */
    public AgentKeyMapManager()
    {
        super();
    }

    /**
     * Gets the base key map manager from SingletonManager
     *
     * @return BaseKeyMapManager
     */
    @Override
    protected BaseKeyMapManager getKeyMapManager() {
        // Returns the shared instance held by SingletonManager, so every call works on that single
        // key map manager rather than on this object.
        return SingletonManager.getKeyMapManager();
    }
}
