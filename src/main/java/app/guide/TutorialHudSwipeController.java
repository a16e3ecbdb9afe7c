/*
 * Runs a two-phase HUD swipe tutorial on the landscape screen. start adds a finger sprite, a hint
 * label and a hidden close button, then hooks the HUD's drag and state signals, the inspector
 * folder's action signal, the screen's after-layout signal and the landscape ticker. In the first
 * phase, while the HUD is expanded, the ticker animates an upward drag and nudges the HUD offset.
 * In the second phase, while the HUD is collapsed, the finger sits under the temperature indicator
 * and the inspector folder's alpha pulses. HUD state changes switch phases or end the run, and
 * finishStep and the close button both end in release, which unhooks everything and dispatches
 * listeners.
 */
package app.guide;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import app.core.AppController;
import app.landscape.HudController;
import app.landscape.LandscapeScreen;
import app.time.Ticker;

import config.Config;
import n5.DebugLog;
import core.ThreadManager;

import platform.Analytics;
import log.Logger;

import events.EventSignal;

import app.controller.InspectorFolderController;

import locale.Localizer;

import options.TutorialOptions;

import kotlin.Unit;

import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.UiUtil;

import ui.UiManager;

import appview.StageView;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.timeBar.TimeBar;

import kotlin.jvm.functions.Function0;

/**
 * Displays tutorial swipe action over temperature indicator.
 */
public class TutorialHudSwipeController {

    /**
     * Added to the screen's after-layout signal in start and removed in release; it repositions
     * the finger and hint.
     */
    private EventListener layoutListener = (EventListener<Event>) this::onLayout;

    /**
     * Mode in which the tutorial starts with the swipe down phase.
     */
    public static int SWIPE_DOWN_MODE = 1;

    /**
     * This field is not assigned in this class, so it holds 0, which matches neither phase;
     * phase-specific work is skipped until start sets a phase.
     */
    private static int DEFAULT_PHASE;

    private static int PHASE_FIRST_SWIPE = 1;
	private static int PHASE_SECOND_SWIPE = 2;

    private static long SHOW_DELAY = 2000;

    /**
     * The default expandedState. In this mode start begins the close-button countdown when the HUD
     * is already expanded.
     */
    public static int EXPANDED_STATE_COUNT;

    private AppController appController;

    private HudController hudController;

    private DisplayObjectContainer fingerSprite;
    /**
     * The finger coordinates are in fingerSprite's parent space and are recomputed by updateLayout
     * in the first phase.
     */
    private float fingerX;
    private float fingerStartY;
    private float fingerEndY;

    private float baseScale;

    private Button hintLabel;

    private Button closeButton;

    /**
     * A value of -1 means no countdown; otherwise it holds the milliseconds left before the close
     * button may appear, reduced by each tick's delta.
     */
    private long closeButtonCountdown = -1;

    /**
     * This is the start of the 2000 ms finger cycle; it is reset when the finger's x changes or
     * its visibility flips, so the press animation restarts from the beginning.
     */
    private long lastMoveTime;

    private Inspector inspector;

    private InspectorFolder inspectorFolder;

    private TemperatureIndicator temperatureIndicator;

    private TimeBar timeBar;

