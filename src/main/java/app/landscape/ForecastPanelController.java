package app.landscape;

import app.core.AppController;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;

/**
 * Makes the forecast panel of the HUD on first request.
 */
public class ForecastPanelController {
    private final AppController app;
    private ForecastPanel panel;

    public ForecastPanelController(AppController app) {
        this.app = app;
    }

    public ForecastPanel requestView() {
        if (panel == null) {
            panel = new ForecastPanel();
        }
        return panel;
    }

    public ForecastPanel getView() {
        return requestView();
    }

    public void dispose() {
        if (panel != null) {
            panel.dispose();
            panel = null;
        }
    }
}
