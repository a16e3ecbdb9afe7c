package pg;

/**
 * Lays the time bar over a day: a fixed day from 0 to 24 h; now from 8 h to 24 h, or, before 8 h,
 * a first cell for now and the next whole hour to 24 h after it. Each cell spans whole hours.
 */
public class TimeBarBuilder {
    private int count;
    private int startHour;
    private boolean now;

    public void setCount(int count) {
        this.count = count;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setNow(boolean now) {
        this.now = now;
    }

    public TimeBarLayout build() {
        if (!now) {
            return layout(24, 1, 0);
        }
        if (startHour >= 8) {
            return layout(16, 1, 8);
        }
        int first = startHour + 1;
        return layout(24 - first, 2, first);
    }

    /**
     * The most cells, up to count, that split the hours into whole hours each.
     */
    private TimeBarLayout layout(int hours, int fixedCells, int first) {
        int n = count;
        while (n - fixedCells > 1 && hours % (n - fixedCells) != 0) n--;
        return new TimeBarLayout(n, hours / Math.max(1, n - fixedCells), first);
    }
}
