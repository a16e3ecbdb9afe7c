/*
 * Builds the app's UI theme: it registers one initializer per control class, or per class and
 * style name, and each initializer styles a newly passed control. The constructor first copies the
 * screen density from the UiManager, then registers the initializers, then cuts the shared slice
 * frames and cursor textures out of the stage's UI atlas, and last derives the font styles from
 * density and device type. Each initializer casts the control it gets, applies paddings, sizes,
 * fonts and freshly built Skin objects, and reads density, the slice frames and the font styles
 * from the enclosing instance. Because of this, the initializers depend on the whole init block
 * having completed, and the slice geometry is shared across controls while every display object
 * wrapping it is new.
 */
package app.render

import config.Config
import controls.SmallButton
import font.FontStyle
import landscape.LandscapeDialog
import landscape.LandscapeIcon
import landscape.LandscapeLabel
import landscape.LandscapePanel
import app.landscape.LocationSearchField
import landscape.RefreshButton
import app.landscape.WeatherButton
import locale.Localizer
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.Control
import rs.lib.gl.ui.Skin
import rs.lib.gl.ui.SkinnedControl
import rs.lib.gl.ui.Theme
import rs.lib.gl.ui.Tooltip
import rs.lib.gl.ui.TooltipPointer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Frame
import rs.lib.mp.pixi.QuadSprite
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureRegion
import m6.RuntimeFlags
import app.sprite.NineSlice
import app.sprite.ThreePartSlice
import sprite.NineSliceSprite
import sprite.ThreePartSprite
import app.text.TextField
import ui.UiManager
import wallpaper.WallpaperPanel
import widget.TextControl
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.TimeIndicator
import yo.lib.gl.ui.TimeLabel
import yo.lib.gl.ui.crumbBar.CrumbBar
import yo.lib.gl.ui.forecastPanel.DayTile
import yo.lib.gl.ui.forecastPanel.DayTileSeparator
import yo.lib.gl.ui.forecastPanel.DayTileSkin
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.gl.ui.weather.WeatherStatePanel
import yo.lib.mp.gl.core.CoreGlStage
import kotlin.math.floor

/**
 * A Theme whose nested initializers are inner classes, so they can read this instance's density,
 * slice frames and font styles when they are invoked.
 */
class UiSkinInitializer(val uiManager: UiManager) : Theme() {

    /**
     * Starts at 1 and is replaced by the UiManager density as the first step of init; every pixel
     * size, padding and font size in this class is multiplied by it.
     */
    private var density = 1f
    /**
     * Built once from the atlas region "live-button-up"; each LiveButtonInit call wraps it in two
     * new ThreePartSprite objects, one for the up skin and one for the focus skin.
     */
    private val liveButtonFrame: ThreePartSlice
    /**
     * Shared geometry for most rounded backgrounds; each control gets its own NineSliceSprite made
     * from it, so no sprite is shared between two controls.
     */
    private val roundRectFrame: NineSlice
    /**
     * Used with roundTabInvertedFrame as the front and back halves of DayTile selected and focused
     * skins; both use the same floored insets.
     */
    private val roundTabFrame: NineSlice
    private val roundTabInvertedFrame: NineSlice
    /**
     * Stripe geometry for TimeBar time layers, built from the atlas region "time-stripe-round".
     */
    private val timeStripeFrame: ThreePartSlice
    /**
     * These four textures may be null when the atlas lacks the region; they are stored as returned
     * and passed unchanged into the TimeBar cursor sprites.
     */
    private val cursorTexture: TextureRegion?
    private val cursorShadowTexture: TextureRegion?
    private val cursorDotTexture: TextureRegion?
    private val cursorGlowTexture: TextureRegion?

