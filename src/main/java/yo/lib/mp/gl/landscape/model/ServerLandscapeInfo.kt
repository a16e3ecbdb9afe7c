package yo.lib.mp.gl.landscape.model

import kotlinx.serialization.Serializable

/**
 * What the landscape server tells of one landscape: its id and how many clients like and dislike it.
 */
@Serializable
class ServerLandscapeInfo(val id: String, val likes: Int, val dislikes: Int)
