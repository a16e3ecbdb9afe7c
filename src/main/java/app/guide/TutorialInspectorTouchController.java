/*
 * Runs a tutorial that points a finger sprite at the temperature indicator and shows a hint asking
 * the user to tap it. start looks up the indicator and the inspector folder, subscribes to time
 * and folder-action signals, starts a pulsing timer and calls show to build the sprites and
 * subscribe to layout signals. Visibility is recomputed on time, expandability or ruler changes,
 * and the finger and hint are repositioned on layout or resize. A folder action persists a done
 * flag; that or stop runs cleanup, which removes the listeners and dispatches onFinished.
 */
package app.guide;

import locale.Localizer;

import app.time.DelayTimer;

import events.EventSignal;

import appview.StageView;

import platform.Analytics;

import n5.DebugLog;
import core.ThreadManager;

import app.settings.GeneralSettings;

import kotlin.Unit;

import rs.lib.gl.ui.TextLabel;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.GlSizedObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.time.Moment;

import app.core.AppController;

import app.landscape.LandscapeScreen;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;

import ui.UiManager;

/**
 * Guide to supply some
 * hints on how to use inspector, illustrated with the finger sprite and text hints.
 *
 */
public class TutorialInspectorTouchController {
    private AppController host;
    private TemperatureIndicator temperatureIndicator;
    private DelayTimer ticker;
    private InspectorFolder inspectorFolder;
    private DisplayObjectContainer fingerSprite;
    private TextLabel hintLabel;
    private float scale;
    private boolean started;

    public TutorialInspectorTouchController(AppController host) {
        this.host = host;
    }

    /**
     * Listeners are held in fields so that cleanup can remove the same instances it added.
     */
    private EventListener<Event> timeListener = (Event e) -> {onTimeChanged(e);};
    private EventListener<Event> layoutListener = (Event event) -> {onLayoutChanged(event);};
    private EventListener<Event> indicatorResizeListener = (Event event) -> {onIndicatorResize(event);};
    private EventListener<Event> expandListener = (Event event) -> {onExpandChanged(event);};
    private EventListener<Event> actionListener = (Event event) -> {onFinishRequested(event);};
    private EventListener<Event> stageResizeListener = (Event event) -> {onStageResize(event);};
    private EventListener<Event> visibleListener = (Event event) -> {onVisibilityChanged(event);};

