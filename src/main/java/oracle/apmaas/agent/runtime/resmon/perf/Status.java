/*
 * Three health levels a listener sets by comparing a ratio with its thresholds.
 */
package oracle.apmaas.agent.runtime.resmon.perf;

// 3 status levels
public enum Status {
    RED,
    YELLOW,
    GREEN
}
