/*
 * Checks the text reports of app.render2.DeviceInfo and app.device.DeviceInfo under Robolectric.
 * It looks for the device line, the render-info header followed by the OpenGL ES section, the
 * system time, the memory report prefix and the dpi value.
 */
package app.render2

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    @Test
    fun reportsTheDeviceItsRenderAndTheApp() {
        val report = DeviceInfo.getDeviceInfo()
        // The device line is manufacturer and model followed by a newline.
        assertTrue(report, report.contains("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n"))
        assertTrue(report, report.contains("========= Render info =========\nOpenGL ES"))
        assertTrue(report, report.contains("System time: "))
    }

    @Test
    fun reportsMemoryAndDensity() {
        assertTrue(app.device.DeviceInfo.memoryReport.startsWith("Memory...\n\tAvailable: "))
        val density = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        // dpi is 160 × density, truncated to an int. For example, density 1.5 gives 240.
        assertEquals((160 * density).toInt(), app.device.DeviceInfo.dpi)
    }
}
