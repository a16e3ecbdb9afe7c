/*
 * Erases colours around a tapped pixel by running native HSV code that reads a source bitmap and
 * writes into a result bitmap, then cuts an optional overlay out of the result. Thresholds and
 * range bounds live on the native side and are pushed there through native calls. The source and
 * result bitmaps must be set before killColorAt can do any work.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import hsvrange.HsvRange;
import hsvrange.HsvRangeCalculator;

public class ColorKiller {

    static {
        // The native methods below are resolved against this library, which loads once when the
        // class is first initialised.
        System.loadLibrary("hsv");
    }

    private final int mode;

    // tolerance threshold
    private float hueThreshold = 70.0f;
    private float saturationThreshold = 0.15f;
    private float valueThreshold = 70.0f;
    private int range = 50;

    private Bitmap resultBitmap;
    private Bitmap sourceBitmap;
    private Bitmap overlayBitmap;

    private HsvRange hsvRange = new HsvRange(range);

    public ColorKiller(int mode) {
        this.mode = mode;
        // Sends the default thresholds (70, 0.15, 70) to the native side at construction.
        updateThresholds();
    }

    private void updateThresholds() {
        updateThresholdValues(getHueThreshold(), getSaturationThreshold(), getValueThreshold());
    }

    private native void updateHSVThresholds(float hueMin, float hueMax, float saturationMin, float saturationMax,
                                            float valueMin, float valueMax);

    private native void processHsv(Bitmap bitmapSrc, Bitmap bitmapResult, Bitmap bitmapOverlay, int y, int x, int mode);

    public boolean killColorAt(float x, float y) {
        if (sourceBitmap == null) return false;
        int h = sourceBitmap.getHeight();
        int w = sourceBitmap.getWidth();
        // The casts truncate toward zero, so an x of -0.5 becomes column 0 and passes the bounds
        // check.
        int row = (int) y;
        int column = (int) x;
        if (row < 0 || row >= h || column < 0 || column >= w) return false;
        // The native call takes the row before the column.
        processHsv(sourceBitmap, resultBitmap, null, row, column, mode);
        if (overlayBitmap != null) {
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            // DST_OUT clears result pixels wherever the overlay is opaque and keeps them where it
            // is transparent; Canvas requires resultBitmap to be mutable.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(overlayBitmap, 0, 0, paint);
        }
        return true;
    }

    public float getHueThreshold() {
        return hueThreshold;
    }

    public float getSaturationThreshold() {
        return saturationThreshold;
    }

    private native void updateThresholdValues(float hueThreshold, float saturationThreshold, float valueThreshold);

    public float getValueThreshold() {
        return valueThreshold;
    }

    public void recycleOverlay() {
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            // Setting the field to null makes repeat calls harmless and stops killColorAt from
            // drawing the recycled bitmap.
            overlayBitmap = null;
        }
    }

    public void setResultBitmap(Bitmap bmp) {
        resultBitmap = bmp;
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    public void setRange(int range) {
        HsvRange bounds = hsvRange;
        bounds.setRange(range);
        HsvRangeCalculator.update(bounds);
        // Indices 0, 1 and 2 of the recomputed bounds are passed as the hue, saturation and value
        // minimum and maximum.
        updateHSVThresholds(bounds.getMin()[0], bounds.getMax()[0], bounds.getMin()[1], bounds.getMax()[1], bounds.getMin()[2], bounds.getMax()[2]);
    }
}
