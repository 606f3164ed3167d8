/*
 * Lets the resource manager switch entry points off and on at runtime through the entry point
 * manager; the name selects one EntryPoint constant, and a new instance starts as ALL.
 */
package oracle.apmaas.agent.runtime.resmon;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;

public class EntryPointLifecycle extends BaseGenericResLifecycle {
    public EntryPointLifecycle() {
        this.setName(EntryPoint.ALL.name());
    }
    @Override
    public void startup() {
        // Passes false here and true on shutdown; state() reports DOWN while the manager says the
        // entry point is runtime-disabled.
        SingletonManager.getEntryPointManager().updateRuntimeEntryPoint(
                EntryPoint.valueOf(this.name), false);
    }

    @Override
    public void shutdown() {
        SingletonManager.getEntryPointManager().updateRuntimeEntryPoint(
                EntryPoint.valueOf(this.name), true);
    }

    @Override
    public String type() {
        return ConfigurationTypeEnum.EntryPoints.name();
    }
    
    /**
     * Rejects names that are not EntryPoint constants, null included, because valueOf throws,
     * keeping the stored name usable by valueOf in the other methods.
     */
    public boolean setName(String name) {
        try {
            EntryPoint.valueOf(name);
            super.setName(name);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public ResourceState state() {
        // Reports UP while no entry point manager exists.
        return SingletonManager.getEntryPointManager() != null && SingletonManager.getEntryPointManager().isRuntimeDisabled(
                EntryPoint.valueOf(this.name)) ? ResourceState.DOWN : ResourceState.UP;
    }
    
    @Override
    public boolean supportBatch() {
        return true;
    }
}
