/*
 * Static entry points that turn a request into start and end dates, validate them, and pass them
 * to the shared DeepdiveProfiler's scheduleProfiler, returning false when validation fails.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.deepdive.DeepdiveConstants;

public class DeepdiveProfilerScheduler {
	
	private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);
	
	/**
	 * Starts now and runs for the maximum allowed duration, which meets validation's duration
	 * check exactly.
	 */
	public static Boolean scheduleNow(String groupLongKey, String profilerLongKey){
		Date startTime = new Date(new Date().getTime());
		Date endTime = new Date(startTime.getTime() + DeepdiveConstants.PROFILER_MAX_DURATION_IN_MILLI);
		
		return schedule(startTime, endTime, groupLongKey, profilerLongKey);
	}
	
	/**
	 * duration is in milliseconds and is added to the start time; a null duration throws on
	 * unboxing.
	 */
	public static Boolean schedule(Date startTime, Integer duration, String groupLongKey, String profilerLongKey){
		Date endTime = new Date(startTime.getTime() + duration);
		
		return schedule(startTime, endTime, groupLongKey, profilerLongKey);
	}
		
	public static Boolean schedule(Date startTime, Date endTime, String groupLongKey, String profilerLongKey){
		
		if(validateInputs(startTime, endTime)) {
			DeepdiveProfiler profiler = SingletonManager.getDeepdiveProfiler();
			return profiler.scheduleProfiler(startTime, endTime, groupLongKey, profilerLongKey);
		}
		
		return false;
	}
	
	/**
	 * Requires both dates, a start strictly before the end, and an end still in the future, so a
	 * start time already past is accepted and sampling begins at once. The duration may equal the
	 * maximum but not exceed it: if the maximum were 600,000 ms, start plus 600,000 passes and
	 * start plus 600,001 is rejected.
	 */
	private static boolean validateInputs(Date startTime, Date endTime) {
		if(startTime == null || endTime == null || !startTime.before(endTime) 
				|| !endTime.after(new Date())) {
			_logger.log(Level.WARNING, "Deepdive Profiler- Invalid start or end time provided, " +
					"please recheck it. Start Time : " + startTime + " , end Time : " + endTime);
			return false;
		}
		
		if(endTime.getTime() - startTime.getTime() > DeepdiveConstants.PROFILER_MAX_DURATION_IN_MILLI) {
			_logger.log(Level.WARNING, "Deepdive Profiler- Invalid duration, max duration allowed (minutes) : " + 
													DeepdiveConstants.PROFILER_MAX_DURATION_IN_MIN + ". Start Time : " + startTime + " , end Time : " + endTime);
			return false;
		}
		
		return true;
	}
}
