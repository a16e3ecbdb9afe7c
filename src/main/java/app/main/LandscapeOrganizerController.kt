/*
 * Drives a landscape organizer screen that lives as a child fragment of a MainFragment.
 * openLandscapeOrganizer builds the arguments and adds or reuses the organizer fragment,
 * bindViewModel attaches this controller's observers to its view model, and an optional categories
 * child fragment forwards categories and selections into that same view model. When the view model
 * publishes a result, applyResult hides the organizer, saves the chosen landscape on the current
 * location and requests a refresh. If the app is not ready, the result waits in pendingResult for
 * applyPendingResult, and a hidden organizer waits in pendingReopen for restoreIfPending.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import a6.ArgsBuilder
import ca.CategoriesFragment
import model.LandscapeItem
import model.LandscapeOrganizerViewModel as LandscapeViewModel
import k9.AppContext
import l7.CategoryMoreEvent
import platform.Analytics
import core.Log
import log.Logger
import m6.RuntimeFlags
import n5.DebugLog
import core.ThreadManager
import location.LocationLookup
import app.nativeload.IntentResultHandler
import pa.CategoriesViewModel
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.ParallelTask
import util.ObjectUtils
import t9.LandscapeCache
import landscape.LandscapeIntentExtras
import landscape.LandscapeOrganizerParams
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class LandscapeOrganizerController(host: MainFragment) {

	/**
	 * Set once from the constructor; requireHost and activity fail fast if it is null.
	 */
	private var host: MainFragment? = null

	/**
	 * Holds a result that applyResult deferred because the host reported the app not ready;
	 * cleared when a result is actually applied.
	 */
	var pendingResult: LandscapeIntentExtras? = null
	/**
	 * Set when restoreOrganizer hides a visible organizer; restoreIfPending shows it again, and
	 * hideOrganizer cancels the request.
	 */
	var pendingReopen = false
	/**
	 * Receives the result as Intent extras; replaced on each real open but kept on the
	 * already-opened path.
	 */
	private var resultCallback: IntentResultHandler? = null
	/**
	 * Counts organizer fragments added here that have not yet detached; showLandscapeOrganizer
	 * refuses to add another while it is 1 or more.
	 */
	private var fragmentCount = 0
	/**
	 * Kept as one instance so that bindViewModel's hasObserver check sees the same object and
	 * never adds it twice.
	 */
	private val landscapeObserver: (CategoryMoreEvent?) -> Unit = { e ->
		showCategoryFragment(
			checkNotNull(e)
		)
	}
	/**
	 * A single instance is reused so that the hasActiveObservers checks refer to it; a null result
	 * throws.
	 */
	private val resultObserver = Observer { result: LandscapeIntentExtras? ->
		applyResult(
			checkNotNull(result)
		)
	}

	/**
	 * A true value destroys the organizer fragment instead of hiding it.
	 */
	private val visibilityObserver = Observer<Boolean> { visible ->
		if (checkNotNull(visible)) {
			removeLandscapeOrganizer()
		}
	}
	/**
	 * Replaced on every landscape switch in applyResult; reading it before the first switch throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var waitScreenTask: ParallelTask


	init {
		this.host = host
	}

	/**
	 * Hides the organizer's menu, puts a fresh CategoriesFragment built from the event arguments
	 * into the organizer's categories slot, and commits synchronously.
	 */
	private fun showCategoryFragment(event: CategoryMoreEvent) {
		organizerFragment?.setMenuVisibility(false)
		val categoriesFragment = CategoriesFragment()
		val args = ArgsBuilder.build(event.args())
		// Debug-only measurement: the category item is marshalled into a throwaway Parcel just to
		// log its byte size.
		if (RuntimeFlags.logParcelSize) {
			val parcel = Parcel.obtain()
			parcel.writeParcelable(event.extra("categoryItem") as Parcelable?, 0)
			val bytes = parcel.marshall()
			parcel.recycle()
			Log.d("LandscapeOrganizerController", "onMoreClick: parcel size=" + bytes.size)
		}

		categoriesFragment.arguments = args
		checkNotNull(organizerFragment).childFragmentManager
			.beginTransaction()
			.replace(R.id.landscape_categories_fragment, categoriesFragment)
			.commitNow()
		// Must follow commitNow, because categoriesFragment is looked up through the fragment
		// manager and would still be null before the transaction runs.
		observeCategories()
	}

	/**
	 * An existing organizer is reused unless its view model's applyParams returns true, in which
	 * case it is removed and a fresh fragment is built from the bundle.
	 */
	private fun showLandscapeOrganizer(bundle: Bundle) {
		DebugLog.info("LandscapeOrganizerController", "showLandscapeOrganizer")
		AppContext.getInstance().navigator.current().show(activity, "Landscape Organizer")
		val fragmentManager = requireHost().childFragmentManager
		var landscapeOrganizerFragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
		var applied = false
		if (landscapeOrganizerFragment != null) {
			val params = LandscapeOrganizerParams.fromArgs(bundle)
			val model = ViewModelProviders.of(landscapeOrganizerFragment).get(
				LandscapeViewModel::class.java
			)
			applied = model.applyParams(params)
		}
		if (applied && landscapeOrganizerFragment != null) {
			removeLandscapeOrganizer()
			landscapeOrganizerFragment = null
		}
		if (landscapeOrganizerFragment == null) {
			// Blocks a second add while an earlier fragment has not detached, for example while
			// the asynchronous commit below is still pending.
			if (fragmentCount >= 1) {
				return
			}
			fragmentCount++
			val fragment = LandscapeOrganizerFragment()
			val progressController = requireHost().appController.progressController
			// Without a progress controller, personalized ads default to false.
			val isAdsEnabled = progressController?.isPersonalizedAdsEnabled() ?: false
			// Written into the same bundle that becomes the fragment's arguments.
			bundle.putBoolean("enable_personalized_ads", isAdsEnabled)
			fragment.arguments = bundle
			// Observers are bound on attach, once the fragment belongs to the host and its view
			// model can be obtained.
			fragment.onAttached.add(EventListener.create { _: Fragment? ->
				bindViewModel(
					fragment
				)
			})
			// On detach the counter should drop back to 0; with checkInvariants on, any other
			// value throws, otherwise a value above 0 is logged and reported.
			fragment.onDetached.add {
				fragmentCount--
				check(!(fragmentCount != 0 && RuntimeFlags.checkInvariants))
				if (fragmentCount > 0) {
					Logger.setValue("fragmentCounter", fragmentCount)
					Logger.report(IllegalStateException("More than one fragment attached to the model"))
				}
			}
			// commit() is asynchronous, so organizerFragment can still return null right after
			// this call.
			fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.add(R.id.landscape_organizer_container, fragment)
				.commit()
		} else {
			// The fragment is rebound in case hideOrganizer removed its result observer, then its
			// state is restored from the bundle and it is shown.
			bindViewModel(landscapeOrganizerFragment)
			reattachOrganizer(bundle)
		}
	}

	/**
	 * A null bundle only shows the fragment again and leaves view-model state untouched.
	 */
	private fun reattachOrganizer(bundle: Bundle?) {
		val fragment = organizerFragment ?: return
		if (bundle != null) {
			ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java).restoreState(bundle)
		}
		if (categoriesFragment != null) {
			observeCategories()
		}
		requireHost().childFragmentManager
			.beginTransaction()
			.show(fragment)
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.commit()
	}

	/**
	 * Every forward reads organizerFragment again when an event arrives and throws if the
	 * organizer is gone by then.
	 */
	private fun observeCategories() {
		val categories = categoriesFragment ?: return
		val categoriesViewModel = ViewModelProviders.of(categories).get(
			CategoriesViewModel::class.java
		)
		categoriesViewModel.categoriesData.observe { categories ->
			ViewModelProviders.of(
				checkNotNull(organizerFragment)
			).get(LandscapeViewModel::class.java).setCategories(categories)
		}
		categoriesViewModel.selectedItemData.observe { item: LandscapeItem? ->
			val model = ViewModelProviders.of(
				checkNotNull(organizerFragment)
			).get(LandscapeViewModel::class.java)
			// A null selection is ignored rather than clearing the organizer's selection.
			if (item != null) {
				model.selectItem(item)
			}
		}
		categoriesViewModel.onLandscapeSelected.listen(EventListener.create { item: LandscapeItem? ->
			selectLandscape(
				checkNotNull(item)
			)
		})
		categoriesViewModel.onSelectionCleared.listen(EventListener.create { clearSelection() })
		categoriesViewModel.onLandscapeIdSelected.listen { id: String? ->
			checkNotNull(id)
			ViewModelProviders.of(checkNotNull(organizerFragment)).get(LandscapeViewModel::class.java)
				.selectLandscapeId(id)
		}
		categoriesViewModel.silentSelectedItemData.observe { item: LandscapeItem? ->
			val model = ViewModelProviders.of(
				checkNotNull(organizerFragment)
			).get(LandscapeViewModel::class.java)
			if (item != null) {
				model.selectItemSilently(item)
			}
		}
	}

	/**
	 * Does nothing when there is no organizer; selection observers are all dropped, not only this
	 * controller's.
	 */
	private fun detachObservers() {
		val fragment = organizerFragment ?: return
		val model = ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java)
		model.resultData.removeObservers(requireHost())
		model.visibilityData.removeObservers(requireHost())
		model.selectionChanges.clearObservers()
	}

	private val activity: Activity
		get() = host!!.requireActivity()

	/**
	 * Looked up fresh on each access inside the organizer's own fragment manager, so it is null
	 * whenever the organizer is absent.
	 */
	private val categoriesFragment: CategoriesFragment?
		get() = organizerFragment
			?.childFragmentManager?.
			findFragmentById(R.id.landscape_categories_fragment) as CategoriesFragment?

	private fun requireHost(): MainFragment {
		return checkNotNull(host)
	}

	private val organizerFragment: LandscapeOrganizerFragment?
		get() = requireHost().childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?

	private val organizerViewModel: LandscapeViewModel?
		/**
		 * Gets the [LandscapeOrganizerFragment]'s [LandscapeViewModel]
		 */
		get() {
			val fragment = organizerFragment ?: return null
			return ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java)
		}

	/**
	 * Order matters: the organizer is hidden, and removed if the landscape was modified or needs a
	 * refresh, before the readiness check, so a deferred result never leaves the screen open.
	 */
	private fun applyResult(result: LandscapeIntentExtras) {
		hideOrganizer()
		if (result.landscapeModified || result.pendingRefresh) {
			removeLandscapeOrganizer()
		}
		if (!requireHost().isAppReady()) {
			pendingResult = result
			return
		}
		pendingResult = null
		// Balances the beginBusyOperation call in openLandscapeOrganizer.
		requireHost().endBusyOperation()
		val intent = Intent()
		result.writeToIntent(intent)
		resultCallback?.handleResult(intent)
		val landscapeIndex = result.landscapeIndex
		// An index of 12 opens the subscription screen and returns before any location or
		// landscape is saved.
		if (landscapeIndex == 12) {
			requireHost().openSubscription(1)
			return
		}
		// An index of 14 posts a special event and then continues down the normal save path.
		if (landscapeIndex == 14) {
			val threadController = requireHost().appController.threadController
			threadController.post {
				if (threadController.isCancelled) {
					return@post
				}
				requireHost().appController.view.landscapeHost.landscape.specialEvent(result.surpriseId)
			}
		}
		// These extras are read back from the Intent that writeToIntent filled.
		val selectedLandscapeId = intent.getStringExtra("selectedLandscapeId")
		val extraLandscapeModified = intent.getBooleanExtra("extra_landscape_modified", false)
		DebugLog.info("LandscapeOrganizerController", "onLandscapeOrganizerFinish: selectedLandscapeId=%s",
			selectedLandscapeId)
		val isInterstitialHidden = intent.getBooleanExtra("extra_landscape_unlocked", false)
		val location = requireHost().appController.glModel.currentLocation()
		val settings = location.settings()
		val isLocationGeobased = location.isGeoLocation()
		val selectThisLocationToGlobal = isLocationGeobased && intent.getBooleanExtra(
			"extra_select_to_geo_location", false)
		// With no selection in the result, falls back to the landscape the repository maps to the
		// current location; stays null if the location has no id.
		var notFullLandscapeId = selectedLandscapeId
		if (notFullLandscapeId == null) {
			val locationId = location.id
			if (locationId != null) {
				notFullLandscapeId = AppContext.getInstance().getLandscapeRepository().findLandscapeIdForLocation(locationId)
			}
		}
		// The resolved id and its location document must both exist, or checkNotNull throws.
		var resolvedLocationId = settings.resolveLocationId(location.id)
		var locationDoc = checkNotNull(LocationLookup.find(checkNotNull(resolvedLocationId)))
		// Example: a geo location whose result sets extra_select_to_geo_location stores "#global"
		// on the location and puts the chosen id in trialPrefs.globalLandscapeId; in every other
		// case the id goes straight onto the location.
		if (!selectThisLocationToGlobal) {
			locationDoc.landscapeId = notFullLandscapeId
		} else {
			val trialPrefs = settings.trialPrefs()
			locationDoc.landscapeId = "#global"
			trialPrefs.globalLandscapeId = notFullLandscapeId
		}
		locationDoc.apply()
		settings.save()
		settings.flush()

		if (notFullLandscapeId != null) {
			val landscapeId = AppContext.getInstance().getLandscapeRepository().getLandscapeId(notFullLandscapeId)
			LandscapeCache.ensureLoaded()

			// A modified landscape is marked reload-pending, and the same-id check below does not
			// skip it.
			if (extraLandscapeModified) {
				LandscapeInfoCollection.get(landscapeId)?.isReloadPending = true
			}
			val controller = requireHost().appController
			controller.threadController.post {
				if (controller.isDisposing()) return@post
				val info = controller.view.landscapeHost.landscape.info
					?: throw IllegalStateException("Required value was null.")
				// Same landscape and unmodified: no wait screen is shown.
				if (info.id == landscapeId && !extraLandscapeModified) {
					return@post
				}

				val task = ParallelTask()
				waitScreenTask = task
				controller.view.taskRunner.run(task, false)
				// done() is posted to the main thread and runs only after the thread controller's
				// next completion. It finishes this call's task, even when a later applyResult has
				// replaced waitScreenTask meanwhile.
				ThreadManager.instance.mainThreadController.post {
					controller.threadController.post {
						if (controller.isDisposing()) return@post
						task.done()
					}
				}
			}
			// The location's landscape is saved: the app shows it.
			controller.refreshLandscape(false)
		}
		// An interstitial appears only if the result did not unlock a landscape and no child
		// fragment of the host is visible.
		if (!isInterstitialHidden && requireHost().childFragmentManager.fragments.none { it.isVisible }) {
			requireHost().showInterstitial()
		}
	}

	/**
	 * Hide landscape organizer from screen without destroying it.
	 */
	private fun hideOrganizer() {
		// Hiding also cancels any reopen requested by restoreOrganizer.
		pendingReopen = false
		AppContext.getInstance().navigator.current().show(activity, null)
		val fragmentManager = requireHost().childFragmentManager
		val fragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
		// Only the result observer is removed; the visibility and selection observers stay on the
		// hidden fragment.
		if (fragment != null && fragment.isVisible) {
			fragmentManager
				.beginTransaction()
				.hide(fragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
				.commitNow()
			val model = ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java)
			model.resultData.removeObservers(requireHost())
		}
	}

	/**
	 * Each observer is added only when its check finds none, so calls on attach, reuse and restore
	 * don't stack duplicates.
	 */
	private fun bindViewModel(fragment: Fragment) {
		val model = ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java)
		if (!model.resultData.hasActiveObservers()) {
			model.resultData.observe(requireHost(), resultObserver)
		}
		if (!model.visibilityData.hasActiveObservers()) {
			model.visibilityData.observe(requireHost(), visibilityObserver)
		}
		if (!model.selectionChanges.hasObserver(landscapeObserver)) {
			model.selectionChanges.addObserver(landscapeObserver)
		}
	}

	private fun clearSelection() {
		organizerViewModel?.clearSelection()
	}

	private fun selectLandscape(item: LandscapeItem) {
		ViewModelProviders.of(checkNotNull(organizerFragment)).get(LandscapeViewModel::class.java)
			.selectLandscape(item)
	}

	/**
	 * Counterpart of restoreOrganizer: shows the hidden organizer once, without restoring any
	 * bundle.
	 */
	fun restoreIfPending() {
		if (pendingReopen) {
			reattachOrganizer(null)
			pendingReopen = false
		}
	}

	/**
	 * A caller bundle is copied after selectedLandscapeId, so a selectedLandscapeId in it
	 * overrides the default one.
	 */
	fun openLandscapeOrganizer(bundle: Bundle?, callback: IntentResultHandler?) {
		DebugLog.info("LandscapeOrganizerController", "openLandscapeOrganizer")
		val fragment = organizerFragment
		// An organizer already on screen gets the bundle through reopen and keeps its earlier
		// callback.
		if (fragment != null && !fragment.isHidden) {
			fragment.setMenuVisibility(true)
			DebugLog.warn("LandscapeOrganizerController", "openLandscapeOrganizer: skipping. Already opened!")
			ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java).reopen(bundle)
			return
		}

		resultCallback = callback
		Analytics.logEvent("open_landscape_organizer", null)
		val settings = AppContext.getInstance().locationManager
		val id = AppContext.getInstance().getLandscapeRepository().findLandscapeIdForLocation(settings.defaultLandscapeId)
		val args = Bundle()
		args.putString("selectedLandscapeId", id)
		if (bundle != null) {
			args.putAll(bundle)
		}
		// The busy state ends in applyResult or on a back press that hides the organizer.
		requireHost().beginBusyOperation()
		showLandscapeOrganizer(args)
	}

	/**
	 * Destroy landscape organizer [LandscapeOrganizerFragment].
	 */
	fun removeLandscapeOrganizer() {
		DebugLog.warn("LandscapeOrganizerController", "removeLandscapeOrganizer")
		if (organizerFragment == null) {
			return
		}
		detachObservers()
		// The state-loss variant lets removal run even after the host has saved its state.
		requireHost().childFragmentManager.beginTransaction().remove(checkNotNull(organizerFragment)).commitNowAllowingStateLoss()
	}

	/**
	 * Does nothing when no result is waiting; applyResult then either clears pendingResult or
	 * stores the result again.
	 */
	fun applyPendingResult() {
		val result = pendingResult
		if (result != null) {
			applyResult(result)
		}
	}

	/**
	 * A surviving visible organizer is hidden at once and pendingReopen set, so restoreIfPending
	 * can show it later.
	 */
	fun restoreOrganizer() {
		val fragment = organizerFragment
		if (fragment != null) {
			bindViewModel(fragment)
			if (!fragment.isHidden) {
				if (RuntimeFlags.toastsEnabled) {
					Toast.makeText(activity, "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
				}
				requireHost().childFragmentManager
					.beginTransaction()
					.hide(fragment)
					.commitNow()
				pendingReopen = true
			}
		}
		if (categoriesFragment != null) {
			observeCategories()
		}
	}

	/**
	 * Handles back press while the landscape organizer is shown.
	 *
	 * If showing the categories fragment, it removes it and goes back to the organizer.
	 *
	 * @return true if handled
	 */
	fun handleBackPress(): Boolean {
		// Example: categories open returns true after removing them; no categories and no result
		// ends the busy state, hides the organizer and returns true; an absent or hidden organizer
		// returns false.
		val fragment = organizerFragment

		if (fragment == null || !fragment.isVisible) {
			return false
		}
		val categories = categoriesFragment
		if (categories == null) {
			val model = ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java)
			val hasResultObservers = model.resultData.hasObservers()
			ObjectUtils.check(hasResultObservers, "No result observers active!")
			// determine if we should hide the landscape organizer
			if (hasResultObservers && fragment.hasResult()) {
				// When the fragment reports a result, the press is consumed and the organizer
				// stays as it is.
				return true
			}
			requireHost().endBusyOperation()
			hideOrganizer()
			return true
		}

		// hide the categories
		organizerFragment?.setMenuVisibility(true)
		fragment.childFragmentManager.beginTransaction().remove(categories).commitNow()
		return true
	}

	/**
	 * Drops view-model observers when the host view goes away; the organizer fragment itself is
	 * left in place.
	 */
	fun onDestroyView() {
		DebugLog.info("LandscapeOrganizerController", "onDestroyView")
		detachObservers()
	}
}
