/*
 * Picks one of three dialogs for a landscape under trial, choosing in onStart from that
 * landscape's info. An expired trial gets a purchase dialog, a rewarded trial gets an "unlocked"
 * notice, and any other state gets a trial offer. The purchase dialog's result either resets the
 * trial or records a fresh trial timestamp and shows the unlocked notice. A reset moves the
 * current location and the global setting off this landscape when they point at it. The trial and
 * unlocked dialogs end the guide through deactivate when dismissed, unless the guide was skipped.
 */
package app.guide

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import locale.Localizer
import app.main.MainFragment
import k9.AppContext
import core.Clock
import log.Logger
import purchase.PurchaseHelper
import app.nativeload.IntentResultHandler
import rs.lib.mp.event.EventListener
import dialogs.DialogBuilder
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class LandscapeTrialDialog(host: GuideController, private val landscapeId: String) : TutorialGuide(host) {

    /**
     * Trial fields are cleared only when the day counter has reached zero. After that, the
     * location and the global landscape setting are switched to a fixed fallback id if they use
     * this landscape, and the location manager settings are saved.
     */
    private fun resetTrialState() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        if (info.getTrialDaysCounter() == 0) {
            info.setTrialTimestamp(0L)
            info.setRewardedTrial(false)
        }

        val settings = AppContext.get().model.locationManager
        // checkNotNull throws IllegalStateException when the current location has no info, before
        // any location change is posted.
        val locationInfo = checkNotNull(appState.glModel.location.info)
        val editor = appState.glModel.location
        // The location is changed on its own thread.
        editor.threadController.post {
            // The location is rewritten only when the repository maps it to this landscape. In
            // that case its trial state is also flagged as a rewarded trial.
            if (AppContext.get().landscapeRepository.findLandscapeIdForLocation(editor.id) == landscapeId) {
                editor.setLandscapeId("com.yowindow.village")
                editor.apply()
                locationInfo.trialState().rewardedTrial = true
                locationInfo.apply()
            }
        }

        val prefs = AppContext.get().landscapeRepository

        // The global default landscape gets the same fallback, but only if it is this landscape.
        if (prefs.getGlobalLandscapeId() == landscapeId) {
            prefs.setGlobalLandscapeId("com.yowindow.village")
        }

        settings.save()
    }

    private fun showTrialPurchaseDialog() {
        val mainFragment = getHost()
        val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))
        var dlg = DialogBuilder(mainFragment, Localizer.translate("Landscape trial period is over"), null, 1)
        dlg.setShowTitle(true)
        dlg.setPositiveText(Localizer.translate("Unlock landscape"))
        dlg.build()
        dlg.setMessage(Localizer.messages.trialOverMessage(3))
        dlg.setResultCallback { result ->
            run {
                // A result with code 6, 2 or 5 ends in the trial reset. Any other code goes to
                // PurchaseHelper, the trial timestamp is set to now and applied, and then the
                // unlocked notice is shown.
                if (result.code() == 6 || result.code() == 2 || result.code() == 5) {
                    onTrialExpired()
                    return@run
                }
                PurchaseHelper.handleResult(info, result)
                info.setTrialTimestamp(Clock.now())
                info.apply()
                onTrialUnlocked()
            }
        }
        dlg.setNegativeVisible(false)
        dlg.setPositiveVisible(false)
        dlg.setCancelable(true)
        dlg.setNeutralText(Localizer.translate("Select a landscape"))
        dlg.setNeutralAction {
            // hide rather than dismiss keeps the dialog so it can be shown again if the organizer
            // returns no selection. The busy operation begun below is ended on both branches of
            // the handler.
            dlg.getDialog().hide()
            mainFragment.beginBusyOperation()
            mainFragment.landscapeController.openLandscapeOrganizer(null, object : IntentResultHandler() {
                override fun handle(intent: Intent) {
                    val id = intent.getStringExtra("selectedLandscapeId")
                    if (id == null) {
                        dlg.getDialog().show()
                    } else {
                        // This is the same zero-counter reset as in resetTrialState, but it leaves
                        // the location and global settings untouched.
                        if (info.getTrialDaysCounter() == 0) {
                            info.setTrialTimestamp(0L)
                            info.setRewardedTrial(false)
                        }
                        dlg.getDialog().dismiss()
                    }
                    mainFragment.endBusyOperation()
                }
            })
        }

        // Cancelling with back or an outside tap runs the full reset, including the location
        // fallback.
        dlg.setOnCancelled(Runnable {
            onTrialDialogCancelled()
        })

        dlg.setOnClose {}
    }

    private fun onTrialDialogCancelled() {
        resetTrialState()
    }

    private fun showTrialDialog() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        var landscapeName: String
        var iconResId: Int
        // If the manifest is not loaded, the dialog still appears with the name "?" and icon -1,
        // and a warning is logged instead of throwing.
        if (info.hasManifest) {
            landscapeName = checkNotNull(info.manifest.name)
            landscapeName = Localizer.translate(landscapeName)
            iconResId = info.manifest.drawableId
        } else {
            Logger.warn(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            landscapeName = "?"
            iconResId = -1
        }

        val message = Localizer.format("\"{0}\" landscape is a part of Full Version.", landscapeName) +
                " " +
                Localizer.translate("However, you can try it now.")
        val mainFragment = getHost()
        val dlg = DialogBuilder(mainFragment, landscapeName, message, 1)

        dlg.setPositiveText(Localizer.translate("Unlock landscape"))
        dlg.setDescription(Localizer.translate("All the landscapes available in Full Version of YoWindow"))
        // Not cancelable, so the dialog can only be left through its own controls.
        dlg.setCancelable(false)
        dlg.setIconResId(iconResId)
        dlg.setTrialDays(info.trialDaysCounter)

        dlg.setOnClose {

        }

        dlg.onDismissEvent().addListener(object : EventListener<Any> {
            override fun onEvent(value: Any?) {
                // A skipped guide is not deactivated a second time.
                if (isSkipped) return
                deactivate()
            }
        })
        dlg.build()
    }

    private fun showUnlockedDialog() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        var landscapeName: String
        if (info.hasManifest) {
            landscapeName = checkNotNull(info.manifest.name)
            landscapeName = Localizer.translate(landscapeName)
        } else {
            Logger.warn(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            landscapeName = "?"
        }


        // This is a plain AlertDialog on the activity, not a DialogBuilder, and its dismissal
        // alone ends the guide.
        val builder = AlertDialog.Builder(appState.getActivity())
        builder.setTitle(Localizer.format("Landscape \"{0}\" unlocked.", landscapeName))
        builder.setMessage(Localizer.messages.unlockedMessage(3))
        val dialog = builder.create()
        dialog.setOnDismissListener { di -> onUnlockedDialogDismissed(di) }
        dialog.show()
    }

    private fun onUnlockedDialogDismissed(di: DialogInterface) {
        if (isSkipped) return
        deactivate()
    }

    private fun onTrialExpired() {
        resetTrialState()
    }

    private fun onTrialUnlocked() {
        showUnlockedDialog()
    }

    override fun onStart() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        // The counter check comes first. For example, a counter of 0 with isRewardedTrial true
        // still opens the purchase dialog.
        if (info.trialDaysCounter == 0) {
            showTrialPurchaseDialog()
        } else if (info.isRewardedTrial) {
            showUnlockedDialog()
        } else {
            showTrialDialog()
        }

    }
}
