/*
 * Names of analytics events, kept as shared string constants.
 */
package core;

public class AnalyticsEvents {
    public static final String EVENT = "event";
}
