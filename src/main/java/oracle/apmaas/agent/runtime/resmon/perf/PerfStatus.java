package oracle.apmaas.agent.runtime.resmon.perf;

/**
 * Latest status of one performance factor (heap memory, GC, CPU time), named after its listener. The monitor
 * hands each listener one instance, which the listener updates at every scan; a null status means the factor
 * could not be evaluated in that scan.
 */
public class PerfStatus {
    /**
     * volatile so that each value written at a scan is seen by reads on other threads without
     * locking; name and status are still updated independently, not as a pair.
     */
    private volatile String name;
    private volatile Status status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
