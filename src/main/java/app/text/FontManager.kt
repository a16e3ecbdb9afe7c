/*
 * Font and TextFormat caches are keyed by style. Glyph bitmaps are packed into 1024 by 1024
 * four-channel pages with a pen that moves right along a row and then drops by the row's tallest
 * glyph. The texture manager is taken lazily from the renderer on the first page, which is also
 * when the reload listener is attached. dispose frees pages and caches but sends no onChange.
 */
package app.text

import android.graphics.Bitmap
import app.render2.GlSurfaceRenderer
import app.render2.TextureManager
import font.FontStyle
import rs.lib.android.pixi.AndroidTexture
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Frame
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

/**
 * Fonts by style, their glyphs packed row by row into page textures. When the renderer reloads its
 * textures after losing the GL context, the pages are dropped, glyphs are drawn again on request and
 * onChange tells text fields to lay out anew.
 */
class FontManager(private val glRenderer: GlSurfaceRenderer?) {
    constructor() : this(null)

    val onChange = EventDispatcher<Event>()
    var atlas: TextureAtlas? = null
        private set
    private val fonts = HashMap<FontStyle, Font>()
    private val formats = HashMap<FontStyle, TextFormat>()
    private val pages = ArrayList<AndroidTexture>()
    private var penX = 0
    private var penY = 0
    private var rowHeight = 0
    private var textureManager: TextureManager? = null

    /**
     * Without a renderer given, the stage's renderer is used, read at each access.
     */
    private val renderer: StageRenderer
        get() = glRenderer ?: Stage.instance.renderer

    private val onTexturesReload = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            // The pen is left as it is; the next requirePage finds no pages and adds one, which
            // resets it.
            pages.forEach { it.dispose() }
            pages.clear()
            fonts.values.forEach { it.clear() }
            onChange.dispatch(Event("fontsChanged"))
        }
    }

    fun setAtlas(atlas: TextureAtlas) {
        this.atlas = atlas
    }

    fun getFont(style: FontStyle): Font = fonts.getOrPut(style) { Font(this, style) }

    fun getTextFormat(style: FontStyle): TextFormat = formats.getOrPut(style) {
        val font = getFont(style)
        // The line height is taken once, when the format is first made.
        TextFormat(font, font.getLineHeight())
    }

    internal fun requirePage(): AndroidTexture {
        if (pages.isEmpty()) addPage()
        return pages[pages.size - 1]
    }

    internal fun emptyRegion(): TextureRegion = TextureRegion(requirePage(), Frame(0, 0, 0, 0))

    /**
     * Uploads the bitmap to the current page, starting a new row or a new page where it does not fit.
     */
    internal fun place(bitmap: Bitmap): Frame {
        val w = bitmap.width
        val h = bitmap.height
        var page = requirePage()
        // With penX at 1020 and a bitmap 10 pixels wide, the row is full, so the pen goes back to
        // x 0 and down by the row's height.
        if (penX + w > PAGE_SIZE) {
            penX = 0
            penY += rowHeight
            rowHeight = 0
        }
        // If the new row does not fit either, a fresh page is started, with the pen back at its
        // top left.
        if (penY + h > PAGE_SIZE) {
            page = addPage()
        }
        val frame = Frame(penX, penY, w, h)
        // textureManager is set by this point, because requirePage above created a page through
        // addPage if none existed.
        checkNotNull(textureManager).uploadSubImage(page, penX, penY, bitmap)
        penX += w
        rowHeight = maxOf(rowHeight, h)
        return frame
    }

    private fun addPage(): AndroidTexture {
        // The renderer's registry must be a TextureManager, or the cast throws; the listener is
        // added only this first time.
        val registry = textureManager ?: (renderer.textureRegistry as TextureManager).also {
            it.eventDispatcher.add(onTexturesReload)
            textureManager = it
        }
        val page = AndroidTexture(registry, PAGE_SIZE, PAGE_SIZE, 4, Texture.FILTER_BILINEAR, Texture.DATATYPE_BYTE)
        page.name = "FontManager page ${pages.size}"
        page.createGLTexture()
        pages.add(page)
        penX = 0
        penY = 0
        rowHeight = 0
        return page
    }

    fun dispose() {
        textureManager?.eventDispatcher?.remove(onTexturesReload)
        pages.forEach { it.dispose() }
        pages.clear()
        fonts.clear()
        formats.clear()
    }

    companion object {
        private const val PAGE_SIZE = 1024
    }
}
