/*
 * Turns a schedule request string into a Deepdive profiler run. The text is a comma-separated list
 * of name:value pairs: startNow, startTime, endTime, duration in seconds, groupLongKey and
 * profilerLongKey. These are parsed into a start and end time and handed to the static
 * DeepdiveProfilerScheduler.schedule, or to scheduleNow when the run starts at once without a
 * duration. A string equal to the last one stored is ignored. Parse and scheduling failures are
 * logged as warnings, not thrown.
 */
package oracle.apmaas.agent.runtime.deepdive.profiler.property;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyString;
import oracle.apmaas.agent.runtime.deepdive.profiler.DeepdiveProfilerScheduler;

/**
 *  Dynamic Property holding the Deepdive profiler schedule info
 *  
 */
public class DeepdiveProfilerScheduleInfoDynamicProperty extends DynamicPropertyString {

    private static final Logger _logger = Trace.getLogger(Trace.FunctionalArea.PROFILER);
    /**
     * The pattern matches the form printed by Date.toString; Locale.ENGLISH lets day and month
     * names parse whatever the default locale is.
     */
    private DateFormat m_dateFormatter = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH);

    public DeepdiveProfilerScheduleInfoDynamicProperty(String name) {
        super(name);
    }


    public void updatedProperty(String propertyName) {


        String profilerInput = GlobalDefinitions.getProperty(propertyName);

        if (profilerInput != null) {

            if (!profilerInput.equals(this.value)) {

                // Stored before parsing, so sending the same string again takes the ignore branch
                // below even when this attempt failed.
                this.value = profilerInput;
                String[] tpSettings = profilerInput.split(",");

                Boolean startNow = false;
                Integer duration = 0;
                String groupLongKey = null;
                String profilerLongKey = null;
                String startDate = null;
                String endDate = null;

                for (String setting : tpSettings) {

                    // Only the first colon splits, so a time value keeps its own colons; a setting
                    // with no colon gets an empty name and is skipped.
                    int index = setting.indexOf(":");
                    String propName = setting.substring(0, Math.max(index, 0)).trim();
                    String propValue= setting.substring(index+1).trim();

                    if (propName == null || propName.length() == 0) {

                        continue;
                    }

                    // Unknown names are ignored; Boolean.valueOf makes any startNow value other
                    // than "true" in some case false.
                    if (propName.equals("startNow")) {

                        startNow = Boolean.valueOf(propValue);
                    } else if (propName.equals("startTime")) {

                        startDate = propValue;
                    } else if (propName.equals("endTime")) {

                        endDate = propValue;
                    } else if (propName.equals("duration")) {

                        try {
                            // Seconds become milliseconds, so "duration:60" gives 60000; a
                            // non-number aborts the whole request.
                            duration = Integer.parseInt(propValue)*1000;
                        } catch (NumberFormatException e) {
                            _logger.log(Level.WARNING, "Deepdive Profiler- Invalid inputs to start profiler : "+profilerInput
                                        +", please ensure duration is correctly provided ", e);
                            return;
                        }
                    } else if (propName.equals("groupLongKey")) {

                        groupLongKey = propValue;
                    } else if (propName.equals("profilerLongKey")) {

                        profilerLongKey = propValue;

                    }

                }



                Date startTime = null;
                Date endTime = null;


                // A positive duration alone is enough to go on, but endTime alone is not.
                if ((!startNow) && (startDate == null) && (duration <= 0)) {   //no startNow, startDate or duration given
                    _logger.log(Level.WARNING, "Deepdive Profiler- Invalid inputs to start profiler : "
                                +profilerInput+", either startNow or startDate parameter must be provided");
                } else {
                    Boolean status = false;
                    try {
                        if (startNow) {
                    // With startNow and duration 60 the run spans now to now plus 60000 ms;
                    // without a duration, scheduleNow is called with only the two keys.
                    if (duration > 0) {
                        startTime = new Date();
                        endTime = new Date(startTime.getTime()+duration);
                        status = DeepdiveProfilerScheduler.schedule(startTime, endTime,groupLongKey,profilerLongKey);
                    } else {
                        status = DeepdiveProfilerScheduler.scheduleNow(groupLongKey,profilerLongKey);
                    }
                    } else {
                    if (startDate != null) {
                        startTime = toDate(startDate);
                    }
                    if (endDate != null) {
                        endTime = toDate(endDate);
                    }
                    // When both dates are given the duration is ignored. Otherwise a positive
                    // duration fills the gap: a missing start becomes now, and the end becomes
                    // start plus duration, replacing any parsed endTime.
                    if ((endTime == null || startTime == null) && duration > 0){             //prioritize startDate/endDate over duration.
                        if (startTime == null) {
                            startTime = new Date();
                        }
                        endTime = new Date(startTime.getTime()+duration);
                    }
                    // With no duration, a missing date reaches schedule as null.
                    status = DeepdiveProfilerScheduler.schedule(startTime, endTime,groupLongKey,profilerLongKey);

                    }

                    if (status && _logger.isLoggable(Level.INFO)) {
                        _logger.log(Level.INFO, "Deepdive Profiler- Job scheduled successfully!");
                    }
                    } catch (Exception e) {
                        // Catches ParseException from toDate as well as anything thrown by the
                        // scheduler; a false status is not logged at all.
                        _logger.log(Level.WARNING, "Deepdive Profiler- Invalid inputs to start profiler : "+profilerInput
                                    +", please ensure startDate or duration is correctly provided ", e);

                     }

                }
            }
            else {
                _logger.log(Level.INFO, "Deepdive Profiler- ignoring profiler start request as a profiler with similar inputs is already in progress : "
                            +profilerInput + " . Please try after sometime.");
            }
        }
    }

    /**
     * Throws ParseException when the text does not fit the pattern above; the caller catches it.
     */
    private Date toDate(String date) throws ParseException {
        return m_dateFormatter.parse(date);
    }
}
