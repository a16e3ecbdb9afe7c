package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.platform.AppContext
import rs.lib.mp.event.Signal

/**
 * Whether the device is online; onChange tells when that changes.
 */
object ConnectionMonitor {
    private val onChange = Signal<Any>()
    private var registered = false

    private val manager: ConnectivityManager
        get() = AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun isConnected(): Boolean = manager.activeNetworkInfo?.isConnected == true

    fun getOnChange(): Signal<Any> {
        if (!registered) {
            registered = true
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = onChange.dispatch(null)

                override fun onLost(network: Network) = onChange.dispatch(null)
            })
        }
        return onChange
    }
}
