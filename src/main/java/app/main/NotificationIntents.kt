package app.main

import android.content.Intent

fun isIntentFromNotification(intent: Intent?): Boolean = intent?.getStringExtra(NotificationExtras.TYPE) != null
