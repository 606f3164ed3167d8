/*
 * Base for resources identified by a type plus a name: setName keeps the bare name and builds the
 * reported name as type()#name, e.g. EntryPoints#ALL, and clone copies a prototype so each
 * configured name gets its own instance.
 */
package oracle.apmaas.agent.runtime.resmon;

public abstract class BaseGenericResLifecycle extends BaseResLifecycle
        implements GenericResLifecycle {
    protected String name;
    protected String fullName;

    @Override
    public String name() {
        return fullName;
    }

    @Override
    public boolean setName(String name) {
        this.name = name;
        // A null name leaves the reported name null.
        this.fullName = null;
        if (name != null) {
            this.fullName = this.type() + "#" + name;
        }
        return true;
    }

    @Override
    public BaseGenericResLifecycle clone() {
        try {
            return (BaseGenericResLifecycle)super.clone();
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean supportBatch() {
        return false;
    }
}
