/*
 * Agent startup states; PerInstanceCache.startupStatus begins at Initializing.
 */
package oracle.apmaas.agent.runtime.context;

public enum StartupStatus {
    Initializing,
    Success,
    TransportWarnings,
    MissingManagedEntityID,
    Failed
}
