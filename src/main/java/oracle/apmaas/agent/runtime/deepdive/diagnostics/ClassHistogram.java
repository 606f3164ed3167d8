/*
 * Produces a live-object class histogram of the agent's own JVM through the JDK Attach API and
 * ships it compressed to the agent's sender. initializeClassHistogram must run first: it loads the
 * attach class reflectively, extracts this process id and records a support state that later
 * requests check. dumpClassHistogram rejects requests when that state is not ON, lets only one
 * histogram run at a time across all instances through a shared lock, and calls getHistogram,
 * which attaches, runs heapHisto, reads the text and hands it to compressAndSend. Failures are
 * reported through notifyError with a specific error id rather than thrown.
 */
package oracle.apmaas.agent.runtime.deepdive.diagnostics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.config.ConfigurationReporter;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.deepdive.profiler.DeepdiveDiagnosticData;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveStatusCode;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.IDeepdiveDiagnosticData;
import oracle.apmaas.common.agentToEngine.deepdive.utility.Compression;
import oracle.apmaas.common.utility.trace.ErrMsgID;

/**
 * Class histogram of a JVM. The taking of heapHisto requires the use of a non-standard Attach API which is available for JDK only. 
 * Thus the test to figure out if we are able to use it.
 */
public class ClassHistogram extends DiagnosticBase {
    /**
     * Held only as a name and loaded with Class.forName, so a JVM without the attach classes just
     * leaves the feature OFF.
     */
    private static final String VIRTUAL_MACHINE_CLASS_NAME = "com.sun.tools.attach.VirtualMachine";
    /**
     * Static, so it serializes histograms across every ClassHistogram instance; with tryLock, a
     * second request fails at once instead of waiting.
     */
    private static Lock _lock = new ReentrantLock();
    
    /**
     * Process id part of the runtime name, passed to VirtualMachine.attach so the agent attaches
     * to its own JVM.
     */
    private static String _vmId; 
    private static Class _vmClass; 
    
    /**
     * Compression scratch space shared by all instances; when reached through dumpClassHistogram
     * it is used only while _lock is held.
     */
    private static ByteArrayOutputStream _bos = new ByteArrayOutputStream(BUFF_SIZE); 
    private static byte[] _buffer = new byte[BUFF_SIZE]; 
    // off by default. It will be enabled only if both criteria are met - JDK support and not being turned off by config (oracle.apmaas.agent.deepdive.disableClassHistogram)
    static DIAGNOSTIC_SUPPORT _chSupport = DIAGNOSTIC_SUPPORT.OFF;
       

    /**
     * 
     * @param groupKey
     * @param classHistogramIdentityKey - An unique key, identifying a class histogram.
     */
    public ClassHistogram (String groupKey, String classHistogramIdentityKey) {
        super(groupKey, classHistogramIdentityKey);
    }
    
    /**
     * Ends with _chSupport as ON, OFF, NOT_SUPPORTED or DISABLED; that final value is what the
     * configuration report and every later dumpClassHistogram call see.
     */
    static void initializeClassHistogram() {      
        if (_jvmType == JVM_TYPE.IBM  || _jvmType == JVM_TYPE.UNKNOWN) {
            _chSupport = DIAGNOSTIC_SUPPORT.NOT_SUPPORTED;
        } 
        
        if(_chSupport != DIAGNOSTIC_SUPPORT.NOT_SUPPORTED) { 
            try {
                RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();    
                _vmId = runtime.getName();
                // Keeps the text before '@' of a name such as 12345@host, giving 12345; a name
                // with no '@' makes substring throw, which lands in the catch and leaves the
                // feature OFF.
                _vmId = _vmId.substring(0, _vmId.indexOf('@'));
                // Succeeds only when the attach classes are on the class path; a
                // ClassNotFoundException also leaves the state OFF.
                _vmClass = Class.forName(VIRTUAL_MACHINE_CLASS_NAME);
                _chSupport = DIAGNOSTIC_SUPPORT.ON;
            } catch(Exception e) {
                _chSupport = DIAGNOSTIC_SUPPORT.OFF;        
            }           
        }
        
        switch(_chSupport) {
            case ON:
                _logger.log(Level.INFO, "Deepdive Class Histogram - Class Histogram is enabled for current JVM.");
                break;
            case OFF : 
                _logger.log(Level.INFO, "Deepdive Class Histogram - This feature is off. Please note that it requires JDK support and tools.jar should be present in class path.");
                break;
            case NOT_SUPPORTED :
                _logger.log(Level.INFO, "Deepdive Class Histogram - Class Histogram is not supported by JVM. Please check the JVM documentation for more details.");
                break;
            default  :
                break;
        }
        
        // Checked after the capability log, so a disabled setting overrides ON, OFF or
        // NOT_SUPPORTED, and the reported value reflects that override.
        String disable = GlobalDefinitions.getProperty("oracle.apmaas.agent.deepdive.disableClassHistogram");  
        if(disable != null && Boolean.parseBoolean(disable.trim())) {          
                _chSupport = DIAGNOSTIC_SUPPORT.DISABLED;                              
        }
        
        ConfigurationReporter.reportConfiguration("oracle.apmaas.agent.deepdive.classHistogramSupport", _chSupport.name(), null);
    }

