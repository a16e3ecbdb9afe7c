/*
 * Reads the device's next alarm from AlarmManager and formats its trigger time, converted to local
 * time, with the current time format. Callers share the single companion instance.
 */
package clockview

import android.app.AlarmManager
import android.content.Context
import app.time.DateFormatter
import app.time.TimeFormats

/**
 * The device's next alarm clock.
 */
class AlarmHelper {
    /**
     * Its time, as the device's clock writes it; null when no alarm is set.
     */
    fun alarmText(context: Context): String? {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarm = manager.nextAlarmClock ?: return null
        return TimeFormats.current().formatTime(DateFormatter.toLocalTime(alarm.triggerTime), false, true)
    }

    companion object {
        @JvmField
        val instance = AlarmHelper()
    }
}
