/*
 * The fragment that hosts the app. onViewCreated builds the app controller around the fragment,
 * wires the ready, intent and landscape-loaded hooks, and hands the inflated view over as the GL
 * container. Lifecycle callbacks forward to the app, and onDestroyView tears everything down in a
 * fixed order. The other methods serve guides and screens: opening locations, a search dialog, and
 * permission requests with per-request callbacks.
 */
package app.main

import android.Manifest
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.core.AppController
import app.guide.AppHost
import app.guide.GuideController
import app.guide.UpdateManager
import android.content.Context
import offer.OfferIntents
import yo.activity.MainActivity
import core.ThreadManager
import events.EventSignal
import http.HttpRequestTask
import json.JsonUtils
import k9.AppContext
import kotlinx.serialization.json.JsonObject
import locale.Localizer
import n5.DebugLog
import permissions.PermissionCallback
import rs.lib.mp.task.Task
import server.ServerUrls
import yo.app.R
import yo.lib.model.server.LocationServer

/**
 * The main screen: its view is the container the app controller puts its GL surface in; the
 * fragment's life drives the app's start, pause, resume, stop and dispose. Back walks the location
 * history.
 */
class MainFragment : Fragment() {
    /**
     * The JvmName gives Java callers requireAppController and keeps the getter from clashing with
     * the nullable getAppController below.
     */
    @get:JvmName("requireAppController")
    lateinit var appController: AppController
        private set
    lateinit var backStackController: BackStackController
        private set
    @JvmField
    val sizeTracker = EventSignal<Any?>()
    val dialogController = DialogController()
    lateinit var landscapeController: LandscapeOrganizerController
        private set
    lateinit var feedbackReporter: FeedbackReporter
        private set
    lateinit var analyticsTracker: AnalyticsTracker
        private set
    private var busyOperations = 0
    /**
     * Callbacks keyed by request code, each removed when its result arrives.
     */
    private val permissionCallbacks = HashMap<Int, PermissionCallback>()
    val guideController = GuideController(this)
    /**
     * Set in onDestroyView; the posted search dialog checks it before building.
     */
    private var disposed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.main_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The app controller must exist before the back stack controller built around it, and
        // before onCreate.
        val app = FragmentScreen(this)
        appController = app
        backStackController = BackStackController(app)
        app.onCreate()
        // Once the app is ready the first guide starts, and then a launch from a notification is
        // handled with that intent.
        app.appReady.add { _: Any? ->
            guideController.startFirstGuide()
            val intent = requireActivity().intent
            if (isIntentFromNotification(intent)) NotificationIntentHandler(this).handleIntent(intent)
        }
        app.handleIntent(requireActivity().intent)
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> sizeTracker.dispatch(null) }
        app.setupContainer(view as ViewGroup)
        landscapeController = LandscapeOrganizerController(this)
        feedbackReporter = FeedbackReporter(this)
        analyticsTracker = AnalyticsTracker(this)
        // External links are tracked only on a fresh start, not after a restore.
        if (savedInstanceState == null) analyticsTracker.trackExternalLink(requireActivity().intent)
        // The organizer is restored before the loaded hook is added; each landscape load then
        // applies any pending result.
        landscapeController.restoreOrganizer()
        app.landscapeLoadedSignal.add { _: Any? ->
            analyticsTracker.trackSettings()
            landscapeController.applyPendingResult()
            landscapeController.restoreIfPending()
        }
    }

    override fun onStart() {
        super.onStart()
        appController.onStart()
    }

    override fun onResume() {
        super.onResume()
        appController.resume()
    }

    override fun onPause() {
        // On the way down the app is told before the base class, the reverse order of start and
        // resume.
        appController.pause()
        super.onPause()
    }

    override fun onStop() {
        appController.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        // The landscape controller and tracker go first. disposed is then set so posted work
        // stops, the guide is cancelled, and the back stack and finally the app controller are
        // disposed.
        landscapeController.onDestroyView()
        analyticsTracker.release()
        disposed = true
        guideController.cancelCurrentGuide()
        backStackController.dispose()
        appController.dispose()
        super.onDestroyView()
    }

    /**
     * Shows another location, remembered so that back returns to the one before.
     */
    fun openLocation(locationId: String) {
        // The back stack is told first; then the new current location is saved and the landscape
        // refreshed.
        backStackController.onLocationSelect(locationId, false)
        val settings = AppContext.getInstance().locationManager
        settings.setCurrentLocation(locationId, true)
        settings.save()
        appController.refreshLandscape(true)
    }

    fun onBackPressed(): Boolean {
        // Until onViewCreated has run nothing is set up, so back is not handled.
        if (!::backStackController.isInitialized) return false
        val organizerOpen = childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.isVisible == true
        // The landscape controller gets the press first, a visible organizer then counts as
        // handled, and only after both does the back stack pop.
        return landscapeController.handleBackPress() || organizerOpen || backStackController.popBackStack()
    }

    fun isAppReady(): Boolean = appController.isFirstFrameReady()

    /**
     * Counts the operations (an open landscape organizer) the main screen waits for.
     */
    fun beginBusyOperation() {
        busyOperations++
    }

    fun endBusyOperation() {
        busyOperations--
    }

    fun showInterstitial() {
        // Only sets the pending flag in the app controller.
        appController.setInterstitialPending(true)
    }

    fun getWallpaperController(): WallpaperController = WallpaperController()

    /**
     * Searches locations on the main thread: the server's finds for the text typed are listed, and
     * the one chosen opens.
     */
    fun openLocationSearch() {
        // The dialog is built in a post that runs later, so the disposed check covers a fragment
        // torn down in the meantime.
        ThreadManager.instance.mainThreadController.post {
            if (disposed) return@post
            val view = layoutInflater.inflate(R.layout.location_search, null)
            val results = view.findViewById<ListView>(R.id.location_search_results)!!
            val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
            results.adapter = adapter
            // ids follows the adapter's row order, so a clicked position maps straight to its
            // location id.
            val ids = ArrayList<String>()
            val dialog = AlertDialog.Builder(requireContext()).setView(view).create()
            // Only the latest request counts: each text change cancels the previous one before
            // starting its own.
            var search: HttpRequestTask? = null
            view.findViewById<EditText>(R.id.location_search_text)!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    search?.cancel()
                    // When no url can be composed for the text, no request starts.
                    val url = LocationServer.composeLocationSearchUrl(ServerUrls.WEATHER_SERVER_URL, s.toString(), Localizer.getLanguage(), 10, "") ?: return
                    val task = HttpRequestTask(url)
                    task.onFinishCallback = Task.OnFinishCallback {
                        // A failed request leaves the last list as it is.
                        if (!task.isSuccess) return@OnFinishCallback
                        // Rows and ids are cleared together before the refill, which keeps
                        // positions in step.
                        adapter.clear()
                        ids.clear()
                        // A response without suggestions gives an empty list; each row reads as
                        // name, then country.
                        for (found in JsonUtils.getArray(JsonUtils.asObject(checkNotNull(task.responseJson)), "suggestions") ?: emptyList()) {
                            val location = found as JsonObject
                            ids.add(checkNotNull(JsonUtils.getString(location, "id")))
                            adapter.add(JsonUtils.getString(location, "name") + ", " + JsonUtils.getString(location, "country"))
                        }
                    }
                    search = task
                    task.start()
                }
            })
            // The dialog is dismissed before the chosen location opens.
            results.setOnItemClickListener { _, _, position, _ ->
                dialog.dismiss()
                openLocation(ids[position])
            }
            dialog.show()
        }
    }

    fun onDoubleTouch() {
        DebugLog.log("MainFragment.onDoubleTouch()")
    }

    fun openSubscription(source: Int) {
        Toast.makeText(requireContext(), "Subscriptions are not available", Toast.LENGTH_SHORT).show()
    }

    fun requestStoragePermission(callback: PermissionCallback?) {
        // Without a callback an empty one is used, so every request still gets a code and a slot
        // in the map.
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), callback ?: object : PermissionCallback {
            override fun onResult(grantResults: IntArray) {
            }
        })
    }

    fun requestPermissions(permissions: Array<String>?, callback: PermissionCallback) {
        // Codes follow the map's size: with no request waiting the next code is 1, and with two
        // waiting it is 3.
        val requestCode = permissionCallbacks.size + 1
        permissionCallbacks[requestCode] = callback
        @Suppress("DEPRECATION")
        requestPermissions(permissions ?: emptyArray(), requestCode)
    }

    @Deprecated("Answers the requests made above")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Each callback is removed as it runs, so it fires once; an unknown code is ignored.
        permissionCallbacks.remove(requestCode)?.onResult(grantResults)
    }

    fun isDisposed(): Boolean = disposed

    /**
     * The app while the fragment is attached; null once it is gone (the guides check for that).
     */
    fun getAppController(): AppController? = if (isAdded) appController else null

    /**
     * Counts as destroyed whenever the fragment has no activity.
     */
    fun isDestroyed(): Boolean = activity?.isDestroyed ?: true

    /**
     * Throws when the fragment is not attached, or when the activity is not a MainActivity.
     */
    fun getMainActivity(): MainActivity = requireActivity() as MainActivity

    fun getThemedContext(): Context = requireContext()

    fun getUpdateController(): UpdateManager = AppHost.get().updateManager

    fun openPlayStore() = OfferIntents.openPlayStore(requireContext(), false)

    fun getFiveStarController() = FiveStarController()

    /**
     * Rating goes through the store's page of the app.
     */
    inner class FiveStarController {
        fun requestRating() = openPlayStore()
    }

    /**
     * Holds one dialog reference for others to set and read; nothing here shows or dismisses it.
     */
    class DialogController {
        var currentDialog: Dialog? = null
    }

    /**
     * Reloads the landscape the app shows.
     */
    inner class WallpaperController {
        fun reload() {
            appController.refreshLandscape(true)
        }
    }
}
