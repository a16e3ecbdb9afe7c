package platform

import a6.PendingIntentCompat
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object PendingIntentHelper {
    /**
     * Immutable, as PendingIntentCompat makes them, so the system takes it on API 31 and later.
     */
    @JvmStatic
    fun activity(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntentCompat.getActivity(context, requestCode, intent, flags)
}
