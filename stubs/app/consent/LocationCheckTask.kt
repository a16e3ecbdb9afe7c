// Stand-in for the pre-splash interstitial task: there is no ad to load, so it finishes at once.
package app.consent

import rs.lib.mp.task.Task

class LocationCheckTask(private val psiFactory: Any) : Task() {
    var timeout = 0L

    override fun doStart() {
        done()
    }
}
