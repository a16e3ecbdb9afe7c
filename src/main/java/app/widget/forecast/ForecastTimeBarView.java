/*
 * Renders a row of forecast cells, one per time slot of the day, into a widget's RemoteViews.
 * update() drives the work: it reads the icon style and the local time, clears the row, lays out
 * the cells through initCells, and finds the current and now indices. It then builds each cell
 * (weather icon id, time label, temperature, optional sky gradients, styling, click intent), binds
 * the icons, and shows or hides the purchase overlay. The fields cells, currentIndex, nowIndex,
 * nowMillis and hasCurrent are shared by these steps, so every per-cell helper relies on initCells
 * and update having set them first.
 */
package app.widget.forecast;

import a6.PendingIntentCompat;
import locale.Localizer;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import be.IconBinder;
import ce.RemoteViewUtils;
import app.time.DateFormatter;
import app.time.TimeFormatter;
import app.time.TimeFormats;
import k7.UnitFormatter;
import n5.DebugLog;
import nd.Location;
import location.LocationInfo;
import yo.widget.forecast.TimeIntentFactory;
import pg.TimeBarBuilder;
import pg.TimeBarLayout;
import r6.SolarCalculator;
import rd.WeatherRepository;
import rs.lib.mp.time.Moment;
import weather.MomentWeather;
import td.SampleSelector;
import td.WeatherSample;
import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import offer.OfferIntents;

import java.util.List;

public class ForecastTimeBarView {

    /**
     * Per-cell data. iconId stays -1, meaning no icon, unless updateWeather finds a sample, and
     * updateIcons skips such cells. hour is the slot's local hour, and updateWeather may rewrite
     * it.
     */
    private static class CellState {
        public float hour = 0;
        public RemoteViews views;
        public int iconId = -1;
        public MomentWeather condition;
        public boolean raining;

        public CellState(int index, int itemCount) {
            setIconId(itemCount);
        }

        public void setIconId(int itemCount) {
            this.iconId = -1;
        }
    }

    /**
     * Colour and drawable for the left and right halves of a cell's sky layer; foregroundFor
     * leaves a side at -1 when the neighbouring colour matches.
     */
    private static class ImageColors {
        public int leftColor = -1;
        public int leftImage = -1;
        public int rightColor = -1;
        public int rightImage = -1;
    }

    public static String tag = "ForecastTimeBarView";

    /**
     * Offset taken from IconBinder's current style, refreshed on each update and added to every
     * picked icon id.
     */
    private int iconBase;
    private CellState[] cells;
    private Context context;
    private WeatherIconPicker iconPicker;
    private Moment moment;
    private Location weatherModel;
    private TimeIntentFactory intentFactory;
    private SolarCalculator solarCalc;
    private long nowMillis;
    /**
     * nowIndex is the cell matching the current hour through hourToIndex, or -1 for fixed moments.
     * currentIndex is the cell that initCells treats as the present, or -1 when the moment is not
     * live. Cells before currentIndex get no temperature, icon, click, or, after the first cell,
     * label.
     */
    private int nowIndex = -1;
    private int currentIndex = -1;
    private int cellCount;
    private boolean hasCurrent;
    private boolean active = true;
    private boolean locked;
    private boolean showBackground;
    private int startHour;
    private boolean visible = true;
    private ForecastStyle style;
    /**
     * Width in the same units as the cell width dimension; initCells divides it by that width, so
     * setBarWidth must run before update.
     */
    private int barWidth = -1;

    public ForecastTimeBarView(Context context, Moment moment, Location weatherModel, ForecastStyle style, TimeIntentFactory intentFactory) {
        this.context = context;
        this.moment = moment;
        this.weatherModel = weatherModel;
        solarCalc = new SolarCalculator();
        this.intentFactory = intentFactory;
        iconPicker = new WeatherIconPicker();
        this.style = style;
    }

