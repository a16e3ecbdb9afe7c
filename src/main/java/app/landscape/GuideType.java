/*
 * Integer codes for guide kinds: 0 is the default and 1 is the photo landscape.
 */
package app.landscape;

public class GuideType {
    public static final int DEFAULT = 0;
    public static final int PHOTO_LANDSCAPE = 1;
}
