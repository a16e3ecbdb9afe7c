package pg;

/**
 * Lays the time bar over a day: a fixed day from 0 to 24 h; now from 8 h to 24 h, or, before 8 h,
 * a first cell for now and the next whole hour to 24 h after it.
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
            return new TimeBarLayout(count, 24 / Math.max(1, count - 1), 0);
        }
        if (startHour >= 8) {
            return new TimeBarLayout(count, 16 / Math.max(1, count - 1), 8);
        }
        int first = startHour + 1;
        return new TimeBarLayout(count, (24 - first) / Math.max(1, count - 2), first);
    }
}
