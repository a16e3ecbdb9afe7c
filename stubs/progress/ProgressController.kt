// Stand-in for the consent form controller: consent is never required, so its task ends at once.
package progress

import rs.lib.mp.task.Task

class ProgressController {
    val task = object : Task() {
        override fun doStart() {
            done()
        }
    }

    fun start() {
    }

    fun isConsentRequired(): Boolean = false

    fun showConsentForm(fragment: Any? = null) {
    }

    fun isPersonalizedAdsEnabled(): Boolean = false

    fun dispose() {
        task.dispose()
    }
}
