/*
 * Wraps an Intent into the PendingIntent a widget button fires, either as an activity start or as
 * a broadcast, as isActivity chooses.
 */
package model

import a6.PendingIntentCompat
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * What a widget's button does: start an activity or send a broadcast.
 */
class ActionIntent(
    private val context: Context,
    private val intent: Intent,
    private val requestCode: Int,
    private val isActivity: Boolean
) {
    /**
     * FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras with
     * those of this intent.
     */
    fun build(): PendingIntent = if (isActivity) {
        PendingIntentCompat.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    } else {
        PendingIntentCompat.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
