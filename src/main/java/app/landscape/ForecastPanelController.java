/*
 * The constructor subscribes to moment changes, so dispose must run to unsubscribe. Update runs on
 * full or weather deltas and on the first requestView. It walks the stored weather samples in one
 * pass: it opens a new day entry whenever a sample's zone-shifted day differs from the last,
 * tracks that day's extremes and rewrites its label as it goes.
 */
package app.landscape;

import java.util.ArrayList;
import java.util.List;

import app.core.AppController;
import app.moment.MomentDelta;
import app.moment.MomentModel;
import app.time.DateFormatter;
import locale.LocaleNames;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import td.WeatherSample;
import weather.MomentWeather;
import weather.WeatherText;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;

/**
 * Makes the forecast panel of the HUD on first request and shows in it the days of the location's
 * forecast, each with its highest and lowest temperature, the moment's day selected.
 */
public class ForecastPanelController {
    private final AppController app;
    private ForecastPanel panel;

    private final EventListener<DeltaEvent> onModelChange = e -> {
        MomentDelta delta = (MomentDelta) e.delta;
        if (delta.all || delta.weather) update();
    };

    public ForecastPanelController(AppController app) {
        this.app = app;
        app.getModel().getMomentModel().deltaSignal.add(onModelChange);
    }

    public ForecastPanel requestView() {
        if (panel == null) {
            panel = new ForecastPanel();
            update();
        }
        return panel;
    }

    public ForecastPanel getView() {
        return requestView();
    }

    private void update() {
        // Changes before the panel exists are skipped; the first requestView fills it.
        if (panel == null) return;
        MomentModel model = app.getModel().getMomentModel();
        float zone = model.getMoment().getTimeZone();
        List<String[]> days = new ArrayList<>();
        int selected = -1;
        long day = -1;
        MomentWeather high = null;
        MomentWeather low = null;
        // A new entry starts whenever the day changes, so samples must come in time order;
        // unordered samples of one day would produce repeated entries.
        for (WeatherSample sample : model.location.weather.getRepository().samplesBetween(0, Long.MAX_VALUE)) {
            long sampleDay = DateFormatter.dayStart(DateFormatter.inZone(sample.getTime(), zone));
            MomentWeather w = sample.getWeather();
            if (sampleDay != day) {
                day = sampleDay;
                high = w;
                low = w;
                // The index is that of the entry about to be added. If no sample falls on the
                // moment's day, selected stays -1.
                if (day == DateFormatter.dayStart(model.getMoment().getLocalTime())) selected = days.size();
                days.add(new String[2]);
            }
            if (w.temperature.getValue() > high.temperature.getValue()) high = w;
            if (w.temperature.getValue() < low.temperature.getValue()) low = w;
            String[] text = days.get(days.size() - 1);
            // The label is rewritten on every sample, so the day's last sample leaves the final
            // extremes. For temperatures 12, 18 and 9, it ends as 18's text / 9's text. The name
            // index subtracts one, taking dayOfWeek as one-based.
            text[0] = LocaleNames.shortDayNames()[DateFormatter.dayOfWeek(day) - 1];
            text[1] = WeatherText.formatTemperature(high, false, false) + " / " + WeatherText.formatTemperature(low, false, false);
        }
        panel.setDays(days, selected);
        app.getView().getScreen().invalidate();
    }

    public void dispose() {
        app.getModel().getMomentModel().deltaSignal.remove(onModelChange);
        if (panel != null) {
            panel.dispose();
            panel = null;
        }
    }
}