    public Boolean dumpClassHistogram() {
        _logger.log(Level.INFO, "Deepdive Class Histogram - processing data for identity key : " + m_identityKey);
        
        // ON falls through to the default branch and proceeds; each other state logs, raises its
        // own error id and returns false without touching the lock.
        switch(_chSupport) { 
            case OFF :
                _logger.log(Level.WARNING, "Deepdive Class Histogram - Class Histogram cannot be taken for the current JVM as it requires JDK (tools.jar being set in classpath) for this feature.");
                notifyError(ErrMsgID.APM5304.getErrorNumber(),IDeepdiveDiagnosticData.DIAG_TYPE.CLASS_HISTOGRAM);
                return false; 
            case NOT_SUPPORTED :
                _logger.log(Level.WARNING, "Deepdive Class Histogram - failed to take Class Histogram as it is not supported by JVM. Please check the JVM documentation for more details.");
                notifyError(ErrMsgID.APM5302.getErrorNumber(),IDeepdiveDiagnosticData.DIAG_TYPE.CLASS_HISTOGRAM);
                return false; 
            case DISABLED :  
                    _logger.log(Level.WARNING, "Deepdive Class Histogram - Class Histogram is turned off from configuration file. It can be enabled  by setting " + 
                    "property oracle.apmaas.agent.deepdive.disableClassHistogram to 'false' in Properties.json file under apmagent/config folder and then restarting the app server");  
                notifyError(ErrMsgID.APM5303.getErrorNumber(),IDeepdiveDiagnosticData.DIAG_TYPE.CLASS_HISTOGRAM);
                return false; 
             default  : 
                 break;
        }

        // tryLock does not wait: if another histogram holds the lock, this request is refused with
        // APM5300.
        if (_lock.tryLock()) {
            try {          
                m_startTime = System.currentTimeMillis();
                
                boolean classHistogramSuccess = getHistogram();
          
                m_endTime = System.currentTimeMillis();
                
                // When getHistogram returns false it has already reported the error, so control
                // drops to the final return false without a second notification.
                if(classHistogramSuccess) {
                    _logger.log(Level.INFO, "Deepdive Class Histogram - Successfully collected class histogram data for identity key : "+m_identityKey);  
                    return true;
                } 
            } catch (Exception e) {
                notifyError(ErrMsgID.APM5301.getErrorNumber(),IDeepdiveDiagnosticData.DIAG_TYPE.CLASS_HISTOGRAM);
                _logger.log(Level.WARNING, "Deepdive Histogram - Internal error, failed to get class histogram data ", e);
            } catch (OutOfMemoryError o) {
                _logger.log(Level.SEVERE, "Deepdive Class Histogram  - JVM out of memory, so cannot take Class Histogram having group key : "+m_groupLongKey+", identity id : "+m_identityKey, o);  
                notifyError(ErrMsgID.APM5305.getErrorNumber(),IDeepdiveDiagnosticData.DIAG_TYPE.CLASS_HISTOGRAM); 
                return false;
            } finally {
                // Runs on every path after a successful tryLock, so an error never leaves the lock
                // held.
                _lock.unlock(); 
            }   
        } else {
        	_logger.log(Level.WARNING, "Deepdive Class Histogram - Class Histogram is already being taken for start time : "+ m_startTime+", group long key : " + 
        	           m_groupLongKey +", identity key : " + m_identityKey +". Please note that only one Class Histogram can be taken at a time");  
            notifyError(ErrMsgID.APM5300.getErrorNumber(),IDeepdiveDiagnosticData.DIAG_TYPE.CLASS_HISTOGRAM);
        }
        
        return false;
    }
        
