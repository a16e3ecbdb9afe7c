/*
 * Keeps the landscape state in step with a moment model. The constructor subscribes to the model's
 * delta signal and runs a forced update, and every later model change runs update(false). Each
 * update copies sun elevation, local time, date, season and weather into environment, light,
 * atmosphere and thunderModel, records what changed in a LandscapeContextDelta, and dispatches it
 * on onChange and onContextChange only when something relevant moved. setPlay starts and stops the
 * frame-driven ticker, the one-second timer and the thunder together, and dispose detaches
 * everything.
 */
package store;

import app.context.ContextInfo;
import app.moment.AstroModel;
import app.moment.MomentModel;
import nd.Location;
import app.time.DelayTimer;
import app.time.Ticker;
import landscape.LandscapeContextDelta;
import rs.lib.mp.event.ContextEvent;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.StageRenderer;
import season.Seasons;
import sound.SoundManager;
import thunder.ThunderModel;
import weather.MomentWeather;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;

/**
 * The landscape context: what the landscapes of one host show for the moment of its moment model
 * (season, time of day, light, air, wind, weather, lightning), and how they play. It follows the
 * moment model and tells its listeners what changed.
 */
public class LandscapeStore {
    public final StageRenderer renderer;
    public final MomentModel momentModel;
    public final SoundManager soundManager;
    public final EventDispatcher<DeltaEvent> onChange = new EventDispatcher<>();
    public final EventDispatcher<Event> onPlayChange = new EventDispatcher<>();
    public final EventDispatcher<ContextEvent> onContextChange = new EventDispatcher<>();
    /**
     * Advanced only by frameTimer ticks, so it stands still while play is off.
     */
    public final Ticker ticker = new Ticker();
    /**
     * Runs only while play is on, because setPlay toggles it together with frameTimer.
     */
    public final DelayTimer timer = new DelayTimer(1000);
    /**
     * Fires about every 16 ms while playing and feeds its elapsed milliseconds to ticker.
     */
    private final DelayTimer frameTimer = new DelayTimer(16);
    public ContextInfo info = new ContextInfo();
    public final Environment environment = new Environment();
    public final Light light = new Light();
    public final Atmosphere atmosphere = new Atmosphere();
    public final ThunderModel thunderModel = new ThunderModel();
    public final Toggle winterEffects = new Toggle(false);
    public final Toggle interaction = new Toggle(true);
    public final LandscapeOptions options = new LandscapeOptions();
    public final LandscapeModel model = new LandscapeModel(options);
    public String hostName = "App";
    public String scaleMode = "fit";
    public int detailLevel = 2;
    public boolean isTouchable = true;
    public boolean landscapeReady;
    /** How far down the screen's HUD reaches over the landscape, in pixels. */
    public float topOffset;
    /** The least height the landscape is shown at, in pixels. */
    public int minHeight;

    public void setTopOffset(float value) {
        topOffset = value;
    }

    public void setMinHeight(int value) {
        minHeight = value;
    }
    private boolean play;
    private boolean visible = true;
    /**
     * NaN is never equal to itself by ==, but Float.compare treats two NaNs as equal, so the first
     * real wind speed from the model counts as a change.
     */
    private float windSpeed = Float.NaN;
    private float cloudCover;
    private String laterClouds;
    private boolean disposed;

    /**
     * Kept in a field so that dispose() can remove the same listener instance from the moment
     * model.
     */
    private final EventListener<DeltaEvent> onMomentChange = e -> update(false);
    private final EventListener<Event> onFrame = e -> ticker.tick(frameTimer.getDeltaMs());

    /**
     * Listeners and the first forced update are set up here, so environment, light and atmosphere
     * hold real values as soon as the constructor returns.
     */
    public LandscapeStore(StageRenderer renderer, MomentModel momentModel, SoundManager soundManager) {
        this.renderer = renderer;
        this.momentModel = momentModel;
        this.soundManager = soundManager;
        momentModel.deltaSignal.add(onMomentChange);
        frameTimer.onTick.add(onFrame);
        update(true);
    }

    /**
     * Reads the moment model again and tells what changed; all when forced.
     */
    public void update(boolean all) {
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.all = all;
        // The elevation is read before anything is written, so both the light flag and the
        // day-part comparison below measure against the previous state.
        float elevation = Moments.sunElevation(momentModel);
        // The night state is taken before the elevation is stored; a move from -5° to -7° flips
        // isNight() and sets dayPart.
        boolean night = environment.isNight();
        if (elevation != environment.getSunElevation()) {
            environment.setSunElevation(elevation);
            delta.light = true;
        }
        // Time and date are written on every call but set no flag, so a pure clock change
        // dispatches nothing unless the elevation also moved.
        delta.dayPart = night != environment.isNight();
        environment.getTime().setValue(Moments.localHour(momentModel));
        int[] date = Moments.localDate(momentModel);
        environment.setDate(date[0], date[1]);
        // A negative latitude selects the southern-hemisphere season; a location without info
        // reads latitude 0 and counts as northern.
        String season = Seasons.forMonth(date[0], Moments.latitude(momentModel) < 0);
        if (!season.equals(info.season)) {
            info.season = season;
            delta.seasonChanged = true;
            delta.climate = true;
            delta.environment = true;
        }
        float cover = Moments.cloudCover(momentModel);
        float wind = Moments.windSpeed(momentModel);
        String later = momentModel.weather.sky.laterClouds.getValue();
        // Objects.equals treats two nulls as equal, so an absent later-cloud value does not count
        // as a change repeatedly.
        boolean laterChanged = !java.util.Objects.equals(later, laterClouds);
        // A change in any of the three weather values sets the weather, wind and weatherDelta
        // flags together.
        if (cover != cloudCover || Float.compare(wind, windSpeed) != 0 || laterChanged) {
            cloudCover = cover;
            windSpeed = wind;
            laterClouds = later;
            delta.weather = true;
            delta.windChanged = true;
            delta.weatherDelta = new LandscapeContextDelta.WeatherDelta();
            // The moment shows the current weather or a forecast interval; the later clouds are
            // the forecast's.
            delta.weatherDelta.forecast = laterChanged || momentModel.weather.isForecast();
            delta.weatherDelta.current = !delta.weatherDelta.forecast;
        }
        // Light and atmosphere are recomputed on every call, even when no delta is dispatched,
        // using the stored cloud cover.
        light.update(elevation, cloudCover);
        atmosphere.update(elevation, cloudCover);
        thunderModel.setStorm(Moments.isThunderstorm(momentModel));
        // A forced update always dispatches; otherwise the delta goes out only when the light, the
        // day part, the season or the weather changed.
        if (all || delta.light || delta.dayPart || delta.seasonChanged || delta.weather) {
            dispatch(delta);
        }
    }

