/*
 * Shows a slowly spinning ball icon with an optional day countdown, and starts the ball game when
 * the icon is tapped. update() compares today, in the moment model's time zone, with a fixed start
 * and end day and sets the ball's visibility and alpha, the countdown text and isActive(). While
 * on stage, a ticker rotates the ball each tick and, after a one-second delay, may open a tooltip
 * on the overlay container. Closing that tooltip by tap, or tapping the ball, posts
 * BallGame.play() to the main thread.
 */
package app.hint;

import app.core.AppController;
import app.moment.MomentModel;
import app.render.UiSkinInitializer;
import app.text.TextField;
import app.time.DateBuilder;
import app.time.DateFormatter;
import app.time.DelayTimer;

import control.MainController;
import graphics.TextShadow;
import font.FontStyle;
import game.BallGame;
import game.HintSettings;
import locale.Localizer;
import config.Config;
import core.ThreadManager;
import core.Clock;
import m6.RuntimeFlags;
import screen.BallScreen;
import ui.UiManager;
import yo.lib.mp.gl.core.CoreGlStage;

import rs.lib.gl.ui.Tooltip;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.TouchManager;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Frame;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.TextureAtlas;

import java.util.Calendar;

public class BallHintView extends BaseHintView {
    private Sprite ball;
    /**
     * Quarter of a degree in radians, added to the ball's rotation on every ticker tick, about
     * 0.00436 per tick.
     */
    private float rotationSpeed = 0.25f * (3.1415927f / 180.0f);
    private AppController controller;
    private boolean active;
    /**
     * Epoch millis of the first and last day, set once in the constructor and compared against the
     * current day in update().
     */
    private long startTime;
    private long endTime;
    private TextField timerText;
    private Tooltip tipPopup;
    /**
     * Ball width read after scaling, so layout uses the on-screen size rather than the atlas
     * region size.
     */
    private float ballSize;
    // -1 while no tip is scheduled
    private long hintDelayTime = -1;
    private MomentModel momentModel;
    private DelayTimer ticker;
    private TouchManager touchManager = new TouchManager();
    /**
     * Recomputes visibility and countdown whenever the moment model's day changes.
     */
    private EventListener dayChangeListener = e -> update();
    private final TouchManager.Callback clickListener;
    private EventListener popupDisposeListener;
    /**
     * Runs after each overlay layout so the tooltip keeps pointing at the ball.
     */
    private EventListener onLayoutListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (tipPopup == null) return;
            // If the parent is hidden the tooltip is disposed and dropped rather than
            // repositioned.
            if (!parent.isVisible() && tipPopup != null) {
                tipPopup.dispose();
                tipPopup = null;
                return;
            }
            updatePopupPosition();
        }
    };
    /**
     * Scratch point reused by updatePopupPosition() as both input and output of the coordinate
     * conversions.
     */
    private Point tmpPoint = new Point();

    private EventListener onTickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            ball.setRotation(ball.getRotation() + rotationSpeed);
            // Shows the tip once, on the first tick after the deadline, and only if this view is
            // visible then; either way the deadline is reset to -1 so it never fires again.
            if (hintDelayTime != -1) {
                if (System.currentTimeMillis() > hintDelayTime) {
                    hintDelayTime = -1;
                    if (isVisible()) {
                        showTip();
                    }
                }
            }
        }
    };

    public BallHintView(AppController controller) {
        clickListener = pixiEvent -> onBallTouched(pixiEvent);
        this.controller = controller;
        TextureAtlas atlas = CoreGlStage.getThreadInstance().uiAtlas;
        this.momentModel = controller.getGlModel().getMomentModel();
        UiManager uiManager = this.controller.getView().getStage().getUiManager();
        float scale = uiManager.dpScale;

        // The pivot is set to the sprite's centre so rotation spins it in place; doLayout()
        // offsets its position by half its size to match.
        this.ball = new Sprite(atlas.lookupRegion("soccer-ball"));
        this.ball.name = "ball";
        this.ball.setPivotX(this.ball.getWidth() / 2.0f);
        this.ball.setPivotY(this.ball.getHeight() / 2.0f);
        setInteractive(true);
        touchManager.setup(this, clickListener);

        // Keeps the touch area at least 50dp square, since the drawn ball can be smaller.
        this.minTouchWidth = 50 * scale;
        this.minTouchHeight = 50 * scale;

        addChild(this.ball);

        popupDisposeListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // Only a tap on the tooltip starts the game; a timeout or any other close reason
                // just clears the reference.
                if (tipPopup.closeReason == Tooltip.CLOSE_BY_TAP) {
                    ThreadManager.instance.getMainThreadController().post(BallHintView::runPendingTask);
                }
                tipPopup = null;
            }
        };

        FontStyle font = uiManager.getSkin().getTimeFontStyle();
        this.timerText = new TextField(font);
        this.timerText.setText("?");
        this.timerText.alignment = 0;
        TextShadow shadow = new TextShadow(8947848, 0.8f);
        shadow.distance = 2;
        shadow.blur = 2;
        this.timerText.setShadow(shadow);
        addChild(this.timerText);
        this.addChild(this.timerText);

        // Scales the ball so its height equals the time font size, e.g. a 24px font and a
        // 48px-high region give a scale of 0.5.
        float targetBallSize = font.getSize() * 1.0f;
        float ballHeight = this.ball.getHeight();
        float ballScale = targetBallSize / ballHeight;
        this.ball.setScaleX(ballScale);
        this.ball.setScaleY(ballScale);
        this.ballSize = this.ball.getWidth();

        this.ticker = new DelayTimer(16);

        // The builder is reused, so every field is set again before reading endTime; only the
        // month differs between the two dates.
        DateBuilder b = Clock.createDateBuilder();
        // Calendar.MONTH is zero-based, so the end date falls one month after the start date.
        b.set(Calendar.YEAR, 2018);
        b.set(Calendar.MONTH, 5);
        b.set(Calendar.DAY_OF_MONTH, 14);
        startTime = b.getTimeMillis();
        b.set(Calendar.YEAR, 2018);
        b.set(Calendar.MONTH, 6);
        b.set(Calendar.DAY_OF_MONTH, 14);
        endTime = b.getTimeMillis();
        if (RuntimeFlags.debug) {
        }
    }

    /**
     * Posted to the main thread by both the tooltip close handler and action(), so the game always
     * starts there.
     */
    private static kotlin.Unit runPendingTask() {
        BallGame.play();

        return null;
    }

    /**
     * Tapping the ball cancels any pending tip, hides an open tooltip, installs a BallScreen only
     * when no screen is set, then starts the game.
     */
    private void action() {
        if (Config.actionsDisabled)
            return;
        if (hintDelayTime != -1) hintDelayTime = -1;
        if (tipPopup != null) {
            tipPopup.hide();
        }
        MainController mainController = controller.getController();
        if (mainController.getScreen() == null) {
            mainController.setScreen(new BallScreen(controller));
        }

        ThreadManager.instance.getMainThreadController().post(BallHintView::runPendingTask);
    }

    private void onBallTouched(PixiEvent event) {
        action();
    }

    private void updatePopupPosition() {
        // The tooltip's frame must be expressed in the overlay container's coordinates.
        DisplayObjectContainer overlay = controller.getView().overlayContainer;
        // The ball's pivot is its centre, so subtracting half its size gives its top-left corner.
        tmpPoint.set(this.ball.getX() - this.ball.getWidth() / 2, this.ball.getY() - this.ball.getHeight() / 2);
        Point globalPoint = localToGlobal(tmpPoint, tmpPoint);
        Point localPoint = overlay.globalToLocal(globalPoint, globalPoint);
        Frame frame = new Frame(localPoint.x, localPoint.y, this.ball.getWidth(), this.ball.getHeight());
        this.tipPopup.setTargetFrame(frame);
    }

    /**
     * Any existing tooltip is disposed first, so at most one is held; it is added to the overlay
     * and positioned before show() and closes after 5000 ms on its own.
     */
    private void showTip() {
        if (this.tipPopup != null) {
            this.tipPopup.dispose();
        }
        this.tipPopup = new Tooltip();
        this.tipPopup.setStyle(Tooltip.STYLE_HINT);
        this.tipPopup.setOffset(0);
        this.tipPopup.setText(Localizer.get("Tap the ball to play"));
        this.tipPopup.setTimeout(5000);
        this.tipPopup.init();

        DisplayObjectContainer overlayView = controller.getView().overlayContainer;
        UiSkinInitializer skin = (UiSkinInitializer) controller.getView().getStage().getUiManager().getSkin();
        this.tipPopup.setFontStyle(skin.getSmallFontStyle());
        overlayView.addChild(this.tipPopup);
        updatePopupPosition();
        this.tipPopup.show();

        // addOnce ties the close handler to this tooltip only; a later showTip() registers it
        // again on the new one.
        this.tipPopup.onClose.addOnce(popupDisposeListener);
    }

    // The ball shows shortly before and during the period; the countdown only before it
    private void update() {
        // Day differences are taken from now in the moment model's time zone, so the switch
        // happens at local midnight.
        long localNow = DateFormatter.nowInZone(this.momentModel.moment.getTimeZone());
        long timeDelta = DateFormatter.daysBetween(startTime, localNow);
        long timeDeltaEnd = DateFormatter.daysBetween(endTime, localNow);
        // With startDelta = daysBetween(start, now): 2 gives warning and the text "2" at full
        // alpha; a value that meets the inside test shows the ball at 0.6 alpha with no text;
        // anything else hides both and isActive() returns false.
        boolean inside = timeDelta <= 0 && timeDeltaEnd >= 0;
        boolean warning = timeDelta > 0 && timeDelta <= 3;
        active = inside || warning;
        boolean ballVisible = inside || warning;
        this.ball.setVisible(ballVisible);
        if (ballVisible) {
            this.ball.setAlpha(1);
            if (inside) {
                this.ball.setAlpha(0.6f);
            }
        }
        this.timerText.setVisible(warning);
        if (warning) {
            this.timerText.setText("" + timeDelta);
        }
        invalidate();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    protected void doDispose() {
        touchManager.dispose();

        if (this.tipPopup != null) {
            this.tipPopup.dispose();
            this.tipPopup = null;
        }

        super.doDispose();
    }

    @Override
    protected void doLayout() {
        float scale = controller.getView().getStage().getUiManager().dpScale;
        float margin = 4 * scale;

        // With dpScale 2 the ball centre sits 16 + ballSize/2 from the left, and the text starts
        // 8px past the ball's right edge, vertically centred on it.
        this.ball.setX((int) (8 * scale + this.ballSize / 2));
        this.ball.setY((int) (this.ballSize / 2));
        this.timerText.setX((int) (this.ball.getX() + this.ballSize / 2 + margin));
        this.timerText.setY((int) (this.ball.getY() - this.timerText.getHeight() / 2));

        // Width covers the ball, two margins and the text; height adds one margin below the ball.
        setSize(this.ballSize + (margin * 2) + this.timerText.getWidth(), this.ballSize + margin);
    }

    @Override
    protected void doStageAdded() {
        // The ticker only runs while the view is on stage; doStageRemoved() undoes each
        // subscription added here.
        this.momentModel.day.onChange.add(dayChangeListener);
        this.ticker.onTick.add(onTickListener);
        this.ticker.start();
        update();
        // The tip is scheduled only if the game was never played and hints are enabled;
        // onTickListener shows it about a second later.
        if (!BallGame.wasPlayed()) {
            if (HintSettings.isEnabled()) {
                hintDelayTime = System.currentTimeMillis() + 1000;
            }
        }
        controller.getView().overlayContainer.getOnAfterLayout().add(onLayoutListener);
    }

    @Override
    protected void doStageRemoved() {
        controller.getView().overlayContainer.getOnAfterLayout().remove(onLayoutListener);
        this.momentModel.day.onChange.remove(dayChangeListener);
        this.ticker.onTick.remove(onTickListener);
        this.ticker.stop();
    }

    @Override
    public void start() {
        update();
    }
}