    /**
     * The cell count is the bar width over one cell's width, capped at 9: 400 over 48 gives 8, and
     * 600 over 48 gives 12, then 9. TimeBarBuilder may adjust the count, width and start hour, and
     * the layout's values are the ones used.
     */
    private void initCells() {
        currentIndex = -1;
        float timezone = moment.getTimeZone();
        long now = DateFormatter.nowInZone(timezone);
        long nowHour = DateFormatter.hourOf(now);
        int cellWidthDp = context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
        int cellCount = Math.min(9, barWidth / cellWidthDp);
        TimeBarBuilder b = new TimeBarBuilder();
        b.setCount(cellCount);
        b.setStartHour((int) nowHour);
        b.setNow(moment.isLive());
        TimeBarLayout layout = b.build();

        this.cellCount = layout.cellCount();

        int cellWidth = layout.cellWidth();
        startHour = layout.startHour();

        // For a live moment the current cell is 0 until 8 o'clock; after that it is the hours past
        // 8 divided by the cell width, so 14.5 with width 2 gives index 3.
        if (moment.isLive()) {
            currentIndex = 0;

            float nowFractionalHour = 0f;

            if (nowHour > 8) {
                nowFractionalHour = DateFormatter.fractionalHour(now);
                currentIndex = (int) ((nowFractionalHour - 8) / cellWidth);
            }
        }

        // Each cell's hour is its start time converted into the moment's zone, so the labels
        // follow the location's clock.
        cells = new CellState[this.cellCount];
        for (int i = 0; i < cells.length; i++) {
            CellState cell = new CellState(i, cells.length);
            long cellDayTime = cellIndexToTime(i);
            long cellDayTimeLocal = DateFormatter.inZone(cellDayTime, timezone);
            cell.hour = DateFormatter.hourOf(cellDayTimeLocal);
            cells[i] = cell;
        }
    }

    /**
     * Scales an hour onto the cell range: 12.0 with 9 cells gives 12 / 25 * 9 = 4.32, truncated to
     * 4.
     */
    private int hourToIndex(float hour) {
        return (int) (hour / 25 * cells.length);
    }

    private void updateCurrentIndex() {
        nowIndex = -1;
        // A fixed moment has no now, so nowIndex stays -1 and no cell is marked as now.
        if (moment.fixedTime != null || moment.isFixed()) return;

        nowIndex = hourToIndex(DateFormatter.fractionalHour(nowMillis));
    }

    /**
     * Past cells and a hidden bar get no click. The current cell sends time 0; later cells send
     * the day start plus the cell's hour in milliseconds.
     */
    private void setCellClick(RemoteViews cellContainerView, int cellIndex) {
        if (cellIndex < currentIndex) return;
        if (!visible) return;
        long dateTime = 0;
        if (cellIndex > currentIndex) {
            long reference = DateFormatter.dayStart(nowMillis);
            float hour = cells[cellIndex].hour;
            // Trimming one minute turns 24 into about 23.983 hours, which is 23:59, keeping the
            // time inside the same day.
            if (cellIndex == cells.length - 1) {
                // so that last hour is not missed out
                hour -= 1 / 60f;
            }
            dateTime = reference + (long) (hour * 3600000f);
        }
        PendingIntent pi = intentFactory.create(cellIndex, false, weatherModel.getInfo(), dateTime);
        cellContainerView.setOnClickPendingIntent(R.id.cell, pi);
    }

    /**
     * updateWeather must run before setTime and setCellClick. It may rewrite the cell's hour (to
     * 24 for the last cell, or to a sample's hour for snow), and the label, the click time and the
     * now test all read that hour.
     */
    private void buildCell(RemoteViews root, CellState cell, int index) {
        RemoteViews container = new RemoteViews(context.getPackageName(), R.layout.forecast_time_cell);
        updateWeather(container, index);
        setTime(container, index);
        setTemperature(container, index);

        if (showBackground) {
            addBackground(container, cell, index, currentIndex);
        }
        // A cell counts as now when its hour equals the exact fractional hour, or when it is the
        // last cell and hourToIndex chose it; a nowIndex of -1 cancels both.
        boolean isNow = DateFormatter.fractionalHour(nowMillis) == cells[index].hour;
        isNow = (index == cells.length - 1 && nowIndex == index) || isNow;
        isNow = isNow && nowIndex != -1;
        styleCell(container, R.id.cell, index, isNow);
        if (style.tint != null && !style.customColors) {
            RemoteViewUtils.setBackgroundColor(container, R.id.cell_parent, style.tint);
        }

        setCellClick(container, index);

        RemoteViewUtils.setBackgroundColor(container, R.id.cell, style.shadowLevel);

        // Kept so that updateIcons can bind the icon into this cell once all cells are built.
        cells[index].views = container;
        root.addView(R.id.timeBar_row, container);
    }

