/*
 * A bitmap texture whose pixels come from the app-data file at serverPath. It loads through a
 * download task builder that gets the same expiration age. On each half-day tick of the stage, it
 * records use of that file on the main thread until it is disposed.
 */
package yo.lib.gl.stage.util

import core.ThreadManager
import app.render2.GlSurfaceRenderer
import rs.lib.android.pixi.BitmapTexture
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Stage
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository

class AppdataTexture(public val stage: Stage, public val serverPath: String, filter: Int) :
        BitmapTexture((stage.renderer as GlSurfaceRenderer).getTextureManager(), filter) {

    val expirationAgeMs: Long = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS
    /**
     * The listener is kept in a field so that doDispose can remove the same instance.
     */
    private val onHalfDayTick = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            markFileUsage()
        }
    }

    init {
        setLoadTaskBuilder(AppdataTextureDownloadTask.Builder(this, serverPath, expirationAgeMs));
        stage.onHalfDayTick.add(onHalfDayTick)
        this.filter = filter
    }

    private fun markFileUsage() {
        ThreadManager.instance.mainThreadController.post {
            YoRepository.INSTANCE.getAppDataRepository().markFileUsage(serverPath, expirationAgeMs)
        }
    }

    override fun doDispose() {
        // Once detached, a disposed texture no longer marks its file as used.
        stage.onHalfDayTick.remove(onHalfDayTick)
    }

}
