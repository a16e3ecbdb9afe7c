/*
 * Subclasses implement handle, and handleResult just forwards the intent to it.
 */
package app.nativeload

import android.content.Intent

/**
 * Receives the result intent of a screen opened for a result.
 */
abstract class IntentResultHandler {
    abstract fun handle(intent: Intent)

    fun handleResult(intent: Intent) = handle(intent)
}