    /**
     * On drag start this clears the folder's pressed look, and updateFingerVisibility hides the
     * finger while the HUD is being dragged.
     */
    private EventListener pressListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            inspectorFolder.skin.setPressed(false);
			updateFingerVisibility();
        }
    };

    private EventListener swipeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
			updateFingerVisibility();
			// Starting in the first phase, a collapse moves to the second and the next expand
			// finishes. Starting in the second phase, an expand moves to the first unless
			// SWIPE_DOWN_MODE is set, and the next collapse finishes.
			if (phase == PHASE_FIRST_SWIPE) {
				if (!hudController.isExpanded()) {
					if (startPhase == PHASE_SECOND_SWIPE) {
						finishStep();
						return;
					}
					else {
						// The scale is reset to the base times the UI scale, because the
						// first-phase animation may have left it at up to 1.3 times that.
						phase = PHASE_SECOND_SWIPE;
						float uiScale = appController.getView().getStage().getUiManager().scale;
						fingerSprite.setScaleX(baseScale * uiScale);
						fingerSprite.setScaleY(baseScale * uiScale);
						updateHint();
					}
				}
			}
			else if (phase == PHASE_SECOND_SWIPE) {
				if (hudController.isExpanded()) {
					// The swipe-down flag is written through the main thread controller's run.
					ThreadManager.instance.getMainThreadController().run(new Function0<Unit>() {
						@Override
						public Unit invoke() {
							TutorialOptions.setHudSwipeDownDone(true);
							return null;
						}
					});
					if (startPhase == PHASE_FIRST_SWIPE || expandedState == SWIPE_DOWN_MODE) {
						finishStep();
						return;
					}
					else {
						phase = PHASE_FIRST_SWIPE;
						// After an expand from the second phase, the close-button countdown
						// restarts only if the button is not already visible.
						if (!closeButton.isVisible()) {
							closeButtonCountdown = SHOW_DELAY;
						}
						updateFingerVisibility();
						animateFinger();
						updateHint();
					}
				}
			}
			updateLayout();
        }
    };

    /**
     * Phase the tutorial started with.
     */
    private int startPhase = DEFAULT_PHASE;

    private EventListener actionListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
			// The hint is removed on the first inspector action only in the second phase of a run
			// that began in the first phase.
			if (phase == PHASE_SECOND_SWIPE && startPhase == PHASE_FIRST_SWIPE) {
				// second phase inspector action
				if (hintLabel != null) {
					hintLabel.parent.removeChild(hintLabel);
					hintLabel = null;
				}
			}
        }
    };

	/**
	 * User clicked Close button
	 */
    private EventListener closeListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
			// In the first phase animateFinger moves the HUD through the drag offset, so closing
			// resets that offset to zero.
			if (phase == PHASE_FIRST_SWIPE) {
				hudController.getSwipeController().setDragOffset(0);
			}
            ThreadManager.instance.getMainThreadController().run(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    TutorialOptions.setHudSwipeClosed(true);
                    return null;
                }
            });
            release();
        }
    };

    private int phase;

    /**
     * Start mode, EXPANDED_STATE_COUNT or SWIPE_DOWN_MODE.
     */
    private int expandedState;

    private boolean stopped;

    private Ticker ticker;

    private EventListener<Event> tickListener = (EventListener<Event>) this::onTick;

    /**
     * Dispatched when the tutorial is finished.
     */
    public EventSignal listeners = new EventSignal();

    private boolean started;

    private Interpolator swipeInterpolator = new AccelerateInterpolator();

    public TutorialHudSwipeController(AppController appController) {
        phase = DEFAULT_PHASE;
        expandedState = EXPANDED_STATE_COUNT;
        this.appController = appController;
    }

    private void onTick(Event e) {
        long elapsed = this.ticker.deltaMs;
        // For example, with a 2000 ms countdown and 16 ms ticks, the value goes negative on the
        // 126th tick; the countdown then clears, and the button appears only if the phase is still
        // the first.
        if (closeButtonCountdown != -1) {
            closeButtonCountdown -= elapsed;
            if (closeButtonCountdown < 0) {
                closeButtonCountdown = -1;
                if (phase == PHASE_FIRST_SWIPE) {
                    closeButton.setVisible(true);
                }
            }
        }
        if (phase == PHASE_FIRST_SWIPE) {
            animateFinger();
        } else if (phase == PHASE_SECOND_SWIPE) {
            long time = System.currentTimeMillis();
            // The fraction of the current second maps to an alpha of |f - 0.5| * 1.6 + 0.2: it is
            // 1.0 at f = 0 and 0.2 at f = 0.5, one pulse per second.
            float t = Math.abs((float)(time % 1000) / 1000 - 0.5f) * 0.8f * 2 + 0.2f;
            inspectorFolder.setAlpha(t);
        }

    }

    private void finishStep() {
        Analytics.logEvent("tut_hud_swipe_done", null);
        release();
    }

	private void release() {
		stopped = true;
		started = false;
		// ticker is only set by start, so without a prior start only the listener dispatch below
		// runs.
		if (this.ticker != null) {
			this.ticker.onTick.removeListener(tickListener);
			// The drag offset is reset here because only the first phase moves it.
			if (phase == PHASE_FIRST_SWIPE) {
				hudController.getSwipeController().setDragOffset(0);
			}
			hudController.onDragStart.remove(pressListener);
			hudController.onStateChange.remove(swipeListener);
			hudController = null;
			inspectorFolder.setAlpha(1);
			inspectorFolder.onAction.remove(actionListener);
			appController.getView().screen.getOnAfterLayout().removeListener(layoutListener);
			if (fingerSprite != null) {
				fingerSprite.parent.removeChild(fingerSprite);
				fingerSprite = null;
			}
			if (hintLabel != null) {
				hintLabel.parent.removeChild(hintLabel);
				hintLabel = null;
			}
			if (closeButton != null) {
				closeButton.onClick.removeListener(closeListener);
				closeButton.parent.removeChild(closeButton);
				closeButton = null;
			}
		}
		// Listeners are notified on every release, whether the run finished, was closed or was
		// stopped.
		listeners.dispatch(null);
	}

    private void onLayout(Event e) {
        updateLayout();
    }

    private void updateLayout() {
        // Layout callbacks arriving after release do nothing.
        if(stopped) return;

        StageView wrappedScreen = appController.getView();
        LandscapeScreen screen = wrappedScreen.screen;
        Stage stage = wrappedScreen.getStage();
        UiManager uiManager = stage.getUiManager();
        float uiScale = uiManager.scale;
        boolean portrait = stage.getWidth() < stage.getHeight();

        if (phase == PHASE_FIRST_SWIPE) {
            Point p = new Point();
            // The anchor is chosen in order of preference: the open inspector, then a visible time
            // bar, then the temperature indicator, each at its centre in global coordinates.
            if (inspectorFolder.isOpen()) {
                p.x = inspector.getX() + inspector.getWidth()/2;
                p.y = inspector.getY() + inspector.getHeight()/2;
                inspector.parent.localToGlobal(p, p);
            }
            else if (timeBar.isVisible()) {
                p.x = timeBar.getX() + timeBar.getWidth() / 2;
                p.y = timeBar.getY() + timeBar.getHeight() / 2;
                timeBar.parent.localToGlobal(p, p);
            }
            else {
                p.x = temperatureIndicator.getX() + temperatureIndicator.getWidth()/2;
                p.y = temperatureIndicator.getY() + temperatureIndicator.getHeight()/2;
                temperatureIndicator.parent.localToGlobal(p, p);
            }
            fingerSprite.parent.globalToLocal(p, p);
            // lastMoveTime is restarted only when the anchor's x actually changes, so relayouts at
            // the same position do not restart the cycle.
            if (fingerX != p.x) {
                fingerX = p.x;
                lastMoveTime = System.currentTimeMillis();
            }
            fingerStartY = p.y;
            // The end point is two sprite heights above the parent's origin, so the swipe runs off
            // upward.
            fingerEndY = -UiUtil.INSTANCE.getHeightOf(fingerSprite) *2;
            animateFinger();
        } else if (phase == PHASE_SECOND_SWIPE) {
            // The indicator is validated first so that its size reflects its current content
            // before the anchor is computed.
            temperatureIndicator.validate();
            Point p = new Point(
                    temperatureIndicator.getX() + temperatureIndicator.getWidth()/2,
                    temperatureIndicator.getY() + temperatureIndicator.getHeight() + 2*uiScale);
            temperatureIndicator.parent.localToGlobal(p, p);
            fingerSprite.parent.globalToLocal(p, p);
            fingerSprite.setX(p.x);
            fingerSprite.setY(p.y);
        }

        if (hintLabel != null) {
            hintLabel.apply();
			// The label is applied, given a width limit, invalidated and applied again, so its
			// width is measured with the new wrap. For example, a stage width of 400 and a UI
			// scale of 2 give min(380, 600) = 380.
			hintLabel.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10*uiScale, 300*uiScale));
            hintLabel.invalidate();
            hintLabel.apply();
            int x = (int)(stage.getWidth()/2 - hintLabel.getWidth()/2);
            UiControl hud = screen.getHud();
            // The hint's default position is below the HUD plus the HUD's current swipe position.
            int y = (int)(hud.getHeight() + hudController.getSwipeController().getPosition());

            // On tablets in landscape, the hint is placed instead 25 scaled pixels below the time
            // bar.
            if (Config.isTablet && !portrait) {
                TimeBar ruler = screen.getTimeBarController().getTimeBar();
                y = (int)(ruler.getY() + ruler.getHeight() + 25*uiScale);
            }

            if (phase == PHASE_FIRST_SWIPE) {
                y += 25*uiScale;
            }
            else {
				y += 50*uiScale;
			}
            hintLabel.setX(x);
            hintLabel.setY(y);

            closeButton.apply();
            // These lines centre the close button on the hint label's top-right corner.
            closeButton.setX(x + hintLabel.getWidth() - closeButton.getWidth()/2);
            closeButton.setY(y - closeButton.getHeight()/2);
        }

    }

    private void animateFinger() {
        float uiScale = appController.getView().getStage().getUiManager().scale;
		long time = System.currentTimeMillis();
		long elapsed = time - lastMoveTime;
        if (fingerSprite.isVisible()) {
			// t runs over [0, 1) every 2000 ms. From 0 to 0.2 the finger holds at scale 1.3, from
			// 0.2 to 0.4 it shrinks to 1.0, and from 0.4 to 1 it moves from the start y toward the
			// end y with accelerating easing.
			float t = Math.abs(elapsed % 2000.0f / 2000.0f);

        	float x = fingerX;
			float y;
			float scale = 1.3f;
			float indicatorState = 1;

			if (t < 0.2) {
        		y = fingerStartY;
			}
			else if (t < 0.4) {
				// For example, at t = 0.3 the scale is 1.3 - 0.1 * 1.5 = 1.15.
				scale = 1.3f - (t - 0.2f) * 0.3f / 0.2f;
				y = fingerStartY;
			}
			else {
				float interpolation = swipeInterpolator.getInterpolation((t - 0.4f) / 0.6f);

				y = fingerStartY + (fingerEndY - fingerStartY) * interpolation;
				scale = 1;
			}

			fingerSprite.setX(x);
			fingerSprite.setY(y);

			fingerSprite.setScaleX(baseScale * scale * uiScale);
			fingerSprite.setScaleY(baseScale * scale * uiScale);

			// During the swipe part the state ramps from 0 to 1; during the hold and press parts
			// it stays at 1.
			if (t > 0.4 && t < 1) {
				indicatorState = (t-0.4f) / 0.6f;
			}
			else {
				indicatorState = 1;
			}

			// |s - 0.5| - 0.5 is 0 at s = 0 and s = 1 and -0.5 at s = 0.5, so the HUD offset dips
			// to -37.5 times the UI scale mid-swipe and returns to 0.
			float path = Math.abs(indicatorState - 0.5f) - 0.5f;
			indicatorState = path;

			float snarkStrength = indicatorState*75;

				hudController.getSwipeController().setDragOffset(snarkStrength*uiScale);
        }
    }

    private void updateHint() {
		String text;
    	if (phase == PHASE_FIRST_SWIPE) {
			text = Localizer.get("To hide weather information, drag it upwards");
		}
    	else {
			text = Localizer.get("Tap the temperature to reveal weather information");
		}
		hintLabel.setText(text);
	}

    public void stop() {
        if(stopped) {
           return;
        }
        release();
    }

    public void setExpandedState(int state) {
        if(expandedState == state) return;
        expandedState = state;
    }

	public void start() {
        // A second call only logs a warning and then rebuilds the sprites and hooks.
        if(started) DebugLog.warn("TutorialHudSwipeController.start() for the second time");
        started = true;

		Analytics.logEvent("tut_hud_swipe_start", null);
		StageView wrappedScreen = appController.getView();
		LandscapeScreen screen = wrappedScreen.screen;
        UiManager uiManager = wrappedScreen.getStage().getUiManager();
        float uiScale = uiManager.scale;

		stopped = false;

		hudController = screen.getHud();
		hudController.onDragStart.add(pressListener);
		hudController.onStateChange.add(swipeListener);

		InspectorFolderController inspectorController = screen.getInspectorFolderController();

		temperatureIndicator = inspectorController.getTemperatureIndicator();

		inspector = inspectorController.getInspector();
		inspectorFolder = inspectorController.getInspectorFolder();
        inspectorFolder.onAction.add(actionListener);

		timeBar = screen.getTimeBarController().getTimeBar();

		baseScale = TutorialScale.getScale();

		fingerSprite = appController.textureAtlas.createSprite("finger");
		fingerSprite.setPivotX(72);
		fingerSprite.setPivotY(0);

        fingerSprite.setScaleX(baseScale * uiScale);
        fingerSprite.setScaleY(baseScale * uiScale);

		screen.addChild(fingerSprite);

		hintLabel = new Button();
		hintLabel.setSkinName("alpha");
		hintLabel.setColorName("color");
		hintLabel.setEnabled(false);
		hintLabel.fontStyle = uiManager.getFonts().getMediumFontStyle();
		hintLabel.setHudReadConflict(screen.getHudReadConflict());
		screen.addChild(hintLabel);

		closeButton = new Button();
		closeButton.name = "close-button";
		closeButton.init();
		closeButton.minTouchWidth = closeButton.minTouchHeight = 50 * uiScale;

		screen.addChild(closeButton);
		closeButton.setVisible(false);
		closeButton.onClick.add(closeListener);

		// In the default mode with the HUD already expanded, the close button appears after
		// SHOW_DELAY.
		if(expandedState == EXPANDED_STATE_COUNT && hudController.isExpanded()) {
            closeButtonCountdown = SHOW_DELAY;
		}

		screen.getOnAfterLayout().add(layoutListener);
		phase = PHASE_FIRST_SWIPE;

		// unexpected if hud is expanded and we swipe down
        if (!hudController.isExpanded() || expandedState == SWIPE_DOWN_MODE) {
            phase = PHASE_SECOND_SWIPE;
            if (hudController.isExpanded()) {
                Logger.report(new IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"));
            }
		}
		// swipeListener compares against startPhase to decide whether a phase change finishes the
		// run.
		startPhase = phase;

		updateHint();
		lastMoveTime = System.currentTimeMillis();

		ticker = screen.getLandscapeContext().ticker;
		ticker.onTick.add(tickListener);

		updateFingerVisibility();
		updateLayout();
	}

	private void updateFingerVisibility() {
		if (fingerSprite == null) {
			return;
		}
		// The finger is hidden while the HUD is dragged. Hiding it in the second phase also sets
		// the folder back to full alpha in the middle of a pulse.
		boolean value = !hudController.isDragging();
		if (fingerSprite.isVisible() == value) {
			return;
		}
		lastMoveTime = System.currentTimeMillis();
		fingerSprite.setVisible(value);
		if (phase == PHASE_SECOND_SWIPE && !value) {
			inspectorFolder.setAlpha(1);
		}
	}
}
