// Stand-in for the store's licence check: no store sells a licence here, so none is ever held and the app runs unpaid.
package prefs

object LicenseState {
    fun isUnlimited(): Boolean = false
}
