package store

/**
 * Stands in for the app store: no store app is installed here, so no store page can open in it.
 */
object StoreSupport {
    private val store = Store()

    fun getStore(): Store = store

    class Store {
        fun isAvailable(): Boolean = false
    }
}