    private void addBackground(RemoteViews container, CellState cell, int index, int currentIndex) {
        RemoteViews cellBackgroundViews = createBackgroundViews(index, currentIndex);
        container.removeAllViews(R.id.background_holder);
        container.addView(R.id.background_holder, cellBackgroundViews);
    }

    /**
     * The live current cell shows the present temperature unless it is night. Cells before it show
     * none. Every other cell reads the repository at the cell's start time. NaN means the value is
     * hidden.
     */
    private void setTemperature(RemoteViews container, int index) {
        float temperatureValue = Float.NaN;
        // INVISIBLE, so a hidden temperature keeps its space.
        int showVisibility = View.INVISIBLE;
        if (moment.isLive() && index == currentIndex) {
            MomentWeather weather = weatherModel.weather.data.current;
            temperatureValue = weather.temperature.getValue();
            if (weather.isNight()) {
                temperatureValue = Float.NaN;
            }
        } else if (moment.isLive() && index < currentIndex) {
            temperatureValue = Float.NaN;
        } else {
            long time = cellIndexToTime(index);
            temperatureValue = weatherModel.weather.getRepository().temperatureAt(time);
        }
        if (!shouldShowCells()) {
            temperatureValue = Float.NaN;
        }
        boolean isTemperatureAvailable = !Float.isNaN(temperatureValue);
        if (isTemperatureAvailable) {
            showVisibility = View.VISIBLE;
            String temperatureText = formatTemperature(temperatureValue);
            // With showLabels the text is a fixed sample value instead of the real reading.
            if (style.showLabels) temperatureText = "+25";
            container.setTextViewText(R.id.t, temperatureText);
            if (style.textColor != null) {
                container.setTextColor(R.id.t, style.textColor);
            }
        }
        container.setViewVisibility(R.id.t, showVisibility);
    }

    /**
     * The last cell always reads 24:00. Cells between the first and the current one are blanked
     * and collapsed with GONE, while cell 0 keeps its label.
     */
    private void setTime(RemoteViews container, int index) {
        String timeText;
        float hour = cells[index].hour;

        if (index == cells.length - 1) {
            timeText = "24:00";
        } else {
            timeText = formatHour(hour);
        }

        if (index < currentIndex && index > 0) {
            timeText = "";
        }
        Integer color = null;
        if (style.textColor != null) {
            color = style.textColor;
        }
        // The current cell shows a filled circle in the accent colour instead of a time.
        if (index == currentIndex) {
            color = style.accentLevel;
            timeText = "\u25CF";
        }
        int visibility = "".equals(timeText) ? View.GONE : View.VISIBLE;
        container.setViewVisibility(R.id.time, visibility);
        container.setTextViewText(R.id.time, timeText);
        // Alpha replaces the colour's top byte. The default is 128. With custom colours and
        // alphaLevel at most 0.4, alpha is min(1 - alphaLevel, 0.9) * 255: 0.3 gives 0.7 * 255 =
        // 178.5, rounded to 179, and 0.05 is capped at 0.9, giving 230.
        if (color != null) {
            int alpha = 128;
            if (style.customColors && style.alphaLevel <= 0.4f) {
                float opacity = Math.min(1.0f - style.alphaLevel, 0.9f);
                alpha = Math.round(opacity * 255f);
            }
            color = alpha << 24 | (~0xff000000 & (int) color);
            container.setTextColor(R.id.time, color);
        }
    }

