/*
 * Builds a multi-line diagnostic report in three sections, covering the device, its GL context and
 * the app. getDeviceInfo reads build properties, system services from the app context, CPU details
 * from /proc/cpuinfo, GL strings, memory and battery. It calls isRooted, which falls back to
 * execCommand. Because it queries GLES20 strings, the report must be built on a thread that has a
 * current GL context.
 */
package app.render2

import android.app.ActivityManager
import android.content.Context
import android.opengl.GLES20
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.view.WindowManager
import app.platform.AppContext
import app.util.SizeFormat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DeviceInfo {

    /**
     * True when the command runs and exits with 0, as which does when it finds the program.
     */
    private fun execCommand(cmd: String): Boolean {
        try {
            // Starts the process and blocks until it ends; any exception while starting or waiting
            // counts as false.
            return Runtime.getRuntime().exec(cmd).waitFor() == 0
        } catch (e: Exception) {
            return false
        }
        return true
    }

    @JvmStatic
    fun getDeviceInfo(): String {
        val context = AppContext.getContext()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val mi = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Fills mi in place; its availMem and totalMem are printed in the RAM line.
        activityManager.getMemoryInfo(mi)

        var result = ""

        result += "========= Device info =========\n"
        result += "Android ${Build.VERSION.RELEASE} ${System.getProperty("os.arch")} (sdk:${android.os.Build.VERSION.SDK_INT})\n"
        result += "Kernel: ${System.getProperty("os.name")} ${System.getProperty("os.version")}\n"
        result += "Rooted: ${if (isRooted()) "yes" else "no"}\n"
        result += "Device: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}\n"
        result += "CPU: ${getCpuInfo()}\n"

        val gl_vendor = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VENDOR)
        val gl_renderer = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_RENDERER)
        result += "GPU: $gl_vendor $gl_renderer\n"

        result += "Display: ${wm.defaultDisplay.width}x${wm.defaultDisplay.height}\n"
        result += "RAM: ${SizeFormat.formatBytes(mi.availMem)} / ${SizeFormat.formatBytes(mi.totalMem)}\n"
        // BatteryManager.getIntProperty and PowerManager.isPowerSaveMode need API 21, so older
        // releases get no battery line; "Safe mode" reports power-save mode.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            result += "Battery: ${batLevel}% Safe mode:${if (pm.isPowerSaveMode) "yes" else "no"}\n"
        }

        result += "========= Render info =========\n"
        result += "${GLES20.glGetString(GLES20.GL_VERSION)}\n"
        result += "${GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)}\n"
        val glVersion = GLES20.glGetString(GLES20.GL_VERSION)
        // Any version string containing "OpenGL ES 3." counts as ES 3, and only ES 2 contexts get
        // the 3D texture and instancing lines below.
        val isGl30 = glVersion.contains("OpenGL ES 3.")
        val pixiRenderMode = if (isGl30) 3 else 2
        if (pixiRenderMode == 2) {
            val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS)
            // Matches either spelling of the 3D texture extension name as a substring of the whole
            // extension list.
            result += "3D textures: ${if (extensions.contains("texture3D") or extensions.contains("texture_3D")) "yes" else "no" }\n"
            result += "Instancing: ${if (extensions.contains("EXT_draw_instanced")) "yes" else "no" }\n"
        }

        result += "============= App =============\n"
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        var dateString = ""
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        val currentDate = sdf.format(Date())
        dateString += currentDate

        result += "Version: ${pInfo.versionName}\n"
        result += "System time: $dateString\n"
        result += "===============================\n"
        return result
    }

    /**
     * Reads /proc/cpuinfo line by line, splitting on ":" and skipping lines that do not give
     * exactly two parts. Keys are trimmed and spaces become underscores. A "model name : X" line
     * sets the model to X, each "processor" line counts a core, and a "Hardware" value is used
     * only while the model is still unknown. With a model name X and four processor lines the
     * result is "X (4 cores)"; with no file it is "unknown".
     */
    private fun getCpuInfo(): String {
        var model = "unknown"
        var cores = 0
        val file = File("/proc/cpuinfo")
        if (file.exists()) {
            val charset: java.nio.charset.Charset = Charsets.UTF_8
            file.reader(charset).buffered().forEachLine {
                var arr = it.split(":")
                if (arr.size != 2) return@forEachLine
                val key = arr[0].trim().replace(" ", "_")
                val value = arr[1].trim()
                if (key.contains("model_name")) {
                    model = value
                } else if (key == "processor") {
                    cores++
                } else if (key.lowercase(Locale.getDefault()).contains("hardware")) {
                    if (model == "unknown") model = value
                }
            }
        }
        if (cores > 0) model += " ($cores cores)"

        return model
    }

    /**
     * Reports root as soon as one check succeeds: the build tags contain test-keys, Superuser.apk
     * exists under /system/app, or which finds su.
     */
    private fun isRooted(): Boolean {
        val tags = android.os.Build.TAGS
        if (tags != null && tags.contains("test-keys")) return true
        try {
            if (File("/system/app/Superuser.apk").exists()) return true
        } catch (ignored: Exception) {
        }
        return execCommand("/system/xbin/which su")
    }
}
