/*
 * Name and state captured for one resource when the resource report is built.
 */
package oracle.apmaas.agent.runtime.resmon;

public final class ResourceStatus {
    String name;
    ResourceState state;

    public ResourceStatus(String name, ResourceState state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public ResourceState getState() {
        return state;
    }
}