    /**
     * A null icon code maps to -1.
     */
    private int iconIdFor(String icon, boolean belowHorizon) {
        if (icon == null) return -1;
        return iconPicker.convertForDayTime(icon, belowHorizon);
    }

    /**
     * Formats an hour of the current day. In 12-hour mode a whole hour becomes the hour text plus
     * the am/pm marker before noon, or plus ":00" from noon on. In 24-hour mode hour 24 is forced
     * to 24:00, since adding 24 hours lands on the next day's midnight.
     */
    private String formatHour(float hour) {
        TimeFormatter bikeFormatter = TimeFormats.current();
        String timeText;
        long time = DateFormatter.addHours(DateFormatter.dayStart(nowMillis), hour);
        timeText = bikeFormatter.formatTime(time, false, true);
        if (!bikeFormatter.is24Hour()) {
            int hourValue = DateFormatter.hourOf(time);
            int minuteValue = DateFormatter.minuteOf(time);
            if (minuteValue == 0) {
                timeText = bikeFormatter.hourText(time);
                boolean isAM = hourValue < 12;
                if (isAM) {
                    timeText += " " + bikeFormatter.amPm(time);
                } else {
                    timeText += ":00";
                }
            }
        } else if (hour == 24) {
            timeText = "24:00";
        }
        return timeText;
    }

    /**
     * The degree sign is added only for non-metric units.
     */
    private String formatTemperature(float temperature) {
        StringBuilder b = new StringBuilder(UnitFormatter.format("temperature", temperature, false));
        boolean isMetric = UnitFormatter.settings().isMetric();
        if (!isMetric) {
            b.append("\u00B0");
        }
        return b.toString();
    }

    /**
     * Returns opaque sky halves: the right half takes this cell's colour and the left half takes
     * the previous cell's. Cells before the current one, and the current one itself, use the
     * current cell for both lookups, and cell 0 counts as its own previous cell. The values from
     * categoryAt are colours, not category numbers.
     */
    private ImageColors backgroundFor(int cellIndex, int currentIndex) {
        boolean isBeforeCurrent = cellIndex < currentIndex;
        boolean isFirst = cellIndex == 0;
        boolean isCurrent = cellIndex == currentIndex;

        int indexA = cellIndex;
        if (isBeforeCurrent) indexA = currentIndex;
        int aCat = categoryAt(indexA);

        int indexB = cellIndex - 1;
        if (isBeforeCurrent || isCurrent) {
            indexB = currentIndex;
        } else if (isFirst) {
            indexB = 0;
        }

        int bCat = categoryAt(indexB);

        ImageColors colors = new ImageColors();
        if (bCat == aCat) {
            colors.leftColor = aCat;
            colors.leftImage = R.drawable.sky_opaque;
        } else {
            colors.leftImage = R.drawable.sky_opaque;
            colors.leftColor = bCat;
        }

        colors.rightColor = aCat;
        colors.rightImage = R.drawable.sky_opaque;

        return colors;
    }

    /**
     * Takes the start of nowMillis's day plus hourAt, reads it as a time in the location's zone
     * and converts it out of that zone. The last cell uses 23.99 hours, so its time stays in the
     * same day instead of reaching midnight.
     */
    private long cellIndexToTime(int index) {
        float timezone = weatherModel.getInfo().getTimeZone();
        long momentTime = DateFormatter.dayStart(nowMillis);
        float hour = hourAt(index, cellCount);
        if (index == this.cellCount - 1) {
            hour = 23.99f;
        }
        momentTime = DateFormatter.addHours(momentTime, hour);
        momentTime = DateFormatter.fromZone(momentTime, timezone);
        return momentTime;
    }

    /**
     * A cell without a condition counts as category 1; the below-horizon variant of the colour is
     * used when the sun is down at the cell's time.
     */
    private int categoryAt(int index) {
        MomentWeather condition = cells[index].condition;
        int cat = 1;
        if (condition != null) {
            cat = WeatherColors.conditionCategory(condition);
        }
        return WeatherColors.colorForCategory(cat, isBelowHorizon(index));
    }

