package app.main

import android.content.Intent

/**
 * A notification's intent carries its title, text or type; one without a type still opens the
 * update or landscape dialog it names.
 */
fun isIntentFromNotification(intent: Intent?): Boolean =
    intent != null && (intent.hasExtra(NotificationExtras.TITLE) || intent.hasExtra(NotificationExtras.TEXT) || intent.hasExtra(NotificationExtras.TYPE))
