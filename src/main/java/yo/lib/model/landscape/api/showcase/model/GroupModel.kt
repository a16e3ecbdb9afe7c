/*
 * Pairs a group's id with the server's name and landscape list, and with the app's own changeable
 * new and notified flags.
 */
package yo.lib.model.landscape.api.showcase.model

/**
 * A showcase group: what the server lists in it, and what the app noted about it.
 */
class GroupModel(val groupId: Long, val serverModel: ServerModel, val localModel: LocalModel) {
    class ServerModel(val name: String, val landscapes: List<ShowcaseLandscapeModel>)

    class LocalModel(var isNew: Boolean, var isNotified: Boolean)
}
