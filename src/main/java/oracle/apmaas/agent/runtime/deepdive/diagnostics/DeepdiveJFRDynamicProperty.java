package oracle.apmaas.agent.runtime.deepdive.diagnostics;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyString;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveConstants;

/**
 * Deepdive JFR dynamic properties detector
 * 
 */
public class DeepdiveJFRDynamicProperty extends DynamicPropertyString {

    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);

    DeepdiveJFRDynamicProperty(String name) {
        super(name);
        // Support is probed when the property is built, before any update can arrive.
        DumpJFR.initialize();
    }

    @Override
    public void updatedProperty(String propertyName) {
        String jfr = GlobalDefinitions.getProperty(propertyName);

        // Work happens only for a non-null value that differs from the last one. The value is
        // stored before validation, so resending a rejected string counts as a repeat.
        if (jfr != null && (value == null || !value.equals(jfr))) {
            // property value changes
            value = jfr;

            // The format is comma-separated name:value pairs, e.g. "groupLongKey:g1,
            // jfrLongKey:j1". Entries without a colon and unknown names are ignored, and later
            // duplicates win.
            String[] jfrSettings = jfr.split(",");
            String groupLongKey = null;
            String jfrLongKey = null;

            for (String setting : jfrSettings) {
                int index = setting.indexOf(":");
                if (index > -1) {
                    String propName = setting.substring(0, index).trim();
                    String propValue = setting.substring(index + 1).trim();

                    if (propName.equals("groupLongKey")) {
                        groupLongKey = propValue;
                    } else if (propName.equals("jfrLongKey")) {
                        jfrLongKey = propValue;
                    }
                }
            }

            // Both keys must be non-blank and within MAX_KEY_LENGTH. Otherwise only a warning is
            // logged and no dump is requested.
            if (groupLongKey == null || groupLongKey.isEmpty() || jfrLongKey == null || jfrLongKey.isEmpty()) {
                _logger.log(Level.WARNING, "Deepdive JFR - Failed to dump JFR. Did not get group key or jfr identity key. Input group long key : " + groupLongKey
                        + ", identity key : " + jfrLongKey);
            } else if (groupLongKey.length() > DeepdiveConstants.MAX_KEY_LENGTH || jfrLongKey.length() > DeepdiveConstants.MAX_KEY_LENGTH) {
                _logger.log(Level.WARNING, "Deepdive JFR - Failed to dump JFR. Group key or jfr identity key exceeds size limit of : 50 characters");
            } else {
                DumpJFR dumpJfr = new DumpJFR(groupLongKey, jfrLongKey);
                dumpJfr.takeJFRDump();
            }
        } else {
            if (jfr != null) {
                _logger.log(Level.WARNING, "Deepdive JFR - Ignoring JFR dump as the dump info is same as last. Current input : " + jfr
                        + " and last dumped info : " + value);
            }
        }
    }
}
