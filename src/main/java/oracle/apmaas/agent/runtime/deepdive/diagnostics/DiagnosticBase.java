package oracle.apmaas.agent.runtime.deepdive.diagnostics;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.deepdive.profiler.DeepdiveDiagnosticData;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.IDeepdiveDiagnosticData;

/**
 * State for one dump request: the identifying keys, the file written and its timing. All of it is
 * reported back as status records through the shared sender.
 */
public abstract class DiagnosticBase {
    static final int BUFF_SIZE = 65536;

    static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);
    Long m_startTime;
    Long m_endTime;
    String m_groupLongKey;
    String m_identityKey;
    String m_dumpFilePath;
    String m_serverDirectoryPath;

    public static enum DIAGNOSTIC_SUPPORT {
        DISABLED, ON, OFF, NOT_SUPPORTED
    }

    ;

    public static enum JVM_TYPE {
        SUN, JROCKIT, IBM, UNKNOWN
    }

    ;

    public static JVM_TYPE _jvmType = null;

    static {
        // Classified once, at class load, by substrings of the VM name. Any name that matches none
        // of them is UNKNOWN, which makes heap dumps NOT_SUPPORTED.
        String vendor = ManagementFactory.getRuntimeMXBean().getVmName();
        if (vendor.contains("HotSpot")) {
            _jvmType = JVM_TYPE.SUN;
        } else if (vendor.contains("JRockit")) {
            _jvmType = JVM_TYPE.JROCKIT;
        } else if (vendor.contains("IBM")) {
            _jvmType = JVM_TYPE.IBM;
        } else {
            _jvmType = JVM_TYPE.UNKNOWN;
        }
    }

    DiagnosticBase(String groupLongKey, String identityLongKey) {
        m_groupLongKey = groupLongKey;
        m_identityKey = identityLongKey;
        // Resolved per instance. If it is null, getDumpFilePath returns null and no dump file can
        // be named.
        m_serverDirectoryPath = DirectoryLocation.getAgentDiagDumpDirectory();
    }

    void notifyError(int errorNum, IDeepdiveDiagnosticData.DIAG_TYPE diagnosticType) {
        // Error statuses take the form Err_<number>, e.g. errorNum 42 gives "Err_42".
        String status = "Err_" + errorNum;
        notifyStatus(status, diagnosticType, null);
    }

    void notifyStatus(String status, IDeepdiveDiagnosticData.DIAG_TYPE diagnosticType, Float fileSize) {
        _logger.log(Level.INFO, "Deepdive " + String.valueOf(diagnosticType) + " - Notifying current " + String.valueOf(diagnosticType) + " status : " + status);
        // The instance id key is read at each notification, not cached.
        notifyStatus(status, m_dumpFilePath, m_startTime, m_endTime, m_groupLongKey, m_identityKey, String.valueOf(SingletonManager.getInstanceCache().asIdKey),
                diagnosticType, fileSize);
    }

    void notifyStatus(String status, IDeepdiveDiagnosticData.DIAG_TYPE diagnosticType) {
        _logger.log(Level.INFO, "Deepdive " + String.valueOf(diagnosticType) + " - Notifying current " + String.valueOf(diagnosticType) + " status : " + status);
        notifyStatus(status, m_dumpFilePath, m_startTime, m_endTime, m_groupLongKey, m_identityKey, String.valueOf(SingletonManager.getInstanceCache().asIdKey),
                diagnosticType, null);
    }

    /*
     * status : informative message (enum value usually) or error (in format Err_<error number>)
     * dumpFile : dump file path including file name. This parameter can be null if you are notifying some error and not the completion/progress of any dump
     * startTime, endTime : dump start and end times
     * groupKey : group long key
     * identityKey : identity long key
     * asKey : instance id key
     */
    /*package protected*/static void notifyStatus(String status, String dumpFile, Long startTime, Long endTime, String groupKey, String identityKey,
            String asKey, IDeepdiveDiagnosticData.DIAG_TYPE diagnosticType, Float fileSize) {

        // One status record is queued per call. Times, path and size may be null when an error is
        // reported before any dump started.
        DeepdiveDiagnosticData data = new DeepdiveDiagnosticData(diagnosticType);
        data.m_startTime = startTime;
        data.m_endTime = endTime;
        data.m_groupLongKey = groupKey;
        data.m_profilerLongKey = identityKey;
        data.m_statusUpdate = true;
        data.m_status = status;
        data.m_asIdKey = asKey;
        data.filePath = dumpFile;
        data.m_fileSize = fileSize;
        SingletonManager.getSender().add(data);
    }

    /**
     * Method for getting absolute path of file where the dump will be taken
     * 
     * @param fileName
     *            file name prefix
     * @param fileExtension
     *            file extension
     * @return absolute dump file path
     */
    public String getDumpFilePath(String fileName, String fileExtension) {
        String dumpPath = null;

        // Search dump taken directory
        String serverDirectoryPath = m_serverDirectoryPath;
        if (serverDirectoryPath != null) {
            // Whitespace and colons from Date.toString() become underscores so the stamp can go in
            // a file name. The stamp has one-second resolution.
            String date = new Date().toString();
            date = date.replaceAll("\\s", "_");
            date = date.replaceAll(":", "_");
            dumpPath = serverDirectoryPath + File.separator + fileName + date + fileExtension;
        }
        return dumpPath;
    }

    /**
     * Method to get file size
     * 
     * @param dumpFilePath
     * @return dump file size
     */
    public Float getFileSize(String dumpFilePath) {
        // Returns null when there is no path or the file does not exist.
        if (dumpFilePath == null) {
            return null;
        }
        File dumpFile = new File(dumpFilePath);
        if (dumpFile.exists()) {
            long fileSizeInBytes = dumpFile.length();
            // Bytes to MiB, e.g. 5242880 bytes gives 5.0.
            float size = ((float) fileSizeInBytes) / (1024 * 1024);
            return size;
        }
        return null;
    }
}
