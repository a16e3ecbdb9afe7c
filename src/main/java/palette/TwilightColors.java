/*
 * Shared colour interpolator with four points written as decimal RGB values; keys 8 and 25 carry
 * the same colour.
 */
package palette;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolationPoint;

public final class TwilightColors extends ColorInterpolator {
	public static final TwilightColors instance = new TwilightColors();

	private TwilightColors() {
		super(new InterpolationPoint[] { new InterpolationPoint(-10, 1519200), new InterpolationPoint(5, 16439769), new InterpolationPoint(8, 16777215), new InterpolationPoint(25, 16777215) });
	}
}
