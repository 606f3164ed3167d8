/*
 * Turns changes of the class histogram request property into histogram runs. Creating the property
 * runs ClassHistogram.initializeClassHistogram. Each update parses two keys from the new value,
 * validates them and takes one histogram synchronously.
 */
package oracle.apmaas.agent.runtime.deepdive.diagnostics;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyString;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveConstants;

public class DeepdiveClassHistogramDynamicProperty extends DynamicPropertyString {
    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);
    
    DeepdiveClassHistogramDynamicProperty(String name) {
        super(name);
        ClassHistogram.initializeClassHistogram();
    } 
    
    @Override
    public void updatedProperty(String propertyName) {  
        String classHistogram = GlobalDefinitions.getProperty(propertyName); 
        String groupLongKey = null;
        String classHistogramLongKey = null;
        
        // A value equal to the last one is ignored, so a repeat request needs a changed string.
        // Because value is stored before the keys are checked, a rejected input is also ignored if
        // sent again unchanged.
        if(classHistogram != null && (value == null || !value.equals(classHistogram))) {  
            value = classHistogram;  
            // Expected form is comma-separated name:value pairs: groupLongKey:g1,
            // classHistogramLongKey:h7 yields g1 and h7. Each pair splits at its first colon, and
            // both sides are trimmed.
            String[] histoSettings = classHistogram.split(","); 
            
            for(String setting : histoSettings) {
                int index = setting.indexOf(":");
                
                if(index > -1) {
                    String propName = setting.substring(0, index).trim();
                    String propValue = setting.substring(index+1).trim();
                    
                    // Unknown names and entries without a colon are skipped; a repeated name keeps
                    // its last value.
                    if(propName.equals("groupLongKey")) {
                        groupLongKey = propValue;
                    } else if(propName.equals("classHistogramLongKey")) { 
                        classHistogramLongKey = propValue;
                    }
                }
            }
            
            if(groupLongKey == null || groupLongKey.isEmpty() ||  classHistogramLongKey == null || classHistogramLongKey.isEmpty()) {
                _logger.log(Level.WARNING, "Deepdive Class Histogram - Failed to get class histogram. Did not get group or class histogram identity keys. Input group long " + 
                        "key : "+groupLongKey +", identity key : " +classHistogramLongKey);
                
                return;                
            } else if(groupLongKey.length() > DeepdiveConstants.MAX_KEY_LENGTH || classHistogramLongKey.length() > DeepdiveConstants.MAX_KEY_LENGTH)  {
                _logger.log(Level.WARNING, "Deepdive Class Histogram - Failed to take Class Histogram. Group key or histogram identity key exceeds size limit of : 50 characters");  
                return;
            }
                
            ClassHistogram histogram = new ClassHistogram(groupLongKey, classHistogramLongKey);            
            // Runs on the thread delivering the update; the returned boolean is unused because
            // failures are reported inside dumpClassHistogram.
            histogram.dumpClassHistogram();
            
        } else if (classHistogram != null) {
            _logger.log(Level.WARNING, "Deepdive Class Histogram - Ignoring Class Histogram as the current input is same as the last one. Current input : " + classHistogram + " and last input : "+value);  
        }        
    }

}
