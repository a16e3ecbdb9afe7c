package pg;

/**
 * The cells of an hourly time bar: how many, the hours each spans, and the hour of the first
 * hourly cell.
 */
public class TimeBarLayout {
    private final int cellCount;
    private final int cellWidth;
    private final int startHour;

    public TimeBarLayout(int cellCount, int cellWidth, int startHour) {
        this.cellCount = cellCount;
        this.cellWidth = cellWidth;
        this.startHour = startHour;
    }

    public int cellCount() {
        return cellCount;
    }

    public int cellWidth() {
        return cellWidth;
    }

    public int startHour() {
        return startHour;
    }
}
