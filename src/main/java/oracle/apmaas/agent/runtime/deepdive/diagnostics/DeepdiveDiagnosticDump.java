/*
 * Creates the three deep-dive diagnostic property handlers, for JFR, heap dump and class histogram
 * requests, each bound to its own agent property name.
 */
package oracle.apmaas.agent.runtime.deepdive.diagnostics;

/**
 * all type of diagnostic dumps
 * 
 */

public class DeepdiveDiagnosticDump {
 
    DeepdiveJFRDynamicProperty m_deepdiveJFRDynamicProperty = null; 
    DeepdiveClassHistogramDynamicProperty m_deepdiveClassHistogramDynamicProperty =  null;
    DeepdiveHeapDumpDynamicProperty m_deepdiveHeapDumpDynamicProperty = null;
 
    public DeepdiveDiagnosticDump() { 
        m_deepdiveJFRDynamicProperty = new DeepdiveJFRDynamicProperty("oracle.apmaas.agent.deepdive.dumpJFR"); 
        m_deepdiveHeapDumpDynamicProperty = new DeepdiveHeapDumpDynamicProperty("oracle.apmaas.agent.deepdive.dumpHeap"); 
        // Constructing this handler also runs ClassHistogram.initializeClassHistogram, so
        // histogram support is detected here.
        m_deepdiveClassHistogramDynamicProperty = new DeepdiveClassHistogramDynamicProperty("oracle.apmaas.agent.deepdive.dumpClassHistogram");
    }
      
}