    init {
        // Must run before the slice frames and font sizes below, which all multiply by density; an
        // initializer invoked later also reads this value.
        density = uiManager.density
        // Button is registered here without a name and again below under the names "game-button",
        // "alarm-prompt-button", "yo-live-button", "yo-transparent-button", "tv-button" and
        // "close-button", each with its own initializer.
        addInitializer(DefaultButtonInit(), Button::class.java)
        addInitializer(DefaultButtonInit(), WeatherButton::class.java)
        addInitializer(SmallFontButtonInit(), SmallButton::class.java)
        addInitializer(GameButtonInit(), Button::class.java, "game-button")
        addInitializer(AlarmPromptButtonInit(), Button::class.java, "alarm-prompt-button")
        addInitializer(LiveButtonInit(), Button::class.java, "yo-live-button")
        addInitializer(YoTransparentButtonInit(), Button::class.java, "yo-transparent-button")
        addInitializer(TvButtonInit(), Button::class.java, "tv-button")
        addInitializer(CloseButtonInit(), Button::class.java, "close-button")
        addInitializer(TooltipInit(), Tooltip::class.java)
        // SkinnedControl is registered twice without a name, here with ToggleInit and again below
        // with DarkToggleInit; this code alone does not show which registration the Theme applies.
        addInitializer(ToggleInit(), SkinnedControl::class.java)
        addInitializer(ToggleDefaultInit(), LandscapeIcon::class.java)
        addInitializer(IndicatorInit(), LandscapeLabel::class.java)
        addInitializer(TimeLabelInit(), TimeLabel::class.java)
        addInitializer(TimeIndicatorInit(), TimeIndicator::class.java)
        addInitializer(InspectorFolderInit(), InspectorFolder::class.java)
        addInitializer(TemperatureIndicatorInit(), TemperatureIndicator::class.java)
        addInitializer(PhoneInspectorInit(), PhoneInspector::class.java)
        // PhoneInspector and ClassicInspector each have a plain initializer plus a "background"
        // variant that sets the same fonts and also adds a round-rect skin.
        addInitializer(PhoneInspectorBackgroundInit(), PhoneInspector::class.java, "background")
        addInitializer(ClassicInspectorInit(), ClassicInspector::class.java)
        addInitializer(ClassicInspectorBackgroundInit(), ClassicInspector::class.java, "background")
        addInitializer(CrumbBarInit(), CrumbBar::class.java)
        addInitializer(SpinnerInit(), RefreshButton::class.java)
        addInitializer(FontStyleInit(), TextControl::class.java)
        addInitializer(TimeBarInit(), TimeBar::class.java)
        addInitializer(ForecastPanelInit(), ForecastPanel::class.java)
        addInitializer(DayTileInit(), DayTile::class.java)
        addInitializer(DayTileSeparatorInit(), DayTileSeparator::class.java)
        addInitializer(DarkToggleInit(), SkinnedControl::class.java)
        addInitializer(WeatherStatePanelInit(), WeatherStatePanel::class.java)
        // The same WeatherSkinInit type is registered for both LandscapePanel and WallpaperPanel,
        // with a separate instance for each registration.
        addInitializer(WeatherSkinInit(), LandscapePanel::class.java)
        addInitializer(WeatherSkinInit(), WallpaperPanel::class.java)
        // LocationSearchField uses SwitchInit, which gives it content keys, a round-rect skin and
        // a focus skin.
        addInitializer(SwitchInit(), LocationSearchField::class.java)

        // The atlas is taken from the stage bound to the current thread, so this constructor must
        // run on a thread that has a CoreGlStage instance.
        val uiAtlas = CoreGlStage.getThreadInstance().uiAtlas
        val liveButtonUp = uiAtlas.lookupRegion("live-button-up")
        // The `!!` makes construction fail with a NullPointerException if the atlas has no
        // "live-button-up" region.
        liveButtonFrame = ThreePartSlice(
            liveButtonUp!!,
            15 * density,
            2 * density,
            ThreePartSlice.HORIZONTAL
        )
        val roundRectRegion = uiAtlas.lookupRegion("round-rect")
        // Insets scale without rounding; at density 1.5 the values are 18, 18, 6 and 7.5.
        val roundRectFrameRect = Frame(12f * density, 12f * density, 4 * density, 5 * density)
        roundRectFrame = NineSlice(roundRectRegion!!, roundRectFrameRect)
        // Unlike the round-rect frame, these insets are floored; at density 1.5, floor(6 * 1.5) =
        // 9 and floor(16 * 1.5) = 24.
        roundTabFrame = NineSlice(
            uiAtlas.lookupRegion("round-tab")!!,
            Frame(floor(6 * density), floor(6 * density), floor(16 * density), floor(6 * density))
        )
        roundTabInvertedFrame = NineSlice(
            uiAtlas.lookupRegion("round-tab-inverted")!!,
            Frame(floor(6 * density), floor(6 * density), floor(16 * density), floor(6 * density))
        )
        // checkNotNull throws an IllegalStateException rather than a NullPointerException when the
        // region is missing.
        timeStripeFrame = ThreePartSlice(checkNotNull(uiAtlas.lookupRegion("time-stripe-round")), 14 * density, 5 * density)
        // No null check here, unlike the slice regions above.
        cursorTexture = uiAtlas.lookupRegion("cursor")
        cursorShadowTexture = uiAtlas.lookupRegion("cursor-shadow")
        cursorDotTexture = uiAtlas.lookupRegion("cursor-dot")
        cursorGlowTexture = uiAtlas.lookupRegion("cursor-glow")

        // Assigns the inherited font style properties; small, medium and small-time use the
        // companion's fontFamily, while time and temperature use the light variant.
        smallFontStyle = FontStyle(fontFamily, getSmallFontSize())
        mediumFontStyle = FontStyle(fontFamily, getMediumFontSize())
        // At density 2 the time style gets 70 on TV, 84 on other non-phone devices and 58 on
        // phones.
        timeFontStyle = FontStyle("sans-serif-light", getTimeFontSize())
        ampmFontStyle = FontStyle("sans-serif", getAmpmFontSize())
        smallTimeFontStyle = FontStyle(fontFamily, getSmallTimeFontSize())
        temperatureFontStyle = FontStyle("sans-serif-light", getTemperatureFontSize())
    }

    /**
     * Nothing is released here; the slices and textures come from the shared stage atlas.
     */
    override fun doDispose() {
    }

