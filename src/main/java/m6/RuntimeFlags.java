/*
 * Global switches kept as public static fields that callers read and set directly, with no
 * accessors and no notice of changes. Every boolean starts false, and timeScale starts at 1.
 */
package m6;

/**
 * Debug and test switches, all off in a normal run. isBeta and beta are read under both names.
 */
public class RuntimeFlags {
    public static boolean alternateSky = false;
    public static boolean debug = false;
    public static boolean beta = false;
    /**
     * isBeta copies beta once, when the class is initialized; setting either field later leaves
     * the other unchanged.
     */
    public static boolean isBeta = beta;
    public static boolean isTest = false;
    public static boolean testMode = false;
    public static boolean screenshotMode = false;
    public static boolean throwOnError = false;
    public static boolean trace = false;
    public static boolean strict = false;
    public static boolean frozen = false;
    public static boolean preloadAll = false;
    public static boolean enabled = false;
    public static boolean logParcelSize = false;
    public static boolean checkInvariants = false;
    public static boolean toastsEnabled = false;
    public static boolean reserveHudSpace = false;
    public static boolean hideBottomMenu = false;
    public static boolean disableBottomMenu = false;
    public static boolean hasBannerView = false;
    public static boolean isFocusDisabled = false;
    public static boolean showWhenPressed = false;
    public static boolean skipLaunchStuckReport = false;
    public static boolean skipLandscapeSelection = false;
    public static boolean skipLandscapeRefresh = false;
    public static boolean checkLeaksOnDispose = false;
    /**
     * Divides the clock of time-driven animations; 1 is real time.
     */
    public static double timeScale = 1;
}