    private EventListener<Event> pulseListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            // Pulses the folder alpha on a one-second cycle. k is the fraction of the current
            // second, and p goes 1.0 → 0.2 → 1.0; for example, k = 0.5 gives 0.2 and k = 0 gives
            // 1.0.
            float k = (float)(System.currentTimeMillis() % 1000)/1000;
            float p = Math.abs(k - 0.5f) * 2 * 0.8f + 0.2f;
            inspectorFolder.setAlpha(p);
        }
    };

    /**
     * Dispatched with null from cleanup, but only when start got as far as creating the ticker.
     */
    public EventSignal onFinished = new EventSignal();

    /**
     * Runs when the inspector folder fires its action. The done flag is saved through a post to
     * the main thread, and cleanup then removes every listener and sprite.
     */
    private void finish() {
        Analytics.logEvent("tut_inspector_touch_done", null);
        ThreadManager.instance.getMainThreadController().post(() -> onTouchDone());
        cleanup();
    }

    private void cleanup() {
        // ticker exists only once start() got past the indicator lookup; before that no listener
        // was added, so there is nothing to undo and onFinished is not dispatched. It is cleared
        // here, so a later stop() does nothing either.
        if (ticker == null) return;
        ticker.stop();
        ticker.onTick.remove(pulseListener);
        ticker = null;
        // The last pulse may have left the folder dimmed, so its alpha is restored to full.
        inspectorFolder.setAlpha(1);
        Moment moment = host.getModel().getMomentModel().moment;
        inspectorFolder.onAction.removeListener(actionListener);
        moment.onChange.remove(timeListener);

        StageView view = host.getView();
        GlSizedObject screen = view.screen;
        Stage stage = view.getStage();
        screen.getOnAfterLayout().remove(layoutListener);
        temperatureIndicator.onResize.removeListener(indicatorResizeListener);
        temperatureIndicator.onExpandableChange.remove(expandListener);
        stage.onResize.remove(stageResizeListener);
        view.rulerController.getRuler().onVisibleChange.removeListener(visibleListener);

        if (fingerSprite != null) {
            stage.removeChild(fingerSprite);
            fingerSprite = null;
        }

        if (hintLabel != null) {
            hintLabel.parent.removeChild(hintLabel);
            hintLabel = null;
        }

        onFinished.dispatch(null);
    }

    private static Unit onTouchDone() {
        GeneralSettings.setInspectorTouchDone(true);
        return null;
    }

    private void onTimeChanged(Event e) {
        updateVisibility();
    }

    private void onLayoutChanged(Event event) {
        positionHint();
    }

    private void onIndicatorResize(Event event) {
        positionHint();
    }

    private void onExpandChanged(Event event) {
        updateVisibility();
    }

    private void onFinishRequested(Event event) {
        finish();
    }

    private void onStageResize(Event event) {
        positionHint();
    }

    private void onVisibilityChanged(Event event) {
        updateVisibility();
    }

    private void positionHint() {
        // Skipped while the finger is hidden, because updateVisibility calls this again once it
        // becomes visible. It is also skipped while the indicator is detached, since its
        // coordinates cannot be mapped then.
        if (!fingerSprite.isVisible()) return;
        if (temperatureIndicator.parent == null) return;

        StageView view = host.getView();
        Stage stage = view.getStage();
        LandscapeScreen screen = view.screen;
        UiManager uiManager = stage.getUiManager();
        float density = uiManager.density;

        temperatureIndicator.validate();
        // The target is the bottom centre of the indicator plus 2 dp, in the indicator parent's
        // coordinates. It is converted through global space into the finger's parent, which is the
        // stage.
        Point point = new Point(temperatureIndicator.getX() + temperatureIndicator.getWidth() / 2, temperatureIndicator.getY() + temperatureIndicator.getHeight() + density * 2);
        temperatureIndicator.parent.localToGlobal(point, point);
        fingerSprite.parent.globalToLocal(point, point);
        fingerSprite.setX(point.x);
        fingerSprite.setY(point.y);

        // The label is applied, its max width is set to min(stage width − 10 dp, 300 dp), and it
        // is applied again so getWidth reflects the wrapped text. For example, at density 2 on a
        // 720 px stage the limit is min(700, 600) = 600 px.
        hintLabel.apply();
        hintLabel.getTextField().setMaxWidth(Math.min(stage.getWidth() - 10 * density, 300 * density));
        hintLabel.invalidate();
        hintLabel.apply();

        // The hint is centred horizontally, 75 dp (25 + 50) below the HUD; at density 2 that is
        // HUD height + 150 px.
        int x = (int)(stage.getWidth() / 2 - hintLabel.getWidth() / 2);
        int y = (int)(screen.getHud().getHeight() + 25 * density);
        y += 50 * density;

        hintLabel.setX(x);
        hintLabel.setY(y);
    }

    /**
     * Adds the finger to the stage and the hint label to the screen, positions them and subscribes
     * to resize and layout signals. The final updateVisibility call decides whether they are shown
     * at all.
     */
    private void show() {
        StageView view = host.getView();
        LandscapeScreen screen = view.screen;
        Stage stage = view.getStage();
        UiManager uiManager = stage.getUiManager();
        float density = uiManager.density;

        scale = TutorialScale.getScale();

        if (temperatureIndicator == null) {
            DebugLog.log("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
            return;
        }

        fingerSprite = host.textureAtlas.requireRegion("finger");
        fingerSprite.setPivotX(72);
        fingerSprite.setPivotY(0);
        // The scale is the tutorial scale times density, e.g. 0.35 × 2 = 0.7 on a phone at density
        // 2.
        fingerSprite.setScaleX(scale * density);
        fingerSprite.setScaleY(scale * density);
        stage.addChild(fingerSprite);

        TextLabel hintLabel = this.hintLabel = new TextLabel();
        hintLabel.setAlphaProperty("alpha");
        hintLabel.setColorProperty("color");
        hintLabel.setEnabled(false);
        hintLabel.fontStyle = uiManager.getTheme().getMediumFontStyle();
        hintLabel.setHudReadConflict(screen.getHudReadConflict());
        screen.addChild(hintLabel);

        String s = Localizer.translate("Tap the temperature to reveal weather information");
        hintLabel.setText(s);

        stage.onResize.add(stageResizeListener);
        positionHint();

        screen.getOnAfterLayout().add(layoutListener);
        temperatureIndicator.onResize.add(indicatorResizeListener);
        temperatureIndicator.onExpandableChange.add(expandListener);

        view.rulerController.getRuler().onVisibleChange.add(visibleListener);

        updateVisibility();
    }

    private void updateVisibility() {
        if (fingerSprite == null) return;

        Moment m = host.getModel().getMomentModel().moment;
        StageView view = host.getView();
        LandscapeScreen screen = view.screen;
        GlSizedObject ruler = view.rulerController.getRuler();
        InspectorFolder folder = screen.getInspectorFolderController().getInspectorFolder();
        // The hint shows only when the indicator is expandable, the folder is closed, the moment
        // is live and the ruler is hidden. Any one of these failing hides it.
        boolean visible = false;
        if (temperatureIndicator.isExpandable()) {
            if (!folder.isOpen()) {
                if (m.isLive()) {
                    if (!ruler.isVisible()) {
                        visible = true;
                    }
                }
            }
        }

        // When visibility is unchanged nothing else runs, so repeated time changes do no layout
        // work.
        if (fingerSprite.isVisible() == visible) return;

        fingerSprite.setVisible(visible);
        hintLabel.setVisible(visible);
        positionHint();

        // The pulse timer runs only while the hint is visible. When the hint is hidden the folder
        // alpha is reset, since the last pulse may have left it partly transparent.
        ticker.setRunning(visible);
        if (!visible) inspectorFolder.setAlpha(1);
    }

    public void stop() {
        cleanup();
    }

    /**
     * A second call is only logged and then proceeds. Without a temperature indicator it returns
     * before subscribing to anything.
     */
    public void start() {
        if (started) {
            DebugLog.error("TutorialInspectorTouchController.start() for the second time");
        }
        started = true;
        Analytics.logEvent("tut_inspector_touch_start", null);
        LandscapeScreen screen = host.getView().screen;
        temperatureIndicator = screen.getInspectorFolderController().getTemperatureIndicator();
        if (temperatureIndicator == null) {
            return;
        }

        host.getModel().getMomentModel().moment.onChange.add(timeListener);

        inspectorFolder = screen.getInspectorFolderController().getInspectorFolder();
        inspectorFolder.onAction.add(actionListener);

        // Ticks every 16 ms to drive the folder pulse.
        ticker = new DelayTimer(16);
        ticker.onTick.add(pulseListener);
        ticker.start();

        show();
    }

}
