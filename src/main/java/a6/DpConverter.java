/*
 * Converts between dp and pixels using the density from the context's display metrics.
 */
package a6;

import android.content.Context;

public class DpConverter {
    private DpConverter() {
    }

    /**
     * Density is pixels per dp: at 2.625, 10 dp gives 26.25 px here, and dpToPxInt rounds that to
     * 26.
     */
    public static float dpToPxFloat(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(Context context, float dp) {
        return dpToPxFloat(context, dp);
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPxInt(context, dp);
    }

    public static int dpToPxInt(Context context, float dp) {
        return Math.round(dpToPxFloat(context, dp));
    }

    /**
     * Divides, then rounds to the nearest dp: 100 px at density 2.625 is 38.1, so 38.
     */
    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