    /**
     * Adds gradient overlays only where the sky colour changes. The left side gets one, in this
     * cell's colour, when the previous cell differs. The right side gets one, in the next cell's
     * colour, when that cell differs; the next cell is clamped to the last one, and for past cells
     * it is the current one. A side with no change keeps -1.
     */
    private ImageColors foregroundFor(int cellIndex, int currentIndex) {
        boolean isBeforeCurrent = cellIndex < currentIndex;
        boolean isFirst = cellIndex == 0;
        boolean isLast = cellIndex == cells.length - 1;
        boolean isCurrent = cellIndex == currentIndex;

        int indexA = cellIndex;
        if (isBeforeCurrent) indexA = currentIndex;
        int aCat = categoryAt(indexA);

        int indexB = cellIndex - 1;
        if (isBeforeCurrent || isCurrent) {
            indexB = currentIndex;
        } else if (isFirst) {
            indexB = 0;
        }
        int bCat = categoryAt(indexB);

        int indexC = cellIndex + 1;
        if (isLast) {
            indexC = cells.length - 1;
        } else if (isBeforeCurrent) {
            indexC = currentIndex;
        }
        int cCat = categoryAt(indexC);

        ImageColors colors = new ImageColors();

        if (bCat != aCat) {
            colors.leftColor = aCat;
            colors.leftImage = R.drawable.sky_semi_transp_opaque_gradient;
        }

        if (cCat != aCat) {
            colors.rightColor = cCat;
            colors.rightImage = R.drawable.sky_trasp_semi_transp_gradient;
        }
        return colors;
    }

