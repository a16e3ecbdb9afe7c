/*
 * Shows a status strip for the weather of a MomentModel, with a label, a reload button, a change
 * button and a details line whose text and visibility are recomputed by update. Listeners on the
 * moment model, the weather task launch signal, the connection monitor and a notification timer
 * all end up calling update. Task and connection listeners register on the Clock thread controller
 * and hand state changes to the panel's own thread controller through post, and update checks that
 * it runs there. doInit must run before update, because update uses the lateinit buttons.
 * doStageAdded subscribes to these sources and doStageRemoved unsubscribes from them.
 */
package yo.lib.gl.ui.weather

import android.text.TextUtils
import core.Clock
import log.Logger
import m6.RuntimeFlags
import layout.HorizontalLayout
import layout.Layout
import layout.VerticalLayout
import locale.Localizer
import location.Station
import app.moment.MomentDelta
import app.moment.MomentModel
import network.ConnectionMonitor
import network.InternetLock
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.Container
import rs.lib.gl.ui.Panel
import rs.lib.gl.ui.Pressable
import rs.lib.gl.ui.Theme
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TaskWrapper
import app.time.DelayTimer
import td.WeatherDownloadTask
import td.WeatherFormatter
import yo.lib.mp.gl.core.CoreGlStage

/**
 * Shows weather state.
 * While loading weather shows progress note.
 * Depending on the weather state shows error state with option to refresh or weather note.
 */
