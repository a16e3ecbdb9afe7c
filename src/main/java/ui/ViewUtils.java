/*
 * Shows a view, or hides it with GONE, so a hidden view takes no space in the layout.
 */
package ui;

import android.view.View;

public class ViewUtils {
    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
