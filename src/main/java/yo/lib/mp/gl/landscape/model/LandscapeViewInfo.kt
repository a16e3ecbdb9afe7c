/*
 * Pairs a nullable view id with its manifest; isNight starts false.
 */
package yo.lib.mp.gl.landscape.model

/**
 * One view of a landscape, as a LandscapeView shows it.
 */
class LandscapeViewInfo(val id: String?, val manifest: LandscapeViewManifest) {
    var isNight = false
}
