package platform;

import android.content.Context;

public class DeviceUtils {
    /**
     * Whether the device lets the app ring its alarms on time.
     */
    public static boolean hasFeature(Context context) {
        return AlarmUtils.canScheduleExactAlarms(context);
    }
}
