/*
 * Holds weather display settings that listeners pick up when apply dispatches onChange, and
 * formats a parameter label from its error string.
 */
package yo.lib.gl.ui.weather;

import events.EventSignal;

public class WeatherUi {
    public static final String LINE_SPACE = "  ";
    public EventSignal onChange = new EventSignal();
    /**
     * whether to show entries for weather items which are not provided
     */
    public boolean showNotProvidedParams = true;
    public boolean highlightPwsParams = true;

    public void apply() {
        onChange.dispatch(null);
    }

    public String formatErrorText(String name, String errorPwsProviderNotProvided) {
        if (errorPwsProviderNotProvided == null) return null;
        // "notProvided" gives, for example, "Wind:  ?"; any other non-null error gives the bare
        // name.
        return ("notProvided".equals(errorPwsProviderNotProvided)) ? (name + ":" + LINE_SPACE + "?") : name;
    }

    public boolean skip(String error) {
        return "notProvided".equals(error) && !showNotProvidedParams;
    }

    public void dispose() {

    }
}
