/*
 * Base for landscape parts that depend on the season. While attached, a full or climate context
 * change calls the doPossibleSeasonChange hook, which subclasses override and in which they can
 * read resolveSeasonId. The automatic content container is switched off, and hit tests always
 * miss.
 */
package yo.lib.gl.stage.landscape.parts

import core.Log
import landscape.LandscapeContextDelta
import season.SeasonMapping
import yo.lib.gl.stage.IHitPointChecker
import yo.lib.mp.gl.landscape.core.LandscapePart

abstract class SeasonBook @JvmOverloads constructor(name: String?, tag: String? = null) : LandscapePart(name, tag), IHitPointChecker {
    var debugSeasonId: String? = null
    @JvmField
    var assetsDir: String? = null
    @JvmField
    protected var seasonId: String? = null

    init {
        isAutoContentContainer = false
    }

    private fun onPossibleSeasonChange() {
        doPossibleSeasonChange()
    }

    /**
     * With no climate id, or no mapping for it, the given default season is returned unchanged.
     */
    private fun resolveLandscapeSeasonId(defaultSeasonId: String): String {
        val landscape = landscape
        val climateId = landscape.climateId ?: return defaultSeasonId
        return SeasonMapping.resolve(SeasonMapping.table, climateId, defaultSeasonId) ?: defaultSeasonId
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Changes that arrive while detached are logged and dropped.
        if (!isAttached) {
            Log.i("SeasonBook, model change event when not attached")
            return
        }
        if (delta.all || delta.climate) {
            onPossibleSeasonChange()
        }
    }

    protected fun resolveSeasonId(): String {
        val season = context.info.season
        val landSeasonId = resolveLandscapeSeasonId(season)
        // A set debugSeasonId overrides the resolved season.
        return debugSeasonId ?: landSeasonId
    }

    protected open fun doPossibleSeasonChange() {
    }

    override fun hitTestPoint(x: Float, y: Float): Boolean {
        return false
    }
}
