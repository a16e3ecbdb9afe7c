/*
 * Shared sky colour interpolator whose point set is chosen once, when the class is initialised, by
 * RuntimeFlags.alternateSky; changing the flag later does not affect the instance. Both sets share
 * the same points from key 2 up to 25, where the final two colours are equal.
 */
package palette;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolationPoint;
import m6.RuntimeFlags;

public final class SkyColorScheme extends ColorInterpolator {
	public static final SkyColorScheme instance = new SkyColorScheme();

	private SkyColorScheme() {
		// The alternate set keeps one colour from key -12 through 1, where the default set moves
		// through three colours between -10 and -3.
		super(RuntimeFlags.alternateSky ? new InterpolationPoint[] { new InterpolationPoint(-12, 0x3C5F7D), new InterpolationPoint(0, 0x3C5F7D),
				new InterpolationPoint(1, 0x3C5F7D), new InterpolationPoint(2, 0xAC7B57), new InterpolationPoint(4, 0xFAD9D9), new InterpolationPoint(7, 0xFFFFFF),
				new InterpolationPoint(25, 0xFFFFFF) }
				: new InterpolationPoint[] { new InterpolationPoint(-10, 0x1d314d), new InterpolationPoint(-5, 0x563d2b), new InterpolationPoint(-3, 0x916748),
				new InterpolationPoint(2, 0xAC7B57), new InterpolationPoint(4, 0xFAD9D9), new InterpolationPoint(7, 0xFFFFFF),
				new InterpolationPoint(25, 0xFFFFFF) });
	}
}
