/*
 * Loads a drawable resource through ContextCompat, which chooses the right call for the device's
 * API level; the class has no instances.
 */
package resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ResourceDrawables {
    private ResourceDrawables() {
    }

    public static Drawable load(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
