package yo.lib.model.landscape.api.showcase.model

/**
 * A landscape of the showcase, by its short id.
 */
class ShowcaseLandscapeModel(val id: Long)
