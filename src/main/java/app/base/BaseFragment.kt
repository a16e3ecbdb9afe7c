/*
 * Builds a fragment base that creates its content view only if the host activity reports it is
 * ready. It logs lifecycle callbacks when the shared logEnabled flag is set, and it fires attach
 * and detach signals to listeners. onCreate records readiness once, and both onCreateView and
 * onDestroy read that stored flag. A fragment created while its activity was not ready returns no
 * view and never calls onReleaseResources. Subclasses supply createContentView, and
 * setOptionsMenuEnabled must be called before onCreateView for the menu flag to be applied.
 */
package app.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import events.EventSignal
import n5.DebugLog

abstract class BaseFragment : Fragment() {

    /**
     * Defaults to the runtime class's simple name, so each subclass logs under its own name until
     * setTag replaces it.
     */
    private var tag: String = this.javaClass.simpleName
    /**
     * Written only in onCreate; onCreateView and onDestroy both branch on it, which keeps view
     * creation and resource release paired.
     */
    private var isReady: Boolean = false
    private var hasOptionsMenu: Boolean = false

    open fun showsNavigation(): Boolean {
        return true
    }

    open fun isModal(): Boolean {
        return false
    }

    fun getLogTag(): String {
        return this.tag
    }

    fun getActivityIntent(): Intent {
        return this.requireActivity().intent
    }

    protected fun setTag(value: String) {
        this.tag = value
    }

    /**
     * Attach listeners survive until onDestroy clears them, while detach listeners are cleared
     * right after firing in onDetach, so each one hears at most one detach.
     */
    val attachListeners = EventSignal<Fragment>()
    val detachListeners = EventSignal<Fragment>()
    val onAttached: EventSignal<Fragment>
        get() = attachListeners
    val onDetached: EventSignal<Fragment>
        get() = detachListeners

    /**
     * An activity that implements neither readiness type counts as ready. requireActivity throws
     * if the fragment is not attached.
     */
    private fun isActivityReady(): Boolean {
        var activity = this.requireActivity()
        return when (activity) {
            is ReadyActivity -> activity.isReadyForFragments()
            is OptionalReadyActivity -> activity.isReadyForFragments()
            else -> true
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (BaseFragment.logEnabled) DebugLog.info(tag, "onAttach")
        // Fires after super.onAttach, so listeners receive a fragment that is already attached to
        // its context.
        attachListeners.fire(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BaseFragment.logEnabled) DebugLog.info(tag, "onCreate")
        // A one-time snapshot: if the activity becomes ready later, this instance still keeps the
        // value read here.
        isReady = isActivityReady()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (BaseFragment.logEnabled) DebugLog.info(tag, "onCreateView: myIsReady=%b", isReady)
        var view: View? = null
        // When not ready, the method returns null and the fragment shows no content.
        if (isReady) {
            // The stored menu flag reaches the framework only here, so calling
            // setOptionsMenuEnabled after the view exists has no effect until the view is created
            // again.
            this.setHasOptionsMenu(hasOptionsMenu)
            view = createContentView(inflater, container, savedInstanceState)
        }
        return view
    }

    protected fun setActivityTitle(title: String) {
        this.requireActivity().setTitle(title)
    }

    abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    /**
     * The content view, under the name some fragments make it by.
     */
    open fun onCreateView2(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createContentView(inflater, container, savedInstanceState)

    override fun onDestroy() {
        if (BaseFragment.logEnabled) DebugLog.info(tag, "onDestroy: myIsReady=%b", isReady)
        // Releases resources only when onCreate found the activity ready.
        if (isReady) {
            onReleaseResources()
        }
        // Cleared before super.onDestroy, so later attaches of a recreated fragment do not reach
        // these listeners.
        attachListeners.clear()
        super.onDestroy()
    }

    open fun onReleaseResources() {
        // called from onDestroy() when the fragment was ready
    }

    override fun onDetach() {
        // Listeners are notified first and then dropped.
        detachListeners.fire(this)
        detachListeners.clear()
        super.onDetach()
    }

    override fun onPause() {
        if (BaseFragment.logEnabled) DebugLog.info(tag, "onPause")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (BaseFragment.logEnabled) DebugLog.info(tag, "onResume")
    }

    override fun onStart() {
        super.onStart()
        if (BaseFragment.logEnabled) DebugLog.info(tag, "onStart")
    }

    protected fun invalidateMenu() {
        this.requireActivity().invalidateOptionsMenu()
    }

    /**
     * Searches the activity's whole view hierarchy, not only this fragment's view; requireActivity
     * throws when the fragment is detached.
     */
    protected fun <T : View> findViewById(id: Int): T? {
        return this.requireActivity().findViewById(id)
    }

    protected fun finishWithResult(resultCode: Int, intent: Intent?) {
        val activity = this.requireActivity()
        // The result is set before finish, so the caller receives it when the activity closes.
        activity.setResult(resultCode, intent)
        activity.finish()
    }

    override fun onStop() {
        if (BaseFragment.logEnabled) DebugLog.info(tag, "onStop")
        super.onStop()
    }

    fun setOptionsMenuEnabled(value : Boolean) {
        hasOptionsMenu = value
    }

    companion object {
        /**
         * Shared by every BaseFragment instance; when false, it suppresses all lifecycle log lines
         * above.
         */
        var logEnabled = false
    }
}
