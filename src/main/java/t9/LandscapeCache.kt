/*
 * Caches the lists of downloaded and photo landscapes read from the landscape folder under the
 * app's files folder, and combines them with the built-in ids and manifest titles. The lists stay
 * empty until load() runs, and ensureLoaded() loads them only once.
 */
package t9

import app.platform.AppContext
import host.LandscapeRepository
import landscape.LandscapeIdUtils
import java.io.File
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * The landscapes the app holds: those built into it, those downloaded from the landscape server
 * and the photo landscapes made in the editor (folders under files/landscape).
 */
object LandscapeCache {
    /**
     * Null means the folders have not been read yet; ensureLoaded() tests only this list.
     */
    private var downloaded: List<String>? = null
    private var photos: List<String>? = null

    @JvmStatic
    fun ensureLoaded() {
        // The check itself is not synchronised, but load() is, so concurrent first calls can read
        // the folders twice, one after the other.
        if (downloaded == null) load()
    }

    /**
     * Reads the landscape folders again; throws when they can't be listed.
     */
    @Synchronized
    fun load() {
        val root = File(AppContext.getContext().filesDir, "landscape")
        // Creating the root first means a fresh install lists an empty folder instead of failing.
        root.mkdirs()
        // Throws IllegalStateException with the folder in the message if listing fails; sorting by
        // name gives a stable order.
        val dirs = checkNotNull(root.listFiles()) { "can't list $root" }.filter { it.isDirectory }.sortedBy { it.name }
        // Every subfolder except the photo folder is a downloaded landscape, turned into an id by
        // LandscapeIdUtils.
        downloaded = dirs.filter { it.name != "photo" }.map { LandscapeIdUtils.toLandscapeId(it.name) }
        // Photo landscapes are identified by absolute path; a missing photo folder gives an empty
        // list.
        photos = File(root, "photo").listFiles()?.filter { it.isDirectory }?.sortedBy { it.name }?.map { it.absolutePath } ?: emptyList()
    }

    /**
     * The random entry always comes first, before the built-in ids.
     */
    fun nativeIds(): List<String> = listOf(LandscapeRepository.RANDOM) + landscapes.NativeLandscapes.ids

    fun downloadedIds(): List<String> = downloaded ?: emptyList()

    fun photoIds(): List<String> = photos ?: emptyList()

    /**
     * The landscape's name from its manifest, else the last part of its id.
     */
    fun title(id: String): String {
        if (id == LandscapeRepository.RANDOM) return "Random"
        val name = LandscapeInfoCollection.get(id)?.manifest?.name
        // Without a manifest name, the last path segment is used after trailing slashes are
        // removed: "a/b/c/" gives "c".
        return name ?: id.trimEnd('/').substringAfterLast('/')
    }
}
