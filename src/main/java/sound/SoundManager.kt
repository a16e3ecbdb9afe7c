/*
 * Lazily loads .ogg assets from one folder into a shared SoundPool, keyed by name, and plays them
 * with a pan turned into left and right volumes.
 */
package sound

import android.content.Context
import android.media.SoundPool

/**
 * Plays the short sounds kept under one assets folder, each loaded once on first play.
 */
class SoundManager(private val context: Context, private val folder: String) {
    /**
     * Up to four sounds can play at once from this pool.
     */
    private val pool = SoundPool.Builder().setMaxStreams(4).build()
    private val ids = HashMap<String, Int>()

    /**
     * pan runs from -1 (left) to 1 (right).
     */
    fun play(name: String, volume: Float, pan: Float) {
        // The id is cached per name, so each asset file is opened and loaded only on its first
        // play.
        val id = ids.getOrPut(name) { context.assets.openFd("$folder/$name.ogg").use { pool.load(it, 1) } }
        // Panning only lowers one side: with pan 0.5 the left gets volume × 0.5 and the right gets
        // the full volume; with pan -1 the right is silent.
        pool.play(id, volume * (1 - pan.coerceAtLeast(0f)), volume * (1 + pan.coerceAtMost(0f)), 1, 0, 1f)
    }

    fun dispose() {
        pool.release()
    }
}
