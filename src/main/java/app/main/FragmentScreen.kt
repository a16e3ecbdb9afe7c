/*
 * Adapts AppController to a MainFragment. Size changes reported by the fragment's sizeTracker are
 * re-fired as onLayoutChange. Permission and orientation requests are passed on to the fragment
 * and its activity. The listener is added at construction and removed in dispose.
 */
package app.main

import app.core.AppController
import permissions.PermissionCallback
import app.subscription.Subscription
import rs.lib.mp.event.EventListener

class FragmentScreen(fragment: MainFragment) : AppController(fragment.requireActivity(), "app") {
    private var subscription: Subscription? = null
    /**
     * Held in a field so the exact instance added in init can be removed in dispose.
     */
    private val updateListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            onLayoutChange.fire()
        }
    }

    init {
        this.fragment = fragment
        fragment.sizeTracker.add(updateListener)
    }

    override fun dispose() {
        super.dispose()
        (fragment as MainFragment).sizeTracker.remove(updateListener)
        if (subscription != null) {
            subscription!!.cancel()
        }
        subscription = null
    }

    override fun askPermission(callback: PermissionCallback?) {
        (fragment as MainFragment).requestStoragePermission(callback)
    }

    override fun requestPermissions(list: Array<String>?, callback: PermissionCallback) {
        (fragment as MainFragment).requestPermissions(list, callback)
    }

    /**
     * The value goes straight to the activity's requestedOrientation, for example an ActivityInfo
     * screen orientation constant.
     */
    override fun setOrientation(value: Int) {
        fragment.requireActivity().requestedOrientation = value
    }
}
