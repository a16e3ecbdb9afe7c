package prefs

import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager
import app.platform.AppContext

object DeviceState {
    @JvmStatic
    fun isCharging(): Boolean = (AppContext.getContext().getSystemService(Context.BATTERY_SERVICE) as BatteryManager).isCharging

    @JvmStatic
    fun isScreenOn(): Boolean = (AppContext.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
}
