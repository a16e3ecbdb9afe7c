/*
 * Holds only the AppController given at construction and hands it out through getApp().
 */
package screen;

import app.core.AppController;

/**
 * The screen the ball game is played on, over the app's landscape.
 */
public class BallScreen {
    private final AppController app;

    public BallScreen(AppController app) {
        this.app = app;
    }

    public AppController getApp() {
        return app;
    }
}
