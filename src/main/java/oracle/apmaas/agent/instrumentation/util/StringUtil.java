package oracle.apmaas.agent.instrumentation.util;

/**
 * String helpers of the instrumentation classes.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true if the string is null or empty
     */
    public static boolean isEmpty(String s) {
        // A string of blanks is not empty: "  " gives false.
        return s == null || s.length() == 0;
    }
}
