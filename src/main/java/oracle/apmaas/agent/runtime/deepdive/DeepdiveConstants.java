package oracle.apmaas.agent.runtime.deepdive;

 /**
 * Constants used by deepdive
 */
public class DeepdiveConstants {
    
    public static final String APM_DEEPDIVE_COLLECTOR = "Oracle APMaaS Deepdive Collector"; 
    public static final String APM_DEEPDIVE_PROFILER_SAMPLER = "Oracle APMaaS Deepdive Profiler Sampler"; 
    public static final String APM_DEEPDIVE_PROFILER_FLUSHER = "Oracle APMaaS Deepdive Profiler Flusher"; 
    public static final String APM_DEEPDIVE_CLASS_HISTOGRAM = "Oracle APMaaS Deepdive Class Histogram"; 

    // Defaults and minimum values for the APMaaS Deepdive Agent properties
    public static final long DEFAULT_COLLECTION_INTERVAL =  250;
    /**
     * This is the lower bound in milliseconds enforced when the collection interval property is
     * updated at run time.
     */
    public static final long MIN_COLLECTION_INTERVAL = 50;
    /**
     * This is the number of samples per overhead evaluation, and it is also the count quoted in
     * the reschedule log messages.
     */
    public static final int DEFAULT_THRESHOLD_SAMPLE_COUNT = 100;
    /**
     * The L suffix makes the product a long: 1800 × 1000000000 = 1.8e12, which would overflow int.
     */
    public static final long DEFAULT_COLLECTION_STAT_LOG_INTERVAL = 1800 * 1000000000L; // 30 minutes in nano seconds
    public static final int DEFAULT_MAX_THREAD_STACK_DEPTH = 500;
    /**
     * Once a thread's snapshot count reaches this value, its snapshots are halved to 8 and its
     * collection interval is doubled.
     */
    public static final int DEFAULT_MAX_ALLOWED_SNAPSHOTS_PER_INSTANCE = 16;
    /**
     * This is a percent. Overhead above it raises the interval by a power of two, and overhead at
     * or below 0.3 of it (3 percent) allows halving.
     */
    public static final int MAX_DEEPDIVE_OVERHEAD_PERC_THRESHOLD = 10;
    
    // Minimum acceptable size for an object
    public static final int MIN_OBJECT_SIZE = 16;
    
    // For profiler - start
    public static final int PROFILER_DEFAULT_SAMPLING_INTERVAL = 125; // milliseconds
    public static final int PROFILER_MAX_ALLOWED_OVERHEAD = 25; // 25 percent
    public static final long PROFILER_MAX_DURATION_IN_MIN = 10; // 10 minutes
    /**
     * 10 × 60 × 1000 = 600000 milliseconds.
     */
    public static final long PROFILER_MAX_DURATION_IN_MILLI = PROFILER_MAX_DURATION_IN_MIN * 60 * 1000;
    // One MB in bytes
    public static final float ONE_MB = 1048576;

    // A power of 10 to the 6
    public static final long TEN_POWER_6 = 1000000; 
    
    // One minute as milliseconds
    public static final long ONE_MINUTE = 60000;
    
    // Threshold and maximum allowable memory for in memory processed profiler data
    public static final long PROFILER_COLLECTED_SNAPSHOTS_MEMORY_THRESHOLD_MB = 10;
    public static final long PROFILER_COLLECTED_SNAPSHOTS_MAX_MEMORY_MB = 200;
    
    // Strict upper limit for PROFILER_COMPRESSED_DATA_SIZE_UPPER_LIMIT_MB/2 minutes compressed recorded data
    public static final long PROFILER_COMPRESSED_DATA_SIZE_UPPER_LIMIT_MB = 7;
 
    // Min and Max values for threshold for the profiler in memory collected data to be flushed
    // into compressed temporary file
    public static final long PROFILER_COLLECTED_SNAPSHOTS_MEMORY_THRESHOLD_MIN_VALUE_MB = 1;
    public static final long PROFILER_COLLECTED_SNAPSHOTS_MEMORY_THRESHOLD_MAX_VALUE_MB = 25;
    
    // The date input format for the profiler start time string
    public static final String PROFILER_INPUT_DATE_FORMATE = "EEE MMM d HH:mm:ss z yyyy";
    
    // For profiler - end
    
    // Instance status prefixes for sending to server based on the instance has error or not
    public static final String ERROR_STATUS_PREFIX = "Err_";
    public static final String NOERROR_STATUS_PREFIX = "OK_";
    
    // Threshold for the number of extra APM events in JFR file than the default APM events
    public static final int JFR_APM_EVENTS_THRESHOLD = 200;
    
    // Default maximum size limit for jfr file in MB
    public static final int DEFAULT_MAX_JFR_FILE_SIZE_LIMIT = 5;
    
    // Limit for key length to be send to server
    public static final int MAX_KEY_LENGTH = 50;
}
