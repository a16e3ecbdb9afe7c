package platform;

/**
 * The recent debug log, kept by n5.DebugLog, for feedback reports.
 */
public class LogBuffer {
    public static boolean enabled = true;
    public static String text = "";
}
