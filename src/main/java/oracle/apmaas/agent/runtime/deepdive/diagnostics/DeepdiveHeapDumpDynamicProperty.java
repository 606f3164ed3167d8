/*
 * Watches a string property and, each time it changes to a new non-null value, parses heap dump
 * settings from it and asks DumpHeap to write a heap dump. The constructor sets up DumpHeap's
 * static JVM state before any update arrives, and updatedProperty checks both keys before handing
 * off to a new DumpHeap.
 */
package oracle.apmaas.agent.runtime.deepdive.diagnostics;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyString;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveConstants;

/**
 * Deepdive heap dumps
 * 
 */
public class DeepdiveHeapDumpDynamicProperty extends DynamicPropertyString {
    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);

    // dump heap if this value changes
    public DeepdiveHeapDumpDynamicProperty(String name) {
        super(name);
        DumpHeap.initializeHeapDump();
    }

    public void updatedProperty(String propertyName) {
        String heapDump = GlobalDefinitions.getProperty(propertyName);
        String groupLongKey = null;
        String heapLongKey = null;

        // A null property does nothing, and an unchanged one is only logged. The new string is
        // stored before the keys are checked, so resending the same rejected string counts as
        // unchanged.
        if (heapDump != null && (value == null || !value.equals(heapDump))) {

            // value changed
            value = heapDump;
            // Entries are comma-separated name:value pairs split at the first colon. For example,
            // "live:true,groupLongKey:g1,heapLongKey:h1" gives live TRUE and keys g1 and h1;
            // entries with no colon or an unknown name are skipped.
            String[] heapSettings = heapDump.split(",");
            // Stays null when no live entry is given; Boolean.valueOf gives false for any text
            // other than true, in any case.
            Boolean live = null;
            for (String setting : heapSettings) {
                int index = setting.indexOf(":");

                if (index > -1) {
                    String propName = setting.substring(0, index).trim();
                    String propValue = setting.substring(index + 1).trim();

                    if (propName.equals("live")) {
                        live = Boolean.valueOf(propValue);
                    } else if (propName.equals("groupLongKey")) {
                        groupLongKey = propValue;
                    } else if (propName.equals("heapLongKey")) {
                        heapLongKey = propValue;
                    }
                }
            }

            if (groupLongKey == null || groupLongKey.isEmpty() || heapLongKey == null || heapLongKey.isEmpty()) {
                _logger.log(Level.WARNING, "Deepdive Heap Dump - Failed to dump heap. Did not get group or heap identity keys. Input group long key : "
                        + groupLongKey + ", identity key : " + heapLongKey);
            } else if (groupLongKey.length() > DeepdiveConstants.MAX_KEY_LENGTH || heapLongKey.length() > DeepdiveConstants.MAX_KEY_LENGTH) {
                _logger.log(Level.WARNING, "Deepdive Heap Dump  - Failed to take Heap dump. Group key or heap identity key exceeds size limit of : 50 characters");
            } else {
                DumpHeap dumpHeap = new DumpHeap(groupLongKey, heapLongKey);
                // The dump runs on this thread and its result is not used here, since DumpHeap
                // sends its own status.
                dumpHeap.dumpHeap(live);
            }
        } else {
            if (heapDump != null) {
                _logger.log(Level.WARNING, "Deepdive Heap Dump - Ignoring Heap dump as the dump info is same as the last one. Current input : " + heapDump
                        + " and last input : " + value);
            }

        }
    }
}
