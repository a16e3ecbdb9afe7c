/*
 * One shared Paint measures the text, and each call sets the Paint's size before measuring, so no
 * size carries over from an earlier call.
 */
package mg;

import android.content.Context;
import android.graphics.Paint;

/**
 * Fits a one-line text into a width: the text size goes down from the one given until the text is
 * no wider.
 */
public class TextFitter {
    private final Paint paint = new Paint();

    public TextFitter(Context context) {
    }

    /**
     * A width of 0 or less is not a limit. The line spacing is split between the padding above and
     * below.
     */
    public TextPlacement fit(int maxWidthPx, int textSizePx, String text, int lineSpacingPx) {
        int size = textSizePx;
        paint.setTextSize(size);
        // Shrinks one pixel at a time and stops at 1, so a text that is still too wide at size 1
        // comes back with size 1.
        while (maxWidthPx > 0 && size > 1 && paint.measureText(text) > maxWidthPx) {
            size--;
            paint.setTextSize(size);
        }
        TextPlacement placement = new TextPlacement();
        placement.textSize = size;
        placement.topPadding = lineSpacingPx / 2;
        // The odd pixel goes below: a spacing of 5 gives 2 above and 3 below.
        placement.bottomPadding = lineSpacingPx - lineSpacingPx / 2;
        return placement;
    }
}
