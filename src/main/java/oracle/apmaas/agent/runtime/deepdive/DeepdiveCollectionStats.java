package oracle.apmaas.agent.runtime.deepdive;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;

/**
 * The class to maintain the internal stats related to deepdive sample collections.
 */
public class DeepdiveCollectionStats {
    
    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.DEEPDIVE);
    
    // The total count for running sample collections. This is reset in every runs(reschedule interval calculations)  
    public volatile long  m_sampleCount = 0; 
    
    // The total count for deep dive collections collected
    public volatile long  m_sampleCountForlogging = 0;

    // The total sample collection time for running samples. This is reset in every runs.  
    public volatile long  m_pastNSamplesCollectionTimeInNanoSec = 0;
    
    // The total sample collection time of for the last 30 minute duration.
    public volatile long  m_pastNSamplesCollectionTimeInNanoSecForLogging = 0;

    // The total collection time of samples affected by GC since the last stats logging.
    public volatile long  m_pastNGcAffectedSamplesCollectionTimeInNanoSec = 0;
    
    // The total threads snapshots collected
    public volatile long m_totalSamplesCollected = 0;
    
    // The total collection thread's blocked time
    public volatile long m_totalBlockedTime = 0;
    
    // Max collection time
    public volatile long m_maxCollectionTime = 0;
    
    // Min collection time
    public volatile long m_minCollectionTime = 0;

    // The total thread count observed across all samples for the last 30 minute duration.
    public volatile long m_totalThreadCount = 0;
    
    // GC overhead
    public volatile long m_gcOverhead = 0;
    
    // Average threads collected  (total threads / total sample collections) 
    public volatile long  m_avgThreadCollection = 0;
    
    // The time of last sample  collection stat reported at each half hour to logs.
    public volatile long  m_lastCollectionPrintTime = System.nanoTime();
        
    // The start time for current collection checking.
    public volatile long  m_startTimeForThresholdCheck = System.nanoTime();

    // The number of collections affected by GC
    public volatile long  m_samplesAffectedByGc = 0;
    
    /**
     * These hold the cumulative counts from the previous stats print, so each print logs the
     * increase since the last one.
     */
    public volatile long m_minorGcs = 0;

    public volatile long m_majorGcs = 0;
    
    /**
     * These hold the collector thread's CPU and user time in nanoseconds as of the previous print,
     * and are used for deltas.
     */
    public volatile long m_collectionThreadCpuTime = 0;

    public volatile long m_collectionThreadUserTime = 0;
    
    // Initial snapshot collection interval, which is set by configurations or using default value
    public volatile long  m_currentSampleCollectionInterval = SingletonManager.getDeepdiveGlobalConfigurations().getDeepdiveCollectionInterval();
    
    public volatile long  m_lastRunTime = 0L;
    

    /**
     * Check if needed to re-schedule Deepdive sample collections with new sample collection frequency.
     * The check runs once the configured threshold sample count is reached. The interval is increased, 
     * if the collection time of those samples is more than 10 percent of the elapsed duration. Then the new collection interval is multiplied by the smallest power of 2 that brings the overhead within 10 percent scaled by it.
     * If the overhead is 25 percent, then new interval time will be 250 * 2^2 = 1000 millisec.
     * If the overhead is 60 percent, then new interval time will be 250 * 2^3 = 2000 millisec.
     * If the interval is above the configured one and the overhead is at most 3 percent (30 percent of the threshold), the interval is halved.

     * @return
     */
    public boolean isRescheduleDeepdiveCollectionTask () {

        // This runs once per call, so it counts every collection for the stats log.
        // printDeepdiveCollectionStates resets it.
        m_sampleCountForlogging ++;
        
        // Check if it is time to print the collection stats
        long currTime = System.nanoTime();
        long interval = currTime - m_lastCollectionPrintTime;
        // Both times come from System.nanoTime, so the limit is in nanoseconds: 30 minutes is
        // 1.8e12.
        if (interval > DeepdiveConstants.DEFAULT_COLLECTION_STAT_LOG_INTERVAL) {
            printDeepdiveCollectionStates(interval);
            m_lastCollectionPrintTime = currTime;
        }
        
        // Check whether we have hit the sample count to take decision on the same
        if (m_sampleCount >= SingletonManager.getDeepdiveGlobalConfigurations().getDeepdiveThresholdSampleCount()) {
            // duration is the wall time in nanoseconds since the previous decision. The next
            // window starts now, whatever the outcome.
            long duration = currTime - m_startTimeForThresholdCheck;
            m_startTimeForThresholdCheck = currTime ;
            
            // In millisecond to see how long it is taking per sample execution
            long avgPastNSamplesCollectionTime = m_pastNSamplesCollectionTimeInNanoSec / 
                (DeepdiveConstants.TEN_POWER_6 *m_sampleCount);
            boolean rescheduleCollectionJob = true; // Assume this will happen
            // This is the share of wall time spent collecting. For example, 100 samples taking 2.5
            // s in total over 10 s gives 25 percent.
            double deepdivePercentOverhead = (m_pastNSamplesCollectionTimeInNanoSec * 100.0 )/ duration;
            long collectionInterval = m_currentSampleCollectionInterval;
            
            if (deepdivePercentOverhead > DeepdiveConstants.MAX_DEEPDIVE_OVERHEAD_PERC_THRESHOLD) {
                // Adjust collection interval by a power of 2
                int multiplier = 0;
                // This count is zero only if the periodic print above already ran in this same
                // call, which avoids printing the stats twice.
                if (m_sampleCountForlogging > 0) {
                    // Printing resets the logging counters, so the next periodic print covers only
                    // the time since this reschedule.
                    printDeepdiveCollectionStates(interval); // log data when reschedule take in place
                    m_lastCollectionPrintTime = currTime;
                }
                // With a threshold of 10, 25 percent stops at multiplier 2 because 25 is not above
                // 40, which gives ×4. 60 percent stops at multiplier 3 because 60 is not above 80,
                // which gives ×8. The multiplier is always a power of two.
                while (deepdivePercentOverhead > (DeepdiveConstants.MAX_DEEPDIVE_OVERHEAD_PERC_THRESHOLD * Math.pow(2, multiplier))) {
                    multiplier++;
                }
                m_currentSampleCollectionInterval *= Double.valueOf(Math.pow(2, multiplier)).intValue();
                // Logging this, as this should be important information. Also this is a rare case and not an in loop repetitive logging
                 _logger.log(Level.WARNING, "\t\tAverage Deepdive snapshots collection overhead percent is " + 
                        deepdivePercentOverhead + 
                        " for past " + DeepdiveConstants.DEFAULT_THRESHOLD_SAMPLE_COUNT + " snapshots, average collection time per snapshot : " + 
                        avgPastNSamplesCollectionTime + 
                        " , current collection interval : " + collectionInterval + 
                        " for duration(seconds) " + (duration/1000000000) + 
                        " . Adjusting Deepdive collection interval to " + m_currentSampleCollectionInterval + 
                        " . Due to this instance snapshots data will not be present for instances having response time less than " + m_currentSampleCollectionInterval ); 
            } else if ((m_currentSampleCollectionInterval > SingletonManager.getDeepdiveGlobalConfigurations().getDeepdiveCollectionInterval())
                && (deepdivePercentOverhead <= DeepdiveConstants.MAX_DEEPDIVE_OVERHEAD_PERC_THRESHOLD * 0.3)) {
                // The interval is halved only while it is above the configured one and overhead is
                // at most 3 percent. For example, 1000 becomes 500, then 250 on a later window.
                m_currentSampleCollectionInterval /= 2;
                // Logging this as an important data, if this get printed in logs, perhaps there is some peak periods in application which decreases the load and thread count.
                 _logger.log(Level.INFO, "\t\tAverage Deepdive snapshots collection overhead percent is " + 
                        deepdivePercentOverhead + 
                        " for past " + DeepdiveConstants.DEFAULT_THRESHOLD_SAMPLE_COUNT + " snapshots, average collection time per snapshot : " + 
                        avgPastNSamplesCollectionTime + 
                        " , current collection interval : " + collectionInterval + 
                        " for duration(seconds) " + (duration/1000000000) + 
                        " . Adjusting Deepdive collection interval to " + m_currentSampleCollectionInterval + 
                        " . Due to this instance snapshots data will not be present for instances having response time less than " + m_currentSampleCollectionInterval ); 
            } else {
                rescheduleCollectionJob = false;
            }
            // Both are cleared whether or not the interval changed, so every decision uses a fresh
            // window of threshold samples.
            m_pastNSamplesCollectionTimeInNanoSec = 0;                
            m_sampleCount = 0;
            return rescheduleCollectionJob;
        }
        // No decision is made until the configured number of samples has been counted.
        return false;
    }
    
    /**
     * A method to print the Deepdive statistics to log
     * 
     * @param interval elapsed time in nanoseconds since the last stats logging
     * 
     */
    private void printDeepdiveCollectionStates (long interval) {
        
        // The counter resets after this try block run even when logging throws, so a failed print
        // still starts a new logging window.
        try {
            long avgPastNSamplesCollectionTime = m_pastNSamplesCollectionTimeInNanoSecForLogging / (DeepdiveConstants.TEN_POWER_6 *m_sampleCountForlogging);
            _logger.log(Level.INFO, "\n\n\t\t\t\t\t\t\t -- DEEPDIVE COLLECTION STATS FOR PAST " + (interval/1000000000) + " seconds -- ");
            _logger.log(Level.INFO, "-----------------------------------------------------------------------------");
            _logger.log(Level.INFO, "\t\tTotal number of collections done  : " + m_sampleCountForlogging);
            _logger.log(Level.INFO, "\t\tCollection interval(milliseconds) : " + m_currentSampleCollectionInterval);
            _logger.log(Level.INFO, "\t\tTotal collection Time(milliseconds) : " + (m_pastNSamplesCollectionTimeInNanoSecForLogging/DeepdiveConstants.TEN_POWER_6));
            _logger.log(Level.INFO, "\t\tAverage collection Time(milliseconds) : " + avgPastNSamplesCollectionTime);
            _logger.log(Level.INFO, "\t\tMin collection time(milliseconds) : " + (m_minCollectionTime)/DeepdiveConstants.TEN_POWER_6);
            _logger.log(Level.INFO, "\t\tMax collection time(milliseconds) : " + (m_maxCollectionTime)/DeepdiveConstants.TEN_POWER_6);
            _logger.log(Level.INFO, "\t\tAvg threads collected per collection : " + (m_avgThreadCollection/m_sampleCountForlogging));
            _logger.log(Level.INFO, "\t\tJVM Avg thread count : " + (m_totalThreadCount/m_sampleCountForlogging));
            _logger.log(Level.INFO, "\t\tNumber of collections affected by GC : " + m_samplesAffectedByGc );
            if (m_samplesAffectedByGc > 0) {
                _logger.log(Level.INFO, "\t\tGC impacted collections total time(milliseconds) : " + (m_pastNGcAffectedSamplesCollectionTimeInNanoSec/DeepdiveConstants.TEN_POWER_6));
            }

            _logger.log(Level.INFO, "\t\tCollector Thread blocked time (millisec) : " + m_totalBlockedTime/DeepdiveConstants.TEN_POWER_6);

            // A delta is logged only when the new reading is not below the stored one. A reading
            // of zero or less is ignored and does not replace the stored value.
            long myCpu = ThreadData.getCurrentThreadCpuTime();
            if (myCpu > 0) {
                if (myCpu >= m_collectionThreadCpuTime)
                    _logger.log(Level.INFO, "\t\tCollector Thread CPU Time(millisec) : " + ((myCpu - m_collectionThreadCpuTime)/DeepdiveConstants.TEN_POWER_6));
                _logger.log(Level.INFO, "\t\tCollector Thread total CPU Time(millisec) : " + myCpu/DeepdiveConstants.TEN_POWER_6);
                m_collectionThreadCpuTime = myCpu;
            }
            long myUserTime = ThreadData.getCurrentThreadUserTime();
            if (myUserTime > 0) {
                if (myUserTime >= m_collectionThreadUserTime)
                    _logger.log(Level.INFO, "\t\tCollector Thread User Time(millisec) : " + ((myUserTime-m_collectionThreadUserTime)/DeepdiveConstants.TEN_POWER_6));
                m_collectionThreadUserTime = myUserTime;
            }

            long gc = SystemData.getGcOverhead();
            if (gc >= m_gcOverhead) {
                _logger.log(Level.INFO, "\t\tGC overhead(millisec) : " + (gc-m_gcOverhead) );
            }
            m_gcOverhead = gc;

            // Collector 0 is logged as minor and collector 1 as major. Fewer than two GC beans
            // makes get(1) throw, which the catch below absorbs.
            List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
            _logger.log(Level.INFO, "\t\tMinor GC count : " + (gcMXBeans.get(0).getCollectionCount()-m_minorGcs));
            m_minorGcs = gcMXBeans.get(0).getCollectionCount();
            _logger.log(Level.INFO, "\t\tMajor GC count : " + (gcMXBeans.get(1).getCollectionCount()-m_majorGcs));
            m_majorGcs = gcMXBeans.get(1).getCollectionCount();

            _logger.log(Level.INFO, "\t\tMinor GC count since JVM start : " + gcMXBeans.get(0).getCollectionCount() + " and total time(millisec) : " + gcMXBeans.get(0).getCollectionTime());
            _logger.log(Level.INFO, "\t\tMajor GC count since JVM start : " + gcMXBeans.get(1).getCollectionCount() + " and total time(millisec) : " + gcMXBeans.get(1).getCollectionTime());
            _logger.log(Level.INFO, "-----------------------------------------------------------------------------\n\n");
        }
        catch(Exception e) {
            // Don't want to block the primary functionality of collections because of stat data. Hence we just swallow this exception
            _logger.log(Level.WARNING, "Failed to log Deepdive debug stats, but there is no impact of this error on Deepdive functionality");
        }
        
        // Reset values for next run
        m_totalThreadCount = 0;
        m_avgThreadCollection = 0;
        m_samplesAffectedByGc  = 0;
        m_pastNGcAffectedSamplesCollectionTimeInNanoSec = 0;
        m_maxCollectionTime = 0;
        m_minCollectionTime = 0;
        m_totalBlockedTime = 0;
        // m_sampleCount and m_pastNSamplesCollectionTimeInNanoSec are left alone here. They belong
        // to the reschedule window and are cleared only in isRescheduleDeepdiveCollectionTask.
        m_sampleCountForlogging = 0;
        m_pastNSamplesCollectionTimeInNanoSecForLogging = 0;
    }
}
