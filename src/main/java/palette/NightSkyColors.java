/*
 * Shared colour interpolator with two colour points, at keys 0 and 20.
 */
package palette;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolationPoint;

public final class NightSkyColors extends ColorInterpolator {
	public final static NightSkyColors instance = new NightSkyColors();

	private NightSkyColors() {
		super(new InterpolationPoint[] {
				new InterpolationPoint(0, 0x1d314d),
				new InterpolationPoint(20, 0x264167)
		});
	}
}
