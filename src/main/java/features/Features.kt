/*
 * Fixed feature switches, read as constants and as static calls from Java.
 */
package features

/**
 * Which optional parts of the app are on in this build.
 */
object Features {
    val supportsContentLandscapes = true

    @JvmStatic
    fun isInspectorLocked(): Boolean = false

    @JvmStatic
    fun isInspectorDragEnabled(): Boolean = true
}
