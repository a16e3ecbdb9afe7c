// Stand-in for the billing service: no store is reachable, so billing is not supported.
package billing

class BillingModel {
    fun isSupported(): Boolean = false
}