    public boolean getHistogram() throws Exception { 
        // attach is static, so it is invoked with a null receiver; the returned object is the
        // attach connection to this process.
        Method attach = _vmClass.getMethod( "attach", String.class); 
        Object hotSpot = attach.invoke(null, _vmId); 
        Class vmClass = hotSpot.getClass(); 
        InputStream histo;
        try {
            // heapHisto takes a varargs Object[]; wrapping args in another array passes the whole
            // String[] as that one parameter. The -live option limits the counts to live objects.
            Method heapHisto = vmClass.getMethod("heapHisto", Object[].class); 
            String[] args = { "-live" }; 
            histo = (InputStream) heapHisto.invoke(hotSpot, new Object[]{ args });
        } finally {
            // Detach sits in finally so the attach connection is released even when heapHisto
            // fails; the returned stream is read only after this.
            Method detach = vmClass.getMethod("detach", new Class[]{}); 
            detach.invoke(hotSpot);
        }
        StringBuilder histogram = getText( new BufferedReader( new InputStreamReader(histo, "UTF-8")));   
        
        // compressAndSend reports no failure back, so true means non-empty text was read and
        // passed on, not that it was delivered.
        if(histogram != null && histogram.length() > 0) {
            compressAndSend(histogram);
            return true;
        } else {
        	_logger.log(Level.WARNING, "Deepdive Class Histogram  - Data for Class Histogram is empty, seems some internal error in Class Histogram having " + 
        	        "group key : "+m_groupLongKey+", identity id : "+m_identityKey);  
        	notifyError(ErrMsgID.APM5301.getErrorNumber(),IDeepdiveDiagnosticData.DIAG_TYPE.CLASS_HISTOGRAM);
        }
    
        return false;    
    }
    
    /**
     * Reads until end of stream in BUFF_SIZE chunks and closes the reader even on an IOException;
     * the result is never null and is empty for empty input.
     */
    public static StringBuilder getText(BufferedReader reader) throws IOException {
        // Read the whole content.
        final StringBuilder answer = new StringBuilder();
        final char[] charBuffer = new char[BUFF_SIZE];
        int nbCharRead;
        try {
            while ((nbCharRead = reader.read(charBuffer)) != -1) {
                answer.append(charBuffer, 0, nbCharRead);
            }
        } finally {
            reader.close();
        }
        return answer;        
    }

    public void compressAndSend(StringBuilder uncompressedHistogramData) {
        _logger.log(Level.INFO, "Deepdive Histogram - Compressing and sending data. Actual data size : " + uncompressedHistogramData.length());
        byte[] compressedData = null;
        
        
        try {
           // Uses the shared _bos and _buffer; on IOException compressedData stays null.
           compressedData = Compression.compress(uncompressedHistogramData, _bos, _buffer);
        } catch (IOException e) {
            _logger.log(Level.WARNING, "Deepdive Histogram - Failed to compress Deepdive Histogram data for chunk ", e);
        }
        
        // Nothing is queued when compression failed, and no error is notified for that case.
        if(compressedData != null) {
            if(_logger.isLoggable(Level.FINER)) {
                _logger.log(Level.FINER, "Deepdive Histogram - compressed data size "+compressedData.length);
            }
            
            DeepdiveDiagnosticData deepdiveDiagnosticData = new DeepdiveDiagnosticData(IDeepdiveDiagnosticData.DIAG_TYPE.CLASS_HISTOGRAM);
            deepdiveDiagnosticData.m_compressionAlgoUsed = Compression.CompressionAlgorithm.JAVA_DEFLATER_BEST_SPEED.getName();
            deepdiveDiagnosticData.m_data = compressedData;         
            deepdiveDiagnosticData.m_startTime = m_startTime;
            deepdiveDiagnosticData.m_endTime = m_endTime; 
            deepdiveDiagnosticData.m_status = "OK_"+DeepdiveStatusCode.APMS0003;
            // A character count of the StringBuilder, not the byte size of the encoded text.
            deepdiveDiagnosticData.m_uncompressedDataSize = uncompressedHistogramData.length();
            deepdiveDiagnosticData.m_groupLongKey = m_groupLongKey;
            deepdiveDiagnosticData.m_profilerLongKey = m_identityKey;    
            SingletonManager.getSender().add(deepdiveDiagnosticData);
            if(_logger.isLoggable(Level.FINER)) {
                // For example, 3,145,728 chars logs 3.0 MB, while the compressed size uses integer
                // division, so 1,500 bytes logs 1 KB.
                _logger.log(Level.FINER, "Deepdive Histogram - input size(MB) "+((uncompressedHistogramData.length()/(1024*1024.0f)) + " Compressed output size(KB) : "+compressedData.length/1024));     
            }    
        }
    }
}
