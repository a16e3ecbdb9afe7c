// Stand-in for the app store's presence on the device: no store app is installed here.
package store

object StoreSupport {
    private val store = Store()

    fun getStore(): Store = store

    class Store {
        fun isAvailable(): Boolean = false
    }
}
