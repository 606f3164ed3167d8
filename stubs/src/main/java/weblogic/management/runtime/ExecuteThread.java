// Stand-in for WebLogic's weblogic.management.runtime.ExecuteThread, which the host application server
// (WebLogic) supplies at run time. Only the member the agent calls is declared here.
package weblogic.management.runtime;

/**
 * A thread of a WebLogic execute queue, as returned by the ThreadPoolRuntime MBean attribute "ExecuteThreads".
 */
public interface ExecuteThread
{
    /**
     * @return whether WebLogic flagged the thread as stuck
     */
    boolean isStuck();
}
