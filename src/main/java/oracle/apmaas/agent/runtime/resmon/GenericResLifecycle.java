/*
 * A resource family keyed by type, copied per configured name.
 */
package oracle.apmaas.agent.runtime.resmon;

public interface GenericResLifecycle extends ResLifecycle, Cloneable {
    GenericResLifecycle clone();
    String type();
    boolean setName(String name);
    boolean supportBatch();
}
