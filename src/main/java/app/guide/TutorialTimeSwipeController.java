/*
 * Runs a time-swipe tutorial as a small state machine: two horizontal swipes, each moving local
 * time forward by at least two hours, then a press on the live button. start builds the finger,
 * arrow and hint and subscribes to swipe, layout, time and locale signals, and a 16 ms ticker
 * animates the finger along the arrow during the swipe states. The swipe-end listener moves from
 * first to second swipe and then to live; the time listener moves from live to done once time is
 * live again. In done the hint fades, the ticker fires once after 2 s, and cleanup removes
 * everything and dispatches finishedSignal.
 */
package app.guide;

import locale.Localizer;

import app.core.AppController;

import app.landscape.LandscapeScreen;

import app.time.DelayTimer;

import config.Config;
import n5.DebugLog;

import events.EventSignal;

import appview.StageView;

import rs.lib.gl.ui.ButtonSkin;
import rs.lib.gl.ui.TextLabel;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.time.Moment;

import yo.lib.gl.stage.LandscapeHostTouchController;
import yo.lib.gl.ui.timeBar.TimeBar;

import ui.UiManager;

public class TutorialTimeSwipeController {
    private static int STATE_HIDDEN = 0;
    private static int STATE_FIRST_SWIPE = 1;
    private static int STATE_SECOND_SWIPE = 2;
    private static int STATE_LIVE = 3;
    private static int STATE_DONE = 4;
    private AppController host;
    /**
     * When pinned, the ticker is never started and the animation is frozen: the arrow alpha stays
     * at 1 and the finger is held at the arrow's end. The hint also drops its 5 dp gap.
     */
    public boolean pinned = false;
    /**
     * transition table
     * hidden -> first_swipe -> second_swipe -> live -> done
     */

    private int state = STATE_HIDDEN;
    private Sprite fingerSprite;
    private Sprite swipeArrowSprite;
    private TextLabel hintLabel;
    private float scale;
    private long startTime;
    /**
     * Counts only swipes that moved time forward by at least two hours.
     */
    private int swipeCount = 0;
    /**
     * Local time at the start of the latest swipe. 0 means no swipe has started yet, and swipe
     * ends are ignored until one has.
     */
    private long lastTime;
    /**
     * Set only in showFinalMessage, so stop or an early cleanup leaves isCompleted false.
     */
    private boolean completed = false;
    private DelayTimer ticker;

    public TutorialTimeSwipeController(AppController host) {
        EventListener<Event> cancelListener = (Event event) -> {onCancel(event);};
        this.host = host;
    }

    private EventListener<Event> layoutListener = (Event event) -> {onLayoutChanged(event);};
    private EventListener<Event> tickerListener = (Event event) -> {onTick(event);};

