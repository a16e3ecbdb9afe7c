/*
 * Shows one weather condition as a sprite picked from a texture atlas, and layers an extra cloud
 * sprite on top for rain, snow and thunderstorms. The int constants serve both as atlas frame
 * indices and as indices into a name table, and they run from 0 to 25 in order. selectWeather asks
 * the stage's picker for a frame, and select swaps textures and visibility. The precipitation
 * chance then decides, through updateRainAlpha, whether both sprites are drawn dimmed.
 */
package yo.lib.gl.ui.weather;

import rs.lib.gl.ui.UiContainer;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.TextureRegion;

import weather.MomentWeather;
import yo.lib.gl.stage.AndroidYoStage;

public class WeatherIcon extends UiContainer {
    public static final float HORIZONTAL_PADDING = 2;
    /**
     * Frame indices, as returned by the weather icon picker
     */
    public static final int CLEAR = 0;
    /**
     * Each constant is one more than the one before it, so CLEAR is 0, OVERCAST 8, THUNDERSTORM 15
     * and BOUNDS 25; inserting a constant shifts every later frame and name.
     */
    public static final int FAIR = 1;
    public static final int PARTLY_CLOUDY = 1 + FAIR;
    public static final int MOSTLY_CLOUDY = 1 + PARTLY_CLOUDY;
    public static final int CLEAR_NIGHT = 1 + MOSTLY_CLOUDY;
    public static final int FAIR_NIGHT = 1 + CLEAR_NIGHT;
    public static final int PARTLY_CLOUDY_NIGHT = 1 + FAIR_NIGHT;
    public static final int MOSTLY_CLOUDY_NIGHT = 1 + PARTLY_CLOUDY_NIGHT;
    public static final int OVERCAST = 1 + MOSTLY_CLOUDY_NIGHT;
    // precipitation
    public static final int LIGHT_RAIN = 1 + OVERCAST;
    public static final int RAIN = 1 + LIGHT_RAIN;
    public static final int HEAVY_RAIN = 1 + RAIN;
    public static final int LIGHT_SNOW = 1 + HEAVY_RAIN;
    public static final int SNOW = 1 + LIGHT_SNOW;
    public static final int HEAVY_SNOW = 1 + SNOW;
    public static final int THUNDERSTORM = 1 + HEAVY_SNOW;
    // condition classification
    public static final int UNSUPPORTED = 1 + THUNDERSTORM;
    public static final int DUST = 1 + UNSUPPORTED;
    public static final int FOG = 1 + DUST;
    public static final int HAZE = 1 + FOG;
    public static final int SMOKE = 1 + HAZE;
    public static final int THICK_MIST = 1 + SMOKE;
    /**
     * These two frames are overlays that select layers above rain, snow or thunderstorm frames.
     */
    public static final int PRECIPITATION_CLOUD = 1 + THICK_MIST;
    public static final int THUNDERSTORM_CLOUD = 1 + PRECIPITATION_CLOUD;
    public static final int LOCK = 1 + THUNDERSTORM_CLOUD;
    public static final int BOUNDS = 1 + LOCK;
    private static int INDEX = 0;
    /**
     * The table is sized BOUNDS + 1 = 26 so every constant has a slot; INDEX only records that
     * size.
     */
    private static String[] ourNames = new String[INDEX = 1 + BOUNDS];

    static {
        ourNames[CLEAR] = "clear";
        ourNames[FAIR] = "fair";
        ourNames[PARTLY_CLOUDY] = "partlyCloudy";
        ourNames[MOSTLY_CLOUDY] = "mostlyCloudy";
        ourNames[CLEAR_NIGHT] = "clear_night";
        ourNames[FAIR_NIGHT] = "fair_night";
        ourNames[PARTLY_CLOUDY_NIGHT] = "partlyCloudy_night";
        ourNames[MOSTLY_CLOUDY_NIGHT] = "mostlyCloudy_night";
        ourNames[OVERCAST] = "cloudy";
        ourNames[LIGHT_RAIN] = "lightRain";
        ourNames[RAIN] = "rain";
        ourNames[HEAVY_RAIN] = "heavyRain";
        ourNames[LIGHT_SNOW] = "lightSnow";
        ourNames[SNOW] = "snow";
        ourNames[HEAVY_SNOW] = "heavySnow";
        ourNames[THUNDERSTORM] = "thunderstorm";
        ourNames[UNSUPPORTED] = "unsupported";
        ourNames[DUST] = "dust";
        ourNames[FOG] = "fog";
        ourNames[HAZE] = "haze";
        ourNames[SMOKE] = "smoke";
        ourNames[THICK_MIST] = "thickMist";
        ourNames[PRECIPITATION_CLOUD] = "precipitationCloud";
        ourNames[THUNDERSTORM_CLOUD] = "thunderCloud";
        ourNames[LOCK] = "lock";
        ourNames[BOUNDS] = "bounds";

    }

    /**
     * A chance at or below this dims the icon; only a chance strictly above it, or an unknown one,
     * stays opaque.
     */
    public static final double TRANSPARENT_PRECIPITATION_CHANCE = 0.5;
    /**
     * Stays -1 until a visible frame is chosen; select compares against it to skip reloading the
     * same frame.
     */
    public int frameIndex = -1;
    /**
     * Indexed by the frame constants, so for precipitation it must reach at least
     * THUNDERSTORM_CLOUD (23).
     */
    private TextureRegion[] mySubTextures;
    private Sprite myImage = null;
    private Sprite myPrecipitationCloud = null;
    /**
     * NaN means the chance is unknown, and the icon then keeps full opacity.
     */
    private float myPrecipitationChance = Float.NaN;

