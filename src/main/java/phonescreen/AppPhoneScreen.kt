/*
 * Builds and lays out a phone heads-up display over the landscape view. createChildren makes the
 * controllers and adds their views to the hud container. It then posts work to the main thread
 * that applies the compact setting and subscribes refreshListener to option changes;
 * doBeforeChildrenDispose disposes the controllers and unsubscribes. doLayout stacks views from
 * top to bottom using three cursors: y for the main column, y2 for the right column, and bottomY,
 * which becomes the hud height and, in portrait, hudBottom. Several views are created lazily on
 * the first layout that needs them and are only hidden after that.
 */
package phonescreen

import app.core.AppController
import app.landscape.AlarmPromptController
import app.landscape.ForecastPanelController
import app.landscape.HeaderController
import app.landscape.LiveButtonController
import app.landscape.HudController
import app.landscape.InfoFlowController
import app.landscape.LandscapeDateController
import app.landscape.LandscapeScreen
import app.landscape.LandscapeTimeController
import app.landscape.LocationButton
import app.landscape.LocationSearchField
import app.landscape.MapController
import app.landscape.RestoreViewButton
import app.landscape.TimeBarController
import app.landscape.TimeIndicatorController
import app.landscape.WeatherButton
import app.main.MainFragment
import config.Config
import n5.DebugLog
import core.ThreadManager
import locale.Localizer
import app.controller.InspectorFolderController
import options.AdOptions
import prefs.GeneralOptions
import options.LayoutOptions
import rs.lib.gl.ui.Button
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.UiUtil
import core.Callback
import m6.RuntimeFlags
import ui.UiManager
import math.MathUtils
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.model.repository.Options
import yo.lib.mp.gl.core.CoreGlStage

class AppPhoneScreen(app: AppController): LandscapeScreen(app) {
  /**
   * Created lazily by doLayout in landscape; its settingsListener is detached and the reference
   * cleared on dispose.
   */
  private var menuButton: Button? = null

  /**
   * Invalidates the screen.
   */
  private class InvalidateRunnable(private val screen: AppPhoneScreen): Callback {
      public override fun run() {
        screen.invalidate()
      }
  }

  /**
   * Fires on Options.read.onChange and is ignored after disposal. applySettings posts its own
   * work, so the hud's compact state changes on a later tick, not inside this call.
   */
  private val refreshListener = EventListener<Event> {
    if (isDisposed) return@EventListener
    applySettings()
    threadController.post(InvalidateRunnable(this))
  }
  /**
   * Attached to menuButton.onAction, so the menu button triggers a wallpaper reload.
   */
  private val settingsListener = SettingsListener(app)

  /**
   * The compact flag is read on the calling thread and applied on threadController's thread. The
   * disposed check stops a post that runs after teardown from touching the hud.
   */
  private fun applySettings() {
    val compact = GeneralOptions.isCompactHud()
    threadController.post(object : Callback {
      override fun run() {
        if (isDisposed) return
        hud.setCompact(compact)
      }
    })
  }

  /**
   * Both entry points build the same tree.
   */
  override fun initControllers() = createChildren()

  /**
   * The order of the addChild calls sets the drawing order: hudLayer sits lowest and the live
   * button is drawn last. doLayout later adds more views above them.
   */
  override fun createChildren() {
    hud = HudController(this)
    hud.name = "hud"

    addChild(hud)

    headerController = HeaderController(app)
    forecastPanelController = ForecastPanelController(app)
    timeBarController = TimeBarController(app)
    timeIndicatorController = TimeIndicatorController(this)
    inspectorFolderController = InspectorFolderController(this)
    infoFlowController = InfoFlowController(this)
    landscapeDateController = LandscapeDateController(this)
    landscapeTimeController = LandscapeTimeController(this)
    restoreViewButton = RestoreViewButton(this)
    weatherButton = WeatherButton(app)
    liveButtonController = LiveButtonController(this)
    mapController = MapController(this)
    alarmPromptController = AlarmPromptController(this)
      hudLayer = DisplayObjectContainer()

    hud.addChild(hudLayer)
    hud.addChild(headerController.requestView())
    hud.addChild(forecastPanelController.requestView())
    hud.addChild(timeBarController.requestView())
    hud.addChild(timeIndicatorController.requestView())
    hud.addChild(liveButtonController.getControl())

    // Swiping the hud is disabled in wide layouts.
    hud.swipeController.setEnabled(!LayoutOptions.isWide())
    
    // The subscription is deferred to the main thread and skipped if the screen was disposed
    // before the post ran, so a disposed screen never registers refreshListener.
    ThreadManager.instance.mainThreadController.post {
      if (isDisposed) {
        return@post
      }
      applySettings()
      Options.read.onChange.add(refreshListener)
    }
  }