    /**
     * Math.round on a Float rounds halves up, so at density 1.5 a phone gets round(22.5) = 23 and
     * other devices get round(25.5) = 26.
     */
    private fun getSmallFontSize(): Int {
        return if (Config.isPhone) Math.round(15 * density) else Math.round(17 * density)
    }

    /**
     * Tablets and TVs get 21 per density unit and every other device 18; at density 2 that is 42
     * versus 36.
     */
    private fun getMediumFontSize(): Int {
        return if (Config.isTablet || Config.isTv) Math.round(21 * density) else Math.round(18 * density)
    }

    /**
     * The TV test comes first, so a device flagged as TV gets 35 even if it is also not a phone.
     */
    private fun getTimeFontSize(): Int {
        if (Config.isTv) {
            return Math.round(35 * density)
        }

        // Non-phone, non-TV devices get the largest size of the three branches.
        if (!Config.isPhone) {
            return Math.round(42 * density)
        }

        return Math.round(29 * density)
    }

    /**
     * Here the phone test runs before the TV test, the reverse of getTimeFontSize, so a device
     * flagged as both gets the phone size of 16.
     */
    private fun getAmpmFontSize(): Int {
        if (Config.isPhone) {
            return Math.round(16 * density)
        }

        if (Config.isTv) {
            return Math.round(26 * density)
        }

        return Math.round(32 * density)
    }

    /**
     * At density 1.5 a phone gets round(18) = 18 and other devices round(27) = 27.
     */
    private fun getSmallTimeFontSize(): Int {
        return if (Config.isPhone) Math.round(12 * density) else Math.round(18 * density)
    }

    /**
     * At density 1.5 a phone gets round(64.5) = 65 and other devices 75.
     */
    private fun getTemperatureFontSize(): Int {
        return if (Config.isPhone) Math.round(43 * density) else Math.round(50 * density)
    }

    // Paddings, sizes, touch area and font shared by the standard buttons.
    private fun defaultInitButton(button: Button) {
        button.setPaddingTop(4 * density)
        button.setPaddingBottom(4 * density)
        button.setPaddingLeft(8 * density)
        button.setPaddingRight(8 * density)
        button.setGap(6 * density)
        // The visible minimum of 33 is smaller than the 44 touch minimum set next, so a button's
        // hit area can extend past its drawn bounds.
        button.setMinWidth(33 * density)
        button.setMinHeight(33 * density)
        button.minTouchWidth = 44 * density
        button.minTouchHeight = 44 * density
        button.setFontStyle(mediumFontStyle)
        // Content alpha and color come from the keys "alpha" and "color"; later initializers may
        // override them, as GameButtonInit clears both.
        button.setContentAlphaKey("alpha")
        button.setContentColorKey("color")
    }

    /**
     * The focus highlight has a fixed alpha of 1 in both normal and pressed states, and only its
     * color comes from the "focusColor" key; a new QuadSprite is made per call.
     */
    private fun createFocusSkin(): Skin {
        val quad = QuadSprite()
        val skin = Skin(quad)
        skin.name = "skin"
        skin.setSkinAlpha(1f)
        skin.setColorKey("focusColor")
        skin.setPressedSkinAlpha(1f)

        return skin
    }

    /**
     * Dark keys are used at rest and the lighter background keys while pressed, the reverse of the
     * round-rect skin; DayTile and DayTileSeparator default skins and LandscapeLabel use it.
     */
    private fun createFrameSkin(): DisplayObject {
        val quad = QuadSprite()
        val skin = Skin(quad)
        skin.name = "skin"
        skin.setAlphaKey("darkBackgroundAlpha")
        skin.setColorKey("darkBackgroundColor")
        skin.setPressedAlphaKey("backgroundAlpha")
        skin.setPressedColorKey("backgroundColor")
        return skin
    }

    /**
     * Built with no display object and a skin alpha of 0, and the same dark keys for normal and
     * pressed, so pressing does not switch to other keys.
     */
    private fun createDarkBackgroundSkin(): Skin {
        val skin = Skin()
        skin.setAlphaKey("darkBackgroundAlpha")
        skin.setColorKey("darkBackgroundColor")
        skin.setSkinAlpha(0f)
        skin.setPressedAlphaKey("darkBackgroundAlpha")
        skin.setPressedColorKey("darkBackgroundColor")

        return skin
    }

    /**
     * Same key pairs as DefaultButtonInit's skin but without setting the name "skin"; each call
     * wraps the shared roundRectFrame in a new sprite.
     */
    private fun createRoundRectSkin(): DisplayObject {
        val frame = NineSliceSprite(roundRectFrame)
        val skin = Skin(frame)
        skin.setAlphaKey("backgroundAlpha")
        skin.setColorKey("backgroundColor")
        skin.setPressedAlphaKey("darkBackgroundAlpha")
        skin.setPressedColorKey("darkBackgroundColor")

        return skin
    }

    /**
     * Color and alpha are fixed from the companion constants instead of resolved from keys.
     */
    private fun createOverlaySkin(): QuadSprite {
        val quad = QuadSprite()
        quad.setColor(panelColor)
        quad.setAlpha(shapeAlpha)

        return quad
    }