    public WeatherIcon(TextureRegion[] parts) {
        mySubTextures = parts;
    }

    /**
     * Returns the importance of the condition: rain ranks above snow, anything else is 0.
     *
     * @param frameIndex frame index in the atlas
     */
    public static int getImportanceIndex(int frameIndex) {
        if (isRain(frameIndex)) {
            return 5;
        } else if (isSnow(frameIndex)) {
            return 4;
        }
        return 0;
    }

    /**
     * Light is 0, normal is 1 and heavy is 2, for rain and snow alike; every other frame,
     * THUNDERSTORM included, gives -1.
     */
    public static int getIntensityIndex(int frameIndex) {
        switch (frameIndex) {
            case LIGHT_RAIN:
            case LIGHT_SNOW:
                return 0;
            case RAIN:
            case SNOW:
                return 1;
            case HEAVY_RAIN:
            case HEAVY_SNOW:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Any index outside 0..25, including -1, throws ArrayIndexOutOfBoundsException.
     */
    public static String getName(int frameIndex) {
        return ourNames[frameIndex];
    }

    /**
     * Returns the class's own table rather than a copy.
     */
    public static String[] getNames() {
        return ourNames;
    }

    /**
     * THUNDERSTORM is not counted here; select adds it separately when it decides whether to show
     * the cloud.
     */
    public static boolean isPrecipitation(int frameIndex) {
        return isRain(frameIndex) || isSnow(frameIndex);
    }

    public static boolean isRain(int frameIndex) {
        return frameIndex == RAIN || frameIndex == LIGHT_RAIN || frameIndex == HEAVY_RAIN;
    }

    public static boolean isSnow(int frameIndex) {
        return frameIndex == SNOW || frameIndex == LIGHT_SNOW || frameIndex == HEAVY_SNOW;
    }

    private void select(int index) {
        // -1 and UNSUPPORTED hide the icon and return before frameIndex changes, so reselecting
        // the previous frame later only makes it visible again.
        boolean visible = index != UNSUPPORTED && index != -1;
        setVisible(visible);
        if (!visible) return;
        // When the frame is the same, only visibility is updated; textures, alpha and size stay as
        // they are.
        if (frameIndex == index) return;
        frameIndex = index;
        TextureRegion st = mySubTextures[index];
        if (myImage == null) {
            myImage = new Sprite(st);
            myImage.setFiltering(2);
            addChild(myImage);
        } else {
            myImage.setSubTexture(st);
        }
        // Resets alpha so that a frame leaving a dimmed precipitation state starts opaque;
        // precipitation frames are dimmed again below.
        myImage.setAlpha(1);
        if (isPrecipitation(index) || index == THUNDERSTORM) {
            // The cloud sprite is created once, added after the main image so it draws above it,
            // and afterwards only retextured or hidden.
            if (myPrecipitationCloud == null) {
                st = mySubTextures[PRECIPITATION_CLOUD];
                myPrecipitationCloud = new Sprite(st);
                myPrecipitationCloud.setFiltering(2);
                addChild(myPrecipitationCloud);
            }
            // Thunderstorm gets its own cloud texture; every rain and snow frame shares
            // PRECIPITATION_CLOUD.
            int cloud = (index == THUNDERSTORM) ? THUNDERSTORM_CLOUD : PRECIPITATION_CLOUD;
            myPrecipitationCloud.setSubTexture(mySubTextures[cloud]);
            myPrecipitationCloud.setVisible(true);
            updateRainAlpha();
        } else if (myPrecipitationCloud != null) myPrecipitationCloud.setVisible(false);
        // The container takes its size from the main image; the cloud sprite does not affect it.
        setSize(myImage.getWidth(), myImage.getHeight());
    }

    private void updateRainAlpha() {
        // For example, a chance of 0.3 or exactly 0.5 gives 0.6, while 0.7 or NaN gives 1; the
        // same alpha goes on both sprites.
        float alpha = (Float.isNaN(myPrecipitationChance) || myPrecipitationChance > TRANSPARENT_PRECIPITATION_CHANCE) ? 1 : 0.6f;
        if (myImage != null) myImage.setAlpha(alpha);
        if (myPrecipitationCloud != null) myPrecipitationCloud.setAlpha(alpha);
    }

    public void copyFrom(WeatherIcon source) {
        // Only the frame is copied, not the precipitation chance; a source whose frameIndex is -1
        // hides this icon.
        select(source.frameIndex);
    }

    public float getPrecipitationChance() {
        return myPrecipitationChance;
    }

    public void selectWeather(MomentWeather w, boolean isDay) {
        int i = AndroidYoStage.getThreadInstance().getWeatherIconPicker().pickForDayTime(w, isDay);
        select(i);

        // Runs after select, so when the chance has changed, its alpha replaces the reset to 1;
        // precipitation that is not provided becomes NaN.
        setPrecipitationChance(w.weather.precipitation.isProvided() ? w.weather.precipitation.chance : Float.NaN);
    }

    public void setPrecipitationChance(float value) {
        // NaN never equals itself, so setting NaN again still reruns updateRainAlpha.
        if (myPrecipitationChance == value) return;
        myPrecipitationChance = value;
        updateRainAlpha();
    }
}
