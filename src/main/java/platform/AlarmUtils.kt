package platform

import android.app.AlarmManager
import android.content.Context
import android.os.Build

object AlarmUtils {
    /**
     * Exact alarms need the user's permission from Android 12 on.
     */
    @JvmStatic
    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 31) return true
        return (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
    }
}