    /**
     * Both signals fire for every delta, with onChange first; onContextChange carries only the
     * name "change", not the delta.
     */
    private void dispatch(LandscapeContextDelta delta) {
        DeltaEvent event = new DeltaEvent(Event.change(), delta);
        event.data = delta;
        onChange.dispatch(event);
        onContextChange.dispatch(new ContextEvent("change"));
    }

    public MomentWeather getWeather() {
        return momentModel.weather;
    }

    /**
     * The location the context shows.
     */
    public Location getLocation() {
        return momentModel.location;
    }

    public AstroModel getAstro() {
        return momentModel.astro;
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    public float getCloudCover() {
        return cloudCover;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        // Repeated calls with the same value do nothing, so neither the timers nor the play event
        // fire twice.
        if (play == value) return;
        play = value;
        // Starting the frame timer also starts the ticker, through the onFrame listener.
        frameTimer.setRunning(value);
        timer.setRunning(value);
        thunderModel.setPlay(value);
        onPlayChange.dispatch(new Event("play"));
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        if (visible == value) return;
        visible = value;
        // Sends a delta that has only visibilityChanged set; it bypasses update()'s change checks.
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.visibilityChanged = true;
        dispatch(delta);
    }

    public boolean isReady() {
        return landscapeReady;
    }

    public boolean isAnimationAllowed() {
        return !options.isAnimationDisabled();
    }

    public boolean isParallaxAllowed() {
        return options.isParallaxEnabled();
    }

    public boolean isContentAllowed() {
        return options.isContentEnabled();
    }

    /**
     * Colours a thing at a distance in metres as the light and the air show it. "light" is a
     * lamp, which keeps its own colour; "snow" reflects more light than "ground".
     */
    public void fillColorTransform(float[] ct, float distance) {
        fillColorTransform(ct, distance, "ground");
    }

    public void fillColorTransform(float[] ct, float distance, String material) {
        // Example: at distance 0 the haze is 0, so slots 0 to 2 become 0 and slots 4 to 6 carry
        // the full light; as the distance grows, the air colour takes over.
        float haze = atmosphere.getDensityAt(distance);
        // A lamp ignores the daylight and starts from white.
        int rgb = "light".equals(material) ? 0xffffff : light.getRgb();
        // Snow lifts each light channel 30% of the way towards white: a channel at 0.5 becomes
        // 0.65.
        float boost = "snow".equals(material) ? 0.3f : 0f;
        int air = atmosphere.getColor();
        for (int i = 0; i < 3; i++) {
            // Shifts of 16, 8 and 0 pick the red, green and blue bytes for i = 0, 1 and 2.
            int shift = 16 - 8 * i;
            float l = ((rgb >> shift) & 0xff) / 255f;
            l = l + (1 - l) * boost;
            // Uses the 24-bit atmosphere colour; getColor() here is the property getter, not the
            // distance overload.
            ct[i] = ((air >> shift) & 0xff) / 255f * haze;
            ct[i + 4] = l * (1 - haze);
        }
        // The caller's array must have at least eight slots; slot 3 is always 1 and slot 7 always
        // 0.
        ct[3] = 1f;
        ct[7] = 0f;
    }

    public void computeColorTransform(float[] ct, float distance) {
        fillColorTransform(ct, distance);
    }

    public void computeColorTransform(float[] ct, float distance, String material) {
        fillColorTransform(ct, distance, material);
    }

    public void computeDistanceColorTransform(float[] ct, float distance, String material) {
        fillColorTransform(ct, distance, material);
    }

    public static void updateColorTransform(LandscapeStore context, float[] ct, float distance) {
        context.fillColorTransform(ct, distance);
    }

    public static void updateColorTransform(LandscapeStore context, float[] ct, float distance, String material) {
        context.fillColorTransform(ct, distance, material);
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // Safe to call more than once; only the first call detaches and disposes anything.
        if (disposed) return;
        disposed = true;
        // Removing this listener stops the moment model from calling update() on a disposed store.
        momentModel.deltaSignal.remove(onMomentChange);
        frameTimer.dispose();
        timer.dispose();
        thunderModel.dispose();
        onChange.removeAll();
    }

    /**
     * The landscape the context shows, with its options.
     */
    public static class LandscapeModel {
        private final LandscapeOptions options;
        public LandscapeInfo info;

        /**
         * Package-private, so only this package creates one; it holds the same options object as
         * its store.
         */
        LandscapeModel(LandscapeOptions options) {
            this.options = options;
        }

        public LandscapeInfo getInfo() {
            return info;
        }

        public LandscapeOptions getOptions() {
            return options;
        }
    }
}
