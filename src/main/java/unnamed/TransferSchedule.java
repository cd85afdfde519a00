package unnamed;

import java.util.Calendar;

/**
 * When a queued job starts: its start time and, when repeating, the interval and its unit
 * (intervalType 0 minutes, 1 hours, 2 days, 3 weeks).
 */
public class TransferSchedule {
    private static final int[] UNITS = { Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR };

    public long startTime = -1;
    public int interval = -1;
    public boolean repeatEnable = false;
    public int intervalType = 1;

    /**
     * Moves the start time on by whole intervals until it lies after now.
     *
     * @return false when the schedule does not repeat.
     */
    public final boolean advance(long now) {
        if (!repeatEnable || interval <= 0 || intervalType < 0 || intervalType >= UNITS.length) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Math.max(startTime, 0));
        while (c.getTimeInMillis() <= now) {
            c.add(UNITS[intervalType], interval);
        }
        startTime = c.getTimeInMillis();
        return true;
    }
}
