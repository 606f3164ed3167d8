/*
 * Whether a resource is currently running or stopped.
 */
package oracle.apmaas.agent.runtime.resmon;

public enum ResourceState {
    DOWN,
    UP,
}