    /**
     * Built the same way as createOverlaySkin; DayTileSeparatorInit uses the result as its
     * selected skin.
     */
    private fun createOverlayFrameSkin() : DisplayObjectContainer {
        val quad = QuadSprite()
        quad.setColor(panelColor)
        quad.setAlpha(shapeAlpha)

        return quad
    }

    /**
     * Open, so SmallFontButtonInit can reuse the full default button setup and then change only
     * the font.
     */
    private open inner class DefaultButtonInit : Theme.Initializer() {
        override fun init(control: Control) {
            val button = control as Button
            // Shared paddings, sizes and font are applied before the skin, so the skin setup below
            // does not depend on them.
            defaultInitButton(button)
            val frame = NineSliceSprite(roundRectFrame)
            val skin = Skin(frame)
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.setPressedAlphaKey("darkBackgroundAlpha")
            skin.setPressedColorKey("darkBackgroundColor")

            button.setDefaultSkin(skin)
        }
    }

    /**
     * Because super.init runs first, the medium font set by defaultInitButton is replaced by the
     * small font, and everything else stays as in DefaultButtonInit.
     */
    private inner class SmallFontButtonInit : DefaultButtonInit() {
        override fun init(control: Control) {
            super.init(control)
            (control as Button).setFontStyle(smallFontStyle)
        }
    }

    /**
     * Starts from the standard button setup and then overrides it; the order matters, since
     * calling defaultInitButton last would restore the 8-unit side padding and the 33-unit minimum
     * size.
     */
    private inner class TvButtonInit : Theme.Initializer() {
        override fun init(control: Control) {
            val button = control as Button
            defaultInitButton(button)
            // Side padding drops from 8 to 4 per density unit, and the minimum size grows to 53
            // per density unit.
            button.setPaddingTop(4 * density)
            button.setPaddingBottom(4 * density)
            button.setPaddingLeft(4 * density)
            button.setPaddingRight(4 * density)
            button.setMinWidth(53 * density)
            button.setMinHeight(53 * density)
            button.setFontStyle(mediumFontStyle)
            // Unlike the default button, a TV button gets a separate focus skin and is made
            // focusable, so focus navigation can reach it.
            button.setDefaultSkin(createRoundRectSkin())
            button.setFocusedSkin(createFocusSkin())
            button.setFocusable(true)
        }
    }

    /**
     * Does not call defaultInitButton, so every padding, size, font and content key for the live
     * button is set here.
     */
    private inner class LiveButtonInit : Theme.Initializer() {
        override fun init(control: Control) {
            val button = control as Button
            // The RTL handling below mirrors the background sprites and the rewind icon and swaps
            // the padding sides.
            button.supportsRtl = true
            val uiAtlas = CoreGlStage.getThreadInstance().uiAtlas
            val upIcon = ThreePartSprite(liveButtonFrame)
            // Mirrored for right-to-left layouts
            if (Localizer.isRtl) {
                upIcon.setScaleX(-1f)
            }
            // The up skin is first given the name "skin" and then renamed below; only the final
            // name "liveButton upSkin" remains.
            val upSkin = Skin(upIcon)
            upSkin.name = "skin"
            upSkin.setAlphaKey("backgroundAlpha")
            upSkin.setColorKey("backgroundColor")
            upSkin.setPressedAlphaKey("darkBackgroundAlpha")
            upSkin.setPressedColorKey("darkBackgroundColor")
            button.setContentAlphaKey("alpha")
            button.setContentColorKey("color")
            upSkin.name = "liveButton upSkin"
            button.setDefaultSkin(upSkin)
            // A second sprite on the same liveButtonFrame, because one display object cannot serve
            // as both the default skin and the focused skin.
            val focusIcon = ThreePartSprite(liveButtonFrame)
            if (Localizer.isRtl) {
                focusIcon.setScaleX(-1f)
            }
            val focusSkin = Skin(focusIcon)
            focusSkin.name = "skin"
            focusSkin.setSkinAlpha(1f)
            focusSkin.setColorKey("focusColor")
            focusSkin.setPressedSkinAlpha(1f)
            button.setFocusedSkin(focusSkin)
            button.setFocusable(true)
            // toInt truncates toward zero, so at density 1.5 the gap is 18, and at density 1.33 it
            // is 15 rather than 15.96.
            button.setGap((12f * density).toInt().toFloat())
            val leftPadding: Float
            val rightPadding: Float
            // Phones get no vertical padding and narrow sides; at density 1.5 the left side is
            // 7.5, which truncates to 7 below, and the right side is 12.
            if (Config.isPhone) {
                button.setPaddingTop(0f * density)
                button.setPaddingBottom(0f * density)
                leftPadding = 5 * density
                rightPadding = 8 * density
            } else {
                // Other devices truncate every value; at density 1.5 both vertical paddings are 15
                // and both sides are 30.
                button.setPaddingTop((10f * density).toInt().toFloat())
                button.setPaddingBottom((10f * density).toInt().toFloat())
                leftPadding = (20f * density).toInt().toFloat()
                rightPadding = (20f * density).toInt().toFloat()
            }
            // In right-to-left layouts the two sides swap their padding values.
            button.setPaddingLeft((if (Localizer.isRtl) rightPadding else leftPadding).toInt().toFloat())
            button.setPaddingRight((if (Localizer.isRtl) leftPadding else rightPadding).toInt().toFloat())
            button.setLabel(TextField(mediumFontStyle))
            // The minimum touch area set next is narrower but much taller than this minimum size:
            // 30 by 75 against 70 by 35 per density unit.
            button.setMinWidth((70 * density).toInt().toFloat())
            button.setMinHeight((35 * density).toInt().toFloat())
            button.minTouchWidth = 30 * density
            button.minTouchHeight = 75 * density
            // The pivot shifts differ by direction: with the icon mirrored in RTL the pivot moves
            // right by 12 density units, otherwise it moves left by 5.
            val rewind = Sprite(uiAtlas.lookupRegion("live-rewind"))
            button.setIcon(rewind)
            if (Localizer.isRtl) {
                rewind.setScaleX(-1f)
                rewind.pivotX = rewind.pivotX + 12f * density
            } else {
                rewind.pivotX = rewind.pivotX - 5 * density
            }
            button.setIconColor(0xffffff)
            button.setIconAlign(Button.ICON_ALIGN_LEFT)
        }
    }

