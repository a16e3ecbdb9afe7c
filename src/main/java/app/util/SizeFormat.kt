/*
 * Writes byte counts as short human-readable sizes.
 */
package app.util

import java.util.Locale

object SizeFormat {
    /**
     * Bytes in the largest binary unit below 1024 of it, one decimal: 1536 gives "1.5 KB".
     */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = -1
        // Divides by 1024 once per unit: 1048576 goes to 1.0 at unit 1, which is M; E is the last
        // unit.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %sB", value, UNITS[unit])
    }

    private const val UNITS = "KMGTPE"
}
