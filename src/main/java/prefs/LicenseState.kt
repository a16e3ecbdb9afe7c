package prefs

/**
 * No store sells a licence in this build, so none is ever held: the app runs unpaid.
 */
object LicenseState {
    fun isUnlimited(): Boolean = false
}
