/*
 * Turns one texture atlas and a tree of FbDob nodes into display objects: images, animated
 * sub-textures and containers. At construction, the exported nodes under the root's children are
 * indexed by name, and the key-based methods look them up there. buildTree recurses through
 * children but skips any child whose exported value is set, so those subtrees are built only by
 * key. createNamed and addDisplayChild attach an FbDobHolder to their result, and addTreeChild,
 * addDisplayChild and insertChild need such a holder on the parent to find the child node and its
 * sibling order.
 */
package rs.lib.mp.pixi

import core.Log
import log.Logger
import fb.FbDob
import fb.FbDobHolder
import fb.FbRegion

class SpriteTree(private val texture: Texture, private val dobTree: FbDob) {
    private var root: DisplayObjectContainer? = null
    private var disposed = false
    /**
     * Holds exported nodes keyed by name. With duplicate names, the node visited last replaces the
     * earlier one. dispose empties it, so every later lookup misses.
     */
    private val dobsByName = HashMap<String, FbDob>()

    init {
        // Only the root's children are walked, so the root node itself is never indexed, even when
        // it is exported.
        var i = 0
        val l = dobTree.childCount
        while (i < l) {
            indexNamedDobs(checkNotNull(dobTree.getChild(i)))
            i++
        }
    }

    private fun buildImage(dobBin: FbDob): Sprite {
        // An image needs a region, x and y. A missing x or y makes checkNotNull throw
        // IllegalStateException.
        val regionBin = dobBin.region ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        val cutRegion = buildTexture(regionBin)
        val image = Sprite(cutRegion)
        image.name = null
        if (dobBin.name != null) {
            image.name = dobBin.name
        }
        image.x = checkNotNull(dobBin.x).toFloat()
        image.y = checkNotNull(dobBin.y).toFloat()
        // Pivot and alpha are optional, and a NaN value is ignored in the same way as a missing
        // one, so the sprite keeps its default.
        if (dobBin.pivotX != null) {
            val value = dobBin.pivotX!!.toFloat()
            if (!value.isNaN()) {
                image.pivotX = value
            }
        }
        if (dobBin.pivotY != null) {
            val value = dobBin.pivotY!!.toFloat()
            if (!value.isNaN()) {
                image.pivotY = value
            }
        }
        if (dobBin.alpha != null) {
            val value = dobBin.alpha!!.toFloat()
            if (!value.isNaN()) {
                image.alpha = value
            }
        }
        return image
    }

    private fun buildMovieClip(dobBin: FbDob): AnimatedSubTexture {
        // The frames come from the node's region list, or from its single region when the list is
        // empty.
        val textureRegions = buildTexturesForNode(dobBin)
        val movieClip = AnimatedSubTexture(requireNotNull(textureRegions).toTypedArray<TextureRegion>())
        movieClip.name = dobBin.name
        movieClip.x = checkNotNull(dobBin.x).toFloat()
        movieClip.y = checkNotNull(dobBin.y).toFloat()
        if (dobBin.pivotX != null) {
            var value = dobBin.pivotX!!.toFloat()
            if (!value.isNaN()) {
                movieClip.pivotX = value
            }
        }
        if (dobBin.pivotY != null) {
            var value = dobBin.pivotY!!.toFloat()
            if (!value.isNaN()) {
                movieClip.pivotY = value
            }
        }
        if (dobBin.alpha != null) {
            var value = dobBin.alpha!!.toFloat()
            if (!value.isNaN()) {
                movieClip.alpha = value
            }
        }
        return movieClip
    }