class WeatherStatePanel(
    private val myMomentModel: MomentModel
) : Panel(Container(createRootLayout())) {
    @JvmField
    var onAction = Signal<String>()
    @JvmField
    var onErrorAction = Signal<Any?>()
    @JvmField
    var showWeatherErrorFeedback = true
    /**
     * Holds the error seen by the latest update, so it is null once the weather has no error;
     * onTouchEnd reads it to decide whether to dispatch onErrorAction.
     */
    var currentError: RsError? = null
        private set

    /**
     * While this timer runs after a finished task, update shows an error message or a weather note
     * instead of staying hidden; tickNotification calls update again when it fires.
     */
    private var notificationTimer = DelayTimer(NOTIFICATION_DELAY, 1)
    private var isConnected = false
    private var isWeatherTaskRunning = false
    private var wasManualUpdate = false
    private var currentWeatherTask: TaskGroup? = null
    private var isInternetLockEnabled = false
    private lateinit var reloadButton: Button
    private lateinit var labelButton: Button
    private lateinit var changeButton: Button
    private lateinit var detailsButton: Button
    private lateinit var pencilIcon: Sprite
    private lateinit var smallPencilIcon: Sprite

    private lateinit var horizontalContainer: Container
    private var isEditable = false

    /**
     * The panel starts hidden and fully transparent; update decides when it appears.
     */
    init {
        name = "weatherStatePanel"
        isVisible = false
        alpha = 0f
    }

    /**
     * The connection state is read on the calling thread, then stored and applied on the panel's
     * thread so update sees it there.
     */
    private val onConnectionChange = EventListener<Any> {
        val connected = ConnectionMonitor.isConnected()
        threadController.post {
            isConnected = connected
            update()
        }
    }

    private val onReloadAction = EventListener<Event> {
        Clock.getThreadController().post {
            myMomentModel.location.weather.reload(true)
        }
    }

    /**
     * Only deltas that touch the weather, or mark everything changed, need a redraw.
     */
    private val onMomentModelChange = EventListener<DeltaEvent> { value ->
        val delta = value.delta as MomentDelta
        if (delta.all || delta.weather) {
            update()
        }
    }

    /**
     * Adopts a newly launched weather task unless it has already finished, and then listens to its
     * progress and finish. A task that is still tracked is reported but replaced.
     */
    private val onWeatherTaskLaunch = EventListener<Event> { event ->
        Clock.getThreadController().checkThread()
        if (currentWeatherTask != null) {
            Logger.report(IllegalStateException("myCurrentWeatherTask is not null"))
        }
        val task = (event as TaskEvent).getTask() as TaskGroup
        if (task.isFinished) return@EventListener
        currentWeatherTask = task
        task.onProgressSignal.add(onWeatherTaskProgress)
        task.onFinishSignal.add(onWeatherTaskFinish)

        threadController.post {
            isWeatherTaskRunning = true
            update()
        }
    }

    /**
     * Detaches from the finished task and records whether any part of it was a manual request; a
     * manual update restarts the notification timer so the result stays on screen for a while.
     */
    private val onWeatherTaskFinish: EventListener<Event> = EventListener {
        val t = currentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
        t.onFinishSignal.remove(onWeatherTaskFinish)
        t.onProgressSignal.remove(onWeatherTaskProgress)
        currentWeatherTask = null
        val manual = hasManualTask(t)
        threadController.post {
            wasManualUpdate = manual
            isWeatherTaskRunning = false
            if (manual) {
                // Inside this branch wasManualUpdate equals manual, so the delay chosen here is
                // MANUAL_UPDATE_NOTIFICATION_DELAY, 3000 against the 1000 default.
                notificationTimer.setDelay(if (wasManualUpdate) MANUAL_UPDATE_NOTIFICATION_DELAY else NOTIFICATION_DELAY)
                notificationTimer.reset()
                notificationTimer.start()
            }
            update()
        }
        isInternetLockEnabled = InternetLock.isEnabled()
    }

    /**
     * Walks the task tree depth first, unwrapping TaskWrapper targets and recursing into nested
     * groups. Every leaf must be a WeatherDownloadTask, or the cast throws. The result is true if
     * any leaf request is manual, so a group with one manual child among three automatic ones
     * gives true, and an empty group gives false.
     */
    private fun hasManualTask(t: TaskGroup): Boolean {
        var result = false
        for (child in t.children) {
            var c = child
            if (c is TaskWrapper) {
                c = c.target ?: throw NullPointerException("task.target is null")
            }
            val m = if (c is TaskGroup) {
                hasManualTask(c)
            } else {
                (c as WeatherDownloadTask).request.isManual
            }
            if (m) {
                result = true
            }
        }
        return result
    }

    private val onWeatherTaskProgress = EventListener<Event> {
        threadController.post {
            update()
        }
    }

    private val tickNotification = EventListener<Event> {
        update()
    }

    override fun doDispose() {
        notificationTimer.dispose()
        super.doDispose()
    }

    /**
     * Builds the children once: a horizontal row holding the label and reload buttons, then the
     * change and details buttons stacked below it in the vertical root layout. The change and
     * details buttons start hidden.
     */
    override fun doInit() {
        val uiManager = stage?.uiManager ?: throw NullPointerException("stage is null")
        val fontStyles = uiManager.getTheme() as Theme
        val atlas = CoreGlStage.getThreadInstance().uiAtlas ?: error("Required value was null.")

        pencilIcon = atlas.createSprite("pencil").also {
            it.scaleX = 1f
            it.scaleY = 1f
        }
        smallPencilIcon = atlas.createSprite("pencil").also {
            it.scaleX = 0.8f
            it.scaleY = 0.8f
        }
        val contentLayout = HorizontalLayout()
        contentLayout.setVerticalAlign(Layout.CENTER)
        this.horizontalContainer = Container(contentLayout)
        this.horizontalContainer.setAutoSize(true)
        val myContent = content ?: error("Required value was null.")

        val horizontalContainer = this.horizontalContainer
        myContent.addChild(horizontalContainer)

        val labelButton = Button()
        labelButton.isTransparent = true
        labelButton.name = "yo-transparent-button"
        labelButton.setPressedEffect("alpha")
        labelButton.setFocusedEffect("color")

        // init has to run before requireTextField, because the text field is created by it.
        labelButton.init()
        labelButton.requireTextField().setText("")
        // The label only shows text, and presses are handled by the panel through handleMotion.
        labelButton.isInteractive = false
        this.labelButton = labelButton
        horizontalContainer.addChild(labelButton)
        labelButton.validate()

        val reloadButton = Button()
        reloadButton.isTransparent = true
        reloadButton.setPressedEffect("alpha")
        reloadButton.setFocusedEffect("color")
        this.reloadButton = reloadButton
        reloadButton.name = "yo-transparent-button"
        reloadButton.onClick.add(onReloadAction)

        val sx = uiManager.dpiScale

        reloadButton.setIcon(atlas.createSprite("reload"))
        reloadButton.pivotX = 0 * sx
        reloadButton.pivotY = 0 * sx
        // Sets a minimum touch area of 44 by 44 scaled by dpiScale, so the small icon is still
        // easy to tap.
        reloadButton.minTouchHeight = 44 * sx
        reloadButton.minTouchWidth = 44 * sx
        horizontalContainer.addChild(reloadButton)

        val changeButton = Button()
        changeButton.isTransparent = true
        changeButton.name = "yo-transparent-button"
        changeButton.setPressedEffect("alpha")
        changeButton.setFocusedEffect("color")
        changeButton.init()
        changeButton.setGap(0f)
        changeButton.setMinHeight(0f)
        changeButton.requireTextField().setText(Localizer.get("Change"))
        changeButton.setIcon(pencilIcon)
        changeButton.setIconAlign(Button.ICON_ALIGN_END)
        changeButton.isInteractive = false // interact by panel
        this.changeButton = changeButton
        changeButton.validate()
        myContent.addChild(changeButton)
        changeButton.isVisible = false

        val detailsButton = Button()
        detailsButton.name = "yo-transparent-button"
        detailsButton.isTransparent = true
        detailsButton.setPressedEffect("alpha")
        detailsButton.setFocusedEffect("color")
        detailsButton.init()
        detailsButton.setGap(0f)
        detailsButton.setMinHeight(0f)
        detailsButton.requireTextField().setStyle(fontStyles.smallFontStyle)
        detailsButton.requireTextField().setMaxWidth(300 * sx)
        detailsButton.isInteractive = false // interact by panel
        detailsButton.setIconAlign(Button.ICON_ALIGN_START)
        this.detailsButton = detailsButton
        detailsButton.isVisible = false
        detailsButton.validate()
        myContent.addChild(detailsButton)
    }

    /**
     * The panel consumes every motion event and turns it into press, move and release handling.
     */
    private val handleMotion = EventListener<PixiEvent> { e ->
        e.handled = true
        when {
            e.isPressType() -> onTouchBegan(e)
            e.isMove() -> onTouchMove()
            e.isRelease() -> onTouchEnd(e)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()

        threadController.checkThread()

        val stage = stage
        val stageScale = stage?.uiManager?.dpiScale ?: throw NullPointerException("stage is null")

        val contentLayout = horizontalContainer.getLayout() as HorizontalLayout
        // The gap depends on dpiScale, which is only known once the panel is on a stage.
        contentLayout.setGap(10 * stageScale)

        notificationTimer.onTick.add(tickNotification)
        onMotion.add(handleMotion)
        val myMomentModel = myMomentModel

        myMomentModel.deltaSignal.add(onMomentModelChange)
        myMomentModel.location.weather.taskLaunchSignal.add(onWeatherTaskLaunch)

        // Reading the connection state and the running task happens on the Clock thread. The panel
        // may be disposed before this runs, so it checks that first, and the final update is
        // posted back to the panel's thread.
        val done = {
            if (!isDisposed()) {
                val monitor = ConnectionMonitor
                isConnected = monitor.isConnected()
                monitor.getOnChange().add(onConnectionChange)

                val t = myMomentModel.location.weather.getCurrentTask()
                currentWeatherTask = t

                if (t != null) {
                    t.onFinishSignal.add(onWeatherTaskFinish)
                    t.onProgressSignal.add(onWeatherTaskProgress)
                }
                threadController.post {
                    update()
                }
            }
        }
        Clock.getThreadController().post(done)

        // Draws right away with the cached state, before the posted work above has updated it.
        update()
    }

    /**
     * Undoes doStageAdded: the connection and task listeners are removed on the Clock thread,
     * where they were added, and the rest are removed directly.
     */
    override fun doStageRemoved() {
        Clock.getThreadController().post {
            val monitor = ConnectionMonitor
            monitor.getOnChange().remove(onConnectionChange)
            val t = currentWeatherTask
            if (t != null) {
                t.onFinishSignal.remove(onWeatherTaskFinish)
                t.onProgressSignal.remove(onWeatherTaskProgress)
                currentWeatherTask = null
            }
        }
        myMomentModel.deltaSignal.remove(onMomentModelChange)
        myMomentModel.location.weather.taskLaunchSignal.remove(onWeatherTaskLaunch)

        notificationTimer.onTick.remove(tickNotification)
        onMotion.remove(handleMotion)
        super.doStageRemoved()
    }

    private fun onTouchBegan(e: PixiEvent) {
        if (!e.consumed) {
            setPressed(true)
        }
    }

    override fun isPressed(): Boolean {
        return super.isPressed()
    }

    private fun onTouchMove() {
        reflectPress()
    }

    /**
     * A release counts as a tap only when the panel is still pressed and hit and the event was not
     * consumed. The change button takes priority over the error action.
     */
    private fun onTouchEnd(e: PixiEvent) {
        if (isPressed() && isHit() && !e.consumed) {
            if (changeButton.isVisible) {
                onAction.dispatch(ACTION_CURRENT_SETTINGS)
            } else
                if (currentError != null) {
                    onErrorAction.dispatch(null)
                }
        }
        setPressed(false)
    }

    /**
     * The panel accepts touches only while editable. The small pencil icon on the details button
     * is applied only when the panel is already initialized.
     */
    fun setEditable(isEditable: Boolean) {
        if (this.isEditable == isEditable) return
        this.isEditable = isEditable
        isInteractive = isEditable
        if (isInitialized()) {
            detailsButton.setIcon(if (isEditable) smallPencilIcon else null)
        }
    }

    override fun setPressed(value: Boolean) {
        if (super.isPressed() == value) return
        super.setPressed(value)
        reflectPress()
    }

    /**
     * The pressed look is shown only while the pointer is still over the panel. update runs again
     * because visibility may depend on isPressed.
     */
    private fun reflectPress() {
        val isPressed = isPressed() && isHit()
        val skin = skin
        if (skin is Pressable) {
            (skin as Pressable).setPressed(isPressed)
        }

        update()
    }

    fun cancelPress() {
        setPressed(false)
    }

    /**
     * Works out the label text, which buttons are visible and the target alpha from the moment's
     * weather, the task state, the connection and the notification timer. The when branches are
     * checked in priority order: updating, then a timed error, then no weather, then a quiet or
     * noted state, and finally expired.
     */
    fun update() {
        // An update posted from the weather task's thread may come once the screen has closed and
        // the panel left the stage; there is nothing to show then.
        if (!isOnStage) return
        threadController.checkThread()
        val momentWeather = myMomentModel.weather
        val location = myMomentModel.location.info
        var current = momentWeather.getType() == "current"
        var error: RsError? = momentWeather.getError()
        var isOutdated = momentWeather.isExpired()

        // For a forecast moment the forecast's own type, error and expiry replace the current
        // weather's values.
        if (momentWeather.isForecast()) {
            val forecastWeather = momentWeather.forecast
            current = forecastWeather.type == "current"
            error = forecastWeather.error
            isOutdated = forecastWeather.isExpired
        }
        var station: Station? =
            if (current) location?.station else null

        // a personal station is out of order when its weather has an error or has expired
        val isStationPart = station?.isPws() == true
        // Example: a personal station whose weather has expired while the device is online counts
        // as out of order, but the same expiry while offline does not.
        val isOutOfOrder = isStationPart && (error != null || isOutdated) && isConnected

        // Reload is offered only for a real error while online, with no task running and error
        // feedback on, and never for the internet access lock error.
        reloadButton.isVisible = !isWeatherTaskRunning
                && error != null
                && isConnected
                && showWeatherErrorFeedback
                && error.getId() != "internetAccessLocked"

        horizontalContainer.invalidateAll()

        currentError = error

        var errorMessage: String? = null
        if (error != null) {
            // Falls back to "Update error" when the error has no text, and localizes the result.
            errorMessage = error.getText() ?: "Update error"
            errorMessage = Localizer.get(errorMessage)
        }

        val isLive = myMomentModel.moment.isLive()
        var forceShow: Boolean
        var isErrorShown = false
        var isExpiredShown = false

        val labelButton = this.labelButton
        val labelField = checkNotNull(labelButton.getTextField())

        when {
            isWeatherTaskRunning -> {
                labelField.setText("${Localizer.get("Updating weather")}...")
                labelButton.setIcon(null)
                forceShow = true
            }

            error != null
                    && showWeatherErrorFeedback
                    && error.getId() != "internetAccessLocked"
                    && notificationTimer.isRunning() -> {
                labelField.setText(Localizer.get(errorMessage ?: "Update error"))
                forceShow = true
                isErrorShown = true
            }

            !momentWeather.isLoaded -> {
                val noWeatherMessage = "No weather"
                val noConnectionMessage = "No connection"

                // Without a connection the label says "No connection" instead of "No weather".
                labelField.setText(Localizer.get(noWeatherMessage).let { noWeatherText ->
                    if (isConnected) noWeatherText else Localizer.get(noConnectionMessage)
                })
                forceShow = true
            }

            // Fresh weather, disabled feedback or an enabled internet lock keeps the panel quiet.
            // It shows a formatted note only while the notification timer runs, and otherwise
            // shows only when RuntimeFlags.showWhenPressed is set and the panel is pressed.
            !isOutdated || !showWeatherErrorFeedback || isInternetLockEnabled -> {
                if (notificationTimer.isRunning()) {
                    labelField.setText(WeatherFormatter.formatNote(momentWeather, isLive))
                    forceShow = true
                } else {
                    forceShow = if (RuntimeFlags.showWhenPressed) isPressed() else false
                }
            }

            else -> {
                forceShow = true
                isExpiredShown = true
                val defExpiredText = "Weather expired"
                val expiredText = Localizer.get(defExpiredText).let {
                    if (momentWeather.isForecast()) Localizer.get("Forecast displayed") else it
                }
                // An out-of-order personal station takes priority over the plain expired text.
                labelField.setText(
                    if (isOutOfOrder) Localizer.get("Station is out of order") else expiredText
                )
            }
        }


        labelButton.isVisible = true
        // The change button appears only for an out-of-order station whose error or expiry is on
        // screen, and it is labelled with the station name when one is known.
        changeButton.isVisible = isOutOfOrder && (isErrorShown || isExpiredShown)

        if (changeButton.isVisible) {
            if (station != null) {
                changeButton.setText(station.name)
            } else {
                changeButton.setText(Localizer.get("Change"))
            }
        }

        // When nothing forces the panel to show and it is already hidden, the details and alpha
        // work is skipped.
        if (!forceShow && !isVisible) {
            return
        }
        // details
        val showDetailsButton = !(isWeatherTaskRunning && error == null && !isConnected)
        if (detailsButton.isVisible != showDetailsButton) {
            detailsButton.isVisible = showDetailsButton
            val myContent = checkNotNull(content)
            myContent.invalidate()
            invalidate()
        }
        if (showDetailsButton) {
            val isCurrent =
                momentWeather.getType() == "current"
            var detailsString = ""
            // Example: a current-weather station named "X" with the title "Y" gives "Y - X", and a
            // station that is not a personal one becomes "Airport Y - X" with "Airport" localized.
            if (isCurrent) {
                if (station != null && station.name != null) {
                    val name = station.name
                    if (name != null) {
                        detailsString = name
                        val named = station.getTitle()
                        if (named != null && named != detailsString) detailsString =
                            named + " - " + detailsString
                        if (!station.isPws()) detailsString =
                            Localizer.get("Airport") + " " + detailsString
                    }
                }
            }
            // For expired weather, a second line is added with the observation time, taken from
            // the forecast or the observation depending on the moment.
            if (station != null && isExpiredShown) {
                val obs = detailsString + "\n" + Localizer.get("Observed")
                val timeMoment =
                    if (momentWeather.isForecast()) momentWeather.forecast.time else momentWeather.observation.time
                detailsString = "$obs ${WeatherFormatter.formatTime(timeMoment)}"
            }
            // While offline with loaded weather, all the details above are replaced by "No
            // connection".
            if (!isConnected && momentWeather.isLoaded) detailsString =
                Localizer.get("No connection")
            detailsButton.requireTextField().setText(detailsString)
            // An empty string hides the details button entirely.
            detailsButton.isVisible = !TextUtils.isEmpty(detailsString)
            detailsButton.invalidate()
            invalidate()
        }

        val targetAlpha = if (forceShow) 1f else 0f
        // When the panel is about to appear from hidden, alpha is reset to 0, so it starts from
        // transparent instead of a leftover value.
        if (forceShow && !isVisible) {
            alpha = 0f
        }

        this.targetAlpha = targetAlpha
        invalidate()
        labelButton.invalidate()
        horizontalContainer.invalidate()
        validate()
    }

    companion object {
        const val ACTION_CURRENT_SETTINGS = "currentSettings"
        /**
         * Default time the notification timer runs after a task finishes; a manual update uses the
         * longer value below.
         */
        private const val NOTIFICATION_DELAY = 1000L
        private const val MANUAL_UPDATE_NOTIFICATION_DELAY = 3000L

        /**
         * The root layout stacks the rows vertically and centres them horizontally.
         */
        private fun createRootLayout(): VerticalLayout {
            val result = VerticalLayout()
            result.setHorizontalAlign(Layout.HORIZONTAL_CENTER)
            return result
        }
    }
}