    /**
     * Content color and alpha keys are cleared after defaultInitButton set them, so the label
     * keeps the fixed color and alpha given to its own TextField.
     */
    private inner class GameButtonInit : Theme.Initializer() {
        override fun init(control: Control) {
            val button = control as Button
            defaultInitButton(button)
            // Only the touch height is raised; the touch width stays at 44 from defaultInitButton.
            button.minTouchHeight = 60 * density
            button.setContentAlphaKey(null)
            button.setContentColorKey(null)
            val text = TextField(mediumFontStyle)
            text.setColor(0xffffff)
            text.setAlpha(1f)
            button.setLabel(text)
            val frame = NineSliceSprite(roundRectFrame)
            val skin = Skin(frame)
            skin.name = "skin"
            // Uses fixed values instead of keys; a press lowers the alpha from 0.8 to 0.6 and
            // keeps the color.
            skin.setSkinAlpha(0.8f)
            skin.setSkinColor(0x113f6f)
            skin.setPressedSkinColor(0x113f6f)
            skin.setPressedSkinAlpha(0.6f)
            button.setDefaultSkin(skin)
        }
    }

    /**
     * The 8-unit padding on all four sides replaces the 4-unit top and bottom padding from
     * defaultInitButton; a press raises the skin alpha from 0.4 to 0.8.
     */
    private inner class AlarmPromptButtonInit : Theme.Initializer() {
        override fun init(control: Control) {
            val button = control as Button
            defaultInitButton(button)
            val padX = 8f * density
            val padY = 8f * density
            button.setPaddingLeft(padX)
            button.setPaddingRight(padX)
            button.setPaddingTop(padY)
            button.setPaddingBottom(padY)
            val frame = NineSliceSprite(roundRectFrame)
            val skin = Skin(frame)
            skin.name = "skin"
            skin.setSkinAlpha(0.4f)
            skin.setSkinColor(0x222222)
            skin.setPressedSkinAlpha(0.8f)
            skin.setPressedSkinColor(0x222222)
            button.setDefaultSkin(skin)
        }
    }

    /**
     * Keeps the standard sizes and font, but draws the dark background skin and adds a focus skin;
     * it is not made focusable here.
     */
    private inner class YoTransparentButtonInit : Theme.Initializer() {
        override fun init(control: Control) {
            val button = control as Button
            defaultInitButton(button)
            button.setDefaultSkin(createDarkBackgroundSkin())
            button.setFocusedSkin(createFocusSkin())
        }
    }

    /**
     * Does not call defaultInitButton, so this button gets no paddings, minimum sizes or font from
     * the shared setup.
     */
    private inner class CloseButtonInit : Theme.Initializer() {
        override fun init(control: Control) {
            val button = control as Button
            val stage = CoreGlStage.getThreadInstance()
            // The default skin is built directly on the atlas region, and only the "background"
            // key pair is set, with no pressed keys.
            val dot = stage.uiAtlas.requireRegion("small-circle")
            val skin = Skin(dot)
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            button.setDefaultSkin(skin)
            button.setContentAlphaKey("alpha")
            button.setContentColorKey("color")
            button.setIcon(stage.uiAtlas.requireRegion("small-close-icon"))
        }
    }

    /**
     * The pointer's pivotX is set to half its width, so it is positioned by its horizontal center;
     * for example, a 20-pixel-wide pointer gets a pivotX of 10.
     */
    private inner class TooltipInit : Theme.Initializer() {
        override fun init(control: Control) {
            val tooltip = control as Tooltip
            val pointerRegion = CoreGlStage.getThreadInstance().uiAtlas.lookupRegion("tooltip-pointer")
            val pointer = Sprite(pointerRegion)
            pointer.pivotX = pointer.width / 2f
            tooltip.setPointer(TooltipPointer(pointer))
            val highlightColor = uiManager.getColor("highlightColor")
            tooltip.setFontStyle(smallFontStyle)
            tooltip.setHighlightColor(highlightColor)
        }
    }