    private EventListener<Event> liveListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Returning to live time finishes the tutorial only in the live state. The swipe-end
            // handler enters that state only when time is not live.
            if (state == STATE_LIVE) {
                if (host.getModel().getMomentModel().moment.isLive()) {
                    showFinalMessage();
                }
            }
        }
    };

    private EventListener<Event> localeListener = new EventListener<Event>() {

        private void refreshOnLocale() {
            updateText();
            layoutHint();
        }

        @Override
        public void onEvent(Event event) {
            // Posted to the host's thread before the text and layout are refreshed.
            host.getThreadController().post(() -> refreshOnLocale());
        }
    };

    private EventListener<Event> swipeStartListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            // The finger is hidden while the user swipes and shown again when the swipe ends.
            fingerSprite.setVisible(false);
            Moment moment = host.getModel().getMomentModel().moment;
            lastTime = moment.getLocalTime();
        }
    };

    private EventListener<Event> swipeEndListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (lastTime == 0) return;

            fingerSprite.setVisible(true);
            Moment moment = host.getModel().getMomentModel().moment;
            long currentTime = moment.getLocalTime();
            // Integer division by one hour in ms, so a swipe must move time forward by two whole
            // hours. For example, +90 min gives 1 and is ignored, +2 h gives 2 and counts, and any
            // backward swipe gives 0 or less and is ignored.
            if ((currentTime - lastTime) / 3600000 < 2) return;

            // The first counted swipe switches the hint to the second-swipe text.
            if (swipeCount == 0) {
                state = STATE_SECOND_SWIPE;
                updateText();
                layoutHint();
            }

            swipeCount++;

            // After the second counted swipe the arrow and swipe listeners are removed. The live
            // state needs time to be off live; otherwise the tutorial ends through cleanup.
            if (swipeCount >= 2) {
                if (!moment.isLive()) {
                    removeSwipeListeners();
                    enterLiveState();
                }
                else {
                    // must not be live now
                    DebugLog.warn("TutorialTimeSwipeController, live step missing");
                    cleanup();
                }
            }
        }

    };

    /**
     * Dispatched with null from cleanup once its teardown has run.
     */
    public EventSignal finishedSignal = new EventSignal();

    private void onLayoutChanged(Event event) {
        layoutHint();
    }

    private void onTick(Event event) {
        advanceState();
    }

    private void onCancel(Event event) {
        cleanup();
    }

    /**
     * Places the finger and hint for the current state. In the swipe states it also places the
     * arrow below the hint and draws one animation frame against it.
     */
    private void layoutHint() {
        StageView view = host.getView();
        LandscapeScreen landscapeUi = view.screen;
        Stage stage = view.getStage();
        UiManager uiManager = stage.getUiManager();
        float density = uiManager.density;
        int screenWidth = stage.getWidth();
        boolean isPortrait = stage.getWidth() < stage.getHeight();
        int x = 0;
        int y = 0;
        // In the live state the finger sits 35 dp from the left of the live button's parent and 5
        // dp below the button. Without a button the finger is hidden.
        if (state == STATE_LIVE) {
            UiControl liveButton = landscapeUi.getLiveButtonController().getControl();
            float dy = 5 * density;
            fingerSprite.setVisible(liveButton != null);
            if (fingerSprite.isVisible()) {
                liveButton.validate();
                Point point = new Point(35 * density, liveButton.getY() + liveButton.getHeight());
                liveButton.parent.localToGlobal(point, point);
                Point localPoint = fingerSprite.parent.globalToLocal(point);
                fingerSprite.setX(localPoint.x);
                fingerSprite.setY(localPoint.y + dy);
            }
        }

        hintLabel.apply();
        // The width limit is min(stage width − 10 dp, 300 dp), applied twice so getWidth reflects
        // the wrapped text.
        hintLabel.getTextField().setMaxWidth(Math.min(stage.getWidth() - 10 * density, 300 * density));
        hintLabel.invalidate();
        hintLabel.apply();
        if (state == STATE_FIRST_SWIPE || state == STATE_SECOND_SWIPE) {
            x = (int)(stage.getWidth() / 2 - hintLabel.getWidth() / 2);
            UiControl hud = landscapeUi.getHud();
            float hudOffset = landscapeUi.getHud().getSwipeController().getOffset();
            // In the swipe states the hint is centred below the HUD, or 25 dp below the time bar
            // on landscape tablets. It is then shifted by the HUD's swipe offset plus a 5 dp gap
            // that pinned mode takes back.
            y = (int)hud.getHeight();
            if (Config.isTablet && !isPortrait) {
                TimeBar timeBar = landscapeUi.getTimeBarController().getTimeBar();
                y = (int) (timeBar.getY() + timeBar.getHeight());
                y += (int)(25 * density);
            }
            float dy = 5 * density;
            y += hudOffset;
            y += dy;
            if (pinned) {
                y -= dy;
            }
        }
        else  if (state == STATE_LIVE) {
            // The finger's left edge is x minus pivot times scale. The hint goes below the finger
            // in portrait, or to its right at the finger's top in landscape.
            x = (int)(fingerSprite.getX() - fingerSprite.getPivotX() * fingerSprite.getScale());
            y = (int)(fingerSprite.getY() + fingerSprite.getHeight() + 5 * density);
            if (!isPortrait) {
                x = (int) (fingerSprite.getX() - fingerSprite.getPivotX() * fingerSprite.getScale() + fingerSprite.getWidth());
                y = (int) fingerSprite.getY();
            }
        }

        // In done the hint keeps its last position while it fades out.
        if (state != STATE_DONE) {
            hintLabel.setX(x);
            hintLabel.setY(y);
        }

        float dy2 = 5 * density;
        float y2;
        // The arrow sits 5 dp under the hint and is centred on the stage width. advanceState then
        // redraws the finger against the new arrow position.
        y2 = y + (hintLabel.getHeight() + dy2);
        if (state == STATE_FIRST_SWIPE || state == STATE_SECOND_SWIPE) {
            swipeArrowSprite.setY((int)y2);
            swipeArrowSprite.setX(screenWidth / 2.0f);
            advanceState();
        }
    }

    /**
     * In done this runs on the single 2 s tick started by showFinalMessage and tears everything
     * down. In the swipe states it draws one animation frame; in other states it does nothing.
     */
    private void advanceState() {
        if (state ==  STATE_DONE) {
            ticker.stop();
            cleanup();
        }
        else if (state == STATE_FIRST_SWIPE || state == STATE_SECOND_SWIPE) {
            animateArrow();
        }
    }

    private void animateArrow() {
        Stage stage = host.getView().getStage();
        UiManager uiManager = stage.getUiManager();
        int width = stage.getWidth();
        float density = uiManager.density;
        float k = (float)(System.currentTimeMillis() % 1000) / 1000;
        // The arrow alpha pulses 1.0 → 0.5 → 1.0 each second; for example, 500 ms into a second it
        // is 0.5.
        float alpha = (Math.abs(k - 0.5f) * 2) * 0.5f + 0.5f;
        if (pinned) alpha = 1;
        swipeArrowSprite.setAlpha(alpha);
        long duration = System.currentTimeMillis() - startTime;

        if (fingerSprite.isVisible()) {
            // p is the fraction of a 4 s cycle. Until 0.05 the finger rests at the arrow's start
            // at 1.3×, until 0.1 it shrinks to 1×, and until 0.7 it slides to the end. Until 0.75
            // it grows back to 1.3×, and it stays there for the rest of the cycle. For example, p
            // = 0.4 gives k2 = 0.5, halfway along.
            float p = Math.abs(((float)(duration % 4000)) / 4000);
            if (pinned) p = 0.7f;
            // x0 and x1 are the arrow's two ends, both shifted 20 dp right.
            float x0 = swipeArrowSprite.getX() - swipeArrowSprite.getWidth() / 2 + 20 * density;
            float x1 = swipeArrowSprite.getX() + swipeArrowSprite.getWidth() / 2 + 20 * density;
            float y = swipeArrowSprite.getY() + swipeArrowSprite.getHeight() / 2;
            float x = x0;
            float scale = 1;
            if (p < 0.05) {
                scale = 1.3f;
            }
            else if (p < 0.1) {
                scale = 1.3f - (p - 0.05f)/ 0.05f * 0.3f;
            }
            else if (p < 0.7) {
                float k2 = (p - 0.1f) / 0.6f;
                x = x0 + (x1 - x0) * k2;
            }
            else if (p < 0.75){
                x = x1;
                float k2 = (p - 0.7f)/ 0.05f;
                scale = 1  + k2 * 0.3f;
            }
            else {
                x = x1;
                scale = 1.3f;
            }

            // In right-to-left locales the finger is mirrored across the stage width, matching the
            // arrow that start flips.
            float x2 = Localizer.isRtl? (width - x) : x;
            fingerSprite.setX(x2);
            fingerSprite.setY(y);
            fingerSprite.setScaleX(scale * this.scale * density);
            fingerSprite.setScaleY(scale * this.scale * density);
        }
    }

    /**
     * The hidden and done states both fall through to the closing phrase.
     */
    private void updateText() {
        String s;
        if (state == STATE_FIRST_SWIPE) {
            s = Localizer.translate("Swipe the screen to see weather changes over time");
        }
        else if (state == STATE_SECOND_SWIPE) {
            s = Localizer.translate("And one more time");
        }
        else if (state == STATE_LIVE){
            s = Localizer.translate("Press the 'LIVE' button to return to current time");
        }
        else s = Localizer.translate("Watch weather with pleasure");
        hintLabel.setText(s);
    }

    /**
     * Stops the live button highlight, removes the finger, marks completion and shows the closing
     * phrase in an info bubble while the hint fades over 1 s. The ticker is restarted with a 2 s
     * delay so that its next tick runs cleanup through advanceState.
     */
    private void showFinalMessage() {
        StageView view = host.getView();
        LandscapeScreen landscapeUi = view.screen;
        ButtonSkin liveButtonSkin = (ButtonSkin)landscapeUi.getLiveButtonController().getButton().getDefaultSkin();
        liveButtonSkin.stopHighlight();

        if (fingerSprite != null) {
            fingerSprite.parent.removeChild(fingerSprite);
            fingerSprite = null;
        }

        completed = true;
        state = STATE_DONE;
        landscapeUi.showInfoBubble(Localizer.translate("Watch weather with pleasure"));
        hintLabel.setTargetAlpha(0);
        hintLabel.setAlphaAnimationDuration(1000);
        layoutHint();

        ticker.stop();
        ticker.setDelay(2000);
        ticker.start();
    }

    /**
     * The ticker is stopped to end the swipe animation. The finger's swipe tilt and animated scale
     * are reset before layoutHint moves it to the live button and the button is highlighted.
     */
    private void enterLiveState() {
        StageView view = host.getView();
        LandscapeScreen landscapeUi = view.screen;
        UiManager uiManager = view.getStage().getUiManager();
        float density = uiManager.density;
        ticker.stop();
        state = STATE_LIVE;
        fingerSprite.setRotation(0);
        fingerSprite.setScaleX(scale * density);
        fingerSprite.setScaleY(scale * density);
        ButtonSkin liveButtonSkin = (ButtonSkin)landscapeUi.getLiveButtonController().getButton().getDefaultSkin();
        liveButtonSkin.startHighlight();
        updateText();
        layoutHint();
    }

    /**
     * This leaves swipeArrowSprite null, which is why cleanup calls it only when leaving a swipe
     * state.
     */
    private void removeSwipeListeners() {
        StageView view = host.getView();
        LandscapeScreen landscapeUi = view.screen;
        LandscapeHostTouchController touchController =landscapeUi.getTouchController();
        touchController.onHorizontalSwipeStart.removeListener(swipeStartListener);
        touchController.onHorizontalSwipeEnd.removeListener(swipeEndListener);
        swipeArrowSprite.parent.removeChild(swipeArrowSprite);
        swipeArrowSprite = null;
    }

    private void cleanup() {
        // State is reset before the ticker check, so even a repeated call leaves the controller
        // hidden. Everything after the check runs once, because the ticker is cleared.
        int oldState = state;
        state = STATE_HIDDEN;
        if (ticker == null) return;

        ticker.stop();
        ticker.onTick.remove(tickerListener);
        ticker = null;

        host.getView().screen.getOnAfterLayout().remove(layoutListener);

        if (oldState == STATE_FIRST_SWIPE || oldState == STATE_SECOND_SWIPE) {
            removeSwipeListeners();
        }

        if (fingerSprite != null) {
            fingerSprite.parent.removeChild(fingerSprite);
            fingerSprite = null;
        }

        if (hintLabel != null) {
            hintLabel.parent.removeChild(hintLabel);
            hintLabel = null;
        }

        host.getModel().getMomentModel().moment.onChange.remove(liveListener);
        Localizer.onLocaleChange.remove(localeListener);
        finishedSignal.dispatch(null);
    }

    private boolean started;

    /**
     * A second call is only logged; the state check then returns unless the controller is hidden.
     */
    public void start() {
        if (started) {
            DebugLog.error("TutorialTimeSwipeController start() for the second time");
        }
        started = true;
        if (state != STATE_HIDDEN) {
            DebugLog.log("TutorialTimeSwipeController is running");
            return;
        }
        StageView view = host.getView();
        LandscapeScreen landscapeUi = view.screen;
        Stage stage = view.getStage();
        UiManager uiManager = stage.getUiManager();
        float density = uiManager.density;

        scale = TutorialScale.getScale();

        TextureAtlas atlas = host.textureAtlas;


        fingerSprite = atlas.requireRegion("finger");
        fingerSprite.setPivotX(72);
        fingerSprite.setPivotY(7);
        // 0.5235988 rad tilts the finger by 30 degrees during the swipe states.
        fingerSprite.setRotation(0.5235988f);
        fingerSprite.setScaleX(scale * density);
        fingerSprite.setScaleY(scale * density);
        landscapeUi.addChild(fingerSprite);

        swipeArrowSprite = atlas.requireRegion("swipe_arrow");
        swipeArrowSprite.setPivotX(swipeArrowSprite.getWidth() / 2);
        swipeArrowSprite.setScaleX(scale * density);
        if (Localizer.isRtl)  swipeArrowSprite.setScaleX(-scale * density);
        swipeArrowSprite.setScaleY(scale * density);
        landscapeUi.addChild(swipeArrowSprite);


        TextLabel hintLabel = this.hintLabel = new TextLabel();
        hintLabel.setAlphaProperty("alpha");
        hintLabel.setColorProperty("color");
        hintLabel.setEnabled(false);
        hintLabel.fontStyle = uiManager.getTheme().getMediumFontStyle();
        hintLabel.setHudReadConflict(landscapeUi.getHudReadConflict());
        landscapeUi.addChild(hintLabel);

        landscapeUi.getOnAfterLayout().add(layoutListener);

        state = STATE_FIRST_SWIPE;
        swipeCount = 0;
        updateText();

        // The hint starts transparent and fades in to full alpha.
        hintLabel.setAlpha(0);
        hintLabel.setTargetAlpha(1);

        LandscapeHostTouchController touchController = view.screen.getTouchController();
        touchController.onHorizontalSwipeStart.add(swipeStartListener);
        touchController.onHorizontalSwipeEnd.add(swipeEndListener);

        host.getModel().getMomentModel().moment.onChange.add(liveListener);
        Localizer.onLocaleChange.add(localeListener);
        layoutHint();
        startTime = System.currentTimeMillis();

        ticker = new DelayTimer(16);
        ticker.onTick.add(tickerListener);
        // One frame is drawn at once. In pinned mode it is the only frame, since the ticker is not
        // started.
        advanceState();
        if (!pinned) ticker.start();

    }

    public void stop() {
        cleanup();
    }

    /**
     * Same as stop: it runs cleanup without setting isCompleted.
     */
    public void finish() {
        cleanup();
    }

    public boolean isCompleted() {
        return completed;
    }
}
