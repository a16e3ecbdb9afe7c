/*
 * Lays out a two-day bar inside side margins: the today, separator and tomorrow skins split the
 * inner width, and the time layer, temperature layer and cursor sit over them. Skins are swapped
 * through replace, which keeps each one at the bottom of the child list and invalidates the bar.
 * cursorPhase and phaseAt map between a 0 to 1 phase and an x across the inner width, so a touch x
 * can become a phase and then the cursor's place. Nothing is laid out until both width and height
 * are set.
 */
package yo.lib.gl.ui.timeBar

import app.text.TextField
import font.FontStyle
import rs.lib.gl.ui.Control
import rs.lib.gl.ui.Skin
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import sprite.ThreePartSprite

/**
 * Today and tomorrow side by side between the side margins, split by a separator of the gap's
 * width; the time stripe runs along the top, the temperatures under it, and the cursor marks the
 * shown time at its phase between the side margins.
 */
class TimeBar : Control() {
    /**
     * Left and right inset, shared by the skins, the layers, the cursor and phaseAt.
     */
    var sideMargin = 0f
    var gap = 0f
    val timeLayer = TimeLayer()
    val temperatureLayer = TemperatureLayer()
    val cursor = Cursor()
    private var todaySkin: Skin? = null
    private var tomorrowSkin: Skin? = null
    private var separatorSkin: Skin? = null

    /**
     * Where the cursor stands: 0 at the start of today, 1 at the end of tomorrow.
     */
    var cursorPhase = 0f
        set(value) {
            field = value
            invalidate()
        }

    init {
        addChild(timeLayer)
        addChild(temperatureLayer)
        addChild(cursor)
    }

    fun setTodaySkin(skin: Skin) {
        todaySkin = replace(todaySkin, skin)
    }

    fun setTomorrowSkin(skin: Skin) {
        tomorrowSkin = replace(tomorrowSkin, skin)
    }

    fun setSeparatorSkin(skin: Skin) {
        separatorSkin = replace(separatorSkin, skin)
    }

    /**
     * The phase at a local x, 0 to 1.
     */
    fun phaseAt(x: Float): Float = ((x - sideMargin) / (width - 2 * sideMargin)).coerceIn(0f, 1f)

    private fun replace(old: Skin?, skin: Skin): Skin {
        old?.let { removeChild(it) }
        // Index 0 keeps the skin behind the layers and the cursor.
        addChildAt(skin, 0)
        invalidate()
        return skin
    }

    override fun doLayout() {
        val w = width
        val h = height
        if (w.isNaN() || h.isNaN()) return
        // The two days share what is left after the margins and the gap; e.g. width 500, margin 50
        // and gap 10 give 195 each, with today from 50, the separator from 245 and tomorrow from
        // 255.
        val half = (w - 2 * sideMargin - gap) / 2
        todaySkin?.let { place(it, sideMargin, half, h) }
        separatorSkin?.let { place(it, sideMargin + half, gap, h) }
        tomorrowSkin?.let { place(it, sideMargin + half + gap, half, h) }
        timeLayer.x = sideMargin
        timeLayer.setWidth(w - 2 * sideMargin)
        // The time layer is validated before its height is read for the temperature layer's y.
        timeLayer.validate()
        temperatureLayer.x = sideMargin
        temperatureLayer.y = timeLayer.height
        temperatureLayer.setWidth(w - 2 * sideMargin)
        // The reverse of phaseAt but without clamping; phase 0.5 with width 500 and margin 50 puts
        // the cursor at 250.
        cursor.x = sideMargin + cursorPhase * (w - 2 * sideMargin)
    }

    private fun place(skin: Skin, x: Float, w: Float, h: Float) {
        skin.x = x
        skin.setSize(w, h)
        skin.validate()
    }

    /** The hour stripe along the top of the bar. */
    class TimeLayer : GlSizedObject() {
        var fontStyle: FontStyle? = null
        private var stripe: ThreePartSprite? = null

        fun setStripe(value: ThreePartSprite) {
            stripe?.let { removeChild(it) }
            stripe = value
            // The new stripe goes to index 0, under anything else in the layer.
            addChildAt(value, 0)
            invalidate()
        }

        override fun doLayout() {
            val s = stripe ?: return
            if (width.isNaN() || height.isNaN()) return
            // The stripe is stretched to the layer's full size.
            s.setSize(width, height)
            s.validate()
        }
    }

    /** The temperatures under the stripe, spread evenly across it, each in the middle of its share. */
    class TemperatureLayer : GlSizedObject() {
        var fontStyle: FontStyle? = null
        private val fields = ArrayList<TextField>()
        private var texts = emptyList<String>()

        fun setTemperatures(value: List<String>) {
            texts = value
            invalidate()
        }

        override fun doLayout() {
            val style = fontStyle ?: return
            if (width.isNaN() || height.isNaN()) return
            // Fields are trimmed from the end or appended to match the texts, and the rest are
            // reused.
            while (fields.size > texts.size) removeChild(fields.removeAt(fields.size - 1))
            while (fields.size < texts.size) TextField(style).also { fields.add(it); addChild(it) }
            // Each text gets an equal share and is centred in it; width 400 with four texts gives
            // shares of 100, so the first is centred at 50.
            val share = width / texts.size
            texts.forEachIndexed { i, text ->
                val field = fields[i]
                field.setText(text)
                field.x = share * (i + 0.5f) - field.width / 2
                field.y = (height - field.height) / 2
            }
        }
    }

    /** Body, shadow, dot and glow of the time cursor; it fades out as the alpha phase goes to 1. */
    class Cursor : DisplayObjectContainer() {
        /**
         * Slots in draw order: shadow 0, body 1, glow 2, dot 3.
         */
        private val parts = arrayOfNulls<Sprite>(4)

        fun setShadow(sprite: Sprite) = setPart(0, sprite)

        fun setBody(sprite: Sprite) = setPart(1, sprite)

        fun setGlow(sprite: Sprite) = setPart(2, sprite)

        fun setDot(sprite: Sprite) = setPart(3, sprite)

        private fun setPart(index: Int, sprite: Sprite) {
            parts[index]?.let { removeChild(it) }
            parts[index] = sprite
            // The child index is the number of filled slots before this one, so parts stay in slot
            // order whatever order they are set in; e.g. a dot set after only the shadow goes to
            // index 1.
            addChildAt(sprite, parts.take(index).count { it != null })
        }

        fun setAlphaPhase(phase: Float) {
            // Phase 0 is fully shown and 1 fully faded; nothing here clamps the phase.
            alpha = 1f - phase
        }
    }
}