    /**
     * Registered for SkinnedControl; gives a fixed-color overlay at rest and the shared focus
     * skin.
     */
    private inner class ToggleInit : Theme.Initializer() {
        override fun init(control: Control) {
            val toggle = control as SkinnedControl
            toggle.setDefaultSkin(createOverlaySkin())
            toggle.setFocusedSkin(createFocusSkin())
        }
    }

    /**
     * Registered for LandscapeIcon; sets only a dark background skin and no focus skin.
     */
    private inner class ToggleDefaultInit : Theme.Initializer() {
        override fun init(control: Control) {
            val toggle = control as SkinnedControl
            toggle.setDefaultSkin(createDarkBackgroundSkin())
        }
    }

    /**
     * Sets content keys on the control itself, then the same round-rect key pairs the default
     * button uses, plus the focus skin.
     */
    private inner class SwitchInit : Theme.Initializer() {
        override fun init(control: Control) {
            val toggle = control as LocationSearchField
            toggle.setAlphaKey("alpha")
            toggle.setColorKey("color")

            val frame = NineSliceSprite(roundRectFrame)
            val skin = Skin(frame)
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.setPressedAlphaKey("darkBackgroundAlpha")
            skin.setPressedColorKey("darkBackgroundColor")

            toggle.setDefaultSkin(skin)
            toggle.setFocusedSkin(createFocusSkin())
        }
    }

    /**
     * Padding is set to zero and the frame skin is applied, so the label gets dark keys at rest
     * and lighter keys while pressed.
     */
    private inner class IndicatorInit : Theme.Initializer() {
        override fun init(control: Control) {
            val indicator = control as LandscapeLabel
            indicator.padding = 0 * density
            indicator.setSkin(createFrameSkin())
            mediumFontStyle
        }
    }

    private inner class TimeLabelInit : Theme.Initializer() {
        override fun init(control: Control) {
        }
    }

    /**
     * Gives the time indicator a round-rect default skin and clears its transparent skin.
     */
    private inner class TimeIndicatorInit : Theme.Initializer() {
        override fun init(control: Control) {
            val indicator = control as TimeIndicator
            indicator.setDefaultSkin(createRoundRectSkin())
            indicator.setTransparentSkin(null)
        }
    }

    /**
     * Second SkinnedControl initializer; it sets the round-rect default skin and no focus skin.
     */
    private inner class DarkToggleInit : Theme.Initializer() {
        override fun init(control: Control) {
            val toggle = control as SkinnedControl
            toggle.setDefaultSkin(createRoundRectSkin())
        }
    }

    /**
     * Each refresh button gets new circle and refresh sprites from the atlas; no density scaling
     * is applied to them here.
     */
    private inner class SpinnerInit : Theme.Initializer() {
        override fun init(control: Control) {
            val button = control as RefreshButton
            val uiAtlas = CoreGlStage.getThreadInstance().uiAtlas
            button.circleIcon = Sprite(uiAtlas.lookupRegion("ic_circle_container_24dp"))
            button.refreshIcon = Sprite(uiAtlas.lookupRegion("ic_refresh_white_24dp"))
        }
    }

    /**
     * Two textures distinguish the selected crumb from the others; both come from the current
     * thread's stage atlas.
     */
    private inner class CrumbBarInit : Theme.Initializer() {
        override fun init(control: Control) {
            val crumbBar = control as CrumbBar
            val uiAtlas = CoreGlStage.getThreadInstance().uiAtlas
            crumbBar.setSelectedCrumbTexture(uiAtlas.lookupRegion("android-crumb-selected"))
            crumbBar.setCrumbTexture(uiAtlas.lookupRegion("android-crumb"))
        }
    }

    /**
     * Every TextControl starts with the small font style; a control that needs another style has
     * to set it after this.
     */
    private inner class FontStyleInit : Theme.Initializer() {
        override fun init(control: Control) {
            val textControl = control as TextControl
            textControl.fontStyle = smallFontStyle
        }
    }

    /**
     * The folder skin uses the same round-rect key pairs as the default button: light background
     * at rest, dark while pressed.
     */
    private inner class InspectorFolderInit : Theme.Initializer() {
        override fun init(control: Control) {
            val folder = control as InspectorFolder
            val frame = NineSliceSprite(roundRectFrame)
            val skin = Skin(frame)
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.setPressedAlphaKey("darkBackgroundAlpha")
            skin.setPressedColorKey("darkBackgroundColor")

            folder.skin = skin
        }
    }

