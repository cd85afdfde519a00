package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The timestamp column of the transfer log.
 */
public final class TimeFormatter {

    public static String format(Date date) {
        // A new format each call, as a SimpleDateFormat must not be shared across threads; it uses
        // the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
