/*
 * Runs the HUD swipe tutorial as a guide. launch posts startTutorial to the app state thread,
 * which takes the HUD controller, applies the expanded-state mode, subscribes readyListener and
 * starts it. When the controller signals, the listener unsubscribes and posts a check to the main
 * thread, which deactivates unless the guide was skipped or blocked. onDispose posts stopping the
 * controller back to the app state thread.
 */
package app.guide;

import n5.DebugLog;
import core.ThreadManager;

import kotlin.Unit;

import rs.lib.mp.event.EventListener;

import app.core.AppController;

import kotlin.jvm.functions.Function0;

public class LocationSetupGuide extends DelayedLaunchGuide {
    /**
     * Holds the most recently built instance, which onDispose clears. A warning is logged if a
     * previous one was still set.
     */
    private static LocationSetupGuide instance = null;
    private TutorialHudSwipeController controller;
    private EventListener readyListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            controller.listeners.remove(this);
            ThreadManager.instance.getMainThreadController().post(()->checkAndFinish());
        }

        private Unit checkAndFinish() {
            if (skipped) return null;
            if (isTutorialBlocked()) return null;
            deactivate();
            return null;
        }
    };
    /**
     * startTutorial reads this value, so setMode must be called before launch posts that work.
     * GuideController sets it to SWIPE_DOWN_MODE.
     */
    private int mode = TutorialHudSwipeController.EXPANDED_STATE_COUNT;

    public LocationSetupGuide(GuideController controller) {
        super(controller);
        if (instance != null) {
            DebugLog.warn("ourInstance is not null");
        }
        instance = this;
    }

    @Override
    protected void launch() {
        AppController appController = getAppState();
        appController.getThreadController().post(()->startTutorial(appController));
    }

    private void startTutorial(AppController appController) {
        // When blocked, controller stays null, so onDispose has nothing to stop.
        if (isTutorialBlocked()) return;
        controller = appController.getController().getHud();
        controller.setExpandedState(mode);
        controller.listeners.add(readyListener);
        controller.start();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        // Stopping is posted to the same thread controller that ran startTutorial, and the
        // controller field is cleared there.
        getAppState().getThreadController().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (controller != null) {
                    controller.stop();
                    controller = null;
                }
                return null;
            }
        });
        // instance is cleared at once, before the posted stop runs.
        instance = null;
    }
}