    /**
     * Size is fixed here rather than laid out; on non-phones both sides grow by 1.4, so at density
     * 1 the indicator is 196 by 63.
     */
    private inner class TemperatureIndicatorInit : Theme.Initializer() {
        override fun init(control: Control) {
            val indicator = control as TemperatureIndicator
            var temperatureWidth = 140f * density
            var temperatureHeight = 45f * density
            if (!Config.isPhone) {
                temperatureWidth *= 1.4f
                temperatureHeight *= 1.4f
            }
            indicator.setSize(temperatureWidth, temperatureHeight)
            // The touch area adds 40 density units to each dimension; in the 196 by 63 case that
            // is 236 by 103.
            indicator.minTouchHeight = temperatureHeight + 40f * density
            indicator.minTouchWidth = temperatureWidth + 40f * density
            indicator.setFontStyle(temperatureFontStyle)
        }
    }

    /**
     * The wind text uses the time font style rather than a font of its own.
     */
    private inner class PhoneInspectorInit : Theme.Initializer() {
        override fun init(control: Control) {
            val inspector = control as PhoneInspector
            inspector.fontStyle = smallFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
            // Same value here and in PhoneInspectorBackgroundInit, which repeats these five fields
            // and also adds the round-rect skin.
            inspector.windFontStyle = timeFontStyle
            inspector.fontColor = textColor
        }
    }

    /**
     * The background skin has no pressed keys, unlike the default button's round-rect skin.
     */
    private inner class PhoneInspectorBackgroundInit : Theme.Initializer() {
        override fun init(control: Control) {
            val inspector = control as PhoneInspector
            inspector.fontStyle = smallFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
            inspector.windFontStyle = timeFontStyle
            inspector.fontColor = textColor

            val frame = NineSliceSprite(roundRectFrame)
            val skin = Skin(frame)
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.name = "skin"
            inspector.skin = skin
        }
    }

