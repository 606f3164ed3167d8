/*
 * Keeps the browser agent injection type as a dynamic configuration property and reports its value
 * and status to ConfigurationReporter. registerBAProperties builds the property. Its constructor
 * falls back to the correlation default and reports once. Later changes arrive in updatedProperty,
 * which checks the on/off switch, checks the new text against the injection-type enum, and reports
 * SUCCESS, ERROR or OFF. The switch reads the disable property first and looks at the deprecated
 * enable property only when the disable property is empty.
 */
package oracle.apmaas.agent.runtime.config;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyString;
import oracle.apmaas.agent.instrumentation.util.StringUtil;
import oracle.apmaas.common.utility.trace.ErrMsgID;

// Reports the browser agent injection type and whether browser injection is enabled
public class BAInjectionPropertyReporter {
    public enum Status {
        OFF, ERROR, SUCCESS
    }

    enum INJECTION_TYPE {

        none, reference, correlation, full;

        /**
         * valueOf needs an exact, case-sensitive name, so input such as "Full" gives null here
         * instead of an exception, and so does null input, on which valueOf throws; callers treat
         * null as an invalid type.
         */
        public static INJECTION_TYPE getEnum(final String type) {
            try {
                return INJECTION_TYPE.valueOf(type);
            } catch (final Exception e) {
                return null;
            }
        }
    }

    protected static Logger _slogger = Trace.getLogger(Trace.FunctionalArea.CONFIG);

    @Deprecated
    static final String SYSPROP_ENABLE_BROWSER_AGENT = "oracle.apmaas.agent.enableBrowserAgent";
    static final String SYSPROP_DISABLE_PROCESSING = "oracle.apmaas.agent.browser.disableProcessing";

    public BADynamicProperty injectionTypeProperty = null;

    public void registerBAProperties() {
        // injectionTypeProperty stays null until this runs.
        injectionTypeProperty = new BADynamicProperty(
                "oracle.apmaas.agent.browser.injectionType",
                BAInjectionPropertyReporter.INJECTION_TYPE.correlation.name());
    }

    private class BADynamicProperty extends DynamicPropertyString {
        public BADynamicProperty(final String name, final String defaultValue) {
            super(name);

            // When super(name) leaves value null, the enum default is used. The report below is
            // sent even when the switch is off, but then with status OFF.
            if (value == null) {
                value = defaultValue;
            }
            reportBrowserAgentInjectionType(
                    checkBrowserAgentSwitch() ? Status.SUCCESS : Status.OFF,
                    value);
        }

        public String getValue() {
            return super.value;
        }

        @Override
        public void updatedProperty(final String propName) {
            // While browser injection is disabled, the stored value is left as it is and is only
            // reported with status OFF.
            if (!checkBrowserAgentSwitch()) {
                reportBrowserAgentInjectionType(Status.OFF, value);
                return;
            }
            final String type = GlobalDefinitions.getProperty(propName);
            final INJECTION_TYPE ntype = INJECTION_TYPE.getEnum(type);
            // An invalid type leaves the old value in place, but the report carries the rejected
            // text: "FULL" reports ERROR with "FULL" while value stays "correlation".
            if (ntype == null) {
                _slogger.log(Level.INFO, "Bad injection type: " + type
                        + ", no update is done; keep to use old injection: "
                        + value);
                reportBrowserAgentInjectionType(Status.ERROR, type);
            } else if (!ntype.name().equalsIgnoreCase(value)) {
                _slogger.log(Level.INFO, "injectionType is updated from "
                        + value + " to " + ntype);
                value = ntype.name();
                reportBrowserAgentInjectionType(Status.SUCCESS, value);
            } else {
                if (_slogger.isLoggable(Level.FINER)) {
                    _slogger.log(Level.FINER,
                            "no update for injectionType due to same type: "
                                    + ntype);
                }
                // getEnum succeeded, so type holds the exact enum name, which matches the stored
                // value.
                reportBrowserAgentInjectionType(Status.SUCCESS, type);
            }
        }
    }

    static boolean checkBrowserAgentSwitch() {
        // Browser injection is on unless explicitly switched off
        String value = GlobalDefinitions
                .getProperty(SYSPROP_DISABLE_PROCESSING);
        // Tracing the switch: an empty disable property with enable set to "off" gives false; a
        // disable value of "yes" gives true, because only "true" disables.
        if (StringUtil.isEmpty(value)) {
            value = GlobalDefinitions.getProperty(SYSPROP_ENABLE_BROWSER_AGENT);
            return !("false".equals(value) || "off".equals(value));
        } else {
            return !"true".equals(value);
        }
    }

    public void reportBrowserAgentInjectionType(final Status status,
            final String value) {
        String errorMsg = null;
        switch (status) {
        case ERROR:
            errorMsg = "Err_" + ErrMsgID.APMS3001
                    + ": Invalid configuration value : " + value;
            break;
        case OFF:
            errorMsg = "Err_" + ErrMsgID.APMS3004
                    + ": Browser injection is turned off from configuration file";
            break;
        default:
            break;
        }

        // errorMsg stays null for SUCCESS, so only ERROR and OFF reports carry a message.
        ConfigurationReporter.reportConfiguration(
                "oracle.apmaas.agent.browser.injectionType",
                new String[] { value }, errorMsg);
    }
}
