/*
 * Shows a feature announcement dialog once the delayed-launch guide calls launch. Title, summary,
 * image, caption and button text come from setters that must be called before launch. The OK
 * button and the image both accept the feature and dismiss the dialog, while cancel and dismiss
 * are routed to overridable hooks. The base hooks throw, so subclasses must override all three.
 * onFinish cancels a dialog that is still showing.
 */
package app.guide

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import locale.Localizer
import core.Clock
import config.Config
import androidx.core.content.res.ResourcesCompat
import yo.app.R

open class NewFeatureDialog(host: GuideController) : DelayedLaunchGuide(host) {
    private lateinit var dialog: Dialog
    private var title: String? = null
    private var summary: String? = null
    private var imageResId = 0
    /**
     * Holds 0 until the dialog is shown. It is exposed to subclasses through shownAt.
     */
    private var shownAtMillis: Long = 0
    /**
     * The defaults are translated when the guide is constructed; the setters replace them.
     */
    private var captionText: String? = Localizer.translate("New")
    private var okText: String? = Localizer.translate("Try")

    private fun acceptFeature() {
        onAccept()
    }

    private fun showFeatureDialog() {
        val builder = AlertDialog.Builder(getMainActivity())
        // Inflated with a null parent because the AlertDialog provides the container through
        // setView.
        val view: View = LayoutInflater.from(getMainActivity()).inflate(R.layout.new_feature_dialog_layout, null)
        val title = view.requireViewById<TextView>(R.id.title)
        title.text = this.title
        val summary = view.requireViewById<TextView>(R.id.summary)
        summary.text = this.summary
        val caption: TextView = view.requireViewById(R.id.caption_text)
        caption.visibility = View.VISIBLE
        caption.text = captionText
        builder.setView(view).setCancelable(true)
        // The dialog is created before the click listeners are attached so that they can capture
        // it.
        val dialog = builder.create()
        val ok = view.requireViewById<Button>(R.id.ok_button)
        ok.text = okText
        ok.setOnClickListener { v -> handleOkClick(dialog, v) }
        val image = view.requireViewById<ImageView>(R.id.image)
        image.setImageDrawable(
            ResourcesCompat.getDrawable(getHost().getResources(), imageResId, null)
        )
        // The image is hidden only on tablets outside portrait. A phone in landscape still shows
        // it.
        image.visibility = if (getHost().getResources().configuration.orientation != Configuration.ORIENTATION_PORTRAIT && Config.isTablet) {
            View.GONE
        } else {
            View.VISIBLE
        }
        image.setOnClickListener { view -> handleImageClick(dialog, view) }
        dialog.setOnCancelListener { di -> handleCancel(di) }
        dialog.setOnDismissListener { di -> handleDismiss(di) }
        this.dialog = dialog
        shownAtMillis = Clock.now()
        dialog.show()
    }

    private fun handleOkClick(dialog: Dialog, view: View) {
        // Accepting runs before dismiss, so onAccept fires first and then the dismiss listener
        // calls onDismissed.
        acceptFeature()
        dialog.dismiss()
    }

    private fun handleImageClick(dialog: Dialog, view: View) {
        acceptFeature()
        dialog.dismiss()
    }

    private fun handleCancel(di: DialogInterface) {
        // Android's cancel also dismisses, so onCancelled is followed by onDismissed.
        onCancelled()
    }

    private fun handleDismiss(di: DialogInterface) {
        onDismissed()
    }

    override fun launch() {
        showFeatureDialog()
    }

    protected val shownAt: Long
        get() = shownAtMillis

    open fun onAccept() {
        // The base implementation throws NullPointerException, so every subclass must override
        // this hook.
        throw NullPointerException()
    }

    protected open fun onDismissed() {
        throw NullPointerException()
    }

    protected open fun onCancelled() {
        throw NullPointerException()
    }

    fun setOkText(text: String) {
        this.okText = text
    }

    fun setCaptionText(text: String) {
        this.captionText = text
    }

    fun setImageResId(resId: Int) {
        imageResId = resId
    }

    fun setSummary(summary: String?) {
        this.summary = summary
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    override fun onFinish() {
        super.onFinish()
        // The isInitialized guard covers a finish that happens before launch has created the
        // dialog. A cancel here also triggers the onCancelled and onDismissed hooks.
        if (::dialog.isInitialized) {
            dialog.setOnShowListener(null)
            if (dialog.isShowing) {
                dialog.cancel()
            }
        }
    }
}