    /**
     * The classic inspector uses the medium font for body text, where the phone inspector uses the
     * small font.
     */
    private inner class ClassicInspectorInit : Theme.Initializer() {
        override fun init(control: Control) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
        }
    }

    /**
     * Repeats ClassicInspectorInit's fonts and adds a round-rect skin with normal-state keys only.
     */
    private inner class ClassicInspectorBackgroundInit : Theme.Initializer() {
        override fun init(control: Control) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle

            val frame = NineSliceSprite(roundRectFrame)
            val skin = Skin(frame)
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.name = "skin"
            inspector.skin = skin
        }
    }

    /**
     * Builds three skins (today, tomorrow and separator), then sizes the bar and its layers by
     * device type, and last fills the cursor sprites and layer fonts.
     */
    private inner class TimeBarInit : Theme.Initializer() {
        override fun init(control: Control) {
            val timeBar = control as TimeBar
            val todayFrame = NineSliceSprite(roundRectFrame)
            // Only the today frame goes through invalidate, validate and update here; the tomorrow
            // frame is handed over without that pass.
            todayFrame.invalidate()
            todayFrame.validate()
            todayFrame.update()
            val todaySkin = Skin(todayFrame)
            todaySkin.name = "skin"
            todaySkin.setAlphaKey("backgroundAlpha")
            todaySkin.setColorKey("backgroundColor")
            timeBar.setTodaySkin(todaySkin)
            val tomorrowFrame = NineSliceSprite(roundRectFrame)
            val tomorrowSkin = Skin(tomorrowFrame)
            tomorrowSkin.name = "skin"
            tomorrowSkin.setAlphaKey("backgroundAlpha")
            tomorrowSkin.setColorKey("backgroundColor")
            timeBar.setTomorrowSkin(tomorrowSkin)
            // The separator skin uses only the dark keys and has no pressed keys.
            val quad = QuadSprite()
            val skin = Skin(quad)
            skin.name = "skin"
            skin.setAlphaKey("darkBackgroundAlpha")
            skin.setColorKey("darkBackgroundColor")
            timeBar.setSeparatorSkin(skin)

            // Phone values are set first and replaced for other devices; at density 1.5 a phone
            // gets height 96, margin 37 and gap 6, while other devices get 127, 60 and 6.
            var height = floor(64 * density)
            timeBar.sideMargin = floor(density * 25)
            timeBar.gap = floor(4 * density)
            if (!Config.isPhone) {
                height = floor(85 * density)
                timeBar.sideMargin = floor(density * 40)
                timeBar.gap = floor(density * 4)
            }
            timeBar.setHeight(height)
            val timeStripe = ThreePartSprite(timeStripeFrame)
            timeStripe.name = "timeStripe"
            timeBar.timeLayer.setStripe(timeStripe)
            // The time stripe layer is not floored; at density 1.5 it is 22.5 on phones and 36
            // elsewhere.
            val timeStripeLayerHeight = if (Config.isPhone) 15 * density else 24 * density
            timeBar.timeLayer.setHeight(timeStripeLayerHeight)
            // The cursor belongs to the TimeBar, and its parts are replaced with sprites on the
            // textures loaded in the constructor, which may be null.
            val cursor = timeBar.cursor
            // Each cursor part gets its own Sprite.
            cursor.setBody(Sprite(cursorTexture))
            cursor.setShadow(Sprite(cursorShadowTexture))
            cursor.setDot(Sprite(cursorDotTexture))
            cursor.setGlow(Sprite(cursorGlowTexture))
            // The temperature layer uses the medium font, while the time layer below uses the
            // small-time font.
            val temperatureLayer = timeBar.temperatureLayer
            temperatureLayer.fontStyle = mediumFontStyle
            val temperatureLayerHeight = if (Config.isPhone) 21.5f * density else 24 * density
            temperatureLayer.setHeight(temperatureLayerHeight)
            timeBar.timeLayer.fontStyle = smallTimeFontStyle
        }
    }

    /**
     * Background color and alpha are fixed values from the companion, not keys.
     */
    private inner class ForecastPanelInit : Theme.Initializer() {
        override fun init(control: Control) {
            val panel = control as ForecastPanel
            panel.background = primaryColor
            panel.backgroundAlpha = shapeAlpha
        }
    }

    /**
     * The selected and focused states are each a DayTileSkin that joins a front skin on the round
     * tab with a back skin on the inverted tab.
     */
    private inner class DayTileInit : Theme.Initializer() {

        override fun init(control: Control) {
            val tile = control as DayTile
            tile.setDefaultSkin(createFrameSkin())

            val frontFrame = NineSliceSprite(roundTabFrame)
            val frontSkin = Skin(frontFrame)
            frontSkin.name = "front"
            frontSkin.setAlphaKey("backgroundAlpha")
            frontSkin.setColorKey("backgroundColor")
            // The front skin uses the same light keys for pressed as for normal, and the back skin
            // uses the dark keys for both, so pressing does not change which keys they use.
            frontSkin.setPressedAlphaKey("backgroundAlpha")
            frontSkin.setPressedColorKey("backgroundColor")

            val backFrame = NineSliceSprite(roundTabInvertedFrame)
            val backSkin = Skin(backFrame)
            backSkin.name = "back"
            backSkin.setAlphaKey("darkBackgroundAlpha")
            backSkin.setColorKey("darkBackgroundColor")
            backSkin.setPressedAlphaKey("darkBackgroundAlpha")
            backSkin.setPressedColorKey("darkBackgroundColor")

            val selectedSkin = DayTileSkin(frontSkin, backSkin)
            selectedSkin.name = "skin"
            tile.setSelectedSkin(selectedSkin)

            // When focus is disabled, no focused skin or focused color is set, and the tile keeps
            // whatever it had before.
            if (!RuntimeFlags.isFocusDisabled) {
                val focusedFrontFrame = NineSliceSprite(roundTabFrame)
                val focusFrontSkin = Skin(focusedFrontFrame)
                focusFrontSkin.name = "frontFocusedSkin"
                focusFrontSkin.setSkinAlpha(1f)
                focusFrontSkin.setColorKey("focusColor")
                focusFrontSkin.setPressedSkinAlpha(1f)

                val focusedBackFrame = NineSliceSprite(roundTabInvertedFrame)
                val focusedBackSkin = Skin(focusedBackFrame)
                focusedBackSkin.name = "backFocusedSkin"
                focusedBackSkin.setAlphaKey("darkBackgroundAlpha")
                focusedBackSkin.setColorKey("darkBackgroundColor")

                val focusedSkin = DayTileSkin(focusFrontSkin, focusedBackSkin)
                focusedSkin.name = "skin"
                tile.setFocusedSkin(focusedSkin)
                // Unlike the selected front skin, the focused front skin has a fixed alpha of 1
                // and a color taken from "focusColor".
                tile.focusedColor = 0xffffff
            }

            tile.smallFontStyle = smallFontStyle
            tile.mediumFontStyle = mediumFontStyle
        }
    }

    /**
     * The default skin uses the frame skin, and the selected state uses the fixed-color overlay
     * built by createOverlayFrameSkin.
     */
    private inner class DayTileSeparatorInit : Theme.Initializer() {
        override fun init(control: Control) {
            val separator = control as DayTileSeparator
            separator.setDefaultSkin(createFrameSkin())
            separator.selectedSkin = createOverlayFrameSkin()
        }
    }

    /**
     * Gives the weather state panel the same round-rect skin used by the time indicator and dark
     * toggles.
     */
    private inner class WeatherStatePanelInit : Theme.Initializer() {
        override fun init(control: Control) {
            val statePanel = control as WeatherStatePanel
            statePanel.setDefaultSkin(createRoundRectSkin())
        }
    }

    /**
     * Registered for LandscapePanel and WallpaperPanel; it casts the control to LandscapeDialog
     * before setting the round-rect skin.
     */
    private inner class WeatherSkinInit : Theme.Initializer() {
        override fun init(control: Control) {
            val dialog = control as LandscapeDialog
            dialog.setDefaultSkin(createRoundRectSkin())
        }
    }

    /**
     * Constants shared by every instance; fontFamily and panelColor stay private to this class.
     */
    companion object Defaults {
        /**
         * Used as the fixed alpha for the overlay skins and the forecast panel background.
         */
        val shapeAlpha = 0.55f
        private val fontFamily = "sans-serif"
        private val panelColor = 0x7D7D7D
        val textColor = 0xffffff
        val primaryColor = 0x7D7D7D
    }
}
