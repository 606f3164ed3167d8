package oracle.apmaas.agent.runtime.deepdive.diagnostics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.config.ConfigurationReporter;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveConstants;
import oracle.apmaas.agent.runtime.deepdive.profiler.DeepdiveDiagnosticData;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveStatusCode;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.IDeepdiveDiagnosticData;
import oracle.apmaas.common.utility.trace.ErrMsgID;

/**
 * The functionalities that this class provides the way of taking JFR dumps for JVM
 */
public class DumpJFR extends DiagnosticBase {

    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);

    private static final String JMC_CLASS_NAME = "com.sun.management.MissionControl";
    private static final String JMC_MBEAN_OBJECT_NAME = "com.sun.management:type=MissionControl";

    private final static String JFR_CLASS_NAME = "oracle.jrockit.jfr.FlightRecorder";
    private final static String JFR_MBEAN_OBJECT_NAME = "com.oracle.jrockit:type=FlightRecorder";

    private static final String JFR_FILE_EXT = ".jfr";

    private static Lock lock = new ReentrantLock();

    static MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

    public static DIAGNOSTIC_SUPPORT _status = DIAGNOSTIC_SUPPORT.OFF;
    static Boolean _ignorePassword = false;

    static void initialize() {
        String version = GlobalDefinitions.getProperty("java.version");
        //Extract upgrade version for JDK 1.7
        String subVersion = version.substring(version.indexOf("_") + 1).trim();

        // jrocket JVM supports JFR
        if (_jvmType == JVM_TYPE.JROCKIT) {
            _status = DIAGNOSTIC_SUPPORT.ON;
        }
        // check if JVM supports JFR
        else if ((_jvmType == JVM_TYPE.UNKNOWN) || (version.matches("1.6.*")) ||
            (version.startsWith("1.7.0_") && Integer.valueOf(subVersion) < 4)) {
            _status = DIAGNOSTIC_SUPPORT.NOT_SUPPORTED;
        }

        // register monitoring mbean
        if (_status != DIAGNOSTIC_SUPPORT.NOT_SUPPORTED) {
            try {
                if ((_jvmType != JVM_TYPE.JROCKIT) && !mbeanServer.isRegistered(new ObjectName(JMC_MBEAN_OBJECT_NAME))) {
                    mbeanServer.createMBean(JMC_CLASS_NAME, createObjectName(JMC_MBEAN_OBJECT_NAME));
                    mbeanServer.invoke(createObjectName(JMC_MBEAN_OBJECT_NAME), "registerMBeans", new Object[] {},
                        new String[] {});
                }

                if (!mbeanServer.isRegistered(createObjectName(JFR_MBEAN_OBJECT_NAME))) {
                    mbeanServer.createMBean(JFR_CLASS_NAME, createObjectName(JFR_MBEAN_OBJECT_NAME));
                    mbeanServer.invoke(createObjectName(JFR_MBEAN_OBJECT_NAME), "registerMBeans", new Object[] {},
                        new String[] {});
                }
                _status = DIAGNOSTIC_SUPPORT.ON;
            } catch (Exception e) {
                //if configuration fails here all together, we will not take any data
                _logger.log(Level.FINE, "Deepdive JFR - Failed to register JFR mbean", e);
                _status = DIAGNOSTIC_SUPPORT.OFF;
            }
        }
        switch (_status) {
            case ON:
                _logger.log(Level.INFO, "Deepdive JFR - JFR is enabled for current JVM.");
                break;
            case OFF:
                _logger.log(
                    Level.INFO,
                    "Deepdive JFR - JFR is disabled for current JVM. Please check the APM JFR documentation for how to enable this feature.");
                break;
            case NOT_SUPPORTED:
                _logger.log(
                    Level.INFO,
                    "Deepdive JFR - JFR is not supported by JVM. Please check the APM JFR documentation for more details.");
                break;
        }
        String disable = GlobalDefinitions.getProperty("oracle.apmaas.agent.deepdive.disableJFR");
        if (disable != null && Boolean.parseBoolean(disable.trim())) {
            _status = DIAGNOSTIC_SUPPORT.DISABLED;
        }

        // check whether password checks should be skipped
        String ignorePassword = GlobalDefinitions.getProperty("oracle.apmaas.agent.deepdive.ignorePassword");
        if (ignorePassword != null && Boolean.parseBoolean(ignorePassword.trim())) {
            _ignorePassword = true;
            _logger.log(
                Level.INFO,
                "Deepdive JFR - Ignoring any set password in JVM arguments, environment variables or system properties for sending JFR file data to engine");
        }

        ConfigurationReporter.reportConfiguration("oracle.apmaas.agent.deepdive.jfrStatus", _status.name(), null);

    }

    /**
     * Constructor to set group key and identity key
     * 
     * @param groupKey
     * @param jfrKey
     */
    public DumpJFR(String groupKey, String jfrKey) {
        super(groupKey, jfrKey);
    }

    /**
     * Method to take JFR dump .
     * 
     * @return true/false
     */
    public boolean takeJFRDump() {

        _logger.log(Level.INFO, "Deepdive JFR - processing JFR dump for key : " + m_identityKey);

        switch (_status) {
            case OFF:
                _logger.log(
                    Level.WARNING,
                    "Deepdive JFR - failed to take JFR dump as JFR is not enabled for JVM. Please check the JVM documentation for how to enable this feature.");
                notifyError(ErrMsgID.APM5103.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);
                return false;
            case NOT_SUPPORTED:
                _logger.log(
                    Level.WARNING,
                    "Deepdive JFR - failed to take JFR dump as JFR is not supported by JVM. Please check the JVM documentation for more details.");
                notifyError(ErrMsgID.APM5102.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);
                return false;
            case DISABLED:
                _logger.log(Level.WARNING,
                    "Deepdive JFR - JFR dump is turned off from configuration file. It"
                        + " can be enabled  by setting property oracle.apmaas.agent.deepdive.disableJFR to 'false' in "
                        + "Properties.json file under apmagent/config folder and then restarting the app server");
                notifyError(ErrMsgID.APM5106.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);
                return false;
        }

        if (!lock.tryLock()) {
            _logger
                .log(
                    Level.WARNING,
                    "Deepdive JFR-  other dump is already in progress. Please note that only one JFR dump can be taken at a time");
            notifyError(ErrMsgID.APM5100.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);
            return false;
        }
        String recordingName = null;
        try {
            ObjectName recordingObject = null;
            // Find the first running recording
            Object[] recording = getFirstRunningJFRRecording();

            if (recording == null || recording.length <= 0) {
                _logger.log(Level.WARNING, "Deepdive JFR - No running recording found for dump");
                notifyError(ErrMsgID.APM5105.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);
                return false;
            }

            recordingObject = (ObjectName) recording[0];

            recordingName = recordingObject.getKeyProperty("name");

            if (recordingObject == null) {
                return false;
            }

            //remove spaces in recording name
            recordingName = recordingName.replaceAll("\\s+", "");
            // Get the JFR dump file path
            m_dumpFilePath = getDumpFilePath(recordingName, JFR_FILE_EXT);

            if (m_dumpFilePath != null) {
                Boolean dumpJFRSuccess = dumpJFR(m_dumpFilePath, recordingObject);
                if (dumpJFRSuccess) {
                    _logger.log(Level.INFO, "Deepdive JFR - Successfully taken JFR dump for recording : " + recordingName
                        + " to file location : " + m_dumpFilePath);
                    return true;
                }
                return false;
            }
            _logger
                .log(
                    Level.WARNING,
                    "Deepdive JFR - Could not get JFR dump file path. Hence current JFR dump for recording : "
                        + recordingName + " can not be taken");
            notifyError(ErrMsgID.APM5101.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);
            return false;

        } catch (Exception t) {
            if (t.getMessage() != null
                && (t.getMessage().contains("Disk quota exceeded")
                    || t.getMessage().contains("Not enough space")
                    || t.getMessage().contains("No space left on device") || t.getMessage().contains(
                    "There is not enough space on the disk"))) {
                _logger.log(Level.SEVERE, "Deepdive JFR - No usable disk space available to take JFR dump having group key : "
                    + m_groupLongKey + ", identity id : " + m_identityKey, t);
                notifyError(ErrMsgID.APM5111.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);

                return false;
            } else {
                _logger.log(Level.SEVERE,
                    "Deepdive JFR -  Critical error encountered, cannot take JFR dump having group id ; " + m_groupLongKey
                        + ", identity id : " + m_identityKey, t);
                notifyError(ErrMsgID.APM5101.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);
            }
        } catch (OutOfMemoryError o) {
            _logger.log(Level.SEVERE, "Deepdive JFR - JVM out of memory, so cannot take JFR dump having group key : "
                + m_groupLongKey + ", identity id : " + m_identityKey, o);
            notifyError(ErrMsgID.APM5110.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);

            return false;
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Method to take JFR dump to file and send data to engine
     * 
     * @param dumpFile file path where data needs to be dumped
     * @param recording recording attribute
     * @return true/false
     * @throws Exception
     */
    private boolean dumpJFR(String dumpFile, ObjectName recording) throws Exception {
        m_startTime = System.currentTimeMillis();
        String clonedRecordingName = recording.getKeyProperty("name") + "_cloned";
        ObjectName clonedJFR = (ObjectName) mbeanServer.invoke(recording, "cloneRecording", new Object[] {
            clonedRecordingName,
            true }, new String[] { String.class.getName(), "boolean" });
        try {
            mbeanServer.invoke(clonedJFR, "copyTo", new Object[] { dumpFile, true }, new String[] { String.class.getName(),
                "boolean" });
        } finally {
            mbeanServer.invoke(clonedJFR, "close", null, new String[] {});
        }
        m_endTime = System.currentTimeMillis();

        //if password is set , then dont send file data
        //the password check is skipped only when ignoring passwords is configured
        if (!_ignorePassword && checkIfPasswordSet()) {
            return false;
        }

        File file = new File(dumpFile);
        //before sending data file should exist
        if (file.exists()) {
            if (file.length() / DeepdiveConstants.ONE_MB <= DeepdiveConstants.DEFAULT_MAX_JFR_FILE_SIZE_LIMIT) {
                byte[] compressedJFRData = readCompressedJFRData(file);
                sendJFRDataToEngine(compressedJFRData, dumpFile);
                return true;
            } else {
                _logger
                    .log(Level.WARNING,
                        "Deepdive JFR - Failed to send JFR data to engine as file data size exceeds set limit size 5(MB).");
                notifyStatus("OK_" + DeepdiveStatusCode.APMS0007, IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP,
                    file.length() / DeepdiveConstants.ONE_MB);
            }
        } else {
            _logger.log(Level.WARNING, "Deepdive JFR - file does not exist : " + dumpFile
                + " for JFR having group key : " + m_groupLongKey + ", identity id : " + m_identityKey);
            notifyError(ErrMsgID.APM5108.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);
        }

        return false;

    }

    /**
     * Method to read compressed JFR data
     * 
     * @param file file containing compressd jfr data
     * @return compressed byte data
     * @throws IOException
     */
    public byte[] readCompressedJFRData(File file) throws IOException {
        byte[] fileBytes = new byte[(int) file.length()];
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            fileInputStream.read(fileBytes);
        } finally {
            fileInputStream.close();
        }
        return fileBytes;
    }

    /**
     * Method to send JFR compressed data to APM engine
     * 
     * @param compressedJFRData JFR compressed data
     * @param dumpFile file location where data is present
     */
    public void sendJFRDataToEngine(byte[] compressedJFRData, String dumpFile) {
        if (compressedJFRData != null && compressedJFRData.length > 0) {
            _logger.log(Level.INFO, "Deepdive JFR - Sending compressed data for jfr having group key : "
                + m_groupLongKey + ", identity id : " + m_identityKey + ", data size : " + compressedJFRData.length);
            DeepdiveDiagnosticData deepdiveDiagnosticData = new DeepdiveDiagnosticData(IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP);
            deepdiveDiagnosticData.m_data = compressedJFRData;
            deepdiveDiagnosticData.m_startTime = m_startTime;
            deepdiveDiagnosticData.m_endTime = m_endTime;
            deepdiveDiagnosticData.m_status = "OK_" + DeepdiveStatusCode.APMS0003;
            deepdiveDiagnosticData.m_groupLongKey = m_groupLongKey;
            deepdiveDiagnosticData.m_profilerLongKey = m_identityKey;
            deepdiveDiagnosticData.filePath = dumpFile;
            deepdiveDiagnosticData.m_fileCompressed = true;
            deepdiveDiagnosticData.m_fileSize = (Float.valueOf(compressedJFRData.length)) / DeepdiveConstants.ONE_MB;
            SingletonManager.getSender().add(deepdiveDiagnosticData);
        }
    }

    /**
     * Method to check if password set in JVM arguments, environment variables or system properties
     * 
     * @return true if password is present
     */
    boolean checkIfPasswordSet() {
        String MATCH_STRING = "PASSW"; //matches password also
        Pattern PATTERN = Pattern.compile("(?i:" + MATCH_STRING + ")");
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        List<String> jvmArgs = runtimeMXBean.getInputArguments();
        String foundJVMArg;

        for (String arg : jvmArgs) {
            Matcher matcher = PATTERN.matcher(arg);
            if (matcher.find()) {
                if (arg.contains("=")) {
                    foundJVMArg = arg.substring(0, arg.indexOf('='));
                } else {
                    foundJVMArg = arg;
                }
                _logger
                    .log(Level.WARNING,
                        "Deepdive JFR - Not sending JFR file to APM Engine as password is present in JVM argument : "
                            + foundJVMArg);
                notifyStatus("OK_" + DeepdiveStatusCode.APMS0008, IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP,
                    getFileSize(m_dumpFilePath));
                return true;
            }
        }

        // check the environment variables
        Map<String, String> envVariables = System.getenv();
        for (Map.Entry<String, String> entry : envVariables.entrySet()) {
            Matcher matcher = PATTERN.matcher(entry.getKey());
            if (matcher.find()) {
                _logger
                    .log(Level.WARNING,
                        "Deepdive JFR - Not sending JFR file to APM Engine as password is present in environment variable : "
                            + entry.getKey());
                notifyStatus("OK_" + DeepdiveStatusCode.APMS0009, IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP,
                    getFileSize(m_dumpFilePath));
                return true;
            }
        }

        // check system properties
        Properties systemProperties = System.getProperties();
        for (String propName : systemProperties.stringPropertyNames()) {
            Matcher matcher = PATTERN.matcher(propName);
            if (matcher.find()) {
                _logger
                    .log(Level.WARNING,
                        "Deepdive JFR - Not sending JFR file to APM Engine as password is present in system property : "
                            + propName);
                notifyStatus("OK_" + DeepdiveStatusCode.APMS0010, IDeepdiveDiagnosticData.DIAG_TYPE.JFR_DUMP,
                    getFileSize(m_dumpFilePath));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the data of the first active JFR recording found available.
     * 
     * @return First JFR recording. Returns null, if none was found.
     * @throws Exception
     */
    public Object[] getFirstRunningJFRRecording() throws Exception {

        List<CompositeDataSupport> recordings = null;

        Object[] defaultRecordingAttributes = new Object[2];

        recordings = (List) mbeanServer.getAttribute(createObjectName(JFR_MBEAN_OBJECT_NAME), "Recordings");

        for (int recordingNum = 0; recordingNum < recordings.size(); recordingNum++) {
            CompositeDataSupport recording = recordings.get(recordingNum);
            CompositeData recordingOptions = (CompositeData) recording.get("options");
            Boolean isRunning = (Boolean) recording.get("running");

            if (isRunning) {
                // Take first recording and ignore the rest.
                defaultRecordingAttributes[0] = recording.get("objectName");
                defaultRecordingAttributes[1] = recordingOptions.get("startTime");
                return defaultRecordingAttributes;
            }
        }
        return null;
    }

    /*
    * Method for creating Object Name
    * @param beanName
    * @return
    * @throws Exception 
    */
    private static ObjectName createObjectName(String beanName) throws Exception {
        return new ObjectName(beanName);
    }
}