    private fun buildTexturesForNode(node: FbDob?): ArrayList<TextureRegion>? {
        if (node == null) {
            Log.i("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        var list = ArrayList<TextureRegion>()
        val count: Int = node.regionCount
        // Without a region list the node carries a single region
        if (count == 0) {
            // When a node has neither a region list nor a region, checkNotNull throws here.
            list.add(buildTexture(checkNotNull(node.region)))
        } else for (i in 0 until count) {
            list.add(buildTexture(node.getRegion(i)))
        }
        return list
    }

    private fun buildTexture(region: FbRegion): TextureRegion {
        // Each region becomes a Frame of x, y, width and height in the shared atlas, so every
        // built object draws from the one texture that dispose frees.
        return TextureRegion(texture, Frame(region.x.toFloat(), region.y.toFloat(), region.width.toFloat(), region.height.toFloat()))
    }

    // Registers exported dobs of the subtree by name
    private fun indexNamedDobs(dob: FbDob) {
        for (i in 0 until dob.childCount) {
            indexNamedDobs(dob.getChild(i))
        }
        // The node is indexed only when exported converts to true, and then its name must be
        // non-null.
        if (dob.exported?.toBoolean() ?: false)
            dobsByName[checkNotNull(dob.name)] = dob
    }

    /**
     * Only a container gets children. Images and movie clips come back as leaves even when their
     * node has children. For example, a container with children A, B (exported set) and C gets A
     * and C.
     */
    fun buildTree(dob: FbDob): DisplayObject {
        val result = buildDisplayObject(dob)
        if (result !is DisplayObjectContainer) {
            return result
        }
        if (dob.childCount > 0) {
            for (i in 0 until dob.childCount) {
                val child = dob.getChild(i)
                if (child.exported != null) {
                    continue
                }
                val childObject = buildTree(child)
                result.addChild(childObject)
            }
        }
        return result
    }

    /**
     * A missing key is reported together with the disposed flag, since a lookup after dispose
     * always misses, and then null is returned.
     */
    fun buildTreeByKey(key: String): DisplayObject? {
        val dob = dobsByName.get(key)
        if (dob == null) {
            Logger.setValue("key", key)
            Logger.setValue("SpriteTree.isDisposed", disposed)
            Logger.report(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        return buildTree(dob)
    }

    /**
     * Builds the node alone, without children, and attaches its FbDobHolder so that children can
     * be added later through addTreeChild or addDisplayChild.
     */
    fun createNamed(key: String?): DisplayObject? {
        val fbDob = findDob(key) ?: return null
        val result = buildDisplayObject(fbDob)
        result.data = FbDobHolder(fbDob)
        return result
    }

    /**
     * The type picks the builder: "image" or "movieClip" get their own builder, and any other
     * type, including null, becomes a container.
     */
    fun buildDisplayObject(dob: FbDob): DisplayObject {
        val type = dob.type
        if (type != null) {
            if ("image" == type) return buildImage(dob)
            if ("movieClip" == type) return buildMovieClip(dob)
        }
        val result = DisplayObjectContainer()
        result.name = null
        if (dob.name != null) {
            result.name = dob.name!!
        }
        // A container takes a position only when x is set, and y must then be set as well.
        // Rotation is applied to containers only.
        if (dob.x != null) {
            result.x = dob.x!!.toFloat()
            result.y = checkNotNull(dob.y).toFloat()
        }
        if (dob.pivotX != null) {
            val value = dob.pivotX!!.toFloat()
            if (!value.isNaN()) {
                result.pivotX = value
            }
        }
        if (dob.pivotY != null) {
            val value = dob.pivotY!!.toFloat()
            if (!value.isNaN()) {
                result.pivotY = value
            }
        }
        if (dob.rotation != null) {
            val value = dob.rotation!!.toFloat()
            if (!value.isNaN()) {
                result.rotation = value
            }
        }
        if (dob.alpha != null) {
            val value = dob.alpha!!.toFloat()
            if (!value.isNaN()) {
                result.alpha = value
            }
        }
        return result
    }

    /**
     * Unlike createNamed, this attaches no holder, so the result can't serve as a parent for
     * addTreeChild or addDisplayChild.
     */
    fun createFromKey(key: String): DisplayObject? {
        val dob = dobsByName.get(key)
        return dob?.let { buildDisplayObject(it) }
    }

    /**
     * Throws IllegalStateException when the key is not indexed.
     */
    fun getTexturesForKey(key: String): Array<TextureRegion> {
        return checkNotNull(findTextures(key))
    }

    fun findTextures(key: String): Array<TextureRegion>? {
        val node: FbDob? = dobsByName.get(key)
        if (node == null) {
            Log.i("SpriteTree.buildTexturesForKey(), node not found, key=$key")
            return null
        }
        return buildTexturesForNode(node)?.toTypedArray<TextureRegion>()
    }

    fun dispose() {
        disposed = true
        dobsByName.clear()
        root = null
        texture.dispose()
    }

    fun findDob(key: String?): FbDob? {
        return dobsByName[key]
    }

    /**
     * Builds the child's whole subtree and places it in fb order. The result carries no holder of
     * its own.
     */
    fun addTreeChild(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val dataHolder = parent.data as? FbDobHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val childDob = dataHolder.findChild(key) ?: return null
        val result = buildTree(childDob)
        insertChild(parent, result)
        return result
    }

    fun addDisplayChild(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val dataHolder = parent.data as? FbDobHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val childDob = dataHolder.findChild(key) ?: return null
        val result = buildDisplayObject(childDob)
        result.data = FbDobHolder(childDob)
        insertChild(parent, result)
        return result
    }

    fun getRoot(): DisplayObjectContainer? {
        if (root == null) {
            // The root is built once and cached. The cast throws when the root node is an image or
            // a movie clip.
            root = buildTree(dobTree) as DisplayObjectContainer
        }
        return root
    }

    companion object {
        fun insertChild(parent: DisplayObjectContainer, child: DisplayObject) {
            val dobHolder = parent.data as? FbDobHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
            val fbDob = dobHolder.fbDob
            insertChildSorted(parent, fbDob, child)
        }

        // Places the child among its siblings following the order of the fb tree; -1 when no position is found
        private fun insertChildSorted(parent: DisplayObjectContainer, dob: FbDob, child: DisplayObject) {
            val fbChildrenAvailable = dob.childCount
            val nativeChildrenAvailable = parent.children.size
            var nativeChild: DisplayObject
            var fbChild: FbDob
            var i = 0
            var fbIndex = 0
            var insertIndex = -1
            // This walks the displayed children in order while fbIndex advances through the fb
            // children without resetting. Example: fb order A, B, C, displayed A, C, inserting B.
            // At i=0, A matches fbIndex 0. At i=1, fb A fits neither C nor B, then fb B matches
            // the new child, so insertIndex is 1 and B lands between A and C.
            while (i < nativeChildrenAvailable) {
                // Every displayed child must be a container, or this cast throws
                // ClassCastException.
                nativeChild = parent.getChildAt(i) as DisplayObjectContainer
                while (fbIndex < fbChildrenAvailable) {
                    fbChild = dob.getChild(fbIndex)
                    if (fbChild.name == nativeChild.name) {
                        break
                    }
                    if (fbChild.name == child.name) {
                        insertIndex = i
                        break
                    }
                    fbIndex++
                }
                if (insertIndex != -1) {
                    break
                }
                i++
            }
            parent.addChildAt(child, insertIndex)
        }
    }
}
