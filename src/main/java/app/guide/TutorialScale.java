/*
 * Tutorial sprite scale: 0.35, or 0.525 on tablets.
 */
package app.guide;

import config.Config;

public class TutorialScale {
    public static float getScale() {
        float tabletK = Config.isTablet? 1.5f : 1;
        return 0.35f * tabletK;
    }
}
