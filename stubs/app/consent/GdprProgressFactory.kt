// Stand-in for the consent service's progress factory: it makes controllers that need no consent.
package app.consent

import progress.ProgressController

object GdprProgressFactory {
    fun get(): GdprProgressFactory = this

    fun create(): ProgressController = ProgressController()
}
