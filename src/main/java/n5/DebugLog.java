/*
 * A static logger that writes to logcat under the tag "debug" and keeps the recent text in
 * logText, which it mirrors to LogBuffer when that is enabled. The tag a caller passes goes into
 * the message as "tag: text", and the level chooses Log.d, i, w or e.
 */
package n5;

import android.util.Log;

import java.util.Locale;

import platform.LogBuffer;

public class DebugLog {
    private static final String TAG = "debug";
    private static final int LOG_TEXT_MAX = 20000;

    public static boolean enabled = false;
    public static boolean releaseMode = false;
    /**
     * The last lines logged, newest at the end.
     */
    public static String logText = "";
    /**
     * Multiplies the periods of timed effects; 1 is real time.
     */
    public static float timeScale = 1f;
    /**
     * A debug size for the GL surface, -1 to fill the parent.
     */
    public static int surfaceWidth = -1;
    public static int surfaceHeight = -1;

    private DebugLog() {
    }

    /**
     * Without arguments the text is used as it is, so a "%" in it needs no escaping; Locale.US
     * keeps decimal points as dots.
     */
    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }

    /**
     * Synchronized because any thread may log. Once the text passes 20000 characters, only the
     * last 20000 are kept: at 20010 the first 10 are dropped, even mid-line.
     */
    private static synchronized void keep(String s) {
        logText += s + "\n";
        if (logText.length() > LOG_TEXT_MAX) logText = logText.substring(logText.length() - LOG_TEXT_MAX);
        if (LogBuffer.enabled) LogBuffer.text = logText;
    }

    public static void log(String s) {
        keep(s);
        Log.d(TAG, s);
    }

    public static void log(String tag, String format, Object... args) {
        log(tag + ": " + format(format, args));
    }

    public static void debug(String s) {
        log(s);
    }

    public static void debug(String tag, String format, Object... args) {
        log(tag, format, args);
    }

    public static void info(String s) {
        keep(s);
        Log.i(TAG, s);
    }

    public static void info(String tag, String format, Object... args) {
        info(tag + ": " + format(format, args));
    }

    public static void warn(String s) {
        keep(s);
        Log.w(TAG, s);
    }

    public static void warn(String tag, String format, Object... args) {
        warn(tag + ": " + format(format, args));
    }

    public static void error(String s) {
        keep(s);
        Log.e(TAG, s);
    }

    public static void error(String tag, String format, Object... args) {
        error(tag + ": " + format(format, args));
    }

    /**
     * Logs the throwable's full stack trace as one error entry.
     */
    public static void error(Throwable e) {
        error(Log.getStackTraceString(e));
    }

    public static void logException(Throwable e) {
        error(e);
    }

    public static void logException(String s) {
        error(s);
    }
}
