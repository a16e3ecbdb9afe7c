/*
 * Stage that owns the UI texture atlas and a CoreTexturesRepo, and disposes both before its own
 * teardown.
 */
package yo.lib.mp.gl.core

import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureAtlas

open class CoreGlStage public constructor(renderer: StageRenderer) : Stage(renderer) {
    /**
     * The JVM setter is renamed because the property's default setter name would clash with the
     * explicit setUiAtlas function.
     */
    @set:JvmName("assignUiAtlas")
    lateinit var uiAtlas: TextureAtlas

    companion object {
        @JvmStatic
        fun getThreadInstance(): CoreGlStage {
            // Throws ClassCastException if the current thread's stage is not a CoreGlStage.
            return Stage.getThreadInstance() as CoreGlStage
        }
    }

    @JvmField
    val coreTexturesRepo = CoreTexturesRepo()

    fun getCoreTexturesRepo(): CoreTexturesRepo = coreTexturesRepo

    fun setUiAtlas(atlas: TextureAtlas) {
        uiAtlas = atlas
    }

    override fun doDispose() {
        coreTexturesRepo.dispose()
        // The atlas may never have been assigned, so it is disposed only if set.
        if (this::uiAtlas.isInitialized) uiAtlas.dispose()
        super.doDispose()
    }
}
