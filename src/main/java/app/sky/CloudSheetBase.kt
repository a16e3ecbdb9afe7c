/*
 * Base for cloud sheet display objects: it keeps a cover gradient, a valid flag and a play flag,
 * and it runs revalidation through a ThreadJob whose callback calls the subclass doValidate.
 * markDirty clears the flag and invalidates the job. setCoverGradient only clears the flag, so the
 * new gradient is applied on the next validation that something else triggers.
 */
package app.sky

import core.Callback
import gradient.CoverGradientStop
import rs.lib.mp.pixi.CustomDisplayObject
import rs.lib.mp.thread.ThreadJob

abstract class CloudSheetBase : CustomDisplayObject() {
    private var play = false

    private var valid = true
    /**
     * Not set until setCoverGradient or storeCoverGradient runs; reading it through getGradient or
     * getCoverGradient before then throws.
     */
    private lateinit var _coverGradient: ArrayList<CoverGradientStop>
    private val validateTask = object : Callback {
        override fun run() {
            doValidate()
        }
    }
    private val validator = ThreadJob(validateTask, "DoubleBitmapCloudSheet")

    abstract fun createCoverGradient(): ArrayList<CoverGradientStop>

    protected abstract fun doValidate()

    abstract fun setLayerSpeed(layerIndex: Int, x: Float, y: Float)

    abstract fun setBackgroundChannel(color: Int, alpha: Float)
    abstract fun setDataChannel(color: Int, alpha: Float)

    abstract override fun setSize(width: Int, height: Int)

    fun getGradient(): ArrayList<CoverGradientStop> {
        return getCoverGradient()
    }

    protected fun getCoverGradient(): ArrayList<CoverGradientStop> {
        return _coverGradient
    }

    fun setBackgroundOpaque(color: Int) {
        setBackgroundChannel(color, 1f)
    }

    fun setCoverGradient(gradient: ArrayList<CoverGradientStop>) {
        storeCoverGradient(gradient)
        valid = false
    }

    protected fun storeCoverGradient(gradient: ArrayList<CoverGradientStop>) {
        _coverGradient = gradient
    }

    /**
     * This job is the only shown route by which doValidate runs.
     */
    protected fun invalidate() {
        validator.invalidate()
    }

    fun setDataChannelOpaque(color: Int) {
        setDataChannel(color, 1f)
    }

    protected fun isValid(): Boolean {
        return valid
    }

    protected fun setValid(value: Boolean) {
        valid = value
    }

    fun markDirty() {
        valid = false
        invalidate()
    }

    fun isPlay(): Boolean {
        return play
    }

    fun setPlay(value: Boolean) {
        play = value
    }

    /**
     * Stops and disposes the validator job before the display object's own disposal.
     */
    override fun doDispose() {
        validator.cancel()
        validator.dispose()
        super.doDispose()
    }
}
