/*
 * Checks that the brightness curve and the two sky colour tables return fixed values for given sun
 * elevations, including elevations well below the horizon and high above it.
 */
package palette;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaletteTest {
    @Test
    public void rampsFollowSunElevation() {
        assertEquals(0.18f, BrightnessCurve.instance.get(-30), 0f);
        // This elevation is checked with a small float tolerance, while the two ends must match
        // exactly.
        assertEquals(0.72f, BrightnessCurve.instance.get(3.5f), 1e-5f);
        assertEquals(1.0f, BrightnessCurve.instance.get(40), 0f);
        assertEquals(0x1d314d, NightSkyColors.instance.getColor(-1));
        assertEquals(0x22395a, NightSkyColors.instance.getColor(10));
        assertEquals(0xFFFFFF, SkyColorScheme.instance.getColor(10));
    }
}
