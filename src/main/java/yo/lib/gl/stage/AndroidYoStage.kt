/*
 * Android stage that builds its font manager on the GL surface renderer and its UI manager as a GL
 * UI manager. It lazily creates and owns a weather UI and a weather icon picker. It also turns
 * Android key events into stage key events, offering each to onKey listeners before the focus
 * manager.
 */
package yo.lib.gl.stage

import android.view.KeyEvent
import app.text.FontManager
import input.GlKeyEvent
import app.render2.GlSurfaceRenderer
import rs.lib.gl.ui.GlUiManager
import rs.lib.gl.ui.UiFocusManager
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.StageRenderer
import ui.UiManager
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.gl.ui.weather.WeatherUi
import yo.lib.mp.gl.core.CoreGlStage

class AndroidYoStage(renderer: StageRenderer) : CoreGlStage(renderer) {

    companion object {
        /**
         * Casts the current thread's stage, so it fails if that stage is not an AndroidYoStage.
         */
        @JvmStatic
        val threadInstance: AndroidYoStage
            get() = Stage.getThreadStage() as AndroidYoStage

    }

    val weatherUi: WeatherUi by lazy {
        WeatherUi()
    }
    val weatherIconPicker: WeatherIconPicker by lazy {
        WeatherIconPicker()
    }

    override fun doCreateFontManager(): FontManager {
        return FontManager(renderer as GlSurfaceRenderer)
    }

    override fun doCreateUiManager(): UiManager {
        return GlUiManager(this)
    }

    /**
     * The weather helpers are disposed before the base stage is torn down.
     */
    override fun doDispose() {
        weatherUi.dispose()
        weatherIconPicker.dispose()
        super.doDispose()
    }

    /**
     * Returns true if an onKey listener consumed the event; otherwise the focus manager decides
     * whether the key was handled.
     */
    fun onKeyEvent(event: KeyEvent, timestamp: Long): Boolean {
        val ev = GlKeyEvent(event, timestamp)

        onKey.dispatch(ev)
        return when {
            ev.consumed -> true
            else -> (uiManager.getFocusManager() as UiFocusManager).handleKeyEvent(ev)
        }
    }
}
