/*
 * Shared, read-only interpolator built from six points that rises from 0.18 at key -12 to 1.0 at
 * key 10; each point's key returns its value exactly, e.g. key 5 gives 0.9.
 */
package palette;

import rs.lib.mp.interpolator.InterpolationPoint;
import rs.lib.mp.interpolator.Interpolator;

public final class BrightnessCurve extends Interpolator {
	public final static BrightnessCurve instance = new BrightnessCurve();

	private BrightnessCurve() {
		super(new InterpolationPoint[] {
				new InterpolationPoint(-12, 0.18f),
				new InterpolationPoint(-5, 0.20400001f),
				new InterpolationPoint(-3, 0.342f),
				new InterpolationPoint(2, 0.54f),
				new InterpolationPoint(5, 0.9f),
				new InterpolationPoint(10, 1.0f)
		});
	}
}
