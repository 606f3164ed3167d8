package oracle.apmaas.common.utility.trace;

/**
 * Identifiers of the error messages reported by the agent in feature status values ("Err_&lt;number&gt;").
 * APMS3xxx: configuration values; APM50xx: profiler; APM51xx: JFR dump; APM52xx: heap dump;
 * APM53xx: class histogram.
 */
public enum ErrMsgID
{
    APMS3001, // invalid configuration value
    APMS3004, // feature turned off by configuration

    APM5000, // profiler already scheduled
    APM5001, // profiler already running
    APM5002, // profiler internal failure
    APM5004, // profiler disabled
    APM5005, // profiler out of memory

    APM5100, // JFR dump busy
    APM5101, // JFR dump failure
    APM5102, // JFR dump not supported
    APM5103, // JFR off
    APM5105, // no running JFR recording
    APM5106, // JFR dump disabled
    APM5108, // JFR file missing
    APM5110, // JFR dump out of memory
    APM5111, // JFR dump disk full

    APM5200, // heap dump busy
    APM5201, // heap dump failure
    APM5202, // heap dump not supported
    APM5203, // heap dump disabled
    APM5204, // heap dump off
    APM5205, // IBM heap dump file not found
    APM5206, // heap dump out of memory
    APM5207, // heap dump disk full

    APM5300, // class histogram busy
    APM5301, // class histogram failure
    APM5302, // class histogram not supported
    APM5303, // class histogram disabled
    APM5304, // class histogram off
    APM5305; // class histogram out of memory

    /**
     * Keeps only the digits of the name: "APMS3001" gives 3001 and "APM5002" gives 5002. Every
     * constant needs digits in its name, or parseInt throws while the enum initializes; two names
     * with the same digits would share one number.
     */
    private final int m_number = Integer.parseInt(name().replaceAll("[^0-9]", ""));

    /**
     * @return the numeric part of the identifier, e.g. 5002 for APM5002
     */
    public int getErrorNumber()
    {
        return m_number;
    }
}
