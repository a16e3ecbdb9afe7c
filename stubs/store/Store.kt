// Stand-in for the app store: no store sells anything here, so the app is never the full version.
package store

object Store {
    @JvmField
    var storeType = StoreType.GOOGLE

    val features = StoreFeatures()

    @JvmStatic
    fun isFullVersion(): Boolean = false
}
