/*
 * A single render hook that takes only the stage renderer.
 */
package rs.lib.mp.pixi

/**
 * A display object that draws its own subtree.
 */
interface CustomRenderNode {
    fun render(renderer: StageRenderer)
}