  /**
   * Teardown runs only when isPreloaded. locationButton may be null because doLayout creates it
   * lazily, and its click listener is removed before it is disposed. The listener removal is
   * posted to the main thread, the same thread that added it.
   */
  override fun doBeforeChildrenDispose() {
    if (isPreloaded) {
      headerController.dispose()
      forecastPanelController.dispose()
      timeBarController.dispose()
      timeIndicatorController.dispose()
      inspectorFolderController.dispose()
      infoFlowController.dispose()
      landscapeDateController.dispose()
      landscapeTimeController.dispose()
      restoreViewButton.dispose()

      weatherButton.dispose()
      locationButton?.run {
        onClick.remove(locationButtonListener)
        dispose()
      }

      ThreadManager.instance.mainThreadController.post {
        Options.read.onChange.remove(refreshListener)
      }
      if (menuButton != null) {
          menuButton!!.onAction.remove(settingsListener)
        menuButton = null
      }
    }
    super.doBeforeChildrenDispose()
  }

  /**
   * Positions every hud view for the current size, orientation, layout options and hudMode, and
   * fixes hud height, hudBottom and the landscape host bounds.
   */
  override fun doLayout() {
    val isRtl = Localizer.isRtl
    val stage = checkNotNull(stage)
    val model = app.model
    val isWide = LayoutOptions.isWide()
    val uiManager: UiManager = stage.uiManager
    val scale = uiManager.scale
    var height: Float
    val width = getWidth()
    height = getHeight()
    // With a NaN or zero dimension the method logs and returns, leaving every view where it was.
    if (width.isNaN() || height.isNaN() || width == 0f || height == 0f) {
      DebugLog.log("AppPhoneScreen.doLayout(), width=" + width + ", height=" + height)
      return
    }
    // Example: at scale 2, gap is 8 and margin is 4. density takes the margin value.
    val gap = 4 * scale
    val margin = 2 * scale
    density = margin
    if (dimmer.parent != null) {
      dimmer.setSize(getWidth(), getHeight())
    }
    val headerView = headerController.requestView()
    // The header shows only in portrait and never when hudMode is 2. Its height is floor(56 *
    // scale), e.g. 84 at scale 1.5, and y moves below it.
    val displayHeader = stage.isPortraitOrientation && LayoutOptions.isVisible("header") && hudMode != 2
    headerView?.setVisible(displayHeader)
    var y: Float = 0f
    if (displayHeader) {
      headerView!!.setX(0f)
      headerView.setY(Math.floor(0.0).toFloat())
      headerView.setSize(width, Math.floor(56.0 * scale).toFloat())
      y = y + headerView.getHeight()
    }

    // The width is set before validate so that getHeight reflects the final size before y
    // advances.
    val displayForecastPanel = LayoutOptions.isVisible("forecastPanel") && hudMode != 2
    val panelView: ForecastPanel? = forecastPanelController.requestView()
    panelView?.setVisible(displayForecastPanel)
    if (displayForecastPanel) {
      forecastPanelController.getView().setRoundTop(stage.isPortraitOrientation)
      panelView!!.setWidth(width)
      panelView.validate()
      panelView.setX(0f)
      panelView.setY(Math.floor(y.toDouble()).toFloat())
      y = y + panelView.getHeight()
    }

    // The time bar shows only in portrait and advances y the same way the forecast panel does.
    val displayTimeBar = LayoutOptions.isVisible("timeBar") && stage.isPortraitOrientation && hudMode != 2
    val timeBar: TimeBar? = timeBarController.requestView()
    timeBar?.setVisible(displayTimeBar)
    if (displayTimeBar) {
      timeBar!!.setWidth(width)
      timeBar.validate()
      timeBar.setX(0f)
      timeBar.setY(Math.floor(y.toDouble()).toFloat())
      y = y + timeBar.getHeight()
    }

    // Example: for a 1080x1920 screen, y jumps to 840 whatever was stacked above.
    if (hudMode == 2) {
      y = height - width
    }

    // y2 keeps the integer top of the folder area so it can be passed to hud.setContentTop.
    var y2 = y.toInt()
    // On first layout a folder is built from a PhoneInspector and a TemperatureIndicator.
    // addChildAt at hudLayer's index places it below hudLayer and every later child.
    var folder = inspectorFolderController.getFolder()
    if (folder == null) {
      val inspector = PhoneInspector(model.momentModel)
      val thermometer = TemperatureIndicator(model.momentModel)
      folder = inspectorFolderController.createFolder(inspector, thermometer)
      val i = hud.children.indexOf(hudLayer)
      hud.addChildAt(folder, i)
    }
    if (wasResized) {
      folder.wasRotated()
    }
    folder.setVisible(true)
    // The folder takes input unless the layout is wide landscape, and never when hudMode is 2.
    val handleEvents = (!isWide || stage.isPortraitOrientation) && hudMode != 2
    folder.setInteractive(handleEvents)
    val inspector = folder.getFullView()
    inspector.setCrumbBarVisible(hudMode != 2)
    inspector.apply()

    // The thermometer can expand only in wide portrait with hudMode 0.
    val thermometerExpandable = stage.isPortraitOrientation && isWide && hudMode == 0
    val thermometer = inspectorFolderController.getTemperatureIndicator()
    thermometer.setExpandable(thermometerExpandable)
    thermometer.validate()

    // The folder sits one gap below y. dy is its bottom edge, and the main cursor moves there only
    // while the folder is open.
    folder.setWidth(width)
    folder.setStageHorizontalMargin(margin.toInt())
    folder.validate()
    folder.setX(0f)
    val folderY = y + gap
    folder.setY(folderY)
    val dy = folder.getY() + folder.getHeight()
    if (folder.isOpen) {
      y = dy
    }

    // Example: y2 of 300 at scale 2 in portrait becomes 600.
    if (RuntimeFlags.reserveHudSpace) {
      val infoFlowHeight = (if (stage.isPortraitOrientation) 150 else 120) * scale
      y2 += infoFlowHeight.toInt()
    }
    hud.setContentTop(y2)
    // From here bottomY only grows, and y2 restarts one gap below the folder for the right-hand
    // column.
    var timeIndicatorBottom = dy.toInt()
    var bottomY = timeIndicatorBottom.toFloat()
    y2 = (dy + gap).toInt()

    val timeIndicator = timeIndicatorController.requestView()
    timeIndicator.setVisible(true)
    timeIndicator.validate()
    // While the folder is closed, the time indicator's bottom is measured from folderY and may
    // push bottomY further down.
    if (!folder.isOpen) {
      timeIndicatorBottom = (timeIndicator.getHeight() + folderY).toInt()
      if (timeIndicatorBottom > bottomY) {
        bottomY = timeIndicatorBottom.toFloat()
      }
    }
    var timeIndicatorX: Float
    var leftColumnY: Int
    // In a wide layout with the folder open, the indicator is moved left of x = 0 by its width
    // plus 30 * scale, and the left column starts at y2. Otherwise the indicator sits at margin
    // and the left column starts a gap below it; in RTL the larger of that and y2 is used.
    if (isWide && folder.isOpen) {
      timeIndicatorX = (-timeIndicator.getWidth()) - 30 * scale
      leftColumnY = y2
    } else {
      leftColumnY = if (isRtl) MathUtils.coerceAtLeast(y2, (timeIndicatorBottom + gap).toInt()) else (timeIndicatorBottom + gap).toInt()
      timeIndicatorX = margin
    }
    timeIndicator.setX(timeIndicatorX.toInt().toFloat())
    timeIndicator.setY(folderY.toInt().toFloat())

    // The map is attached once and placed at half the width, at the main cursor y.
    val mapView = mapController.getView()
    if (mapView.parent == null) {
      hud.addChild(mapView)
    }
    val mapSlotWidth = width / 2
    mapController.setPosition(mapSlotWidth.toInt(), y)

    // The search field is created once and only shown when hudMode is 2 and the location is not
    // geolocation. It sits a gap below bottomY and pushes bottomY to its own bottom.
    val displayLocationSearchField = hudMode == 2 && !model.momentModel.location.isGeoLocation()
    if (displayLocationSearchField && this.locationSearchField == null) {
      val create = LocationSearchField()
      hud.addChild(create)
      this.locationSearchField = create
    }
    val locationSearchField = this.locationSearchField
    if (locationSearchField != null) {
      locationSearchField.setVisible(displayLocationSearchField)
      if (displayLocationSearchField) {
        val x = Math.floor(margin.toDouble()).toFloat()
        val y = Math.floor(bottomY.toDouble() + gap).toFloat()
        locationSearchField.validate()
        locationSearchField.setX(Math.floor(x.toDouble()).toFloat())
        locationSearchField.setY(y)
        bottomY = y + locationSearchField.getHeight()
        locationSearchField.apply()
      }
    }

    // The button is visible in landscape or when hudMode is 2. Its interactivity is fixed at
    // creation from hudMode == 0 and is not updated on later layouts.
    val isLocationButtonVisible = !(hudMode != 2 && stage.isPortraitOrientation)
    if (isLocationButtonVisible && this.locationButton == null) {
      val locationButton = LocationButton(app)
      locationButton.setMinWidth(20 * scale)
      locationButton.setHeight(32 * scale)
      locationButton.setInteractive(hudMode == 0)
      locationButton.onClick.add(locationButtonListener)
      hud.addChild(locationButton)
      this.locationButton = locationButton
    }
    val locationButton = this.locationButton
    if (locationButton != null) {
      locationButton.setVisible(isLocationButtonVisible)
      if (isLocationButtonVisible) {
        val button = checkNotNull(this.locationButton)
        val txt = button.getTxt()
        val uiStyle = checkNotNull(uiManager.fontStyles)
        txt.setStyle(uiStyle.getMediumFontStyle())
        var x = Math.floor(margin.toDouble()).toFloat()
        var y = Math.floor(bottomY.toDouble() + gap).toFloat()
        // In landscape the button sits right of the time indicator at the same y. In portrait it
        // goes below bottomY, and the left column then starts at its bottom.
        if (!stage.isPortraitOrientation) {
          val indicator = timeIndicatorController.requestView()
          x = indicator.getX() + indicator.getWidth() + margin
          y = indicator.getY()
        }
        locationButton.validate()
        locationButton.setX(Math.floor(x.toDouble()).toFloat())
        locationButton.setY(y)
        button.updateTop(y)
        if (stage.isPortraitOrientation) {
          leftColumnY = (y + locationButton.getHeight()).toInt()
        }
        locationButton.apply()
      }
    }

    var x = Math.floor(margin.toDouble()).toFloat()
    val landscapeDateView = landscapeDateController.getView()
    val landscapeDateTextView = landscapeDateController.getTextView()
    if (landscapeDateView.parent == null) {
      hud.addChild(landscapeDateView)
    }
    landscapeDateView.validate()
    // In RTL the date is right-aligned. The hidden x lies 3 * scale past the opposite screen edge.
    // update applies these positions.
    landscapeDateController.setShownX(if (isRtl) (getWidth()-landscapeDateTextView.getWidth()-margin).toInt() else x.toInt())
    landscapeDateController.setHiddenX((if (isRtl) getWidth()+3*scale else (-landscapeDateTextView.getWidth()-3*scale)).toInt())
    landscapeDateController.update()
    val dateY = leftColumnY.toFloat()
    landscapeDateView.setY(dateY.toInt().toFloat())
    // dateBottom includes a trailing gap and may raise bottomY.
    val dateBottom = (landscapeDateView.getHeight() + dateY + gap).toInt().toFloat()
    if (dateBottom > bottomY) {
      bottomY = dateBottom
    }

    val landscapeTimeView = landscapeTimeController.getView()
    // The time view uses the right column at y2, moved to the left edge in RTL.
    if (landscapeTimeView.isVisible) {
      if (landscapeTimeView.parent == null) {
        hud.addChild(landscapeTimeView)
      }
      landscapeTimeView.validate()
      landscapeTimeView.setX(if (isRtl) x.toInt().toFloat() else (getWidth() - landscapeTimeView.getWidth()-margin).toInt().toFloat())
      y = y2.toFloat()
      landscapeTimeView.setY(y)
      // change stride only if panel is visible
      y2 = (y + landscapeTimeView.getHeight() + gap).toInt()
      val y2f = y2.toFloat()
      if (y2f > bottomY) {
        bottomY = y2f
      }
    }

    val restoreButtonView = restoreViewButton.getView()
    // The restore button follows the same shown and hidden x pattern in the right column. Its
    // hidden x is just off the screen edge.
    if (restoreViewButton.isEnabled()) {
      if (restoreButtonView.parent == null) {
        hud.addChild(restoreButtonView)
      }
      restoreButtonView.validate()
      restoreViewButton.setShownX(if (isRtl) x.toInt() else (getWidth() - restoreButtonView.getWidth() - margin).toInt())
      restoreViewButton.setHiddenX((if (isRtl) -restoreButtonView.getWidth() else getWidth() ).toInt())
      y = y2.toFloat()
      restoreButtonView.setY(y)
      y += restoreButtonView.getHeight() + gap
      y2 = y.toInt()
      if (y2 > bottomY) {
        bottomY = y2.toFloat()
      }
    }
    // In landscape the hud bottom is the top of the date; in portrait it is set to bottomY further
    // down.
    if (!stage.isPortraitOrientation) {
      hudBottom = dateY
    }

    // The menu button shows only in landscape, when app.role is not 2 and hudMode is 0. It is
    // built once, with settingsListener and an icon. x becomes its left edge, and the weather
    // button reuses that x in RTL.
    val showHudMenuButton = !stage.isPortraitOrientation && app.role != 2 && hudMode == 0
    var mb = this.menuButton
    if (showHudMenuButton) {
      if (mb == null) {
        mb = Button()
        val atlas = CoreGlStage.getThreadInstance().uiAtlas
        val button = mb
        button.onAction.add(settingsListener)
        hud.addChild(mb)
        val img = Sprite(atlas.getTexture("ic_more_vert_white_24dp"))
        button.setIcon(img)
        button.setHorizontalPadding(gap)
        button.setVerticalPadding(gap)
        this.menuButton = button
      }
      mb!!.validate()
      y = y2 + gap
      // bottomY becomes the largest of the truncated max(y, dateBottom) and its current value.
      bottomY = MathUtils.coerceAtLeast(MathUtils.coerceAtLeast(y, dateBottom).toInt().toFloat(), bottomY)
      y2 = (mb.getHeight() + y + gap).toInt()
      x = width - margin - mb.getWidth()
      mb.setX(x.toInt().toFloat())
      mb.setY(y.toInt().toFloat())
    }
    // When not shown, the button is hidden rather than removed, so it keeps its listener.
    mb?.setVisible(showHudMenuButton)
    val rightBottomButton = weatherButton
    // The weather button is attached the first time it is visible and continues the right column.
    if (rightBottomButton.isVisible()) {
      if (rightBottomButton.parent == null) {
        hud.addChild(rightBottomButton)
      }
      rightBottomButton.validate()
      rightBottomButton.setX(if (isRtl) x else width - rightBottomButton.getWidth() - margin)
      y = y2.toFloat()
      rightBottomButton.setY(y)
      y2 = (y + rightBottomButton.getHeight() + gap).toInt()
      if (y2 > bottomY) {
        bottomY = y2.toFloat()
      }
    }

    // A visible status view spans the full width at y2 and extends both cursors.
    val statusBarView = alertController.getView()
    if (statusBarView != null && statusBarView.isVisible()) {
      statusBarView.setX(0f)
      statusBarView.setY(y2.toFloat())
      statusBarView.setWidth(getWidth())
      y2 += (statusBarView.getHeight() + gap).toInt()
      if (y2 > bottomY) {
        bottomY = y2.toFloat()
      }
    }

    if (stage.isPortraitOrientation) {
      hudBottom = bottomY
    }

    // y3 stacks the info banner and then the caption below hudBottom; the caption starts 12 *
    // scale below it.
    var y3 = hudBottom
    val bottomBanner = infoFlowController.bottomBanner
    if (bottomBanner != null) {
      if (bottomBanner.parent == null) {
        hud.addChild(bottomBanner)
      }
      infoFlowController.layoutBanner(y3)
      y3 += infoFlowController.bottomBanner!!.getHeight()
    }

    val captionText = captionController.getCaption()
    if (captionText != null && captionText.isVisible()) {
      captionText.setX(0f)
      captionText.setY(12 * scale + y3)
      y3 += (captionText.getHeight() + gap)
    }

    // The hud height ends at bottomY, not at the screen height.
    hud.setSize(getWidth(), bottomY)

    // The menu height of 22 * scale is set only when the menu is first attached. It is laid out
    // and its height is reserved whenever the flags allow it, even when hudMode is not 0 and it
    // stays hidden.
    val leftBottomMenuVisible = stage.isPortraitOrientation && !GeneralOptions.isBottomMenuHidden() && !AdOptions.isAdFree() && !RuntimeFlags.hideBottomMenu && !RuntimeFlags.disableBottomMenu
    var leftBottomMenuView = bottomMenu
    if (leftBottomMenuView.parent == null) {
      leftBottomMenuView.setHeight(22 * scale)
      addChild(leftBottomMenuView)
    }
    leftBottomMenuView.setVisible(leftBottomMenuVisible && hudMode == 0)
    var leftBottomBannerHeight = 0f
    if (leftBottomMenuVisible) {
      leftBottomMenuView.setWidth(width)
      leftBottomMenuView.validate()
      leftBottomMenuView.setX(0f)
      leftBottomMenuView.setY(Math.floor(height.toDouble() - leftBottomMenuView.getHeight()).toFloat())
      leftBottomBannerHeight = leftBottomMenuView.getHeight()
    }

    val isMobileAdVisible = AdOptions.isBannerAdVisible()
    var mobileAd = mobileAdView
    if (isMobileAdVisible && mobileAd.parent == null) {
      addChild(mobileAd)
    }
    mobileAd.setVisible(isMobileAdVisible)
    if (isMobileAdVisible) {
      mobileAd.validate()
      // Example: with dateY 300, gap 8 and height 1920, the ad goes at 960, and y3 follows it.
      val adY = Math.max(dateY + gap, height / 2)
      mobileAd.setY(adY)
      y3 = adY
    }

    val onboardingView = alarmPromptController.getView()
    if (onboardingView != null) {
      if (onboardingView.isVisible) {
        if (onboardingView.parent == null) {
          addChild(onboardingView)
        }
        if (onboardingView.isVisible) {
          onboardingView.validate()
          // The view is centred on the map slot and placed a quarter of the way down the free
          // space between y3 and the bottom menu, clamped to y3 + gap. Example: height 1920, menu
          // 44, y3 960 and view height 200 give 1139.
          val onboardingX = (mapSlotWidth-onboardingView.getWidth()/2).toInt().toFloat()
          var safeBottom: Float = height
          var onboardingY = (safeBottom - leftBottomBannerHeight - y3 - onboardingView.getHeight()) * 1/4 + y3
          var safeTop = y3 + gap
          if (onboardingY <= safeTop) {
            onboardingY = safeTop
          }

          onboardingView.setX(onboardingX)
          onboardingView.setY(onboardingY.toInt().toFloat())
        }
      } else {
        // A hidden prompt is removed from the display list rather than only hidden.
        onboardingView.parent?.removeChild(onboardingView)
      }
    }

    val sy = 0f
    val bannerBottom = sy + height - leftBottomBannerHeight
    val welcomeBanner = this.welcomeBanner
    // On web the banner is allowed only in portrait. start is called once, when the banner is
    // first attached, and the banner sits just above the bottom menu.
    val enableForWeb: Boolean = !Config.isWeb || (stage.isPortraitOrientation)
    val showWelcomeBanner: Boolean = enableForWeb && GeneralOptions.isWelcomeBannerEnabled()
    if (showWelcomeBanner && welcomeBanner.parent == null) {
      addChild(welcomeBanner)
      this.welcomeBanner.start()
    }
    welcomeBanner.setVisible(showWelcomeBanner)
    if (showWelcomeBanner) {
      welcomeBanner.validate()
      welcomeBanner.setY(bannerBottom - welcomeBanner.getHeight())
    }

    // The top offset is 260 * scale in portrait and 0 in landscape; the minimum height is always
    // 273 * scale.
    val fixed = if (stage.isPortraitOrientation) 260 * scale else 0f
    landscapeContext.setTopOffset(fixed)
    landscapeContext.setMinHeight((273 * scale).toInt())

    // host
    val hostContainerTop = if (hudMode != 0) leftBottomBannerHeight + 0f else 0f
    // When hudMode is not 0, the host moves down by the bottom menu height. In every case its
    // height loses that amount. sy is 0, so it adds no offset.
    val host = landscapeHost
    host.x = 0f + sy
    host.y = hostContainerTop + sy
    host.setSize(getWidth() - 0, (height - 0f - leftBottomBannerHeight).toInt() - sy * 2f)
    host.apply()

    // The game view always gets the full screen bounds.
    val gl = game
    if (gl != null) {
      gl.setBounds(0f, 0f, width, height)
    }

    // The banner view is shown exactly when the welcome banner is, and sits 82 * scale tall just
    // below the host.
    if (RuntimeFlags.hasBannerView) {
      val banner = bannerView
      UiUtil.addOrRemoveChild(this, banner, showWelcomeBanner)
      if (showWelcomeBanner) {
        val colorTransform = banner.requestColorTransform()
        ColorUtils.setColor(colorTransform, 0, 1.0f)
        banner.applyColorTransform()

        val h = 82f * scale
        banner.setSize(width.toInt().toFloat(), h.toInt().toFloat())
        banner.setX(0F)
        banner.setY(host.getY() + host.getHeight())
      }
    }
  }

  /**
   * Each menu action posts a wallpaper reload to the main thread.
   */
  class SettingsListener
  constructor(private val app: AppController) : EventListener<Event> {
      public override fun onEvent(e: Event) {
          ThreadManager.instance.mainThreadController.post(ReloadTask(app))
      }

      // Casts app.fragment to MainFragment, so any other fragment type throws ClassCastException
      // when the task runs.
      private class ReloadTask
      constructor(private val app: AppController) : () -> Unit {
          public override fun invoke() {
            (app.fragment as MainFragment).getWallpaperController().reload()
          }
      }
  }
}
