/*
 * Takes a heap dump of the running JVM and sends its outcome as a HEAP_DUMP status through the
 * shared sender. initializeHeapDump must run first: it picks a dump method for the JVM type by
 * reflection, then stores it and the support state in static fields shared by every instance. Each
 * instance carries one request's keys and times; dumpHeap checks the support state, lets one dump
 * run at a time through a static lock, builds the target path and calls the private dumpHeap for
 * the JVM-specific call. Failures are mapped to error numbers and sent through notifyError.
 */
package oracle.apmaas.agent.runtime.deepdive.diagnostics;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.config.ConfigurationReporter;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.DeepdiveStatusCode;
import oracle.apmaas.common.agentToEngine.deepdive.profiler.IDeepdiveDiagnosticData;
import oracle.apmaas.common.utility.trace.ErrMsgID;

public class DumpHeap extends DiagnosticBase {

    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);

    private static final String HEAP_DUMP_FILE_PREFIX = "APM_Deepdive_HeapDump-";
    private static final String SUN_HEAP_DUMP_FILE_EXT = ".hprof";
    private static final String IBM_HEAP_DUMP_FILE_EXT = ".phd";
    private static final long FIVE_MINUTES = 300000; // 5 minutes

    /**
     * Shared by all instances, so at most one dump runs in the JVM at a time.
     */
    private static Lock _lock = new ReentrantLock();

    /**
     * Stays OFF unless initialization finds a usable dump method; it can later be set to DISABLED
     * by configuration.
     */
    static DIAGNOSTIC_SUPPORT _heapDumpSupport = DIAGNOSTIC_SUPPORT.OFF;
    private static final String HOTSPOT_CLASS_NAME = "com.sun.management.HotSpotDiagnosticMXBean";
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
    private static final String IBM_CLASS_NAME = "com.ibm.jvm.Dump";

    /**
     * Set only by initializeHeapDump; _hotspotMBean is used only on HotSpot-style JVMs, while
     * _dumpHeap holds the method for whichever JVM type was found.
     */
    private static volatile Object _hotspotMBean;
    private static Method _dumpHeap;

    // following variables required for taking heap dump using IBM 6
    private static String _ibm6HeapDumpDir;
    /**
     * True on IBM 1.6, where the dump call takes no path and the file has to be located afterwards
     * in _ibm6HeapDumpDir.
     */
    private static boolean _ibm6 = false;

    public DumpHeap(String groupLongKey, String heapLongKey) {
        super(groupLongKey, heapLongKey);
    }

    /**
     * Initialize heap dump
     */
    /*package protected*/ static void initializeHeapDump() {
        if (_jvmType == JVM_TYPE.UNKNOWN) {
            _heapDumpSupport = DIAGNOSTIC_SUPPORT.NOT_SUPPORTED;
        }
        if (_heapDumpSupport != DIAGNOSTIC_SUPPORT.NOT_SUPPORTED) {
            if (_jvmType == JVM_TYPE.SUN || _jvmType == JVM_TYPE.JROCKIT) {
                // SUN and JROCKIT initialization of dump via HotSpotDiagnosticMXBean
                try {
                    // The class is loaded by name, so a JVM without it throws here and the catch
                    // leaves support OFF rather than failing to load this class.
                    Class clazz = Class.forName(HOTSPOT_CLASS_NAME);
                    // Get an MBeanServer for the platform MBeans
                    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                    _hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, clazz);
                    // Resolves dumpHeap(String, boolean) on the interface so it can be called
                    // through the proxy with a path and a live-objects flag.
                    _dumpHeap = clazz.getMethod("dumpHeap", new Class[] { String.class, boolean.class });
                    _heapDumpSupport = DIAGNOSTIC_SUPPORT.ON;
                } catch (Exception e) {
                    _heapDumpSupport = DIAGNOSTIC_SUPPORT.OFF;
                    _logger.log(Level.WARNING, "Deepdive Heap Dump - Heap Dump feature is not supported.", e);
                }
            } else if (_jvmType == JVM_TYPE.IBM) {
                String version = GlobalDefinitions.getProperty("java.version");
                try {
                    Class clazz = Class.forName(IBM_CLASS_NAME);
                    // IBM 1.6 takes a no-argument HeapDump that writes wherever the JVM chooses,
                    // so the directory is recorded here to search later.
                    if (version.startsWith("1.6")) {
                        _ibm6 = true;
                        _dumpHeap = clazz.getMethod("HeapDump");
                        _ibm6HeapDumpDir = System.getenv("IBM_HEAPDUMPDIR");
                        if (_ibm6HeapDumpDir == null) {
                            // With no IBM_HEAPDUMPDIR set, the working directory is assumed to be
                            // where the JVM writes its dump.
                            _ibm6HeapDumpDir = new File(".").getAbsolutePath();
                            _logger.log(Level.WARNING, "Deepdive Heap Dump - Failed to get heap dump directory. Seems environment variable 'IBM_HEAPDUMPDIR' is not set.");
                            _logger.log(Level.INFO, "Deepdive Heap Dump - Setting current directory location as heap dump directory : " + _ibm6HeapDumpDir);
                        } else {
                            _logger.log(Level.INFO, "Deepdive Heap Dump - Heap dump directory : " + _ibm6HeapDumpDir);
                        }
                    } else {
                        // Other IBM versions use heapDumpToFile, which the dump step calls
                        // statically with the generated path.
                        _dumpHeap = clazz.getMethod("heapDumpToFile");
                    }
                    _heapDumpSupport = DIAGNOSTIC_SUPPORT.ON;
                } catch (Exception e) {
                    _heapDumpSupport = DIAGNOSTIC_SUPPORT.OFF;
                    _logger.log(Level.WARNING, "Deepdive Heap Dump - Heap Dump feature is not supported.", e);
                }
            }
        }
        // Logs the detected state before the config override, so a DISABLED result is not logged
        // here.
        switch (_heapDumpSupport) {
        case ON:
            _logger.log(Level.INFO, "Deepdive Heap Dump - Heap Dump is enabled for current JVM.");
            break;
        case OFF:
            _logger.log(Level.INFO, "Deepdive Heap Dump - Heap Dump feature is not supported.");
            break;
        case NOT_SUPPORTED:
            _logger.log(Level.INFO, "Deepdive Heap Dump - Heap Dump is not supported by JVM. Please check the JVM documentation for more details.");
            break;
        default:

        }
        // we should be able to turn this off via config
        String disable = GlobalDefinitions.getProperty("oracle.apmaas.agent.deepdive.disableHeapDump");
        // Applied last, so DISABLED overrides any detected state, even ON; the reported value is
        // the final one.
        if (disable != null && Boolean.parseBoolean(disable)) {
            _heapDumpSupport = DIAGNOSTIC_SUPPORT.DISABLED;
        }
        ConfigurationReporter.reportConfiguration("oracle.apmaas.agent.deepdive.heapDumpSupport", _heapDumpSupport.name(), null);
    }

    /**
     * Returns true only when the dump call succeeded and OK_APMS0003 was sent. The three non-ON
     * states each send their own error number and return false.
     */
    public boolean dumpHeap(Boolean live) {
        _logger.log(Level.INFO, "Deepdive Heap Dump - processing data for identity key : " + m_identityKey);
        switch (_heapDumpSupport) {
        case OFF:
            _logger.log(Level.WARNING, "Deepdive Heap Dump - Heap Dump feature is not supported.");
            notifyError(ErrMsgID.APM5204.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
            return false;
        case NOT_SUPPORTED:
            _logger.log(Level.WARNING, "Deepdive Heap Dump- failed to take Heap Dump as it is not supported by JVM. Please check the JVM documentation for more details.");
            notifyError(ErrMsgID.APM5202.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
            return false;
        case DISABLED:
            _logger.log(Level.WARNING,
                    "Deepdive Heap Dump - Heap Dump is turned off from configuration file. It can be enabled "
                            + " by setting property oracle.apmaas.agent.deepdive.disableHeapDump to 'false' in Properties.json file under apmagent/config folder and then restarting the app server");
            notifyError(ErrMsgID.APM5203.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
            return false;
        default:
            // tryLock does not wait, so a request arriving during another dump fails at once with
            // APM5200 instead of queuing.
            if (_lock.tryLock()) {
                try {
                    // Only SUN gets .hprof; every other type, JROCKIT included, gets .phd.
                    String fileExt = _jvmType == JVM_TYPE.SUN ? SUN_HEAP_DUMP_FILE_EXT : IBM_HEAP_DUMP_FILE_EXT;
                    // Null when the agent has no dump directory, and that leads to APM5201 below.
                    m_dumpFilePath = getDumpFilePath(HEAP_DUMP_FILE_PREFIX, fileExt);
                    if (m_dumpFilePath != null) {
                        m_startTime = System.currentTimeMillis();
                        // Start and end times bracket the blocking dump call and are sent with the
                        // status.
                        boolean dumpHeapSuccess = dumpHeap(m_dumpFilePath, live);
                        m_endTime = System.currentTimeMillis();
                        if (dumpHeapSuccess) {
                            _logger.log(Level.WARNING, "Deepdive Heap Dump - Completed taking Heap Dump to file location " + m_dumpFilePath + ", start time : "
                                    + m_startTime);
                            notifyStatus("OK_" + DeepdiveStatusCode.APMS0003, IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
                        } else {
                            // The inner method sends its own error notice in the branches where it
                            // reports failure, so none is sent here.
                            return false;
                        }
                    } else {
                        _logger.log(Level.WARNING, "Deepdive Heap Dump - Could not get Heap Dump file path. Hence current Heap Dump having group id : " + m_groupLongKey
                                + ", identity id : " + m_identityKey + " can not be taken");
                        notifyError(ErrMsgID.APM5201.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
                        return false;
                    }
                } catch (Exception t) {
                    // Reflective invoke wraps the real error in InvocationTargetException, so the
                    // disk-full phrases are checked on the exception and on its direct cause, one
                    // level only.
                    if ((t.getMessage() != null && (t.getMessage().contains("Disk quota exceeded") || t.getMessage().contains("Not enough space")
                            || t.getMessage().contains("No space left on device") || t.getMessage().contains("There is not enough space on the disk")))
                            ||
                            // some times error text will not be in top-level exception, so lets check in cause
                            (t.getCause() != null && t.getCause().getMessage() != null && (t.getCause().getMessage().contains("Disk quota exceeded")
                                    || t.getCause().getMessage().contains("Not enough space") || t.getCause().getMessage().contains("No space left on device")
                                    || t.getCause().getMessage().contains("There is not enough space on the disk")))) {

                        _logger.log(Level.SEVERE, "Deepdive Heap Dump - No usable disk space available to take Heap dump having group key : " + m_groupLongKey
                                + ", identity id : " + m_identityKey, t);
                        notifyError(ErrMsgID.APM5207.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
                        return false;
                    } else {
                        _logger.log(Level.WARNING, "Deepdive Heap Dump -  Failed to take heap dump having group id : " + m_groupLongKey + ", identity id : "
                                + m_identityKey, t);
                        notifyError(ErrMsgID.APM5201.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
                        return false;
                    }
                } catch (OutOfMemoryError o) {
                    // OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
                    // it maps to APM5206.
                    _logger.log(Level.SEVERE, "Deepdive Heap Dump - JVM out of memory, so cannot take Heap dump having group key : " + m_groupLongKey
                            + ", identity id : " + m_identityKey, o);
                    notifyError(ErrMsgID.APM5206.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
                    return false;
                } finally {
                    // make sure we release the lock
                    _lock.unlock();
                }
            } else {
                _logger.log(Level.WARNING, "Deepdive Heap Dump - Heap Dump is already being taken having group id : " + m_groupLongKey + ", identity id : "
                        + m_identityKey + ". Please note that only one Heap Dump can be taken at a time");
                notifyError(ErrMsgID.APM5200.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
                return false;
            }
        }
        // Reached only after a successful dump; the finally block has already released the lock.
        return true;
    }

    private boolean dumpHeap(String dumpFilePath, Boolean live) throws Exception {
        // With no method resolved, nothing is called and false is returned without a notice.
        if (_dumpHeap != null) {
            // Only SUN and IBM have a dump branch; any other type falls to the default case, which
            // sends APM5201 and returns false.
            switch (_jvmType) {
            case SUN:
                // dumpHeap of hotSpotMBean
                if (_hotspotMBean != null) {
                    // The path and live flag go straight to HotSpotDiagnosticMXBean.dumpHeap
                    // through the proxy.
                    _dumpHeap.invoke(_hotspotMBean, new Object[] { dumpFilePath, live });
                } else {
                    _logger.log(Level.WARNING, "Deepdive Heap Dump - Heap dump is not supported by JVM. Please check the documentation for more details");
                    notifyError(ErrMsgID.APM5201.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
                    break;
                }
                return true;
            case IBM:
                // The no-argument call picks its own file name, so the newest .phd in the dump
                // directory is taken as this dump.
                if (_ibm6) {
                    _dumpHeap.invoke(null, new Object[] {});
                    String recentHeapDumpFile = getRecentHeapDumpFile();
                    if (recentHeapDumpFile == null) {
                        _logger.log(Level.WARNING, "Deepdive Heap Dump - Failed to read Heap Dump file name from directory : " + _ibm6HeapDumpDir);
                        notifyError(ErrMsgID.APM5205.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
                        return false;
                    } else {
                        // Replaces the generated path, so the OK status reports the file the JVM
                        // actually wrote.
                        m_dumpFilePath = _ibm6HeapDumpDir + File.separator + recentHeapDumpFile;
                    }
                } else {
                    // The static method gets the generated path as its only argument.
                    _dumpHeap.invoke(null, new Object[] { dumpFilePath });
                }
                return true;
            default:
                _logger.log(Level.WARNING, "Deepdive Heap Dump is not supported by JVM. Please check the APM documentation for more details");
                notifyError(ErrMsgID.APM5201.getErrorNumber(), IDeepdiveDiagnosticData.DIAG_TYPE.HEAP_DUMP);
                // heap dump not supported.
                break;
            }
        }
        return false;
    }

    /**
     * Returns the name, not the full path, of the newest .phd file in _ibm6HeapDumpDir, or null
     * when the directory is missing, holds no .phd file, or its newest one is older than
     * FIVE_MINUTES.
     */
    private String getRecentHeapDumpFile() throws Exception {
        File directory = new File(_ibm6HeapDumpDir);
        if (directory.exists() == false) {
            return null;
        }
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(IBM_HEAP_DUMP_FILE_EXT);
            }

        });
        if (files.length == 0) {
            return null;
        }
        // Comparing o2 against o1 sorts by lastModified in descending order, so files[0] is the
        // newest.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return new Long(o2.lastModified()).compareTo(o1.lastModified());
            }
        });
        // check if most recent file is newer than 5 minutes.
        if ((System.currentTimeMillis() - files[0].lastModified()) < FIVE_MINUTES) {
            // For example, a file modified 120000 ms ago is under 300000 and is returned; one
            // modified 400000 ms ago is not.
            return files[0].getName();
        }
        return null;
    }
}