    /**
     * The text and the button both reuse request code 31, and FLAG_UPDATE_CURRENT refreshes the
     * extras of that PendingIntent rather than adding another.
     */
    private PendingIntent createOfferIntent() {
        Intent offerIntent = OfferIntents.create(getContext(), 2);
        return PendingIntentCompat.getActivity(getContext(), 31, offerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * When the moment is not live, hours spread evenly over the day: 9 cells give 0, 3, ... 24, so
     * index 4 is 12. When live from 8 o'clock on, the hours run from 8 to 24. When live before 8,
     * index 1 sits at startHour and the last cell at 24: startHour 5 with 9 cells gives index 8 =
     * 5 + 7/7 * 19 = 24, while index 0 falls before startHour.
     */
    private float hourAt(int index, int itemCount) {
        if (!moment.isLive()) {
            float slan = index / (float) (itemCount - 1);
            return (float) 24 * slan;
        }
        float timezone = weatherModel.getInfo().getTimeZone();
        long nowHours = DateFormatter.hourOf(DateFormatter.nowInZone(timezone));
        if (nowHours >= 8) {
            return 8 + index / (itemCount - 1.0f) * 16;
        } else {
            return startHour + (index - 1) / (itemCount - 2.0f) * (24 - startHour);
        }
    }

    /**
     * Cells show unless the bar is locked; a locked bar still shows them when there is a current
     * cell and the view is active.
     */
    private boolean shouldShowCells() {
        return !locked || (hasCurrent && active);
    }

    /**
     * True when the sun's altitude, at the cell's time and the location's position, is below zero.
     */
    private boolean isBelowHorizon(int index) {
        LocationInfo info = weatherModel.getInfo();
        long time = cellIndexToTime(index);
        solarCalc.setTime(time);
        return solarCalc.compute(info.getPosition()).altitude < 0;
    }

    /**
     * Picks an icon id for cell i and stores it in the cell; cells before the current one are
     * skipped. The live current cell uses the present weather. Any other cell reads samples from
     * its start to 15 minutes before the next cell: cells at 8 and 10 search 8:00 to 9:45. The
     * last cell searches one hour. If there are no samples, no selection or no icon code, the
     * method returns early and iconId stays -1.
     */
    private void updateWeather(RemoteViews cellBuilder, int i) {
        boolean current = i == currentIndex;
        boolean updateIcon = !(i < currentIndex);
        boolean raining = false;
        String iconColorCode = null;

        if (updateIcon) {
            boolean belowHorizon = isBelowHorizon(i);

            MomentWeather momentWeather;
            if (moment.isLive() && current) {
                momentWeather = weatherModel.weather.data.current;
                iconColorCode = iconPicker.pickWeatherId(momentWeather);
            } else {
                WeatherRepository repo = weatherModel.weather.getRepository();
                long sampleTime = cellIndexToTime(i);
                long endTime = cellIndexToTime(Math.min(i + 1, cells.length - 1));
                endTime -= 15 * 60 * 1000L;
                boolean lastCell = i == cells.length - 1;
                if (lastCell) {
                    endTime = sampleTime + 1 * 60 * 60 * 1000L;
                }
                List<WeatherSample> samples = repo.samplesBetween(sampleTime, endTime);
                if (samples.isEmpty()) return;
                WeatherSample selection = SampleSelector.pick(samples);
                if (lastCell) {
                    // the last cell uses the sample at its own time
                    selection = repo.sampleAt(sampleTime);
                    cells[i].hour = 24;
                }
                if (selection == null) return;
                momentWeather = selection.getWeather();
                boolean isRaining = momentWeather.condition.precipitation.isRaining();
                iconColorCode = iconPicker.pickWeatherId(momentWeather);
                boolean snowOrSleet = momentWeather.condition.precipitation.isSnowing() || momentWeather.condition.precipitation.isSleeting();

                long time = selection.getTime();
                // For snow or sleet that starts after the cell's time, the cell's hour moves to
                // the sample's local hour, which shifts its label, click time and now test.
                if (!lastCell && snowOrSleet && time > sampleTime) {
                    float timezone = weatherModel.getInfo().getTimeZone();
                    time = DateFormatter.inZone(time, timezone);
                    cells[i].hour = DateFormatter.fractionalHour(time);
                }
                raining = isRaining;
            }

            if (iconColorCode == null) return;

            int iconId = iconIdFor(iconColorCode, belowHorizon);
            // iconBase offsets the picker's id into the current icon style.
            cells[i].iconId = iconBase + iconId;

            cells[i].raining = raining;
        }
    }

    private static void setBackgroundImages(RemoteViews cellBuilder, ImageColors colors) {
        cellBuilder.setImageViewResource(R.id.left_background, colors.leftImage);
        RemoteViewUtils.setImageColor(cellBuilder, R.id.left_background, colors.leftColor);
        cellBuilder.setImageViewResource(R.id.right_background, colors.rightImage);
        RemoteViewUtils.setImageColor(cellBuilder, R.id.right_background, colors.rightColor);
    }

    private static void setForegroundImages(RemoteViews cellBuilder, ImageColors colors) {
        cellBuilder.setImageViewResource(R.id.left_foreground, colors.leftImage);
        RemoteViewUtils.setImageColor(cellBuilder, R.id.left_foreground, colors.leftColor);
        cellBuilder.setImageViewResource(R.id.right_foreground, colors.rightImage);
        RemoteViewUtils.setImageColor(cellBuilder, R.id.right_foreground, colors.rightColor);
    }

    /**
     * For every cell that has an icon id and built views, makes the icon visible and binds it in
     * the style's font; nothing is done while the cells are hidden.
     */
    private void updateIcons() {
        if (!shouldShowCells()) return;
        String fontName = style.fontName;
        for (int i = 0; i < cells.length; i++) {
            int iconId = cells[i].iconId;
            int visibility = iconId != -1 ? View.VISIBLE : View.GONE;
            RemoteViews rv = cells[i].views;
            if (rv != null && visibility == View.VISIBLE) {
                rv.setViewVisibility(R.id.i, View.VISIBLE);
                IconBinder.instance.bindIcon(rv, R.id.i, fontName, iconId);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * With custom colours, non-current cells of a non-live moment move their alpha by 0.2 (0.7
     * becomes 0.5, 0.5 becomes 0.7). A cell marked now is forced to alpha 0.8 and a fixed
     * highlight colour. Alpha is scaled to 0-255, and the colour filter gets full opacity. The
     * rounded style gives the first and last cells rounded bottom corners. Without custom colours,
     * the tint, if set, paints the day container and the cell root.
     */
    protected void styleCell(RemoteViews cellBuilder, int backgroundViewId, int index, boolean current) {
        if (style.customColors) {
            float alphaLevel = style.alphaLevel;
            // alpha level
            if (index != currentIndex && !moment.isLive()) {
                if (alphaLevel > 0.6f) {
                    alphaLevel -= 0.2f;
                } else {
                    alphaLevel += 0.2f;
                }
            }
            int color = style.tint;
            if (current) {
                alphaLevel = 0.8f;
                color = 0x117eb1;
            }
            cellBuilder.setInt(backgroundViewId, "setAlpha", (int) (alphaLevel * 255));
            cellBuilder.setInt(backgroundViewId, "setColorFilter", 0xff000000 | color);
            if (style.rounded && index == 0) {
                cellBuilder.setImageViewResource(backgroundViewId, R.drawable.widget_rect_background_left_bottom_rounded);
            } else if (style.rounded && index == cells.length - 1) {
                cellBuilder.setImageViewResource(backgroundViewId, R.drawable.widget_rect_background_right_bottom_rounded);
            } else {
                cellBuilder.setImageViewResource(backgroundViewId, R.drawable.widget_rect_background);
            }
        } else if (style.tint != null) {
            cellBuilder.setInt(R.id.day_container, "setBackgroundColor", style.tint);
            RemoteViewUtils.setBackgroundColor(cellBuilder, R.id.cell_root, style.tint);
        }
    }

    /**
     * The parameters are the cell index and the current index, passed on to backgroundFor and
     * foregroundFor in that order.
     */
    protected RemoteViews createBackgroundViews(int currentIndex, int selectedIndex) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell_background);
        ImageColors bg = backgroundFor(currentIndex, selectedIndex);
        ImageColors fg = foregroundFor(currentIndex, selectedIndex);

        setBackgroundImages(views, bg);
        if (fg != null) {
            setForegroundImages(views, fg);
        }
        return views;
    }

    public void setLocked(boolean isLocked) {
        this.locked = isLocked;
    }

    public void setBarWidth(int widthDp) {
        barWidth = widthDp;
    }

    /**
     * Cells are built in index order, and the icons are bound only once all views exist. The
     * overlay shows when the bar is locked and there is either no current cell or the view is
     * inactive. initCells runs again at the end, so afterwards cells holds fresh state without the
     * built views.
     */
    public void update(RemoteViews container) {
        long t = System.currentTimeMillis();
        iconBase = IconBinder.instance.currentStyle();
        nowMillis = moment.getLocalTime();

        container.removeAllViews(R.id.timeBar_row);

        initCells();
        updateCurrentIndex();
        hasCurrent = currentIndex >= 0;
        for (int i = 0; i < cells.length; i++) {
            buildCell(container, cells[i], i);
        }

        updateIcons();

        boolean locked = this.locked && (!hasCurrent || !active);
        updateLockState(container, locked);

        initCells();
        if (DebugLog.enabled)
            DebugLog.log(tag, "update: finished in %d ms", System.currentTimeMillis() - t);
    }

    /**
     * When locked, the text and the button both open the offer. The row turns INVISIBLE, so it
     * keeps its space under the overlay.
     */
    private void updateLockState(RemoteViews container, boolean locked) {
        container.setViewVisibility(R.id.offer, locked ? View.VISIBLE : View.GONE);
        if (locked) {
            container.setTextViewText(R.id.text, Localizer.localize("Available in Full Version"));
            container.setOnClickPendingIntent(R.id.text, createOfferIntent());
            container.setTextViewText(R.id.button, Localizer.localize("Buy now!"));
            container.setOnClickPendingIntent(R.id.button, createOfferIntent());
        }
        container.setViewVisibility(R.id.timeBar_row, locked ? View.INVISIBLE : View.VISIBLE);
    }

}
