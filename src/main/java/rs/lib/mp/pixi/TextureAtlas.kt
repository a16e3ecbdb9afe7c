/*
 * Turns a flatbuffer atlas description into named pixel rectangles over one shared texture. The
 * constructor reads every region once into a map keyed by name. Lookups then wrap a stored Frame
 * in a new TextureRegion, or further in a named Sprite. Prefix queries list matching names sorted
 * case-insensitively and resolve each one the same way. Disposing the atlas disposes the shared
 * texture.
 */
package rs.lib.mp.pixi

import m6.RuntimeFlags
import fb.FbTextureAtlas

class TextureAtlas(val texture: Texture, atlas: FbTextureAtlas) {
    /**
     * Keeps regions in file order. A repeated name replaces the earlier frame.
     */
    private val regions = LinkedHashMap<String, Frame>()

    init {
        val c = atlas.getRegionCount()
        for (i in 0..<c) {
            val region = atlas.getRegion(i)
            val name = region.name()
            val frame = Frame(
                parseIntOrZero(region.getX()),
                parseIntOrZero(region.getY()),
                parseIntOrZero(region.getWidth()),
                parseIntOrZero(region.getHeight())
            )
            val splitX = region.getSplitX()
            val splitY = region.getSplitY()
            // A split is set only when both axes are present. Either one alone is ignored.
            if ((splitX != null) && (splitY != null)) {
                frame.setSplitX(parseIntOrZero(splitX))
                frame.setSplitY(parseIntOrZero(splitY))
            }
            regions.put(name, frame)
        }
    }

    fun get(name: String): Sprite = requireRegion(name)

    fun getSprite(name: String): Sprite = requireRegion(name)

    fun createSprite(name: String): Sprite = requireRegion(name)

    fun getTexture(name: String): TextureRegion? = lookupRegion(name)

    fun findSubTextures(prefix: String): Array<TextureRegion> = collectRegions(prefix)

    fun requireRegion(name: String): Sprite {
        // In beta builds, lookupRegion throws its own exception first.
        return findRegion(name) ?: throw IllegalStateException("Required value was null.")
    }

    fun findRegion(name: String): Sprite? {
        val region = lookupRegion(name)
        if ((region != null)) {
            val sprite = Sprite(region)
            sprite.name = name
            return sprite
        }
        return null
    }

    fun lookupRegion(name: String): TextureRegion? {
        val frame = getRegionEntry(name)
        if ((frame != null)) {
            // Each call builds a new TextureRegion over the same texture and frame.
            return TextureRegion(texture, frame)
        }
        if (RuntimeFlags.beta) {
            throw RuntimeException("BETA, region not found, name=" + name)
        }
        return null
    }

    fun collectRegions(prefix: String = "", list: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        // A supplied list is appended to, and the returned array is a separate copy that includes
        // any items already in it.
        val result = list ?: ArrayList<TextureRegion>()
        for (s in listRegionNames(prefix)) {
            lookupRegion(s)?.let { result.add(it) }
        }
        return result.toTypedArray()
    }

    fun dispose() {
        texture.dispose()
    }

    /**
     * Orders null before any string, and otherwise compares ignoring case.
     */
    private class CaseInsensitiveComparator : Comparator<String> {
        public override fun compare(s: String?, s1: String?): Int {
            if (s == null && s1 == null) {
                return 0
            }
            if (s == null) {
                return -1
            }
            else {
                return if ((s1 == null)) 1 else s.compareTo(s1, true)
            }
        }
    }

    fun listRegionNames(prefix: String): List<String> {
        val list = mutableListOf<String>()
        for (s in regions.keys) {
            // A case-sensitive prefix test. An empty prefix matches every name.
            if (s.indexOf(prefix, 0, false) == 0) {
                list.add(s)
            }
        }
        list.sortWith(CaseInsensitiveComparator())
        return list
    }

    fun getRegionEntry(name: String): Frame? {
        return regions[name]
    }

    fun getRegions( prefix: String): Array<TextureRegion> {
        return collectRegions(prefix)
    }

    fun parseIntOrZero(s: String?): Int {
        // A null, empty or non-numeric value such as "12a" yields 0 instead of throwing.
        if ((s != null) && ("" != s)) {
            try {
                return s.toInt()
            } catch (_: NumberFormatException) {
            }
        }
        return 0
    }
}
